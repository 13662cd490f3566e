/*
 * Shows a centred information dialog for a schedule item, with its title, the organizer's email
 * when there is one, and translated explanatory texts. A single button closes it. The constructor
 * sets the content, window size and gravity, binds views, and only then fills in text and fonts,
 * because init reads the fields that bindView assigns.
 */
package com.zenredor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.models.ScheduleItem;

public class ExternalMeetingDialog extends Dialog {

	private final ScheduleItem      scheduleItem;

	// View
	private TextView title;
	private TextView description;
	private TextView externalMeetingText;
	private TextView emailText;
	private TextView cancelButton;
	private View     divider;

	private boolean   isMeeting;

	public ExternalMeetingDialog(Context context, ScheduleItem scheduleItem) {
		super(context, R.style.DialogPointOfOriginStyleBottom);
		setContentView(R.layout.dialog_external_meeting);
		this.scheduleItem = scheduleItem;
		// Width fills the screen, height wraps the content, and gravity is then set to centre.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);
		bindView();
		init();
	}

	/**
	 * This method is public, so calling it again simply reapplies the texts and fonts.
	 */
	public void init() {
		setTranslations();
		FontContainer.setFont(App.latoBold, title, cancelButton);
		FontContainer.setFont(App.latoRegular, description, emailText, externalMeetingText);
	}

	private void setTranslations() {
		// When the organizer email is empty or null, emailText keeps whatever text the layout
		// gives it.
		if (!TextUtils.isEmpty(scheduleItem.getOrganizerEmail())) {
			emailText.setText(scheduleItem.getOrganizerEmail());
		}
		externalMeetingText.setText(App.data.getTranslation().externalMeetingText);
		title.setText(scheduleItem.getTitle());
		description.setText(App.data.getTranslation().externalMeetingsInfoText);
		cancelButton.setText(App.data.getTranslation().utilCancel);
	}

	private void onCancelClick() {
		dismiss();
	}

	private void bindView() {
		title = findViewById(R.id.title);
		description = findViewById(R.id.description);
		externalMeetingText = findViewById(R.id.extenal_meeting_text);
		emailText = findViewById(R.id.email_text);
		divider = findViewById(R.id.divider);

		cancelButton = findViewById(R.id.button_cancel);
		// The only action is closing; the dialog offers no other interaction.
		cancelButton.setOnClickListener((v) -> onCancelClick());
	}
}
