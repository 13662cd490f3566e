/*
 * Shows a centered dialog that shares an invitation to one community over several channels. On
 * construction it builds one Branch universal object for the community and asks Branch for a short
 * link per channel. Each asynchronous callback stores its URL only when no error is reported. A
 * channel tap does nothing until that channel's link has arrived. After that, the tap fills a
 * translated template's placeholders and starts an intent. In white-label builds, the link
 * placeholder gets the configured share-link text plus the app name instead of the Branch link.
 */
package com.zenredor.menu.swipe.Community;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.models.Container;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class CommunityShareDialogFragment extends Dialog
{
    private Context mContext;
    private Container mCommunity;
    private boolean mJustCreated;
    /**
     * There is one link per channel; each stays null until its generateShortUrl callback succeeds,
     * and it stays null for good if that callback reports an error.
     */
    private String mFacebookDeeplink;
    private String mWhatsAppDeeplink;
    private String mGmailDeeplink;
    private String mTextDeeplink;
    private String mMoreDeeplink;

    TextView mDialogTitle;
    TextView mDialogMessage;
    ImageButton mDialogCancel;
    Button mDialogMore;
    TextView mFacebookMessengerText;
    ImageView mFacebookMessengerIcon;
    TextView mWhatsAppText;
    ImageView mWhatsAppIcon;
    TextView mGmailText;
    ImageView mGmailIcon;
    TextView mTextText;
    ImageView mTextIcon;
    ScrollView mScrollView;

    /**
     * A single object shared by all five link requests, so every channel's link describes the same
     * community and differs only in its link properties.
     */
    private BranchUniversalObject branchUniversalObject;

    public CommunityShareDialogFragment(Context context, Container community)
    {
        super(context, R.style.DialogPopupStyle);
        mContext = context;
        mCommunity = community;

        /* Set Content View */
        setContentView(R.layout.dialog_create_community_share);

        /* Set Dialog Window Measurements */
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);

        /* Initialise */
        init();
    }

    public void init()
    {
        /* Title */
        mDialogTitle = findViewById(R.id.dialog_nalert_header_tv);
        /* Message */
        mDialogMessage = findViewById(R.id.dialog_nalert_message_tv);
        /* Facebook Messenger */
        mFacebookMessengerText = findViewById(R.id.facebook_messenger_text);
        /* WhatsApp */
        mWhatsAppText = findViewById(R.id.whatsapp_text);
        /* Gmail */
        mGmailText = findViewById(R.id.gmail_text);
        /* Text */
        mTextText = findViewById(R.id.text_text);
        /* Buttons */
        mDialogCancel = findViewById(R.id.dialog_nalert_left_btn);
        mDialogMore = findViewById(R.id.dialog_nalert_right_btn);
        /* Icons */
        mFacebookMessengerIcon = findViewById(R.id.facebook_messenger_icon);
        mWhatsAppIcon = findViewById(R.id.whatsapp_icon);
        mGmailIcon = findViewById(R.id.gmail_icon);
        mTextIcon = findViewById(R.id.text_icon);

        mScrollView = findViewById(R.id.fragment_menu_profile_about_sv);

        /* Create Branch Links */
        branchUniversalObject = new BranchUniversalObject().setCanonicalIdentifier("").setTitle(mCommunity.getName()).setContentDescription(mCommunity.getDescription()).setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC).addContentMetadata("CommunityProfile", String.valueOf(mCommunity.getId()));

        // The channel value is the only difference between the links; all five use the feature
        // "sharing".
        LinkProperties facebookShareLinkProperties = new LinkProperties().setChannel("facebook").setFeature("sharing");
        LinkProperties whatsAppShareLinkProperties = new LinkProperties().setChannel("whatsapp").setFeature("sharing");
        LinkProperties gmailShareLinkProperties = new LinkProperties().setChannel("gmail").setFeature("sharing");
        LinkProperties textShareLinkProperties = new LinkProperties().setChannel("textAndroid").setFeature("sharing");
        LinkProperties moreShareLinkProperties = new LinkProperties().setChannel("more").setFeature("sharing");

        /* Create Facebook call back */
        branchUniversalObject.generateShortUrl(mContext, facebookShareLinkProperties, new Branch.BranchLinkCreateListener()
        {
            @Override
            public void onLinkCreate(String url, BranchError error)
            {
                if (error == null) mFacebookDeeplink = url;
            }
        });
        /* Create WhatsApp call back */
        branchUniversalObject.generateShortUrl(mContext, whatsAppShareLinkProperties, new Branch.BranchLinkCreateListener()
        {
            @Override
            public void onLinkCreate(String url, BranchError error)
            {
                if (error == null) mWhatsAppDeeplink =  url;
            }
        });
        /* Create Gmail call back */
        branchUniversalObject.generateShortUrl(mContext, gmailShareLinkProperties, new Branch.BranchLinkCreateListener()
        {
            @Override
            public void onLinkCreate(String url, BranchError error)
            {
                if (error == null) mGmailDeeplink =  url;
            }
        });
        /* Create Text call back */
        branchUniversalObject.generateShortUrl(mContext, textShareLinkProperties, new Branch.BranchLinkCreateListener()
        {
            @Override
            public void onLinkCreate(String url, BranchError error)
            {
                if (error == null) mTextDeeplink =  url;
            }
        });
        /* Create More call back */
        branchUniversalObject.generateShortUrl(mContext, moreShareLinkProperties, new Branch.BranchLinkCreateListener()
        {
            @Override
            public void onLinkCreate(String url, BranchError error)
            {
                if (error == null) mMoreDeeplink =  url;
            }
        });

        /* OnClick listeners */
        mDialogCancel.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View v)
              {
                  dismiss();
              }
          }
        );

        mDialogMore.setOnClickListener(new View.OnClickListener()
        {
                     @Override
                     public void onClick(View v)
                     {
                         /* Check deeplink is available */
                         if(mMoreDeeplink == null) return;
                         /* Open Sharing menu */
                         Intent intent = new Intent();
                         intent.setAction(Intent.ACTION_SEND);
                         // The private-subject template is used with the reference-code
                         // placeholder removed. Example: for the template "Join <community_name>:
                         // <branch_link>" and the name "Runners", the text becomes "Join Runners:
                         // " followed by the link or the white-label text.
                         intent.putExtra(Intent.EXTRA_TEXT, App.data.getTranslation().communitiesShareCommunityPrivateSubject
                                 .replace("<community_name>", mCommunity.getName())
                                 .replace("<reference_code>", "")
                                 .replace("<branch_link>", Properties.getInstance().IS_APP_WHITE_LABEL ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mMoreDeeplink));
                         intent.setType("text/plain");
                         // The chooser lets the user pick any app that accepts plain text.
                         mContext.startActivity(Intent.createChooser(intent, "Share to..."));
                     }
                 }
        );

        mFacebookMessengerIcon.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                     /* Check deeplink is available */
                                    if(mFacebookDeeplink == null) return;
                                    // Like the other icons, this is a no-op until its channel's
                                    // link exists, so the share method can use that link directly.
                                    showFacebookMessengerShare();
                                }
                            }
        );

        mWhatsAppIcon.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View v)
              {
                  /* Check deeplink is available */
                  if(mWhatsAppDeeplink == null) return;
                  showWhatsAppShare();
              }
          }
        );

        mGmailIcon.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View v)
              {
                  /* Check deeplink is available */
                  if(mGmailDeeplink == null) return;
                  showGmailShare();
              }
          }
        );

        mTextIcon.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View v)
              {
                  /* Check deeplink is available */
                  if(mTextDeeplink == null) return;
                  showTextShare();
              }
          }
        );

        /* Set fonts */
        FontContainer.setFont(App.latoRegular, mDialogMessage);
        // The message uses the regular font; the title, the channel labels and the More button use
        // the bold font.
        FontContainer.setFont(App.latoBold, mDialogTitle, mFacebookMessengerText, mGmailText, mWhatsAppText, mTextText, mDialogMore);

        /* Set with translation */
        mFacebookMessengerText.setText(App.data.getTranslation().communitiesNewCommunityShareFacebookMessenger);
        mWhatsAppText.setText(App.data.getTranslation().getCommunitiesNewCommunityShareWhatsApp);
        mGmailText.setText(App.data.getTranslation().getGetCommunitiesNewCommunityShareGmail);
        mTextText.setText(App.data.getTranslation().getGetGetCommunitiesNewCommunityShareText);
    }

    @Override
    public void show()
    {
        super.show();
    }

    @Override
    public void dismiss()
    {
        // The owner activity may be null, and then only the base dismissal runs; otherwise the
        // soft keyboard is hidden, as in the settings sheet.
        if(getOwnerActivity() != null)
        {
            (getOwnerActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            /* Hide keyboard */
            if(getOwnerActivity() instanceof MainFragmentActivity)
                ((MainFragmentActivity)getOwnerActivity()).hideKeyboard();
        }
        super.dismiss();
    }

    // Setters

    public void setMessage(String message)
    {
        mDialogMessage.setText(message);
    }

    public void setJustCreated(boolean justCreated)
    {
        mJustCreated = justCreated;
    }

    private void showFacebookMessengerShare()
    {
        // Builds the same text as the More button, but with the Messenger link for this channel.
        Intent appIntent = new Intent();
        appIntent.setAction(Intent.ACTION_SEND);
        appIntent.putExtra(Intent.EXTRA_TEXT, App.data.getTranslation().communitiesShareCommunityPrivateSubject
                .replace("<community_name>", mCommunity.getName())
                .replace("<reference_code>", "")
                .replace("<branch_link>", Properties.getInstance().IS_APP_WHITE_LABEL ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mFacebookDeeplink));
        appIntent.setType("text/plain");
        /* Choose facebook messenger app if it exists */
        appIntent.setPackage("com.facebook.orca");
        /* Open Facebook Messenger */
        try
        {
            mContext.startActivity(appIntent);
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    private void showWhatsAppShare()
    {
        // Targets the contact-picker component of the WhatsApp package explicitly; if it cannot be
        // resolved, the exception is caught and nothing opens.
        ComponentName cn=new ComponentName("com.whatsapp","com.whatsapp.ContactPicker");
        Intent whatsappIntent =new Intent();
        whatsappIntent.setComponent(cn);
        whatsappIntent.setType("text/plain");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, App.data.getTranslation().communitiesShareCommunityPrivateSubject
                .replace("<community_name>", mCommunity.getName())
                .replace("<reference_code>", "")
                .replace("<branch_link>", Properties.getInstance().IS_APP_WHITE_LABEL ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mWhatsAppDeeplink));
            try{
                mContext.startActivity(whatsappIntent);
            }catch (ActivityNotFoundException e){
                e.printStackTrace();
            }
    }

    private void showGmailShare()
    {
        /* Set body of email */
        String newCommunityGmailBody = mCommunity.ref_code != null ?
                App.data.getTranslation().getCommunitiesShareCommunityGmailBodyPrivate
                        .replace("<community_name>", mCommunity.getName())
                        .replace("<reference_code>", mCommunity.ref_code)
                        .replace("<branch_link>", Properties.getInstance().IS_APP_WHITE_LABEL ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mGmailDeeplink)
                        .replace("<my_name>", App.getInstance().getSignedInUser().getName()) :
                App.data.getTranslation().communitiesShareCommunityGmailBodyPublic
                        .replace("<community_name>", mCommunity.getName())
                        .replace("<branch_link>", Properties.getInstance().IS_APP_WHITE_LABEL ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mGmailDeeplink)
                        .replace("<my_name>", App.getInstance().getSignedInUser().getName());

        /* Send email */
        try
        {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, not only
            // Gmail; the subject comes from translation, and the chooser is started from the
            // MainFragmentActivity instance.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_TEXT, newCommunityGmailBody);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, App.data.getTranslation().getCommunitiesShareCommunityGmailSubject);
            MainFragmentActivity.getInstance().startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    private void showTextShare()
    {
        // ACTION_VIEW on an sms: URI opens a messaging app, and the body goes in through the
        // sms_body extra; FLAG_ACTIVITY_NEW_TASK lets mContext start it even when mContext is not
        // an activity.
        Intent textIntent = new Intent(Intent.ACTION_VIEW);
        textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        textIntent.setData(Uri.parse("sms:"));
        // As with email, a non-null ref_code selects the private subject with the reference code
        // filled in; otherwise the public subject is used.
        textIntent.putExtra("sms_body",  mCommunity.ref_code != null ? App.data.getTranslation().communitiesShareCommunityPrivateSubject
                .replace("<community_name>", mCommunity.getName())
                .replace("<reference_code>", mCommunity.ref_code)
                .replace("<branch_link>", Properties.getInstance().IS_APP_WHITE_LABEL ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mTextDeeplink) :
                App.data.getTranslation().communitiesShareCommunityPublicSubject
                        .replace("<community_name>", mCommunity.getName())
                        .replace("<branch_link>", Properties.getInstance().IS_APP_WHITE_LABEL ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mTextDeeplink));

        try
        {
            mContext.startActivity(textIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }
}
