/*
 * Shows a centred dialog where the user rates a meeting as like, dislike or didn't happen, and
 * picks extended feedback options that match that rating. Construction reads the user's earlier
 * rating and the other party's type IDs from the meeting, binds views, then asks RatingsEndpoint
 * for feedback items. The results come back as EventBus events, which the dialog only receives
 * between onStart and onStop. preSelectedValue decides both which rating button keeps its colour
 * and which options are listed, while selectedFeedbackItems holds the picked options. Submit sends
 * the rating and the chosen IDs only when a meeting was given.
 */
package com.zenredor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.feedback.ExtendedFeedbackItemsLoadedEvent;
import com.zenredor.networking.RatingsEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.ExtendedFeedbackItem;
import com.zenredor.util.retrofit.models.Meeting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ExtendedFeedbackDialog extends Dialog {

	// Rating values
	private static final int NO_MEETING = 0;
	private static final int DISLIKE    = 1;
	private static final int LIKE       = 2;

	private Meeting               meeting;
	private Collection<String>    otherPartyTypeIds;

	/**
	 * -1 means no rating has been chosen; onSubmitClick ignores clicks while it holds that value.
	 */
	private int                   preSelectedValue      = -1;
	/**
	 * Replaced as a whole when items load; until then it is empty, so refreshes list no options.
	 */
	private List<ExtendedFeedbackItem> feedbackItems = new ArrayList<>();
	/**
	 * Membership checks use List.contains and remove, so they depend on ExtendedFeedbackItem
	 * equality.
	 */
	private List<ExtendedFeedbackItem> selectedFeedbackItems = new ArrayList<>();

	// View
	private TextView  title;
	private TextView  description;
	private TextView  ratingButtonsGoodText;
	private TextView  ratingButtonsBadText;
	private TextView  ratingButtonsDidntHappenText;
	private Button  skipButton;
	private Button  submitButton;
	private ViewGroup feedbackOptionsContainer;
	private ViewGroup contentContainer;
	private ProgressBar progress;

	// UI
	private ImageView ratingButtonsDidntHappenIcon;
	private ImageView ratingButtonsGoodIcon;
	private ImageView ratingButtonsBadIcon;

	private int       textGreyColor;
	private int       lightGreyColor;

	/**
	 * When no meeting is given, otherPartyTypeIds stays null and is passed as null to the items
	 * request.
	 */
	private boolean   isMeeting;

	public ExtendedFeedbackDialog(Context context, Meeting meeting) {
		super(context, R.style.DialogPointOfOriginStyleBottom);
		setContentView(R.layout.dialog_meeting_rating_extended_feedback);
		this.meeting = meeting;
		isMeeting = meeting != null;
		init();
	}

	private void init() {

		if (isMeeting) {
			// Starting from the stored rating means reopening the dialog shows the user's previous
			// choice.
			preSelectedValue = meeting.getFeedback(App.getCurrentUserIdString());
			otherPartyTypeIds = meeting.getOtherPartyTypeIds(App.getCurrentUserIdString());
		}

		// Width fills the screen, height wraps the content, and gravity is then set to centre.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);

		textGreyColor = App.getInstance().getResources().getColor(R.color.charcoal_grey);
		lightGreyColor = App.getInstance().getResources().getColor(R.color.pale_grey);

		// bindView must run before setTranslations and the font calls, because both read the view
		// fields it assigns.
		bindView();
		setTranslations();

		FontContainer.setFont(App.latoBold, title, skipButton, submitButton, ratingButtonsBadText, ratingButtonsDidntHappenText, ratingButtonsGoodText);
		FontContainer.setFont(App.latoRegular, description);

		// The request is made last, so every view it later touches is already bound.
		loadData();
	}

	private void loadData() {
		progress.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the content's space in the layout while the spinner
		// shows.
		contentContainer.setVisibility(View.INVISIBLE);
		// Nothing is returned here; the subscriber methods below react to the loaded or failed
		// events.
		RatingsEndpoint.getExtendedFeedbackItems(otherPartyTypeIds);
	}

	private void setTranslations() {
		ratingButtonsBadText.setText(App.data.getTranslation().ratingButtonsBad);
		ratingButtonsGoodText.setText(App.data.getTranslation().ratingButtonsGood);
		ratingButtonsDidntHappenText.setText(App.data.getTranslation().ratingButtonsDidntHappen);
		title.setText(App.data.getTranslation().ratingButtonsDialogTitle);
		if (isMeeting) {
			description.setText(App.data.getTranslation().ratingButtonsDialogMeetingText);
		}
		else {
			description.setText(App.data.getTranslation().ratingButtonsDialogSessionText);
		}
		skipButton.setText(App.data.getTranslation().skip);
		submitButton.setText(App.data.getTranslation().utilSubmit);
	}

	private void onRatingLikeClick() {
		// Clicking the rating that is already selected does nothing. Switching ratings clears the
		// picks, because each rating lists a different set of options.
		if (preSelectedValue != LIKE) {
			selectedFeedbackItems.clear();
			preSelectedValue = LIKE;
			refreshExtendedFeedback();
		}
	}

	private void onRatingNoMeetingClick() {
		if (preSelectedValue != NO_MEETING) {
			selectedFeedbackItems.clear();
			preSelectedValue = NO_MEETING;
			refreshExtendedFeedback();
		}
	}

	private void onRatingDislikeClick() {
		if (preSelectedValue != DISLIKE) {
			selectedFeedbackItems.clear();
			preSelectedValue = DISLIKE;
			refreshExtendedFeedback();
		}
	}

	private void onCancelClick() {
		dismiss();
	}

	private void onSubmitClick() {

		// Without a rating, submit neither sends anything nor closes the dialog.
		if (preSelectedValue == -1) {
			return;
		}

		List<Integer> items = new ArrayList<>();

		// IDs are collected in the order the options were picked.
		for (ExtendedFeedbackItem item : selectedFeedbackItems) {
			items.add(item.getExtended_feedback_id());
		}
		if (isMeeting) {
			RatingsEndpoint.sendMeetingRating(String.valueOf(meeting.getMeetingId()), preSelectedValue, items);
		}
		// Without a meeting, nothing is sent, but the dialog still closes.
		dismiss();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onFeedbackItemsLoaded(ExtendedFeedbackItemsLoadedEvent event) {
		contentContainer.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		feedbackItems = event.getFeedbackItems();
		// Options the user chose before are preselected. For example, stored IDs [3, 7] and loaded
		// items 3, 5 and 7 select items 3 and 7.
		List<Integer> extendedFeedbackIds = isMeeting ? meeting.getExtendedFeedbackIds(App.getCurrentUserIdString()) : new ArrayList<>();

		for (ExtendedFeedbackItem item : feedbackItems) {
			if (extendedFeedbackIds.contains(item.getExtended_feedback_id())) {
				selectedFeedbackItems.add(item);
			}
		}
		refreshExtendedFeedback();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onFeedbackItemsLoadError(ApiCallFailedEvent event) {
		// Only the failure tagged for this request brings the content back; other failed calls
		// leave the spinner as it is.
		if ("TAG_GET_EXTENDED_FEEDBACK_ITEMS".equals(event.getTag())) {
			contentContainer.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
		// The redraw runs for every failed-call event, whatever its tag.
		refreshExtendedFeedback();
	}

	private void refreshExtendedFeedback() {
		updateUIForFeedback();
		// The list is rebuilt from scratch on every refresh, so stale rows never remain.
		feedbackOptionsContainer.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (ExtendedFeedbackItem item : feedbackItems) {
			if (item.isActive()) {
				// With no rating chosen yet, the options for a positive rating are shown
				if (item.getFeedback_score() == (preSelectedValue == -1 ? LIKE : preSelectedValue)) {
					View v = inflater.inflate(R.layout.item_extended_feedback, null);
					TextView tv = v.findViewById(R.id.text1);
					FontContainer.setFont(App.latoBold, tv);
					tv.setText(item.getLabel());
					// The tag carries the item so the shared click listener knows which option was
					// tapped.
					tv.setTag(item);
					tv.setOnClickListener(itemClickListener);
					// Unselected rows keep the look from the item layout; only selected rows get
					// the pressed background and white text.
					if (selectedFeedbackItems.contains(item)) {
						tv.setBackgroundResource(R.drawable.drawable_extended_feedback_pressed);
						tv.setTextColor(Color.WHITE);
					}
					feedbackOptionsContainer.addView(v);
				}
			}
		}
	}

	/**
	 * Toggles the tapped option in or out of the selection, then redraws the whole list to show
	 * its new state.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ExtendedFeedbackItem item = (ExtendedFeedbackItem)v.getTag();
			if (selectedFeedbackItems.contains(item)) {
				selectedFeedbackItems.remove(item);
			} else {
				selectedFeedbackItems.add(item);
			}
			refreshExtendedFeedback();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Registration lasts only while the dialog is started, so events posted outside that
		// window do not reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void greyOutGoodButton() {
		UIUtils.setImageTint(ratingButtonsGoodIcon, lightGreyColor);
		ratingButtonsGoodText.setTextColor(lightGreyColor);
	}

	private void greyOutBadButton() {
		UIUtils.setImageTint(ratingButtonsBadIcon, lightGreyColor);
		ratingButtonsBadText.setTextColor(lightGreyColor);
	}

	private void greyOutDidntHappenButton() {
		UIUtils.setImageTint(ratingButtonsDidntHappenIcon, lightGreyColor);
		ratingButtonsDidntHappenText.setTextColor(lightGreyColor);
	}

	private void restoreGoodButton() {
		UIUtils.removeImageTint(ratingButtonsGoodIcon);
		ratingButtonsGoodText.setTextColor(textGreyColor);
	}

	private void restoreBadButton() {
		UIUtils.removeImageTint(ratingButtonsBadIcon);
		ratingButtonsBadText.setTextColor(textGreyColor);
	}

	private void restoreDidntHappenButton() {
		UIUtils.removeImageTint(ratingButtonsDidntHappenIcon);
		ratingButtonsDidntHappenText.setTextColor(textGreyColor);
	}

	private void updateUIAnsweredLike() {
		restoreGoodButton();
		greyOutDidntHappenButton();
		greyOutBadButton();
	}

	private void updateUIAnsweredDislike() {
		restoreBadButton();
		greyOutGoodButton();
		greyOutDidntHappenButton();
	}

	private void updateUIAnsweredDidntHappen() {
		restoreDidntHappenButton();
		greyOutGoodButton();
		greyOutBadButton();
	}

	/**
	 * Each case sets all three buttons, so a change of rating repaints every button. A value of
	 * -1, or any value not listed, leaves the buttons untouched.
	 */
	private void updateUIForFeedback() {
		switch (preSelectedValue) {
			case LIKE: {
				updateUIAnsweredLike();
				break;
			}
			case DISLIKE: {
				updateUIAnsweredDislike();
				break;
			}
			case NO_MEETING: {
				updateUIAnsweredDidntHappen();
				break;
			}
		}
	}

	private void bindView() {
		title = findViewById(R.id.title);
		description = findViewById(R.id.description);
		ratingButtonsGoodText = findViewById(R.id.rating_buttons_good_text);
		ratingButtonsBadText = findViewById(R.id.rating_buttons_bad_text);
		ratingButtonsDidntHappenText = findViewById(R.id.rating_buttons_didnt_happen_text);
		skipButton = findViewById(R.id.button_skip);
		submitButton = findViewById(R.id.button_submit);
		feedbackOptionsContainer = findViewById(R.id.extended_feedback_options_container);
		contentContainer = findViewById(R.id.content_container);
		progress = findViewById(R.id.progress);

		ratingButtonsDidntHappenIcon = findViewById(R.id.rating_buttons_didnt_happen_icon);
		ratingButtonsGoodIcon = findViewById(R.id.rating_buttons_good_icon);
		ratingButtonsBadIcon = findViewById(R.id.rating_buttons_bad_icon);

		// Clicks are taken on the whole container of each rating button, not on its icon or text
		// alone.
		View ratingButtonsGoodContainer = findViewById(R.id.rating_buttons_good_container);
		View ratingButtonsDidntHappenContainer = findViewById(R.id.rating_buttons_didnt_happen_container);
		View ratingButtonsBadContainer = findViewById(R.id.rating_buttons_bad_container);

		ratingButtonsGoodContainer.setOnClickListener((v) -> onRatingLikeClick());
		ratingButtonsDidntHappenContainer.setOnClickListener((v) -> onRatingNoMeetingClick());
		ratingButtonsBadContainer.setOnClickListener((v) -> onRatingDislikeClick());
		skipButton.setOnClickListener((v) -> onCancelClick());
		submitButton.setOnClickListener((v) -> onSubmitClick());
	}
}
