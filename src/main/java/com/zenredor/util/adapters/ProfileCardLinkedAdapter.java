/*
 * Binds a list of users to swipeable profile cards inside a SwipeFlingAdapterView. It inflates one
 * card layout per view and fills it through a chain of helpers that all write into the shared
 * viewHolder field set by getView. getView offsets and elevates each card to form a stack, then
 * calls initCard, updateMeetingUI and updateContactInfoIfNeeded in that order. Contact details are
 * fetched at most once per user and cached in App.data; when they arrive, the fling view rebuilds
 * its cards from this adapter. Connection and swipe-button state come from the first user in the
 * list rather than the card's own user, and user actions go to OnProfileCardLinkedListener or open
 * fragments through MainFragmentActivity.
 */
package com.zenredor.util.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.FloorplanActivity;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.FullscreenPhotoFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.swipe.SwipeScrollView;
import com.zenredor.networking.SwipesEndpoint;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NetworkUtils;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.RepresentativesViewHolder;
import com.zenredor.util.UIUtils;
import com.zenredor.util.model.ThingGroup;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.ContactSharingInfo;
import com.zenredor.util.retrofit.models.DefaultMeetingLocation;
import com.zenredor.util.retrofit.models.EventProgramItem;
import com.zenredor.util.retrofit.models.HostedBuyerInfo;
import com.zenredor.util.retrofit.models.Meeting;
import com.zenredor.util.retrofit.models.Relation;
import com.zenredor.util.retrofit.models.Rtm;
import com.zenredor.util.retrofit.models.ThingContactInfo;
import com.zenredor.util.retrofit.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every private helper below reads and writes the viewHolder field rather than taking a holder
 * argument. A helper therefore affects whichever card getView bound last, and must not run before
 * getView has assigned that field.
 */
public class ProfileCardLinkedAdapter extends BaseAdapter {

    public static final String TAG = "ProfileCardLinkedAdapter";
    private final Context context;
    private final SwipeFlingAdapterView mFlingAdapterView;
    private final OnProfileCardLinkedListener onProfileCardLinkedListener;
    /**
     * Fraction of the measured card height used as the margin step between stacked cards. With a
     * height of 1000 px, each step is (int)(1000 * 0.014) = 14 px.
     */
    private final float behindCardRatio = 0.014f;
    /**
     * Only the value 1 makes initCard show the meeting, icon and connection sections. getView,
     * however, enables inner scrolling for any non-zero value, so a value such as 2 scrolls but
     * still looks compact.
     */
    private int cardType = 0;
    /**
     * cardHeight and cardWidth stay 0 until the first global layout of the fling view. Cards built
     * before then get zero stacking margins.
     */
    private int cardHeight;
    private int cardWidth;
    /**
     * Height divided by width of the fling view. It scales the horizontal margin step into a
     * vertical one, so the stacked offsets follow the card's proportions.
     */
    private float cardRatio;
    /**
     * When false, initCard skips its second setConnectionUI call, even for users whose
     * isCanSwipe() is true.
     */
    private boolean allowToSwipeActions = true;
    private CardViewHolder viewHolder;
    /**
     * List owned by the adapter. setItems copies into it, so later changes to the caller's list
     * are not seen until setItems is called again.
     */
    private ArrayList<User> users;
    /**
     * Only the value "exhibitor_list", compared without case, changes rendering: it adds a
     * translated header above a non-empty summary.
     */
    private String layout = "";
    /**
     * When false, initCard attaches no click listener to the card image, so tapping the photo does
     * nothing on views inflated under this adapter.
     */
    private boolean showFullscreenImages = true;

    /**
     * Stores the application context instead of the Activity; it is used for inflation, resources
     * and balloon popups. The layout listener below fills the card size fields once the fling view
     * has been measured.
     */
    public ProfileCardLinkedAdapter(Activity activity, final SwipeFlingAdapterView mFlingAdapterView, OnProfileCardLinkedListener listener) {
        this.users = new ArrayList<>();
        this.context = activity.getApplicationContext();
        this.mFlingAdapterView = mFlingAdapterView;

        final ViewTreeObserver vto = mFlingAdapterView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the size is sampled exactly
                // once. Later size changes of the fling view do not update cardHeight, cardWidth
                // or cardRatio.
                mFlingAdapterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cardHeight = mFlingAdapterView.getHeight();
                cardWidth = mFlingAdapterView.getWidth();

                // Float division, so a 1000 x 500 px view gives a ratio of 2.0 rather than an
                // integer result.
                cardRatio = (float) cardHeight / cardWidth;
                // Asks for another layout pass now that the size fields are set, so cards
                // requested afterwards are built with the measured values.
                mFlingAdapterView.requestLayout();
            }
        });

        this.onProfileCardLinkedListener = listener;
    }

    /**
     * Same as the three-argument constructor, but showFullscreenImages is assigned after chaining,
     * so the given flag overrides the default of true.
     */
    public ProfileCardLinkedAdapter(Activity activity, SwipeFlingAdapterView flingAdapterView, OnProfileCardLinkedListener listener, boolean showFullscreenImages) {
        this(activity, flingAdapterView, listener);
        this.showFullscreenImages = showFullscreenImages;
    }

    /**
     * Replaces the whole list and notifies observers. A null argument leaves the adapter empty
     * rather than failing.
     */
    public void setItems(final List<User> users) {
        this.users.clear();
        if (users != null) {
            this.users.addAll(users);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.users.size();
    }

    @Override
    public User getItem(int position) {
        // Returns null for positions at or past the end instead of throwing. initCard logs and
        // returns early when it receives that null.
        if (position>= this.users.size()) return null;
        return this.users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for out-of-range positions; otherwise returns the user's id, so ids follow
        // users rather than positions.
        if (position>= this.users.size()) return -1;
        return this.users.get(position).getId();
    }

    /**
     * Only affects cards bound after the call, since the value is read in initCard.
     */
    public void setLayoutType(String layoutType) {
        this.layout = layoutType;
    }

    /**
     * Card type 0 - Compact, 1 - Full
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * Allow or disallow to perform any action for swipes
     */
    public void setAllowToSwipeActions(boolean allow) {
        this.allowToSwipeActions = allow;
    }

    /**
     * Reuses the card view when one is supplied, resets the contact rows, sets stack elevation and
     * margins from the position, then fills the card. The three fill calls at the end depend on
     * viewHolder already pointing at this card's holder.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Cleared first so that every helper called below writes into the holder belonging to
        // convertView, whether it is newly inflated or recycled.
        viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.layout_card_thing, parent, false);

            viewHolder = new CardViewHolder(convertView);
            // Scrolling is set only when a view is inflated. A recycled view keeps the scroll
            // setting from the cardType in force when it was created.
            viewHolder.swipeScrollView.setScroll(cardType!=0);

            viewHolder.cardView.setCardBackgroundColor(Color.WHITE);
            viewHolder.cardInterestedButton.setText(App.data.getTranslation().swipeScreenCardInterested);
            viewHolder.cardInterestedButton.setAllCaps(false);
            viewHolder.cardSkipButton.setText(App.data.getTranslation().swipeScreenCardSkip);
            viewHolder.cardSkipButton.setAllCaps(false);
            viewHolder.hybridTagInPerson.setText(App.data.getTranslation().inPerson);
            viewHolder.hybridTagVirtual.setText(App.data.getTranslation().virtual);
            UIUtils.setCompoundDrawablesGlobalTint(viewHolder.cardIconsMeetBtn);
            UIUtils.setCompoundDrawablesGlobalTint(viewHolder.cardIconsLinkedinBtn);
            UIUtils.setCompoundDrawablesGlobalTint(viewHolder.cardIconsMessageBtn);
            UIUtils.setCompoundDrawablesGlobalTint(viewHolder.cardIconsMoreBtn);
            viewHolder.extraInfoLayoutTv.setText(App.data.getTranslation().exhibitorLinks);
            viewHolder.extraInfoWebsiteTv.setText(App.data.getTranslation().editCommunityWebsite);
            FontContainer.setFont(App.latoBold, viewHolder.cardSkipButton, viewHolder.cardInterestedButton, viewHolder.cardNameTv, viewHolder.badgeFeatured);
            FontContainer.setFont(App.latoRegular, viewHolder.cardLocation, viewHolder.cardBooth, viewHolder.cardHeadlineTv, viewHolder.cardFullSummaryTv, viewHolder.layoutCardSkillsOverlaySkipTv, viewHolder.layoutCardSkillsOverlayInterestedTv);

            viewHolder.badgeFeatured.setText(App.data.getTranslation().promotedThingLabel);
            UIUtils.setDrawableGlobalTint(viewHolder.badgeFeatured);

            viewHolder.layoutCardSkillsOverlaySkipTv.setText(App.data.getTranslation().communitiesSwipeLeftOverlay);
            viewHolder.layoutCardSkillsOverlayInterestedTv.setText(App.data.getTranslation().communitiesSwipeRightOverlay);
            UIUtils.setBackgroundDrawableGlobalTint(viewHolder.layoutCardSkillsOverlayInterestedTv);

            // The holder is stored as the view's tag so the else branch can recover it without
            // calling findViewById again.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CardViewHolder) convertView.getTag();
        }

        //clear content
        viewHolder.phoneNumber.setVisibility(View.GONE);
        viewHolder.email.setVisibility(View.GONE);
        viewHolder.contactsPrivate.setVisibility(View.GONE);

        // Records which adapter position this holder currently shows; it is overwritten on every
        // rebind of a recycled view.
        viewHolder.position = position;

        // Positions 0 and 1 both map to 0, and every later position steps back by one. Position 3,
        // for example, uses step 2, so the top two cards share the same margins.
        int finalPosition = position > 0 ? position - 1 : position;
        final int maxVisibleCards = context.getResources().getInteger(R.integer.max_visible_cards);
        // Caps the stack depth used for elevation at the max_visible_cards resource, or at the
        // item count when fewer users are loaded.
        int nbVisibleCards = Math.min(getCount(), maxVisibleCards);

        // Get the card view
        final CardView cardView = viewHolder.cardView;
        // Earlier positions sit higher. With 3 visible cards, position 0 gets (3 - 0) * 2 + 2 = 8
        // dp and position 2 gets 4 dp, so the first card draws above the others.
        cardView.setElevation(UIUtils.dpToPx((nbVisibleCards - position) * 2 + 2));

        final int dpSize = UIUtils.dpToPx(2.0f);
        // The step is truncated to whole pixels before multiplying by finalPosition. With a 1000
        // px height at step 2, the margin is 14 * 2 = 28 px.
        final int finalHorizontalMarginPx = (int) (cardHeight * behindCardRatio) * finalPosition;


        // Scaled by cardRatio and then doubled when applied as the top margin. With a horizontal
        // margin of 14 px and a ratio of 2.0, the vertical value is 28 px and the top margin is 56
        // px; the bottom margin is a fixed 2 dp.
        final int finalVerticalMarginPx = (int) (finalHorizontalMarginPx * cardRatio);
        ((FrameLayout.LayoutParams) cardView.getLayoutParams())
                .setMargins(finalHorizontalMarginPx, finalVerticalMarginPx * 2, finalHorizontalMarginPx, dpSize);
        cardView.requestLayout();

        // Order matters: initCard sets viewHolder.currentUser and the visible sections before the
        // meeting list is filled and the contact rows are refreshed.
        initCard(this.getItem(position));
        updateMeetingUI(getItem(position));
        updateContactInfoIfNeeded(getItem(position));

        return convertView;
    }

    /**
     * Returns at once when App.data already holds contact info for this user. Otherwise it
     * requests it asynchronously; on success it caches the result and refreshes the card with a
     * forced rebuild.
     */
    private void updateContactInfoIfNeeded(final User user) {
        // The cache check also stops a refetch loop. The forced rebuild calls getView again, which
        // reaches this method with the info now cached and exits here.
        if (App.data.getThingContactInfo(user.getId())!=null) {
            return;
        }

        RetrofitApi.getInstance().getApiInterface().getContactInfo(App.getCurrentContainerId(), user.getId()).enqueue(new Callback<BaseModel<ThingContactInfo>>() {
            @Override
            public void onResponse(Call<BaseModel<ThingContactInfo>> call, Response<BaseModel<ThingContactInfo>> response) {
                if (response.isSuccessful()) {
                    // Stores only the data field of the response body. Failures and unsuccessful
                    // responses leave the cache empty, so the next bind of this user requests
                    // again.
                    App.data.setThingContactInfo(response.body().data);
                    // Runs on callback delivery and writes into whichever holder viewHolder points
                    // to at that moment, then rebuilds the stack.
                    refreshContactUI(user, true);
                }
            }

            @Override
            public void onFailure(Call<BaseModel<ThingContactInfo>> call, Throwable t) {
                t.printStackTrace();
            }
        });

    }

    /**
     * Shows phone, email or a private notice from the cached contact info, and does nothing when
     * nothing is cached. With needForceUpdate it detaches every card from the fling view and
     * re-sets this adapter, so all cards are rebuilt with the new data.
     */
    private void refreshContactUI(User user, boolean needForceUpdate) {
        ThingContactInfo contactInfo = App.data.getThingContactInfo(user.getId());

        if (contactInfo==null) {
            return;
        }

        ContactSharingInfo.CONTACT_SHARING sharing = ContactSharingInfo.getContactSharingValue(contactInfo.getContactSharing());
        // Disabled sharing hides all three rows and returns before the forced rebuild, so a fetch
        // that yields disabled sharing does not refresh the stack.
        if (sharing == ContactSharingInfo.CONTACT_SHARING.DISABLED) {
            viewHolder.phoneNumber.setVisibility(View.GONE);
            viewHolder.email.setVisibility(View.GONE);
            viewHolder.contactsPrivate.setVisibility(View.GONE);
            return;
        } else if (sharing == ContactSharingInfo.CONTACT_SHARING.PRIVATE) {
            // Private sharing hides the actual values and shows only the translated
            // private-contact notice.
            viewHolder.phoneNumber.setVisibility(View.GONE);
            viewHolder.email.setVisibility(View.GONE);
            viewHolder.contactsPrivate.setVisibility(View.VISIBLE);
        } else {
            // Each row is shown only when its value is non-empty, so a user with an email but no
            // phone shows just the email row.
            viewHolder.phoneNumber.setVisibility(TextUtils.isEmpty(contactInfo.getPhoneNumber()) ? View.GONE : View.VISIBLE);
            viewHolder.email.setVisibility(TextUtils.isEmpty(contactInfo.getEmail()) ? View.GONE : View.VISIBLE);
            viewHolder.contactsPrivate.setVisibility(View.GONE);

            viewHolder.phoneNumber.setText(contactInfo.getPhoneNumber());
            viewHolder.email.setText(contactInfo.getEmail());
        }

        // Only the network callback passes true; the call from initCard passes false, because the
        // card is already being bound.
        if (needForceUpdate) {
            mFlingAdapterView.removeAllViewsInLayout();
            mFlingAdapterView.setAdapter(this);
            notifyDataSetChanged();
        }

    }

    /**
     * Fills every section of the current card from the given user. The order is: optional
     * full-card sections, text fields, links and relations, then swipe-action buttons, with the
     * hosted-buyer override applied last.
     */
    private void initCard(final User user) {
        Log.i(TAG, "initCard");

        if (user == null) {
            Log.d(TAG, "User is null");
            return;
        }

        // Kept on the holder so the request-meeting button, whose listener is installed once per
        // inflated view, sends the user now shown on that card.
        viewHolder.currentUser = user;

        // Compact cards hide the icon row and the meeting frame outright; full cards let the three
        // helpers decide their visibility.
        if (cardType == 1) {
            setMeetingsUI(user);
            setIconsUI(user);
            setConnectionUI(user);
        } else {
            viewHolder.cardIconsContainer.setVisibility(View.GONE);
            viewHolder.mMeetingFl.setVisibility(View.GONE);
        }

        if (user.isPromoted()) {
            viewHolder.badgeFeatured.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeFeatured.setVisibility(View.GONE);
        }

        // A headline that is null, empty or exactly a single newline is treated as absent, and its
        // view is hidden.
        if (user.getHeadline() == null
                || user.getHeadline().length() == 0
                || user.getHeadline().equalsIgnoreCase("\n")) {
            viewHolder.cardHeadlineTv.setVisibility(View.GONE);
        } else {
            viewHolder.cardHeadlineTv.setText(user.getHeadline());
            viewHolder.cardHeadlineTv.setVisibility(View.VISIBLE);
        }

        if (user.getName() != null) {
            viewHolder.cardNameTv.setText(user.getName());
            viewHolder.cardNameTv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cardNameTv.setVisibility(View.GONE);
        }

        // The summary is rendered as HTML through UIUtils.fromHtml. Its separator shows and hides
        // together with it.
        if(!TextUtils.isEmpty(user.getSummary())) {
            viewHolder.cardFullSummaryTv.setText(UIUtils.fromHtml(user.getSummary()));
            viewHolder.cardFullSummaryTv.setVisibility(View.VISIBLE);
            viewHolder.summarySeperatorView.setVisibility(View.VISIBLE);
            // The header is shown only in the exhibitor list layout. When the summary is empty,
            // the header's visibility is not touched and keeps its value from the previous
            // binding.
            if(layout != null && layout.equalsIgnoreCase("exhibitor_list")) {
                viewHolder.cardSummaryHeaderTv.setVisibility(View.VISIBLE);
                viewHolder.cardSummaryHeaderTv.setText(App.data.getTranslation().exhibitorDescription);
                FontContainer.setFont(App.latoBold, viewHolder.cardSummaryHeaderTv);
            } else {
                viewHolder.cardSummaryHeaderTv.setVisibility(View.GONE);
            }
        } else {
            viewHolder.cardFullSummaryTv.setVisibility(View.GONE);
            viewHolder.summarySeperatorView.setVisibility(View.GONE);
        }

        // The buttons trigger the same left and right selections as a swipe on the top card, and
        // do nothing while the fling view has no top-card listener.
        viewHolder.cardSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlingAdapterView.getTopCardListener() != null) {
                    mFlingAdapterView.getTopCardListener().selectLeft();
                }
            }
        });

        viewHolder.cardInterestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlingAdapterView.getTopCardListener() != null) {
                    mFlingAdapterView.getTopCardListener().selectRight();
                }
            }
        });

        // Applies any already cached contact info without forcing a rebuild. Uncached users keep
        // the rows that getView just hid.
        refreshContactUI(user, false);

        // Location
        if (!TextUtils.isEmpty(user.getLocation())) {
            viewHolder.cardLocation.setVisibility(View.VISIBLE);
            viewHolder.cardLocation.setText(user.getLocation());
        } else {
            viewHolder.cardLocation.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(user.getDefaultMeetingLocation())) {
            viewHolder.cardBooth.setVisibility(View.VISIBLE);
            viewHolder.cardBooth.setText(user.getDefaultMeetingLocation());
        } else {
            viewHolder.cardBooth.setVisibility(View.GONE);
        }

        // The divider between location and booth appears only when both values are non-empty.
        if (!TextUtils.isEmpty(user.getDefaultMeetingLocation()) && !TextUtils.isEmpty(user.getLocation())) {
            viewHolder.cardBoothDivider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cardBoothDivider.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(user.getTypeKeyTranslation())) {
            viewHolder.thingType.setVisibility(View.VISIBLE);
            viewHolder.thingType.setText(user.getTypeKeyTranslation());
        } else {
            viewHolder.thingType.setVisibility(View.GONE);
        }

        // These calls rebuild their sections from scratch on each bind, so a recycled card never
        // keeps links, relations or sessions from a previous user.
        setLinks(user);
        setRepresents(user);
        setRtm(user);
        viewHolder.setHybridTags(user);
        viewHolder.setViewOnMap(user);
        viewHolder.setSpeakerSessions(user);

        // During a closed scheduling phase for hosted buyers, the request-meeting button is
        // hidden; with no hosted-buyer info it is always shown.
        if (App.data.getHostedBuyerInfo()!=null && App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
            viewHolder.requestMeetingButtonNew.setVisibility(View.GONE);
        } else {
            viewHolder.requestMeetingButtonNew.setVisibility(View.VISIBLE);
        }

        // Only users whose type key is exactly "product" get the big image size; every other type,
        // including null, gets the small one.
        if ("product".equals(user.getTypeKey())) {
            makeImageBig(viewHolder);
        } else {
            makeImageSmall(viewHolder);
        }


        // A null or empty picture URL falls back to the bundled placeholder, loaded with the same
        // rounded-corner transform.
        if (user.getPictureUrl() != null && user.getPictureUrl().length() != 0) {
            GlideUtils.loadImage(viewHolder.cardImage,
                    user.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, true);
        } else {
            GlideUtils.loadImage(viewHolder.cardImage, R.drawable.image_placeholder,
                    App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, true);
        }

        if (showFullscreenImages) {
            viewHolder.cardImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FullscreenPhotoFragment scrollFragment = new FullscreenPhotoFragment();
                    Bundle args = new Bundle();
                    args.putString("ARGS_IMAGE_URL", user.getPictureUrl());
                    // The name sent to the fullscreen photo is built from first and last name when
                    // either is present. First "Ann" with an empty last name gives "Ann"; an empty
                    // first name with last "Lee" gives " Lee", with a leading space; when both are
                    // empty, getName() is used.
                    if (TextUtils.isEmpty(user.getFirstName()) && TextUtils.isEmpty(user.getLastName())) {
                        args.putString("ARGS_NAME", user.getName());
                    } else {
                        String fullName = (TextUtils.isEmpty(user.getFirstName()) ? "" : user.getFirstName())
                                + (TextUtils.isEmpty(user.getLastName()) ? "" : " " + user.getLastName());
                        args.putString("ARGS_NAME", fullName);
                    }

                    // The fragment is registered under ThingPopupFragment's class name as its tag,
                    // even though it is a FullscreenPhotoFragment.
                    MainFragmentActivity.getInstance().addFragment(scrollFragment, args, ThingPopupFragment.class.getName(), "Bottom", "Bottom");
                }
            });
        }

        // Repeats the connection setup for swipeable users when swipe actions are allowed. This
        // also covers compact cards, where the earlier call inside the cardType branch does not
        // run.
        if (allowToSwipeActions && user.isCanSwipe()) {
            setConnectionUI(user);
        }

        // The status button always gets the global color and the "interested" label here;
        // showStatusButton changes the label afterwards when the status is skipped.
        viewHolder.connectionStatusButton.setBackgroundColor(Properties.getInstance().getGlobalColor());
        FontContainer.setFont(App.latoBold, viewHolder.connectionStatusButton);
        viewHolder.connectionStatusButton.setText(App.data.getTranslation().connectionStatusInterested);
        // updateForHostedBuyer runs last so that a closed scheduling phase hides the action
        // buttons and the meet icon, whatever updateSwipeActionButtons chose.
        updateSwipeActionButtons();
        updateForHostedBuyer();
    }

    /**
     * Does nothing without hosted-buyer info or outside the closed phase. It only ever hides views
     * and never makes them visible again.
     */
    private void updateForHostedBuyer() {
        HostedBuyerInfo hostedBuyerInfo = App.data.getHostedBuyerInfo();
        if (hostedBuyerInfo==null) {
            return;
        }
        if (hostedBuyerInfo.isClosedScheduledPhase()) {
            hideAllButtons();
            viewHolder.cardIconsMeetBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Decides between action buttons, status button or nothing, based on the first user in the
     * list, not the card's own user. It requires a non-empty list.
     */
    private void updateSwipeActionButtons() {

        // A first user that cannot be swiped hides every swipe control, including the progress
        // indicator.
        if (!users.get(0).isCanSwipe()) {
            hideAllButtons();
            return;
        }

        Connection connection = users.get(0).getConnectionWithUser();
        // A missing connection or status is treated like NONE, so the skip and interested buttons
        // are offered.
        if (connection==null || connection.getStatus()==null) {
            showActionButtons();
        } else {
            // CONNECTED hides all controls, INTERESTED and SKIPPED show the status button so the
            // swipe can be undone, and NONE shows the action buttons.
            switch (connection.getStatus()) {
                case CONNECTED:
                    hideAllButtons();
                    break;
                case INTERESTED:
                case SKIPPED:
                    showStatusButton(connection);
                    break;
                case NONE:
                    showActionButtons();
            }
        }
    }

    /**
     * The four helpers below each set the action-button container, status container and progress
     * view together, so at most one of the three is visible afterwards.
     */
    private void hideAllButtons() {
        viewHolder.swipeActionButtonsContainer.setVisibility(View.GONE);
        viewHolder.swipeActionStatusContainer.setVisibility(View.GONE);
        viewHolder.progress.setVisibility(View.GONE);
    }

    /**
     * Only INTERESTED gets the interested label; every other status passed in gets the skipped
     * label.
     */
    private void showStatusButton(Connection connection) {
        viewHolder.swipeActionButtonsContainer.setVisibility(View.GONE);
        viewHolder.swipeActionStatusContainer.setVisibility(View.VISIBLE);
        if (connection.getStatus() == Connection.STATUS.INTERESTED) {
            viewHolder.connectionStatusButton.setText(App.data.getTranslation().connectionStatusInterested);
        } else {
            viewHolder.connectionStatusButton.setText(App.data.getTranslation().connectionStatusSkipped);
        }
        viewHolder.progress.setVisibility(View.GONE);
    }

    private void showActionButtons() {
        viewHolder.swipeActionButtonsContainer.setVisibility(View.VISIBLE);
        viewHolder.swipeActionStatusContainer.setVisibility(View.GONE);
        viewHolder.progress.setVisibility(View.GONE);
    }

    /**
     * Shown while an unswipe request is pending. Nothing in this adapter switches it back, apart
     * from a later rebind calling one of the other helpers.
     */
    private void showProgress() {
        viewHolder.swipeActionButtonsContainer.setVisibility(View.GONE);
        viewHolder.swipeActionStatusContainer.setVisibility(View.GONE);
        viewHolder.progress.setVisibility(View.VISIBLE);
    }

    /**
     * Sets width and height to the same dimension resource, so the image stays square;
     * makeImageSmall below does the same with the smaller size.
     */
    private void makeImageBig(CardViewHolder holder) {
        ViewGroup.LayoutParams layoutParams = holder.cardImage.getLayoutParams();
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.card_image_big);
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.card_image_big);
        holder.cardImage.setLayoutParams(layoutParams);
    }

    private void makeImageSmall(CardViewHolder holder) {
        ViewGroup.LayoutParams layoutParams = holder.cardImage.getLayoutParams();
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.card_image_small);
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.card_image_small);
        holder.cardImage.setLayoutParams(layoutParams);
    }

    /**
     * Shows one row for each non-empty website, LinkedIn, Twitter or Facebook value, and hides the
     * whole section when extra info is null or all four values are empty.
     */
    public void setLinks(final User user) {
        if (user.getExtraInfo() != null) {
            viewHolder.extraInfoContainerLayoutLl.setVisibility(View.VISIBLE);
            viewHolder.extraInfoLayoutTv.setText(App.data.getTranslation().exhibitorLinks);

            // Set by any present link. If it stays false, the container that was made visible
            // above is hidden again.
            boolean viewsAvailable = false;

            if (user.getExtraInfo().getWebsite() != null && user.getExtraInfo().getWebsite().length() != 0) {
                viewsAvailable = true;
                viewHolder.extraInfoWebsiteFl.setVisibility(View.VISIBLE);
                viewHolder.extraInfoWebsiteTv.setText(App.data.getTranslation().exhibitorLinksWebsite);
                viewHolder.extraInfoWebsiteFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every link row passes link type 0, so the listener can only tell the
                        // links apart by the URL string.
                        onProfileCardLinkedListener.onExtraInfoPressed(0, user.getExtraInfo().getWebsite());
                    }
                });
            } else {
                viewHolder.extraInfoWebsiteFl.setVisibility(View.GONE);
            }

            if (user.getExtraInfo().getLinkedin() != null && user.getExtraInfo().getLinkedin().length() != 0) {
                viewsAvailable = true;
                viewHolder.extraInfoLinkedinFl.setVisibility(View.VISIBLE);
                viewHolder.extraInfoLinkedinTv.setText(App.data.getTranslation().exhibitorLinksLinkedIn);
                viewHolder.extraInfoLinkedinFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onProfileCardLinkedListener.onExtraInfoPressed(0, user.getExtraInfo().getLinkedin());
                    }
                });
            } else {
                viewHolder.extraInfoLinkedinFl.setVisibility(View.GONE);
            }

            if (user.getExtraInfo().getTwitter() != null && user.getExtraInfo().getTwitter().length() != 0) {
                viewsAvailable = true;
                viewHolder.extraInfoTwitterFl.setVisibility(View.VISIBLE);
                viewHolder.extraInfoTwitterTv.setText(App.data.getTranslation().exhibitorLinksTwitter);
                viewHolder.extraInfoTwitterFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onProfileCardLinkedListener.onExtraInfoPressed(0, user.getExtraInfo().getTwitter());
                    }
                });
            } else {
                viewHolder.extraInfoTwitterFl.setVisibility(View.GONE);
            }

            if (user.getExtraInfo().getFacebook() != null && user.getExtraInfo().getFacebook().length() != 0) {
                viewsAvailable = true;
                viewHolder.extraInfoFacebookFl.setVisibility(View.VISIBLE);
                viewHolder.extraInfoFacebookTv.setText(App.data.getTranslation().exhibitorLinksFacebook);
                viewHolder.extraInfoFacebookFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onProfileCardLinkedListener.onExtraInfoPressed(0, user.getExtraInfo().getFacebook());
                    }
                });
            } else {
                viewHolder.extraInfoFacebookFl.setVisibility(View.GONE);
            }

            if (!viewsAvailable) {
                viewHolder.extraInfoContainerLayoutLl.setVisibility(View.GONE);
            }

            FontContainer.setFont(App.latoBold, viewHolder.extraInfoLayoutTv);
            FontContainer.setFont(App.latoRegular, viewHolder.extraInfoWebsiteTv, viewHolder.extraInfoFacebookTv, viewHolder.extraInfoLinkedinTv, viewHolder.extraInfoTwitterTv);

        } else {
            viewHolder.extraInfoContainerLayoutLl.setVisibility(View.GONE);
        }
    }

    public void setRepresents(final User user) {
        if (user.getRelationships() != null && user.getRelationships().size() != 0) {
            // Old rows are removed first, because the same container is reused across rebinds of a
            // recycled card.
            viewHolder.representsContainerLayoutLl.removeAllViews();
            viewHolder.representsContainerLayoutLl.setVisibility(View.VISIBLE);
            viewHolder.representsSeperatorView.setVisibility(View.VISIBLE);
            // Each relationship group adds one colored title view followed by one inflated row per
            // relation, all stacked in the same container.
            for (int i = 0; i < user.getRelationships().size(); i++) {
                TextView title = new TextView(context);
                title.setText(user.getRelationships().get(i).getName());
                title.setTextColor(Properties.getInstance().getGlobalColor());
                title.setTextSize(10f);
                title.setGravity(Gravity.LEFT);
                title.setMaxLines(1);
                // Padding and text size are raw pixel and sp values, not dp conversions, so
                // spacing varies with screen density.
                title.setPadding(45, 28, 35, 28);
                title.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                title.setLayoutParams(linearLayoutParams);
                title.measure(0, 0);
                FontContainer.setFont(App.latoBold, title);
                viewHolder.representsContainerLayoutLl.addView(title);

                // The relations list of every group is read directly, so a group must supply a
                // non-null list.
                final ArrayList<Relation> relations = user.getRelationships().get(i).getRelations();

                for (int j = 0; j < relations.size(); j++) {

                    View view = View.inflate(context, R.layout.item_represent, null);

                    final RepresentativesViewHolder holder = new RepresentativesViewHolder(view);

                    // Copied to a final local so the click listener reads the relation at this
                    // index when it fires.
                    final int finalJ = j;
                    holder.itemRepresentFl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onProfileCardLinkedListener.onRepresentPressed(relations.get(finalJ).getToThingId(), relations.get(finalJ).getName());
                        }
                    });

                    // The image is loaded only when a picture URL is present. Otherwise the row
                    // keeps whatever image its freshly inflated layout defines.
                    if (relations.get(j) != null && relations.get(j).getPictureUrl() != null && relations.get(j).getPictureUrl().length() != 0) {
                        GlideUtils.loadImage(holder.itemRepresentIv, relations.get(j).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, true);
                    }

                    holder.itemRepresentTopTv.setText(relations.get(j).getName());
                    if (relations.get(j).getHeadline() != null && relations.get(j).getHeadline().length() != 0) {
                        holder.itemRepresentBotTv.setVisibility(View.VISIBLE);
                        // Headlines over 60 characters are cut to the first 60 and end in "..", so
                        // a 75-character headline shows as 62 characters.
                        if (relations.get(j).getHeadline().length()>60) {
                            holder.itemRepresentBotTv.setText(relations.get(j).getHeadline().substring(0, 60) + "..");
                        } else {
                            holder.itemRepresentBotTv.setText(relations.get(j).getHeadline());
                        }
                    } else {
                        holder.itemRepresentBotTv.setVisibility(View.GONE);
                    }

                    viewHolder.representsContainerLayoutLl.addView(view);
                }
            }
        } else {
            viewHolder.representsContainerLayoutLl.removeAllViews();
            viewHolder.representsContainerLayoutLl.setVisibility(View.GONE);
            viewHolder.representsSeperatorView.setVisibility(View.GONE);
        }
    }

    /**
     * Renders each labeled value as a title and a description of at most two lines. Website values
     * become a single clickable span; other values get their URLs linkified.
     */
    public void setRtm(final User user) {
        if (user.getRtms() != null && user.getRtms().size() > 0) {
            // Old views are removed on each bind that has values. When there are none, the
            // container is only hidden, with its previous children kept inside it.
            viewHolder.rtmContainerLayoutLl.removeAllViews();
            viewHolder.rtmSeperatorView.setVisibility(View.VISIBLE);
            viewHolder.rtmContainerLayoutLl.setVisibility(View.VISIBLE);
            for (final Rtm rtm : user.getRtms()) {
                // label text view
                TextView title = new TextView(context);
                title.setText(rtm.getLabel());
                title.setTextColor(Properties.getInstance().getGlobalColor());
                title.setTextSize(10f);
                title.setGravity(Gravity.LEFT);
                title.setMaxLines(1);
                title.setPadding(0, 28, 0, 0);
                title.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                title.setLayoutParams(linearLayoutParams);
                title.measure(0, 0);

                // Value text view
                TextView description = new TextView(context);
                // Website entries with a value have the whole text colored and made clickable as
                // one link; an empty website value falls through to the plain branch.
                if (rtm.isWebsite() && !TextUtils.isEmpty(rtm.getValue())) {
                    SpannableStringBuilder buff = new SpannableStringBuilder(rtm.getValue());
                    buff.setSpan(new ForegroundColorSpan(
                            Properties.getInstance().getGlobalColor()), 0,
                            rtm.getValue().length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ClickableSpan clickable = new ClickableSpan() {
                        public void onClick(View view) {
                            try {
                                // A protocol is prepended when needed before opening the page. Any
                                // exception while opening is printed and swallowed, so a bad value
                                // does nothing visible.
                                String url = NetworkUtils.addProtocolToUrlIfNeeded(rtm.getValue());
                                MainFragmentActivity.openWebPage(url, "Website", "RTM_Website");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Left empty so the span draws no underline or link color of its own, and
                        // the foreground color span above decides the look.
                        public void updateDrawState(TextPaint ds) {
                        }
                    };

                    buff.setSpan(clickable, 0, rtm.getValue().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    description.setText(buff);
                    // A movement method is required for ClickableSpan taps to reach onClick on a
                    // plain TextView.
                    description.setMovementMethod(LinkMovementMethod.getInstance());

                } else {

                    description.setText(rtm.getValue());
                    description.setTextColor(context.getResources().getColor(R.color.greyish_purple));

                    // Linkify marks web URLs first. BetterLinkMovementMethod then relinkifies with
                    // all patterns and sends every tap to Utils.handleLinkClicks, with the entry's
                    // label as both name arguments.
                    Linkify.addLinks(description, Linkify.WEB_URLS);
                    description.setLinksClickable(true);
                    description.setLinkTextColor(Properties.getInstance().getGlobalColor());

                    BetterLinkMovementMethod linkMovementMethod = BetterLinkMovementMethod.linkify(Linkify.ALL, description);
                    linkMovementMethod.setOnLinkClickListener((textView, url) -> {
                        Utils.handleLinkClicks(url, rtm.getLabel(), rtm.getLabel());
                        return true;
                    });
                }

                description.setTextSize(15f);
                description.setGravity(Gravity.LEFT);
                description.setMaxLines(2);
                description.setPadding(0, 8, 0, 0);
                description.setEllipsize(TextUtils.TruncateAt.END);
                description.setLayoutParams(linearLayoutParams);
                description.measure(0, 0);

                FontContainer.setFont(App.latoBold, title);
                FontContainer.setFont(App.latoRegular, description);

                // Measuring with (0, 0) uses an unspecified size spec, so the views report their
                // content size before the new children are added.
                viewHolder.rtmContainerLayoutLl.measure(0, 0);
                viewHolder.cardHeadlineTv.measure(0, 0);


                viewHolder.rtmContainerLayoutLl.addView(title);
                viewHolder.rtmContainerLayoutLl.addView(description);
            }
        } else {
            viewHolder.rtmSeperatorView.setVisibility(View.GONE);
            viewHolder.rtmContainerLayoutLl.setVisibility(View.GONE);
        }
    }

    /**
     * *************************************************************************************************************************************************************
     * UI Element setup
     * *************************************************************************************************************************************************************
     */

    private void updateMeetingUI(User user) {
        // Keeps meetings that are not declined and that either end in the future or, if already
        // over, were scheduled; the kept meetings are then sorted and drawn by setMeetings.
        List<Meeting> meetings = new ArrayList<>();

        // With no meeting list, setMeetings is not called and the container is only cleared.
        if (user.getMeetingsWithThisUser()==null) {
            viewHolder.meetingsContainer.removeAllViews();
            return;
        }

        for (Meeting meeting : user.getMeetingsWithThisUser()) {
            if (!meeting.isDeclined()) {
                // The end time is multiplied by 1000 before comparing with currentTimeMillis, so
                // getDateEnd is treated as seconds. An end of 1,000 seconds past now is kept; a
                // past pending meeting is dropped.
                if (meeting.getDateEnd()*1000L> System.currentTimeMillis()) {
                    meetings.add(meeting);
                } else {
                    // show past meeting only if it scheduled
                    if (meeting.isScheduled()) {
                        meetings.add(meeting);
                    }
                }
            }
        }
        viewHolder.setMeetings(meetings);
    }

    /**
     * Reads the connection from the first user in the list, not from the argument. The argument
     * only supplies the user passed to the chat callback.
     */
    private void setConnectionUI(final User user) {
        // Returns early when the list is empty or the first user has no connection, leaving the
        // icon row as it was.
        if (viewHolder.cardIconsContainer == null || users.size() <= 0 || users.get(0).getConnectionWithUser() == null) {
            Log.i(TAG, "Return since view is null, users size is null or connectionWithuser is null");
            return;
        }

        final Connection connection = users.get(0).getConnectionWithUser();
        Log.d(TAG, "connection: " + connection.getStatus());
        viewHolder.cardIconsMessageBtn.setText(App.data.getTranslation().profileMessage);

        // Only a CONNECTED status on a full card shows the icon row and wires the message button
        // to open a chat; every other status hides the row.
        if (connection.getStatus() == Connection.STATUS.CONNECTED) {
            Log.d(TAG, "Connected");
            if (cardType == 1) {
                viewHolder.cardIconsContainer.setVisibility(View.VISIBLE);
            }
            viewHolder.cardIconsMessageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onProfileCardLinkedListener.onChatPressed(user);
                }
            });
        } else if (connection.getStatus() == Connection.STATUS.INTERESTED
                || connection.getStatus() == Connection.STATUS.SKIPPED) {
            Log.d(TAG, "already_swiped");
            viewHolder.cardIconsContainer.setVisibility(View.GONE);
        } else if (connection.getStatus() == Connection.STATUS.NONE) {
            Log.d(TAG, "not_yet_swiped");
            viewHolder.cardIconsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without change while no holder is bound or the list is empty. Otherwise it always
     * hides the meeting frame and shows the meetings block only for users who can meet.
     */
    public void setMeetingsUI(final User user) {
        if (viewHolder == null || viewHolder.mMeetingFl == null) {
            return;
        }

        if (users == null || users.size() == 0) {
            return;
        }

        viewHolder.mMeetingFl.setVisibility(View.GONE);

        if (user.isCanMeet()) {
            viewHolder.meetingsTopContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.meetingsTopContainer.setVisibility(View.GONE);
        }

        FontContainer.setFont(App.latoRegular, viewHolder.mMeetingDateTv, viewHolder.mMeetingTimeTv, viewHolder.mMeetingLocationTv);
        FontContainer.setFont(App.latoBold, viewHolder.mMeetingHeaderTv, viewHolder.mMeetingNegativeButton, viewHolder.mMeetingPositiveButton);
    }

    /**
     * The meet icon appears only when getCanMeet() returns exactly 1. The LinkedIn icon is always
     * hidden and the more icon is always shown.
     */
    public void setIconsUI(final User user) {
        if (user.getCanMeet() == 1) {
            updateSmallMeetingButton(user);
        } else {
            viewHolder.cardIconsMeetBtn.setVisibility(View.GONE);
        }

        viewHolder.cardIconsLinkedinBtn.setVisibility(View.GONE);

        viewHolder.cardIconsMoreBtn.setVisibility(View.VISIBLE);
        viewHolder.cardIconsMoreBtn.setText(App.data.getTranslation().profileMore);
        viewHolder.cardIconsMoreBtn.setAllCaps(false);
        viewHolder.cardIconsMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileCardLinkedListener.onMorePressed(user);
            }
        });

        viewHolder.cardIconsMessageBtn.setAllCaps(false);

        FontContainer.setFont(App.latoRegular,
                viewHolder.cardIconsMessageBtn,
                viewHolder.cardIconsMeetBtn,
                viewHolder.cardIconsMoreBtn);
    }

    /**
     * The click action always requests a new meeting, with reschedule false and reason 0. Only the
     * label and the top icon change with the state of the meeting with this user.
     */
    private void updateSmallMeetingButton(final User user) {
        viewHolder.cardIconsMeetBtn.setText(App.data.getTranslation().profileMeet);
        viewHolder.cardIconsMeetBtn.setVisibility(View.VISIBLE);
        viewHolder.cardIconsMeetBtn.setAllCaps(false);
        viewHolder.cardIconsMeetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileCardLinkedListener.onRequestMeeting(user, false, 0);
            }
        });

        // No meeting leaves the plain "meet" label. A meeting that is neither pending nor
        // scheduled also keeps that label, set at the top.
        Meeting currentMeeting = user.getMeetingWithUser();
        if (currentMeeting == null) {
            viewHolder.cardIconsMeetBtn.setText(App.data.getTranslation().profileMeet);
            return;
        }

        // A pending meeting shows "respond" when the current user is the recipient and "pending"
        // when the current user sent it.
        if (currentMeeting.isPending()) {
            if (currentMeeting.getRecipientId()==App.getCurrentUserId()) {
                setupSmallMeetingButtonForAwaitingResponse();
            } else {
                setupSmallMeetingButtonForPending();
            }
        } else if (currentMeeting.isScheduled()) {
            setupSmallMeetingButtonForScheduled();
        }
    }

    private void setupSmallMeetingButtonForScheduled() {
        viewHolder.cardIconsMeetBtn.setText(App.data.getTranslation().meetingSmallButtonView);
    }

    /**
     * Both pending variants put a globally tinted status drawable above the text. The scheduled
     * variant only changes the text and keeps any drawable already set on the view.
     */
    private void setupSmallMeetingButtonForAwaitingResponse() {
        viewHolder.cardIconsMeetBtn.setText(App.data.getTranslation().meetingSmallButtonRespond);
        Context context = viewHolder.cardIconsMeetBtn.getContext();
        if (context != null) {
            Drawable drawable = context.getDrawable(R.drawable.meeting_status);
            UIUtils.setDrawableGlobalTint(drawable);
            viewHolder.cardIconsMeetBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    private void setupSmallMeetingButtonForPending() {
        viewHolder.cardIconsMeetBtn.setText(App.data.getTranslation().meetingSmallButtonPending);
        Context context = viewHolder.cardIconsMeetBtn.getContext();
        if (context != null) {
            Drawable drawable = context.getDrawable(R.drawable.meeting_status);
            UIUtils.setDrawableGlobalTint(drawable);
            viewHolder.cardIconsMeetBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    /**
     * Holds the views of one card. Its constructor installs listeners once per inflation, and
     * these read users.get(0), currentUser or the tapped view at click time, so they stay valid
     * after the view is rebound.
     */
    class CardViewHolder {

        public TextView cardNameTv, cardLocation, thingType, cardBooth;
        public TextView cardHeadlineTv, cardFullSummaryTv, cardSummaryHeaderTv, badgeFeatured;
        public TextView extraInfoLayoutTv, extraInfoWebsiteTv, extraInfoTwitterTv, extraInfoFacebookTv, extraInfoLinkedinTv;
        public View rtmSeperatorView, linksTopContainer, representsSeperatorView, progress;
        public Button cardIconsMoreBtn, cardIconsLinkedinBtn, cardIconsMessageBtn, cardIconsMeetBtn;
        public Button cardSkipButton, cardInterestedButton;
        public View cardBoothDivider;
        public View summarySeperatorView;

        public FrameLayout mMeetingFl, extraInfoWebsiteFl, extraInfoTwitterFl, extraInfoFacebookFl, extraInfoLinkedinFl;
        public TextView mMeetingHeaderTv, mMeetingDateTv, mMeetingTimeTv, mMeetingLocationTv, linksTitle, viewOnMapText;
        public TextView meetingsLabel, hybridTagInPerson, hybridTagVirtual, phoneNumber, email, contactsPrivate;
        public TextView layoutCardSkillsOverlaySkipTv, layoutCardSkillsOverlayInterestedTv;
        public TextView requestMeetingButtonNew, speakerSessionsTitle, connectionStatusButton;

        public CardView cardView;
        public ViewGroup hybridTagsContainer, meetingsContainer, speakerSessionsContainer, meetingsTopContainer;
        public Button mMeetingPositiveButton, mMeetingNegativeButton;
        public User currentUser;

        public LinearLayout extraInfoContainerLayoutLl, cardIconsContainer, rtmContainerLayoutLl, representsContainerLayoutLl;
        public ImageView cardImage;
        public ViewGroup swipeActionButtonsContainer;
        public ViewGroup swipeActionStatusContainer;
        public View speakerSessionsTopContainer;
        public SwipeScrollView swipeScrollView;

        /**
         * position in Adapter
         */
        public int position;

        private final View itemView;


        /**
         * Views must be bound before the translations and listeners below are applied, because
         * every step dereferences a bound field.
         */
        CardViewHolder(View itemView) {
            this.itemView = itemView;

            bindView(itemView);

            meetingsLabel.setText(App.data.getTranslation().meetings);
            contactsPrivate.setText(App.data.getTranslation().contactDetailsPrivate);
            requestMeetingButtonNew.setText(App.data.getTranslation().meetingsNewMeetingRequestButton);
            UIUtils.setCompoundDrawablesGlobalTint(requestMeetingButtonNew);

            // Tap to show the tips
            hybridTagVirtual.setOnClickListener(v -> {
                UIUtils.showBalloonPopup(App.data.getTranslation().canMeetVirtually, hybridTagVirtual, context);
            });
            hybridTagInPerson.setOnClickListener(v -> {
                UIUtils.showBalloonPopup(App.data.getTranslation().canMeetInPerson, hybridTagInPerson, context);
            });

            // The status button undoes the first user's swipe. Skipped and interested swipes get
            // different dialog text, and the connection status is read when the button is tapped.
            connectionStatusButton.setOnClickListener(v -> {
                User user = users.get(0);
                boolean isSkipped = user.getConnectionWithUser().getStatus() == Connection.STATUS.SKIPPED;
                final String dialog = isSkipped ? App.data.getTranslation().unswipeSkipDialogText : App.data.getTranslation().unswipeDialogText;

                // isFirstTimeUnswipe always returns true, so the confirmation dialog is shown on
                // every tap and the direct branch is never taken.
                if (!isFirstTimeUnswipe()) {
                    doUnswipe(user, isSkipped);
                } else {
                    // The "{thing_name}" placeholder in the translated text is replaced with the
                    // user's name; only OK calls doUnswipe.
                    new AlertDialog.Builder(MainFragmentActivity.getInstance())
                            .setTitle(App.data.getTranslation().unswipeDialogHeader)
                            .setMessage(dialog.replace("{thing_name}", user.getName()))
                            .setNegativeButton(App.data.getTranslation().utilNo, null)
                            .setPositiveButton(App.data.getTranslation().utilOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    doUnswipe(user, isSkipped);
                                }
                            })
                            .show();
                }
            });

            // Tapping the phone or email row copies the shown text as plain text to the clipboard
            // and confirms with a short toast.
            phoneNumber.setOnClickListener(v -> {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) cardView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("text", ((TextView)v).getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(cardView.getContext(), App.data.getTranslation().copiedToClipboard, Toast.LENGTH_SHORT).show();
            });

            email.setOnClickListener(v -> {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) cardView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("text", ((TextView)v).getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(cardView.getContext(), App.data.getTranslation().copiedToClipboard, Toast.LENGTH_SHORT).show();
            });

            // Opens the meeting creation screen for the user currently on this card, with
            // rescheduling off.
            requestMeetingButtonNew.setOnClickListener(v -> {
                CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", currentUser);
                bundle.putBoolean("reschedule", false);
                createMeetingFragment.setArguments(bundle);
                MainFragmentActivity.getInstance().addFragment(createMeetingFragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
            });

            View viewOnMapContainer = itemView.findViewById(R.id.view_on_map_item_container);
            // Acts on the first user in the list. A network URL in the first default location is
            // opened as a link; otherwise a non-empty external id opens the floorplan map;
            // otherwise nothing happens.
            viewOnMapContainer.setOnClickListener(v -> {

                User user = users.get(0);

                List<DefaultMeetingLocation> defaultMeetingLocations = user.getDefaultMeetingLocations();

                // getDefaultMeetingLocations() must return a list, since it is checked for
                // emptiness without a null check.
                if (!defaultMeetingLocations.isEmpty() && URLUtil.isNetworkUrl(defaultMeetingLocations.get(0).getExternalLocationID())) {

                    Utils.handleLinkClicks(defaultMeetingLocations.get(0).getExternalLocationID(), defaultMeetingLocations.get(0).getName(), TAG);

                } else if (!TextUtils.isEmpty(user.getDefaultMeetingLocationExternalId())) {

                    FloorplanActivity.showMapActivity(MainFragmentActivity.getInstance(), user.getDefaultMeetingLocationExternalId());

                }
            });
        }

        /**
         * Looks up every view by id in the card layout; fields whose ids are missing from the
         * inflated layout stay null.
         */
        protected void bindView(final View view) {
            cardImage = view.findViewById(R.id.card_image_iv);
            cardNameTv = view.findViewById(R.id.card_name_tv);
            cardLocation = view.findViewById(R.id.card_location_tv);
            thingType = view.findViewById(R.id.card_thing_type);
            cardBooth = view.findViewById(R.id.card_booth);
            cardBoothDivider = view.findViewById(R.id.booth_divider);


            cardHeadlineTv = view.findViewById(R.id.card_headline_tv);
            representsContainerLayoutLl = view.findViewById(R.id.represents_container_layout_ll);
            cardFullSummaryTv = view.findViewById(R.id.card_full_summary_tv);
            cardSummaryHeaderTv = view.findViewById(R.id.card_summary_header_tv);
            rtmContainerLayoutLl = view.findViewById(R.id.rtm_container_layout_ll);
            extraInfoLayoutTv = view.findViewById(R.id.extra_info_layout_tv);

            extraInfoWebsiteTv = view.findViewById(R.id.extra_info_website_tv);
            extraInfoWebsiteFl = view.findViewById(R.id.extra_info_website_fl);
            extraInfoTwitterTv = view.findViewById(R.id.extra_info_twitter_tv);
            extraInfoTwitterFl = view.findViewById(R.id.extra_info_twitter_fl);
            extraInfoFacebookTv = view.findViewById(R.id.extra_info_facebook_tv);
            extraInfoFacebookFl = view.findViewById(R.id.extra_info_facebook_fl);
            extraInfoLinkedinTv = view.findViewById(R.id.extra_info_linkedin_tv);
            extraInfoLinkedinFl = view.findViewById(R.id.extra_info_linkedin_fl);
            extraInfoContainerLayoutLl = view.findViewById(R.id.extra_info_container_layout_ll);

            cardSkipButton = view.findViewById(R.id.card_skip_button);
            cardInterestedButton = view.findViewById(R.id.card_interested_button);
            swipeActionButtonsContainer = view.findViewById(R.id.card_buttons_main_ll);
            swipeActionStatusContainer = view.findViewById(R.id.interested_status_container);
            connectionStatusButton = view.findViewById(R.id.interested_status_button);

            layoutCardSkillsOverlaySkipTv = view.findViewById(R.id.layout_card_skills_overlay_skip_tv);
            layoutCardSkillsOverlayInterestedTv = view.findViewById(R.id.layout_card_skills_overlay_interested_tv);

            cardView = view.findViewById(R.id.card_view);
            rtmSeperatorView = view.findViewById(R.id.rtm_container_seperator_v);
            representsSeperatorView = view.findViewById(R.id.represents_container_seperator_v);
            summarySeperatorView = view.findViewById(R.id.card_summary_view);


            mMeetingFl = view.findViewById(R.id.profile_meeting_layout_fl);
            mMeetingHeaderTv = view.findViewById(R.id.profile_meeting_header_tv);

            representsSeperatorView = view.findViewById(R.id.represents_container_seperator_v);

            mMeetingDateTv = view.findViewById(R.id.profile_meeting_date_tv);
            mMeetingTimeTv = view.findViewById(R.id.profile_meeting_time_tv);
            mMeetingLocationTv = view.findViewById(R.id.profile_meeting_location_tv);

            mMeetingPositiveButton = view.findViewById(R.id.profile_meeting_right_btn);
            mMeetingNegativeButton = view.findViewById(R.id.profile_meeting_left_btn);

            cardIconsMeetBtn = view.findViewById(R.id.card_icons_meet_btn);
            cardIconsContainer = view.findViewById(R.id.card_icons_ll);
            cardIconsMoreBtn = view.findViewById(R.id.card_icons_more_btn);
            cardIconsMessageBtn = view.findViewById(R.id.card_icons_message_btn);
            cardIconsLinkedinBtn = view.findViewById(R.id.card_icons_linkedin_btn);

            badgeFeatured = view.findViewById(R.id.badge_featured);

            swipeScrollView = view.findViewById(R.id.card_swipe_scrollview);

            speakerSessionsTopContainer = view.findViewById(R.id.speaker_sessions_top_container);
            speakerSessionsContainer = view.findViewById(R.id.speaker_sessions_container);
            speakerSessionsTitle = view.findViewById(R.id.speaker_sessions_title);

            linksTitle = view.findViewById(R.id.view_on_map_title);
            linksTopContainer = view.findViewById(R.id.view_on_map_top_container);
            viewOnMapText = view.findViewById(R.id.view_on_map_text);

            progress = view.findViewById(R.id.progress_container);

            meetingsContainer = view.findViewById(R.id.profile_meetings_container);
            meetingsTopContainer = view.findViewById(R.id.meeting_container_new);
            requestMeetingButtonNew = view.findViewById(R.id.new_request_meeting_button);
            meetingsLabel = view.findViewById(R.id.meetings_title);

            hybridTagsContainer = view.findViewById(R.id.hybrid_tags_container);
            hybridTagInPerson = view.findViewById(R.id.hybrid_tag_in_person);
            hybridTagVirtual = view.findViewById(R.id.hybrid_tag_virtual);

            phoneNumber = view.findViewById(R.id.phone_number);
            email = view.findViewById(R.id.email);

            contactsPrivate = view.findViewById(R.id.contacts_private);

        }

        /**
         * One listener shared by every meeting row. It recovers the meeting from the row's tag, so
         * setMeetings must tag a row before the row can be clicked.
         */
        private final View.OnClickListener meetingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meeting item = (Meeting) v.getTag();

                MeetingFragment fragment = new MeetingFragment();
                Bundle args = new Bundle();
                args.putParcelable("ARGS_MEETING", item);
                args.putString("ARGS_MEETING_ID", String.valueOf(item.getMeetingId()));
                MainFragmentActivity.getInstance().addFragment(fragment, args, MeetingFragment.class.getName(), "Bottom", "Bottom");
            }
        };

        /**
         * Sorts the given list in place, clears the container and adds one tagged, clickable row
         * per meeting. An empty list leaves the section empty.
         */
        private void setMeetings(List<Meeting> meetings) {

            Collections.sort(meetings, new MeetingStartTimeComparatorDesc());

            meetingsContainer.removeAllViews();
            for (Meeting meeting : meetings) {
                View view = null;
                // Inflates against the container so layout params apply, but attachToRoot is false
                // and addView below does the attaching.
                view = LayoutInflater.from(App.getInstance()).inflate(R.layout.item_thing_profile_meeting, meetingsContainer, false);

                MeetingViewHolder meetingViewHolder = new MeetingViewHolder(view);
                meetingViewHolder.setData(meeting);

                view.setTag(meeting);
                view.setOnClickListener(meetingClickListener);

                meetingsContainer.addView(view);
            }
        }

        /**
         * Rebuilds the speaker sessions section from the user's sessions, and hides it when the
         * wrapper, its list or the list's contents are missing.
         */
        private void setSpeakerSessions(User user) {
            if (user.getSessions() != null && user.getSessions().getSessions() != null && !user.getSessions().getSessions().isEmpty()) {
                speakerSessionsContainer.removeAllViews();
                speakerSessionsTopContainer.setVisibility(View.VISIBLE);
                speakerSessionsTitle.setText(App.data.getTranslation().sessions_speaking_at);
                FontContainer.setFont(App.latoBold, speakerSessionsTitle);

                for (final EventProgramItem item : user.getSessions().getSessions()) {
                    View view = LayoutInflater.from(App.getInstance()).inflate(R.layout.item_speaker_profile_session, null);

                    TextView title = view.findViewById(R.id.title);
                    View colorDivider = view.findViewById(R.id.color_divider);
                    ImageView arrowIcon = view.findViewById(R.id.arrow_icon);
                    TextView location = view.findViewById(R.id.location);
                    TextView trackName = view.findViewById(R.id.track_name);
                    TextView tvSessionTime = view.findViewById(R.id.session_time);
                    View trackNameDivider = view.findViewById(R.id.track_name_divider);


                    // One track color drives the divider, arrow tint, track name text and track
                    // divider, so all four match.
                    @ColorInt int color = UIUtils.getTrackColor(item);
                    colorDivider.setBackgroundColor(color);

                    title.setText(item.getSessionName());

                    UIUtils.setImageTint(arrowIcon, color);

                    location.setText(item.getSessionLocation());

                    // An empty track name hides both the name and its divider.
                    if (TextUtils.isEmpty(item.getSessionTrackName())) {
                        trackName.setVisibility(View.GONE);
                        trackNameDivider.setVisibility(View.GONE);

                    } else {
                        trackName.setVisibility(View.VISIBLE);
                        trackName.setText(item.getSessionTrackName());
                        trackName.setTextColor(color);

                        trackNameDivider.setVisibility(View.VISIBLE);
                        UIUtils.setBackgroundDrawableTint(trackNameDivider, color);
                    }

                    // The time range is shown only when both start and end are positive; otherwise
                    // the time view keeps the text from its freshly inflated layout.
                    boolean hasFrom = item.getDateStart() > 0;
                    boolean hasTo = item.getDateEnd() > 0;
                    if (hasFrom & hasTo) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                        if (!TextUtils.isEmpty(item.getTimezone())) {
                            dateFormat.setTimeZone(TimeZone.getTimeZone(item.getTimezone()));
                        }
                        // Both ends are formatted by NewDateUtils in the session's time zone, for
                        // example "09:00 - 10:30".
                        tvSessionTime.setText(String.format("%s - %s", NewDateUtils.getInstance().formatTime(item.getDateStart(), item.getTimezone()), NewDateUtils.getInstance().formatTime(item.getDateEnd(), item.getTimezone())));
                    }

                    FontContainer.setFont(App.latoBold, title);
                    FontContainer.setFont(App.latoRegular, tvSessionTime, location, trackName);


                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SessionDetailsFragment scrollFragment = new SessionDetailsFragment();
                            Bundle args = new Bundle();

                            args.putString("ARGS_SESSION_ID", item.getId());
                            args.putParcelable("ARGS_SESSION", item);

                            MainFragmentActivity.getInstance().addFragment(scrollFragment, args, SessionDetailsFragment.class.getName(), "Right", "Right");
                        }
                    });

                    speakerSessionsContainer.addView(view);
                }
            } else {
                speakerSessionsTopContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Always sets the section title and link text. The section is shown when the first default
         * location is a network URL, or when a non-empty external id exists and the current
         * container has a floorplan venue id.
         */
        private void setViewOnMap(User currentUser) {

            FontContainer.setFont(App.latoBold, linksTitle);
            linksTitle.setText(App.data.getTranslation().cardLinks);

            viewOnMapText.setText(App.data.getTranslation().cardViewOnMap);

            // All four values must be non-null, and the location list must be non-empty, before
            // the first location is read.
            if (currentUser.getDefaultMeetingLocationExternalId() != null
                    && currentUser.getDefaultMeetingLocation() != null && !currentUser.getDefaultMeetingLocations().isEmpty()
                    && currentUser.getDefaultMeetingLocations().get(0).getExternalLocationID() != null) {

                DefaultMeetingLocation meetingLocation = currentUser.getDefaultMeetingLocations().get(0);

                boolean hasVenueId = App.data.getContainer()!=null && !TextUtils.isEmpty(App.data.getContainer().getFloorplanVenueId());
                if (URLUtil.isNetworkUrl(meetingLocation.getExternalLocationID())) {
                    linksTopContainer.setVisibility(View.VISIBLE);
                } else {
                    if (!TextUtils.isEmpty(currentUser.getDefaultMeetingLocationExternalId()) && hasVenueId) {
                        linksTopContainer.setVisibility(View.VISIBLE);
                    } else {
                        linksTopContainer.setVisibility(View.GONE);
                    }
                }

            } else {
                linksTopContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Sends the removal request matching the swipe type, then switches the card to its
         * progress indicator straight away.
         */
        private void doUnswipe(User user, boolean isSkipped) {
            if (isSkipped) {
                SwipesEndpoint.removeSkipSwipe(user.getId());
            } else {
                SwipesEndpoint.removeInterestedSwipe(user.getId());
            }

            showProgress();
        }

        private boolean isFirstTimeUnswipe() {
            return true;
        }

        /**
         * Shows tags only for users in a container whose event format is "hybrid". Users without
         * groups show only the virtual tag.
         */
        public void setHybridTags(User currentUser) {
            if (!currentUser.isUser() || App.data.getContainer()==null || !"hybrid".equalsIgnoreCase(App.data.getContainer().getEventFormat())) {
                hybridTagsContainer.setVisibility(View.GONE);
                return;
            }

            hybridTagsContainer.setVisibility(View.VISIBLE);

            boolean hasGroups = currentUser!=null & currentUser.getGroups() != null;
            if (!hasGroups || currentUser.getGroups().isEmpty()) {
                hybridTagVirtual.setVisibility(View.VISIBLE);
                hybridTagInPerson.setVisibility(View.GONE);
                return;
            }

            // Only reached when the group list is non-empty, which getMainGroup relies on for its
            // fallback to the first group.
            ThingGroup group = getMainGroup(currentUser);
            if (group.getAccess()==null) {
                hybridTagVirtual.setVisibility(View.VISIBLE);
                hybridTagInPerson.setVisibility(View.GONE);
            } else {
                // An access value other than the three handled cases changes neither tag, so both
                // keep their visibility from the previous binding.
                switch (group.getAccess()) {
                    case "virtual" :
                        hybridTagVirtual.setVisibility(View.VISIBLE);
                        hybridTagInPerson.setVisibility(View.GONE);
                        break;
                    case "in_person":
                        hybridTagVirtual.setVisibility(View.GONE);
                        hybridTagInPerson.setVisibility(View.VISIBLE);
                        break;
                    case "hybrid":
                        hybridTagVirtual.setVisibility(View.VISIBLE);
                        hybridTagInPerson.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        /**
         * Returns the first group with "hybrid" access. Otherwise it returns the last group with
         * "virtual" access, because each match overwrites currentMain, and otherwise the first
         * group. Groups accessed as virtual, hybrid returns the hybrid one.
         */
        private ThingGroup getMainGroup(User currentUser) {
            ThingGroup currentMain = null;
            for (ThingGroup group : currentUser.getGroups()) {
                if (TextUtils.equals(group.getAccess(), "hybrid")) {
                    return group;
                } else if (TextUtils.equals(group.getAccess(), "virtual")) {
                    currentMain = group;
                }
            }
            if (currentMain!=null) {
                return currentMain;
            }
            return currentUser.getGroups().get(0);
        }

    }

    /**
     * A RecyclerView.ViewHolder used without a RecyclerView: setMeetings creates one per inflated
     * row and calls setData once.
     */
    static class MeetingViewHolder extends RecyclerView.ViewHolder {

        TextView title, time, location;

        TextView labelConfirmed, labelAwaitingResponse, labelPending, labelPast;

        ImageView arrowIcon;

        /**
         * Binds the views, then applies the translated status labels and tints the arrow, so
         * setData only toggles which label is visible.
         */
        public MeetingViewHolder(View itemView) {
            super(itemView);

            bindView(itemView);

            labelConfirmed.setText(App.data.getTranslation().meetingConfirmed);
            labelPast.setText(App.data.getTranslation().meetingPast);
            labelPending.setText(App.data.getTranslation().meetingsPending);
            labelAwaitingResponse.setText(App.data.getTranslation().awaitingResponseText);
            UIUtils.setImageGlobalTint(arrowIcon);

        }

        protected void bindView(final View view) {
            title = view.findViewById(R.id.title);

            labelConfirmed = view.findViewById(R.id.meeting_status_label_confirmed);
            labelAwaitingResponse = view.findViewById(R.id.meeting_status_label_awaiting_response);
            labelPending = view.findViewById(R.id.meeting_status_label_pending);

            labelPast = view.findViewById(R.id.meeting_status_label_past);
            arrowIcon = view.findViewById(R.id.meeting_arrow_icon);

            time = view.findViewById(R.id.time);
            location = view.findViewById(R.id.location);
        }

        /**
         * Formats start and end in the meeting's time zone, or in the device zone when the app is
         * set to show local times, then shows exactly one status label.
         */
        public void setData(Meeting meeting) {

            String timeZone = meeting.getTimezone();
            if (App.shouldShowMeetingTimeInLocalTimezone()) {
                timeZone = TimeZone.getDefault().getID();
            }
            final String from = NewDateUtils.getInstance().formatTime(meeting.getDateStart(), timeZone);
            final String to = NewDateUtils.getInstance().formatTime(meeting.getDateEnd(), timeZone);
            final String dateTitle = NewDateUtils.getInstance().formatHomefeedMeetingListDate(meeting.getDateStart(), timeZone);

            time.setText(String.format("%s - %s", from, to));

            title.setText(dateTitle);
            location.setText(meeting.getLocation());

            labelPast.setVisibility(View.GONE);
            labelPending.setVisibility(View.GONE);
            labelAwaitingResponse.setVisibility(View.GONE);
            labelConfirmed.setVisibility(View.GONE);

            // A meeting whose end, in seconds times 1000, lies before now is labeled past,
            // whatever its pending state.
            if (meeting.getDateEnd()*1000L < System.currentTimeMillis()) {
                labelPast.setVisibility(View.VISIBLE);
            } else {
                if (meeting.isPending()) {
                    // A pending meeting shows "awaiting response" when the current user is the
                    // requestor and "pending" otherwise; non-pending future meetings show
                    // "confirmed".
                    if (meeting.getRequestorId()==App.getCurrentUserId()) {
                        labelAwaitingResponse.setVisibility(View.VISIBLE);
                    } else {
                        labelPending.setVisibility(View.VISIBLE);
                    }
                } else {
                    labelConfirmed.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Orders meetings by status rank first, then by start time with the latest first. setMeetings
     * uses it so confirmed future meetings lead and past ones trail.
     */
    private class MeetingStartTimeComparatorDesc implements Comparator<Meeting> {

        @Override
        public int compare(Meeting o1, Meeting o2) {
            int orderFromStatus1 = getOrderFromStatus(o1);
            int orderFromStatus2 = getOrderFromStatus(o2);
            if (orderFromStatus1==orderFromStatus2) {
                // For equal ranks, a positive result puts o2 first. Starts of 100 for o1 and 200
                // for o2 give 100, so the later meeting comes first.
                return (int) (o2.getDateStart()-o1.getDateStart());
            } else {
                return orderFromStatus1-orderFromStatus2;
            }
        }

        /*
        * 1 - must be first
        * 4 - must be last
        * */
        private int getOrderFromStatus(Meeting m) {
            // Between the first and last ranks, pending meetings rank 2 when the current user is
            // not the recipient and 3 when the current user must respond.
            if (m.getDateEndMillis()<System.currentTimeMillis()) {
                // to past
                return 4;
            } else {
                if (m.isPending()) {
                    if (m.getRecipientId()==App.getCurrentUserId()) {
                        return 3;
                    } else {
                        return 2;
                    }
                } else {
                    return 1;
                }
            }
        }

    }

    /**
     * Callbacks the adapter sends when the user taps card controls; every method is called on the
     * thread that delivers the click.
     */
    public interface OnProfileCardLinkedListener {

        void onRequestMeeting(User user, boolean reschedule, int reason);
        void onLinkedInPressed(User user);
        void onChatPressed(User user);
        void onMorePressed(User user);
        /**
         * This adapter always passes 0 as linkType, whichever of the four link rows was tapped.
         */
        void onExtraInfoPressed(int linkType, String link);
        void onRepresentPressed(int thingId, String thingName);
    }

}
