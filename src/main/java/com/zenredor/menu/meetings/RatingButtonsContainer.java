/*
 * Drives the three rating buttons of a meeting or session screen. The constructor hides the bar
 * and links each button to a rating value. setMeeting or setSession then picks the subject, clears
 * the other one and decides visibility from end time, earlier feedback and attendance. A tap on a
 * meeting opens ExtendedFeedbackDialog whatever the button. A tap on a session sends the chosen
 * rating at once, records it locally and hides the bar.
 */
package com.zenredor.menu.meetings;

import android.view.View;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.dialog.ExtendedFeedbackDialog;
import com.zenredor.networking.RatingsEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.models.EventProgramItem;
import com.zenredor.util.retrofit.models.Meeting;

/**
 * The good / didn't happen / bad rating bar (layout_rating_buttons) of a meeting or session
 * screen. It shows once the meeting or session is over and not yet rated; a meeting is rated in
 * the extended feedback dialog, a session at once.
 */
public class RatingButtonsContainer {

    private final View container;
    /**
     * At most one of meeting and session is non-null; each setter clears the other.
     */
    private Meeting meeting;
    private EventProgramItem session;

    public RatingButtonsContainer(View parentView) {
        container = parentView.findViewById(R.id.rating_buttons_container);
        container.setVisibility(View.GONE);
        initButton(parentView.findViewById(R.id.rating_button_good), App.data.getTranslation().ratingButtonsGood, RatingsEndpoint.RATING_VALUE_LIKE);
        initButton(parentView.findViewById(R.id.rating_button_no_meeting), App.data.getTranslation().ratingButtonsDidntHappen, RatingsEndpoint.RATING_VALUE_MEETING_DIDNT_HAPPEN);
        initButton(parentView.findViewById(R.id.rating_button_bad), App.data.getTranslation().ratingButtonsBad, RatingsEndpoint.RATING_VALUE_DISLIKE);
    }

    private void initButton(TextView button, String text, int ratingValue) {
        button.setText(text);
        FontContainer.setFont(App.latoBold, button);
        button.setOnClickListener(v -> onRatingClick(ratingValue));
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
        this.session = null;
        // getDateEnd is in seconds and is scaled to milliseconds, so an end of 1000 s becomes
        // 1,000,000 ms to compare with the current time.
        boolean isOver = System.currentTimeMillis() > meeting.getDateEnd() * 1000;
        // A feedback value of -1 for the current user means not yet rated.
        boolean alreadyRated = meeting.getFeedback(App.getCurrentUserIdString()) != -1;
        boolean isAccepted = "accepted".equalsIgnoreCase(meeting.getStatus());
        // Visible only when all four hold: over, unrated, status "accepted" in any case, and not a
        // team meeting.
        container.setVisibility(isOver && !alreadyRated && isAccepted && !meeting.isTeamMeeting() ? View.VISIBLE : View.GONE);
    }

    public void setSession(EventProgramItem session) {
        this.session = session;
        this.meeting = null;
        boolean isOver = System.currentTimeMillis() > session.getDateEnd() * 1000;
        // A session is unrated when its feedback is null or -1, and the bar also needs the user to
        // be attending.
        boolean alreadyRated = session.getFeedback() != null && session.getFeedback() != -1;
        container.setVisibility(isOver && !alreadyRated && session.isAttending() ? View.VISIBLE : View.GONE);
    }

    public void openExtendedFeedbackDialog() {
        if (meeting != null) {
            new ExtendedFeedbackDialog(container.getContext(), meeting).show();
        }
    }

    private void onRatingClick(int ratingValue) {
        // For meetings the pressed value is ignored; the dialog collects the rating instead.
        if (meeting != null) {
            openExtendedFeedbackDialog();
        } else if (session != null) {
            switch (ratingValue) {
                case RatingsEndpoint.RATING_VALUE_LIKE:
                    RatingsEndpoint.sendRatingLiked(session.getId(), false);
                    break;
                case RatingsEndpoint.RATING_VALUE_DISLIKE:
                    RatingsEndpoint.sendRatingDisliked(session.getId(), false);
                    break;
                // Every value other than like or dislike is sent as "meeting didn't happen".
                default:
                    RatingsEndpoint.sendRatingMeetingDidntHappen(session.getId(), false);
            }
            // Recording the value and hiding the bar stop a second tap from sending again.
            session.setFeedback(ratingValue);
            container.setVisibility(View.GONE);
        }
    }
}
