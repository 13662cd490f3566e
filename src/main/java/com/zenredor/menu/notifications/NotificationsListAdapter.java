/*
 * Lists notifications and styles each row by whether it has been acted on and by its action type.
 * When a row is tapped, the notification is marked, handed to the fragment and reported to the
 * server. onBindViewHolder passes each Notification to ViewHolder.setData, which picks the
 * background, bolded text, icon, date and arrow, and it attaches one shared click listener to
 * every row. That listener finds the tapped row from its layout position in the RecyclerView given
 * to the constructor, so that RecyclerView must be the one showing this adapter. The action flag
 * set on tap is what setData reads to change the row's background.
 */
package com.zenredor.menu.notifications;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.NotificationsListFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Notification;
import com.zenredor.util.retrofit.postmodels.PostNotificationAction;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsListAdapter extends RecyclerView.Adapter<NotificationsListAdapter.ViewHolder> {

    private ArrayList<Notification> notifications = new ArrayList<>();
    NotificationsListFragment.NotificationClickedListener notificationClickedListener;
    private RecyclerView recyclerView;

    public NotificationsListAdapter(ArrayList<Notification> notifications, NotificationsListFragment.NotificationClickedListener notificationClickedListener, RecyclerView recyclerView) {
        this.notifications = notifications;
        this.notificationClickedListener = notificationClickedListener;
        this.recyclerView = recyclerView;
    }

    /**
     * A single listener instance serves all rows. It works out which item was tapped from the
     * view's layout position in recyclerView, rather than capturing a position for each row.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int itemPosition = recyclerView.getChildLayoutPosition(view);
            // Setting the action flag and redrawing every row makes setData switch this row from
            // the unread background to selector_white_to_grey.
            notifications.get(itemPosition).setActionFlag(true);
            notifyDataSetChanged();
            // Only notifications with a non-empty action are forwarded to the fragment. All tapped
            // notifications are still marked and reported below.
            if (!TextUtils.isEmpty(notifications.get(itemPosition).getAction()))
                notificationClickedListener.onNotificationClicked(notifications.get(itemPosition));


            // Without a broadcast id, the request body stays null and only the creation time
            // identifies the notification.
            PostNotificationAction postNotificationAction = null;
            if (!TextUtils.isEmpty(notifications.get(itemPosition).getBroadcastId()))
                postNotificationAction = new PostNotificationAction(notifications.get(itemPosition).getBroadcastId(), notifications.get(itemPosition).getContainerId());

            // The request is sent asynchronously, with the notification's creation time as its
            // first argument. Both callbacks are empty, so neither success nor failure changes the
            // list or the flag.
            Call<BaseModel> call = RetrofitApi.getInstance().getApiInterface().postNotificationAction(notifications.get(itemPosition).getDateCreated(), postNotificationAction);
            call.enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {

                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {

                }
            });
        }
    };

    @Override
    public NotificationsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_list, parent, false);
        NotificationsListAdapter.ViewHolder vh = new NotificationsListAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(NotificationsListAdapter.ViewHolder holder, int position) {
        holder.setData(notifications.get(position));
        // The shared listener is set again on every bind, so recycled row views stay wired to it.
        holder.itemView.setOnClickListener(clickListener);
    }

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView notificationDate;
        public ImageView image, icon;
        public View arrow;
        private static final String DATE_FORMAT = "EEEE 'at' HH:mm";
        private static final String DATE_FORMAT_WEEK_OLD = "dd MMMM 'at' HH:mm";
        private static final String ACTION_TYPE_VIEW_MEETING = "view_meeting";
        private static final String ACTION_TYPE_VIEW_CHAT = "view_chat";
        private static final String ACTION_TYPE_VIEW_SCHEDULE = "view_schedule";
        private static final String ACTION_PARAM_THING_NAME = "meeting_thing_name";
        private static final String ACTION_TYPE_VIEW_HOME = "view_home";
        /**
         * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000 milliseconds.
         */
        private static final long WEEK_IN_MILLIS = 604800000;

        public ViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);
            // The font is applied after bindView because it needs the text and date views that
            // bindView finds.
            FontContainer.setFont(App.latoRegular, text, notificationDate);
        }

        protected void bindView(View itemView) {
            text = itemView.findViewById(R.id.notification_text);
            notificationDate = itemView.findViewById(R.id.notification_date);
            image = itemView.findViewById(R.id.notification_image);
            icon = itemView.findViewById(R.id.notification_icon);
            arrow = itemView.findViewById(R.id.arrow);
        }

        protected void setData(Notification notification) {
            if (notification.isActionFlag()) {
                itemView.setBackgroundResource(R.drawable.selector_white_to_grey);
            } else {
                itemView.setBackgroundResource(R.drawable.selector_notification_unread);
            }
            setFormattedText(notification);
            setIcon(notification);
            // getDateCreated is multiplied by 1000L, so it is read as seconds and the product is
            // computed in long arithmetic. Example: a notification created three days ago has an
            // age of 259,200,000 ms, below WEEK_IN_MILLIS, so include_time becomes true. The
            // comparison is strict, so an age of exactly one week gets no time.
            long notificationAge = System.currentTimeMillis() - notification.getDateCreated() * 1000L;
            boolean include_time = false;
            if (notificationAge < WEEK_IN_MILLIS) {
                include_time = true;
            }
            notificationDate.setText(NewDateUtils.getInstance().formatNotificationsDate(notification.getDateCreated(), include_time));
            String pictureUrl = null;
            // A whitespace-only URL counts as missing, and null is passed to loadImage instead.
            if (notification.getPictureUrl() != null && !TextUtils.isEmpty(notification.getPictureUrl().trim())) {
                pictureUrl = notification.getPictureUrl();
            }

            GlideUtils.loadImage(image, pictureUrl, App.IMAGE_TRANSFORM_TYPE.NONE, true);

            boolean hasArrow = false;
            // The arrow marks rows that lead somewhere: any action with at least one parameter, or
            // a view_website action that carries a URL. For example, view_chat with empty
            // parameters and no URL gets no arrow.
            if (!TextUtils.isEmpty(notification.getAction()) && notification.getActionParameters() != null && !notification.getActionParameters().isEmpty()) {
                hasArrow = true;
            } else if ("view_website".equalsIgnoreCase(notification.getAction()) && !TextUtils.isEmpty(notification.getUrl())) {
                hasArrow = true;
            }

            arrow.setVisibility(hasArrow ? View.VISIBLE : View.GONE);
        }

        private void setFormattedText(Notification notification) {
            // When the parameters hold a non-empty meeting_thing_name, that name is bolded inside
            // the message. Otherwise the message is shown as plain text.
            if (notification.getActionParameters() == null  || TextUtils.isEmpty((CharSequence) notification.getActionParameters().get(ACTION_PARAM_THING_NAME))) {
                text.setText(notification.getMessage());
            } else {
                String strToBold = (String) notification.getActionParameters().get(ACTION_PARAM_THING_NAME);
                SpannableStringBuilder builder = new SpannableStringBuilder(notification.getMessage());

                // Only the first occurrence is bolded, and nothing is bolded if the name is absent
                // from the message. Example: the message "Call with Alpha at noon" and the name
                // "Alpha" give indexOf 10, so the bold span covers characters 10 to 15.
                if (notification.getMessage().indexOf(strToBold) >= 0) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), notification.getMessage().indexOf(strToBold), notification.getMessage().indexOf(strToBold) + strToBold.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                text.setText(builder);
            }
        }

        private void setIcon(Notification notification) {
            // An empty action and view_home share the notification icon, view_chat gets the
            // network icon, and every other action is treated as a meeting. Action matching
            // ignores case.
            if (TextUtils.isEmpty(notification.getAction())) {
                icon.setImageResource(R.drawable.add_active_notification);
                icon.setImageTintList(UIUtils.getGlobalColorTintList());
            } else if (ACTION_TYPE_VIEW_HOME.equalsIgnoreCase(notification.getAction())) {
                icon.setImageResource(R.drawable.add_active_notification);
                icon.setImageTintList(UIUtils.getGlobalColorTintList());
            } else if (ACTION_TYPE_VIEW_CHAT.equalsIgnoreCase(notification.getAction())) {
                icon.setImageResource(R.drawable.add_active_network);
                icon.setImageTintList(UIUtils.getGlobalColorTintList());
            } else {
                // Cancelled or declined meetings use the black icon and clear any tint.
                if (notification.getReason() !=null && ("meeting_cancelled".equalsIgnoreCase(notification.getReason()) || "meeting_declined".equalsIgnoreCase(notification.getReason()))) {
                    icon.setImageResource(R.drawable.add_active_meeting_black);
                    icon.setImageTintList(null);
                } else {
                    icon.setImageResource(R.drawable.add_active_meeting_purple);
                    icon.setImageTintList(UIUtils.getGlobalColorTintList());
                }
            }
        }
    }

    // allows clicks events to be caught
    public interface OnMoreCommunityAdapterListener {
        void onItemPressed(int position);
    }
}
