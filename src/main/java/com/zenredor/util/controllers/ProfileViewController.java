/*
 * Static helpers fill the sections of a profile card view from user data: an affiliation block,
 * common-connection and common-community lists, job titles, and a remove-handshake button. Each
 * init method takes the already-inflated card view, finds its children by id and sets translated
 * labels, fonts and values from App.data. The skills and jobs sections expand and collapse by
 * animating layout heights and record their state as a boolean tag under the key
 * R.id.action_bar_activity_content, which initSkills resets to false. Removing a handshake goes
 * from a confirm dialog to an asynchronous Retrofit delete request, and then to a
 * DeleteMatchInterface callback when it succeeds.
 */
package com.zenredor.util.controllers;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.ProfileConnectionsAdapter;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.model.User;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.CommonContainer;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.MessageReturn;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileViewController {
    /**
     * Log tag used when the delete request returns a non-successful HTTP response.
     */
    public static final String TAG = ProfileViewController.class.getName();

    /**
     * Builds, but does not start, an animator that steps the target's LayoutParams height from
     * startingHeight to finalHeight in pixels, so callers must call start(). Each frame writes the
     * height back through setLayoutParams, which triggers a new layout pass.
     */
    static private ValueAnimator expandAnimator(int startingHeight, int finalHeight, final View target) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startingHeight, finalHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
                layoutParams.height = value;
                target.setLayoutParams(layoutParams);
            }
        });
        return valueAnimator;
    }

    /**
     * Shows the affiliation block only when isWefUser() is true, and fills its labels from the
     * translation table and its values from getWef(); otherwise the block is set to GONE so it
     * takes no space.
     */
    static public void initOneLiner(User user, View view) {
        LinearLayout wefLayout = view.findViewById(R.id.layout_card_wef_ll);

        if (user.isWefUser()) {
            wefLayout.setVisibility(View.VISIBLE);
            TextView titleTV = view.findViewById(R.id.layout_card_wef_title_tv);
            TextView nationalityLabelTV = view.findViewById(R.id.layout_card_wef_nationality_lbl_tv);
            TextView nationalityTV = view.findViewById(R.id.layout_card_wef_nationality_tv);
            TextView councilLabelTV = view.findViewById(R.id.layout_card_wef_council_lbl_tv);
            TextView councilTV = view.findViewById(R.id.layout_card_wef_council_tv);
            TextView industryLabelTV = view.findViewById(R.id.layout_card_wef_industry_lbl_tv);
            TextView industryTV = view.findViewById(R.id.layout_card_wef_industry_tv);

            FontContainer.setFont(App.latoBold, nationalityLabelTV, councilLabelTV, industryLabelTV);
            FontContainer.setFont(App.latoRegular, titleTV, nationalityTV, councilTV, industryTV);

            titleTV.setText(App.data.getTranslation().profileWefTitle);
            nationalityLabelTV.setText(App.data.getTranslation().profileWefNationality);
            councilLabelTV.setText(App.data.getTranslation().profileWefCouncil);
            industryLabelTV.setText(App.data.getTranslation().profileWefIndustry);

            nationalityTV.setText(user.getWef().nationality);
            councilTV.setText(user.getWef().gacCouncils);
            industryTV.setText(user.getWef().mainSector);
        } else {
            wefLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without touching the view if any argument is null. The count text and the section's
     * visibility both come from the adapter's item count, so the section is hidden when the
     * adapter reports zero connections.
     */
    static public void initConnections(Context context, com.zenredor.util.retrofit.models.User user, View view) {
        if (context == null || user == null || view == null) return;

        RelativeLayout connectionsLayout = view.findViewById(R.id.layout_card_connections_fl);

        TextView connectionsLabelTV = view.findViewById(R.id.layout_card_connections_label_tv);
        TextView connectionsNumberTV = view.findViewById(R.id.layout_card_connections_number_tv);

        connectionsLabelTV.setText(App.data.getTranslation().profileSectionHeaderCommonHandshakes);
        FontContainer.setFont(App.latoBold, connectionsLabelTV, connectionsNumberTV);

        RecyclerView connectionsLV = connectionsLayout.findViewById(R.id.layout_card_connections_lv);

        float scale = context.getResources().getDisplayMetrics().density;

        // pass context and data to the custom adapter
        ProfileConnectionsAdapter adapter = new ProfileConnectionsAdapter(context, user.getCommonConnections());
        adapter.notifyDataSetChanged();
        // The horizontal manager lays the connection items out in a single side-scrolling row.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(App.getInstance());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        connectionsLV.setLayoutManager(mLayoutManager);
        connectionsLV.setAdapter(adapter);
        connectionsNumberTV.setText(String.valueOf(adapter.getItemCount()));

        if (adapter.getItemCount() <= 0)
            connectionsLayout.setVisibility(View.GONE);
        else
            connectionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills at most min(views.length, connection count) image views, in order, and tags each with
     * its connection's id. Views beyond the list size are left unchanged, and a null list leaves
     * all of them unchanged.
     */
    static private void setProfilesButtonImages(User user, ImageView ... views) {
        if (user.getCommonConnections() == null) return;
        for (int i=0; i < views.length; i++) {
            if (user.getCommonConnections().size() > i) {
                GlideUtils.loadImage(views[i], user.getCommonConnections().get(i).getProfileImageUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
                views[i].setTag(user.getCommonConnections().get(i).getId());
            }
        }
    }

    /**
     * Works like setProfilesButtonImages but sets the name text and font; with 2 connections and 3
     * views, only the first two views are written.
     */
    static private void setProfilesButtonNames(User user, TextView ... views) {
        if (user.getCommonConnections() == null) return;
        for (int i=0; i < views.length; i++) {
            if (user.getCommonConnections().size() > i) {
                views[i].setText(user.getCommonConnections().get(i).getName());
                views[i].setTag(user.getCommonConnections().get(i).getId());
                FontContainer.setFont(App.latoRegular, views[i]);
            }
        }
    }

    /**
     * Resets the section to its collapsed-flag state before filling it: the expanded tag becomes
     * false, the height becomes WRAP_CONTENT and the fade gradient is hidden. The count shows "0"
     * for a null container list, and then the method returns before the grid is rebuilt.
     */
    static public void initSkills(final Context context, com.zenredor.util.retrofit.models.User user, View view) {
        if (context == null || user == null || view == null) return;

        RelativeLayout skillsLayout = view.findViewById(R.id.layout_card_skills_fl);

        TextView skillsLabelTV = view.findViewById(R.id.layout_card_skills_label_tv);
        TextView skillsNumberTV = view.findViewById(R.id.layout_card_skills_number_tv);

        GridLayout skillsGridLayout = view.findViewById(R.id.layout_card_skills_gl);

        skillsLabelTV.setText(App.data.getTranslation().profileSectionHeaderCommonCommunities);

        skillsNumberTV.setText(user.getCommonContainers() == null ? "0" : String.valueOf(user.getCommonContainers().size()));
        FontContainer.setFont(App.latoBold, skillsLabelTV, skillsNumberTV);

        skillsLayout.setTag(R.id.action_bar_activity_content, false);
        skillsLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.findViewById(R.id.layout_card_skills_gradient_fl).setVisibility(View.GONE);

        if (user.getCommonContainers() == null) return;

        // Clears earlier chips so that calling this again on the same view does not duplicate
        // them.
        skillsGridLayout.removeAllViews();

        for (CommonContainer container : user.getCommonContainers()) {
            final TextView textView = new TextView(context);

            // Each chip is sized to about half the screen so that two fit per grid row; for a 1080
            // px wide screen the base is 540 px minus dpToPx(50), and the layout width adds
            // dpToPx(15) back.
            final int width = UIUtils.getScreenWidth(MainFragmentActivity.getInstance()) / 2 - UIUtils.dpToPx(50);

            int pad = UIUtils.dpToPx(10);
            textView.setPadding(pad, 0, pad, 0);

            textView.setGravity(Gravity.CENTER);
            // Fixed two lines with an end ellipsis keep every chip the same height, matching the
            // 38 dp row height that expandSkills assumes.
            textView.setLines(2);
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);

            textView.setText(container.getName());
            // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_skills));
            textView.setTextColor(context.getResources().getColor(R.color.black));

            textView.setBackgroundResource(R.drawable.shape_gray_cornered);

            FontContainer.setFont(App.latoRegular, textView);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = width + UIUtils.dpToPx(15);
            params.setMargins(UIUtils.dpToPx(5), UIUtils.dpToPx(5), UIUtils.dpToPx(5), UIUtils.dpToPx(5));
            // An undefined column with weight 1 lets the GridLayout place each chip in the next
            // free cell and share the spare width.
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            params.height = UIUtils.dpToPx(38);
            params.setGravity(Gravity.FILL);

            textView.setLayoutParams(params);

            skillsGridLayout.addView(textView);
        }
    }

    /**
     * Returns the baseline y offset of the last line, which is what getLineBounds returns, rather
     * than a full text height. It returns 0 for a null view or when there are no lines yet, for
     * example before the text has been laid out.
     */
    static public int getTextHeight(TextView view) {
        if (view == null || view.getLineCount() == 0) return 0;
        Rect rect = new Rect();
        return view.getLineBounds(view.getLineCount() - 1, rect);
    }

    /**
     * Adds a fixed 60 dp of padding to the text height.
     */
    static private int getDescriptionHeight(TextView view) {
        return getTextHeight(view) + UIUtils.dpToPx(60);
    }

    /**
     * Each row is 38 dp of chip plus 10 dp of top and bottom margin. For 5 skills that is
     * ceil(5/2) = 3 rows, 3 × 48 dp + 40 dp = 184 dp. The tag is set to true so callers can tell
     * that the section is expanded, and the fade gradient shrinks to zero height at the same time.
     */
    static public void expandSkills(User user, View view) {
        int lineHeight = UIUtils.dpToPx(38) + UIUtils.dpToPx(10);
        // two skills per grid row
        int height = (int) Math.ceil((float) user.getSkillsList().size() / 2) * lineHeight +
                UIUtils.dpToPx(40);

        expandAnimator(view.getHeight(), height, view).start();
        view.setTag(R.id.action_bar_activity_content, true);
        FrameLayout gradient = view.findViewById(R.id.layout_card_skills_gradient_fl);
        expandAnimator(gradient.getHeight(), 0, gradient).start();
    }



    /**
     * Reverses expandSkills: the section animates back to the shared collapsed height, the
     * expanded tag becomes false and the gradient grows back to 45 dp.
     */
    static public void collapseSkills(View view) {
        expandAnimator(view.getHeight(), App.PROFILE_SECTION_COLLAPSED_HEIGHT, view).start();
        view.setTag(R.id.action_bar_activity_content, false);
        FrameLayout gradient = view.findViewById(R.id.layout_card_skills_gradient_fl);
        expandAnimator(gradient.getHeight(), UIUtils.dpToPx(45), gradient).start();
    }



    /**
     * Gives each position an 82 dp row plus 53 dp for the header; 3 positions give 3 × 82 + 53 =
     * 299 dp. The expanded tag and the gradient are handled the same way as in expandSkills.
     */
    static public void expandJobs(User user, View view, View secondView) {
        int lineHeight = UIUtils.dpToPx(82);
        int height = lineHeight * user.getPositionsList().size() +
                UIUtils.dpToPx(53);

        expandAnimator(view.getHeight(), height, view).start();
        view.setTag(R.id.action_bar_activity_content, true);

        FrameLayout gradient = view.findViewById(R.id.layout_card_job_titles_gradient_fl);
        expandAnimator(gradient.getHeight(), 0, gradient).start();
    }

    /**
     * Mirrors collapseSkills, except that the job gradient returns to 40 dp instead of 45 dp.
     */
    static public void collapseJobs(View view) {
        expandAnimator(view.getHeight(), App.PROFILE_SECTION_COLLAPSED_HEIGHT, view).start();
        view.setTag(R.id.action_bar_activity_content, false);

        FrameLayout gradient = view.findViewById(R.id.layout_card_job_titles_gradient_fl);
        expandAnimator(gradient.getHeight(), UIUtils.dpToPx(40), gradient).start();
    }



    /**
     * Returns early on any null argument, then empties the job title list.
     */
    static public void initJobTitles(final Context context, com.zenredor.util.retrofit.models.User user, View view) {
        if (context == null || user == null || view == null) return;

        final RelativeLayout jobTitlesLayout = view.findViewById(R.id.layout_card_job_titles_rl);
        LinearLayout jobTitlesList = view.findViewById(R.id.layout_card_job_titles_ll);
        // The broad catch keeps this method from throwing if removeAllViews fails, including when
        // the list id is absent from the view and the lookup returned null.
        try {
            jobTitlesList.removeAllViews();
        } catch (Exception e) {e.printStackTrace();}

        final TextView jobTitlesLabelTV = view.findViewById(R.id.layout_card_job_titles_header_tv);
        final TextView jobTitlesNumberTV = view.findViewById(R.id.layout_card_job_titles_number_tv);
    }

    /**
     * Only the CONNECTED status shows the LinkedIn row, the remove button and the divider, and
     * wires the button to the confirm dialog. Any other status hides only the remove button and
     * leaves the LinkedIn row and divider as they were.
     */
    static public void initRemoveHandshakeButton(final com.zenredor.util.retrofit.models.User user, Connection.STATUS userSuggestionState, View view, DeleteMatchInterface mDeleteMatchInterface) {

        final Button removeHandhsakeButton = view.findViewById(R.id.layout_card_remove_handshake_btn);
        final LinearLayout linkedInLayout = view.findViewById(R.id.layout_card_linkedin_fl);
        final Button connectButton = view.findViewById(R.id.layout_card_connect_btn);
        final View dividerView = view.findViewById(R.id.below_buttons_divider_v);

        if (userSuggestionState == Connection.STATUS.CONNECTED) {
            linkedInLayout.setVisibility(View.VISIBLE);
            removeHandhsakeButton.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);

            removeHandhsakeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The boxed id is narrowed with intValue() and then widened to the dialog's
                    // long parameter.
                    showConfirmRemoveHandshakeDialog(user.getId().intValue(), mDeleteMatchInterface);
                }
            });
            FontContainer.setFont(App.latoBold, removeHandhsakeButton);
        } else {
            removeHandhsakeButton.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it, so the user must choose a button. The
     * left button is Cancel and does nothing; the right button is Yes and starts the deletion. The
     * dialog is attached to the activity singleton.
     */
    static private void showConfirmRemoveHandshakeDialog(final long userId, final DeleteMatchInterface mDeleteMatchInterface) {
        OldAlertDialogOptions optionsBuilder = new OldAlertDialogOptions();
        optionsBuilder.setCancelOnTouchOutside(false);
        optionsBuilder.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        optionsBuilder.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        optionsBuilder.setStrings(App.data.getTranslation().profileRemoveHandshakeAlertTitle,
                App.data.getTranslation().profileRemoveHandshakeAlertMessage,
                App.data.getTranslation().utilCancel, App.data.getTranslation().utilYes);

        final OldAlertDialog dialog = new OldAlertDialog(MainFragmentActivity.getInstance(), optionsBuilder, new OldAlertDialog.AlertListener() {
            @Override
            public void onLeftClicked() {

            }

            @Override
            public void onRightClicked() {
                deleteMatch(userId, mDeleteMatchInterface);
            }
        });
        // Options are applied to the dialog before show() so the themed layout, fonts and strings
        // are in place when it first appears.
        dialog.applyOldAlertDialogOptions();
        dialog.show();
    }

    /**
     * Does nothing when there is no activity, because both the progress dialog and the error
     * dialog need one. The request runs asynchronously and its callbacks close the indeterminate
     * progress dialog.
     */
    static private void deleteMatch(final long userId, final DeleteMatchInterface mDeleteMatchInterface) {
        if (MainFragmentActivity.getInstance() == null) return;

        final ProgressDialog progress = ProgressDialog.show(MainFragmentActivity.getInstance(), null, null, true);
        RetrofitApi.getInstance().getApiInterface().postDeleteConnection(userId).enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                if (progress != null)
                    progress.dismiss();

                // A non-2xx HTTP status is treated like a network failure and offers a retry. A
                // retry calls deleteMatch again, which shows a new progress dialog and sends a new
                // request.
                if (!response.isSuccessful()) {
                    if (MainFragmentActivity.getInstance() == null) return;
                    ErrorHandler.onAPIConnectionError(MainFragmentActivity.getInstance(), true, new ErrorHandler.OnRetryDialogListener() {
                        @Override
                        public void onRetry() {
                            deleteMatch(userId, mDeleteMatchInterface);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    Log.e(TAG, response.message());
                    return;
                }

                // The listener is optional and is notified only after a successful response.
                if (mDeleteMatchInterface != null) mDeleteMatchInterface.onMatchDeleted();
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                if (MainFragmentActivity.getInstance() == null) return;

                if (progress != null)
                    progress.dismiss();
                ErrorHandler.onAPIConnectionError(MainFragmentActivity.getInstance(), true, new ErrorHandler.OnRetryDialogListener() {
                    @Override
                    public void onRetry() {
                        deleteMatch(userId, mDeleteMatchInterface);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    /**
     * Callback raised once the server accepts the handshake removal, so the caller can update its
     * screen.
     */
    public interface DeleteMatchInterface {
        void onMatchDeleted();
    }
}
