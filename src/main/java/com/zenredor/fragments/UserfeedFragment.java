/*
 * Builds the home feed screen from the shared App.data model: a container image, an event banner
 * that moves and fades as the list scrolls, and a vertical list of feed cards. Each card can hold
 * nested rows for things, sessions or meetings. refreshUI clears and rebuilds the whole list from
 * App.data.getCurrentUserfeed(). It runs once from initResources and again on every
 * FeedLoadedEvent; a RecommendationRemovedEvent only asks HomeFeedEndpoint for the feed again.
 * Card taps reach onClick and are dispatched on the card's primary action string, while nested row
 * taps go through extendedItemClickListener, which opens a screen chosen by the row's kind.
 */
package com.zenredor.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.FloorplanActivity;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.RecommendationRemovedEvent;
import com.zenredor.eventbus.userfeed.FeedLoadedEvent;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.networking.HomeFeedEndpoint;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.userfeed.UserfeedItem;
import com.zenredor.util.retrofit.models.userfeed.UserfeedListItem;

import org.greenrobot.eventbus.Subscribe;

/**
 * Views are located in bindView and then read by initResources and refreshUI, so bindView has to
 * run before either of them touches these fields.
 */
public class UserfeedFragment extends BaseFragmentNew implements View.OnClickListener {
    @SuppressWarnings({"CanBeFinal"})
    private ImageView containerImage;
    private ImageView eventBannerImage;
    private ViewGroup feeditemsContainer;
    private ScrollView scrollView;

    /**
     * Divisor for the banner's parallax offset: with a scroll of 300 px the banner moves up 300 /
     * 1.5 = 200 px, so it moves slower than the content.
     */
    private final static float BANNER_SCROLL_RATIO = 1.5F;

    /**
     * Cached by getInstance, so every caller gets the same fragment object and the same view
     * fields.
     */
    private static UserfeedFragment instance;

    /**
     * Shared by every nested row; each row stores its UserfeedListItem as the view tag before
     * attaching this listener, and the cast below relies on that.
     */
    private View.OnClickListener extendedItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserfeedListItem listItem = (UserfeedListItem) v.getTag();

            // Non-thing rows get 0. For a thing row the thing id is used unless it is 0, in which
            // case the row id string is parsed, e.g. thingId 0 and id "42" gives 42; a non-numeric
            // id makes Long.parseLong throw NumberFormatException.
            long userId = !isThingItem(listItem) ? 0 : listItem.getThingId() == 0 ? Long.parseLong(listItem.getId()) : listItem.getThingId();
            String id = listItem.getId();

            // Checks run in the same order as in populateExtendedItems, thing first, then session,
            // then meeting, so the screen opened always matches the row layout that was built.
            if (isThingItem(listItem)) {
                ThingPopupFragment fragment = new ThingPopupFragment();
                Bundle args = new Bundle();
                args.putLong("USER_ID", userId);
                args.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", false);
                args.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
                MainFragmentActivity.getInstance().addFragment(fragment, args, ThingPopupFragment.class.getName(), "Right", "Right");
            } else if (listItem.isSession()) {

                SessionDetailsFragment detailsFragment = new SessionDetailsFragment();

                Bundle bundle = new Bundle();
                bundle.putString("ARGS_SESSION_ID", id);
                MainFragmentActivity.getInstance().addFragment(detailsFragment, bundle, SessionDetailsFragment.class.getName(), "Right", "Right");
            } else {

                MeetingFragment fragment = new MeetingFragment();
                Bundle args = new Bundle();
                args.putString("ARGS_MEETING_ID", String.valueOf(listItem.getId()));
                args.putString("ARGS_MEETING_URL", "");
                // The other participant of the meeting
                String thingId = App.getCurrentUserIdString().equals
                        (listItem.getRequestorId()) ? listItem.getRecipientId() :
                        listItem.getRequestorId();
                // If the current user is the requestor, the recipient is the other participant,
                // otherwise the requestor is. A null id becomes the text "null" through
                // String.valueOf.
                args.putString("ARGS_MEETING_THING_ID", String.valueOf(thingId));
                MainFragmentActivity.getInstance().addFragment(fragment, args, MeetingFragment.class.getName(), "Right",
                        "Right");
            }
        }
    };

    /* This is a singleton Class */
    public static UserfeedFragment getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new UserfeedFragment();
        }
        return instance;
    }

    //region ========================= Initialization Methods ====================================
    @Override
    public void setFragment() {
    }

    @Override
    public void initResources(View root) {
        // refreshUI fills the list before the scroll listener exists, so the banner starts at
        // offset 0 and full opacity.
        UIUtils.setListGlobalTint(scrollView);
        refreshUI();
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver
                .OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Parallax and fade-out of the banner while scrolling
                eventBannerImage.setY(-scrollView.getScrollY() / BANNER_SCROLL_RATIO);
                // Opacity falls linearly with scroll: at 200 px it is 1 - 200/400 = 0.5, and it
                // reaches 0 at 400 px.
                eventBannerImage.setAlpha(1 - (scrollView.getScrollY() / 400f));
            }
        });
    }

    private void refreshUI() {
        // Clean everything up
        feeditemsContainer.removeAllViews();
        // The list is already emptied at this point, so with no container data the screen shows no
        // cards and keeps whatever images it had before.
        if (App.data.getContainer() == null) {
            return;
        }

        GlideUtils.loadImage(containerImage, App.data.getContainer().getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);

        // Also schedules the content offset below the banner, which depends on the banner's
        // measured size.
        loadEventBannerImage();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (UserfeedItem item : App.data.getCurrentUserfeed()) {
            // Inflate the userfeed item
            View userfeedView = inflater.inflate(R.layout.item_userfeed, null);
            final TextView txtTitle = userfeedView.findViewById(R.id.userfeed_item_text);
            final ImageView imgThumb = userfeedView.findViewById(R.id.userfeed_item_icon);
            ImageView imgArrow = userfeedView.findViewById(R.id.userfeed_item_arrow);
            ViewGroup extendedItemsViewContainer = userfeedView.findViewById(R
                    .id.userfeed_item_extended_container);
            ViewGroup btnContainer = userfeedView.findViewById(R.id.homefeed_item_button_container);

            // Bind the userfeed item
            txtTitle.setText(item.getTitle());
            Glide.with(imgThumb.getContext()).load(item.getThumbnailUrl()).into(imgThumb);

            // One track color tints both the arrow and the thumbnail background, so they match for
            // each card.
            int trackColor = UIUtils.getTrackColor(item);
            // Add tint to the item arrow right icon
            UIUtils.setImageTint(imgArrow, trackColor);
            // Add tint to the item thumbnail icon
            UIUtils.setBackgroundDrawableTint(imgThumb, trackColor);
            // Add custom fonts
            FontContainer.setFont(App.latoBold, txtTitle);

            // onClick reads this tag back to know which card's action to run.
            btnContainer.setTag(item);
            btnContainer.setOnClickListener(this);

            // Populate the extended part (i.e. list of scans, meetings, etc)
            populateExtendedItems(item, extendedItemsViewContainer, inflater);

            // Add the newly created userfeed item to homefeed
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each card gets 10 dp below it and 18 dp on either side.
            lp.bottomMargin = UIUtils.dpToPx(10);
            lp.rightMargin = UIUtils.dpToPx(18);
            lp.leftMargin = UIUtils.dpToPx(18);
            userfeedView.setLayoutParams(lp);
            feeditemsContainer.addView(userfeedView);
        }
    }

    /**
     * Loads the banner image, then waits for the next layout pass to size the list offset.
     */
    private void loadEventBannerImage() {

        GlideUtils.loadImage(eventBannerImage, App.data.getContainer().getHomeFeedBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        eventBannerImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removing itself keeps the listener to a single run; each refreshUI adds
                        // a new one-shot listener.
                        eventBannerImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // If the image has not arrived by this first layout pass, the drawable is
                        // null and the offset is left unchanged.
                        setContentTopOffsetByBannerHeight();
                    }
                });
    }

    /**
     * Pushes the card list down so it starts just below the visible part of the banner.
     */
    private void setContentTopOffsetByBannerHeight() {
        if (eventBannerImage.getDrawable() == null) {
            // Nothing to measure until the banner drawable is set
            return;
        }
        int bannerH = eventBannerImage.getMeasuredHeight();
        int bannerW = eventBannerImage.getMeasuredWidth();
        int bmh = eventBannerImage.getDrawable().getIntrinsicHeight();
        int bmw = eventBannerImage.getDrawable().getIntrinsicWidth();
        // Use the height the banner image actually occupies when it is scaled to the view width
        if (bannerH * bmw > bannerW * bmh) {
            // Uses the height the image actually covers when it is fitted to the view width. For
            // example, a 1080x600 view and a 1000x400 image give 600*1000 > 1080*400, so the
            // height becomes 1080*400/1000 = 432.
            bannerH = bannerW * bmh / bmw;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Adds 10 percent of space: 432 * 1.1 = 475.2, which truncates to 475.
        params.topMargin = (int) (bannerH * 1.1F);
        feeditemsContainer.setLayoutParams(params);
    }

    /**
     * Fills a card's nested area with one row per list item and hides the area when there is
     * nothing to show.
     */
    private void populateExtendedItems(UserfeedItem item, ViewGroup viewContainer, LayoutInflater inflater) {

        // A null or empty list hides the container, so an empty nested area takes no space.
        if (item.getItems() == null || item.getItems().isEmpty()) {
            viewContainer.setVisibility(View.GONE);
            return;
        }

        // Populate with a list of items
        for (UserfeedListItem listItem : item.getItems()) {
            View listItemView;
            // The row layout follows the same order of checks as the click listener: thing, then
            // session, otherwise meeting.
            if (isThingItem(listItem)) {
                listItemView = createAndPopulateThingItem(listItem, inflater);
            } else if (listItem.isSession()) {
                listItemView = createAndPopulateSessionItem(listItem, inflater);

            } else {
                // The pending flag comes from the parent card, so every meeting row in one card
                // shows or hides the status label together.
                listItemView = createAndPopulateMeetingItem(listItem, inflater, item.isPendingMeeting());
            }

            // A divider follows every row except the last one. Its style depends on the row above
            // it: thing rows use one divider layout, session and meeting rows use another.
            viewContainer.addView(listItemView);
            // Add an horizontal divider
            if (item.getItems().indexOf(listItem) != item.getItems().size() - 1) {
                View dividerView;
                if (isThingItem(listItem)) {
                    dividerView = inflater.inflate(R.layout.item_homefeed_extended_divider, null);
                } else {
                    dividerView = inflater.inflate(R.layout.item_homefeed_extended_meeting_divider, null);
                }
                viewContainer.addView(dividerView);
            }
        }
        // The container is shown again because a reused layout could have been hidden earlier.
        viewContainer.setVisibility(View.VISIBLE);
    }

    private boolean isThingItem(UserfeedListItem listItem) {
        // Both content types count as things, and the match ignores case.
        return "thing_native".equalsIgnoreCase(listItem.getContentType()) || "thing_network".equalsIgnoreCase(listItem.getContentType());
    }

    /**
     * Builds a thing row with a name, a headline and a rounded photo, and tags it for the shared
     * click listener.
     */
    private View createAndPopulateThingItem(UserfeedListItem listItem, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.item_homefeed_extended_thing, null);

        final TextView txtTitle = itemView.findViewById(R.id.item_title);
        final TextView txtDescription = itemView.findViewById(R.id.item_subtitle);
        final ImageView imgThumb = itemView.findViewById(R.id.item_photo);

        FontContainer.setFont(App.latoBold, txtTitle);
        FontContainer.setFont(App.latoRegular, txtDescription);

        txtTitle.setText(listItem.getName());
        txtDescription.setText(listItem.getHeadline());

        GlideUtils.loadImage(imgThumb, listItem.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);


        itemView.setTag(listItem);
        itemView.setOnClickListener(extendedItemClickListener);

        return itemView;
    }

    /**
     * Builds a meeting row. The status label shows only for pending meetings, with text from the
     * translations that says either awaiting response or pending.
     */
    private View createAndPopulateMeetingItem(UserfeedListItem listItem, LayoutInflater inflater, boolean pendingMeeting) {
        View itemView = inflater.inflate(R.layout.item_homefeed_extended_meeting, null);

        final TextView txtTitle = itemView.findViewById(R.id.item_title);
        final TextView txtDescription = itemView.findViewById(R.id.item_subtitle);
        final ImageView imgThumb = itemView.findViewById(R.id.item_photo);
        final TextView txtMeetingStatus = itemView.findViewById(R.id.item_meeting_status);

        FontContainer.setFont(App.latoBold, txtTitle);
        FontContainer.setFont(App.latoRegular, txtDescription, txtMeetingStatus);

        if(pendingMeeting){
        	txtMeetingStatus.setVisibility(View.VISIBLE);
	        // Chooses between the awaiting-response text and the pending text; both are wrapped in
	        // parentheses.
	        if(listItem.isMeetingAwaitingResponse()) {
				txtMeetingStatus.setText("(" + App.data.getTranslation().awaitingResponseText + ")");
	        }
	        else
            {
				txtMeetingStatus.setText("(" + App.data.getTranslation().meetingsPending + ")");
	        }
        }
        else
		{
			txtMeetingStatus.setVisibility(View.GONE);
		}

        txtTitle.setText(listItem.getTitle());
        GlideUtils.loadImage(imgThumb, listItem.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);

        itemView.setTag(listItem);
        itemView.setOnClickListener(extendedItemClickListener);

        // Reads as "start - end (date)", with all three parts formatted in the row's own timezone.
        txtDescription.setText(String.format("%s - %s (%s)", NewDateUtils.getInstance().formatTime(listItem.getDateStart(), listItem.getTimezone()), NewDateUtils.getInstance().formatTime(listItem.getDateEnd(), listItem.getTimezone()), NewDateUtils.getInstance().formatHomefeedMeetingListDate(listItem.getDateStart(), listItem.getTimezone())));
        return itemView;
    }

    /**
     * Builds a session row whose color strip shows the session color, or the global color when
     * none can be parsed.
     */
    private View createAndPopulateSessionItem(UserfeedListItem listItem, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.item_homefeed_extended_session, null);

        final TextView txtTitle = itemView.findViewById(R.id.item_title);
        final TextView txtDescription = itemView.findViewById(R.id.item_subtitle);
        final View roomColorView = itemView.findViewById(R.id.color_divider);

        FontContainer.setFont(App.latoBold, txtTitle);
        FontContainer.setFont(App.latoRegular, txtDescription);

        // Falls back to the title when the name is null or empty.
        txtTitle.setText(TextUtils.isEmpty(listItem.getName()) ? listItem.getTitle() : listItem.getName());

        // Keeps the global color unless the row's color string parses, e.g. "#FF0000". A null or
        // unrecognised value throws, the exception is caught, and the default stays.
        int color = Properties.getInstance().getGlobalColor();
        try {
            color = Color.parseColor(listItem.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        roomColorView.setBackgroundColor(color);

        txtDescription.setText(String.format("%s - %s (%s)", NewDateUtils.getInstance().formatTime(listItem.getDateStart(), listItem.getTimezone()), NewDateUtils.getInstance().formatTime(listItem
                .getDateEnd(), listItem.getTimezone()), NewDateUtils.getInstance().formatHomefeedMeetingListDate(listItem.getDateStart(), listItem.getTimezone())));

        itemView.setTag(listItem);
        itemView.setOnClickListener(extendedItemClickListener);

        return itemView;
    }
    //endregion

    //region ========================= Event Handlers and Listeners ====================================
    private void executeAction(UserfeedItem userfeedItem) {
        // The action must not be null, because a switch on a null string throws
        // NullPointerException. Unknown actions fall through to the default case and do nothing.
        switch (userfeedItem.getPrimaryAction()) {
            case "show_match":
                MainFragmentActivity.showSwipeScreen(userfeedItem.getTitle());
                break;
            case "show_list":

                MainFragmentActivity.showThingListScreen(userfeedItem.getTitle(), userfeedItem.getNativeListUrl());
                break;
            case "show_chat_list":

                MainFragmentActivity.showChatListScreen(userfeedItem.getTitle());
                break;
            case "show_schedule":

                MainFragmentActivity.showMyScheduleScreen(userfeedItem);
                break;
            case "show_interested_in_you_list":
                // The four list actions open the same profile list screen and differ only in the
                // interest type passed in the bundle.
                Bundle bundleInterestedInYou = new Bundle();
                bundleInterestedInYou.putString("BUNDLE_INTERESTED_TYPE", "interested_in_you");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleInterestedInYou, ListProfileFragment.class.getName(), "Right", "Right");
                break;
            case "show_interested_list":
                Bundle bundleIAmInterestedIn = new Bundle();
                bundleIAmInterestedIn.putString("BUNDLE_INTERESTED_TYPE", "interested");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleIAmInterestedIn,
                        ListProfileFragment.class.getName(), "Right",
                        "Right");
                break;
            case "show_skipped_list":
                Bundle bundleSkippedInterested = new Bundle();
                bundleSkippedInterested.putString("BUNDLE_INTERESTED_TYPE", "skipped");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleSkippedInterested, ListProfileFragment.class.getName(), "Right", "Right");
                break;
            case "show_scanned_by_list":
                Bundle bundleScannedYou = new Bundle();
                bundleScannedYou.putString("BUNDLE_INTERESTED_TYPE", "scanned_you");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleScannedYou, TAG, "Right", "Right");
                break;
            case "show_scanned_list":
                Bundle bundleYouScanned = new Bundle();
                bundleYouScanned.putString("BUNDLE_INTERESTED_TYPE", "scanned");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleYouScanned, TAG,
                        "Right", "Right");
                break;
            case "show_scanner":
                getMainFragmentActivity().showBarcodeScanner();
                break;
            case "show_scan_id":
                getMainFragmentActivity().showQRCodeScreen(userfeedItem.getScanId());
                break;
            case "show_floorplan":
                // Expo floorplans open as a web page. Any other floorplan opens the native map,
                // but only when the container has a venue id; otherwise the tap does nothing.
                if (TextUtils.equals(userfeedItem.getContentContext(), "expo_fp")) {
                    MainFragmentActivity.openWebPage(userfeedItem.getUrl(), userfeedItem.getTitle(), userfeedItem.getTitle());
                } else {
                    if (App.data.getContainer() != null && App.data.getContainer().getFloorplanVenueId() != null) {
                        FloorplanActivity.showMapActivityForVenue(getActivity(), App.data.getContainer().getFloorplanVenueId());
                    }
                }
                break;
            case "show_url":
                MainFragmentActivity.openWebPage(userfeedItem.getUrl(), userfeedItem.getTitle(), userfeedItem.getTitle());
                break;
            case "show_event_agenda":

                MainFragmentActivity.showEventProgramScreen(userfeedItem.getTitle());
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the UserfeedItem stored on the button container in refreshUI.
        UserfeedItem userfeedItem = (UserfeedItem) v.getTag();
        executeAction(userfeedItem);
    }
    //endregion

    //region ========================= Events Subscriptions ====================================
    @Subscribe
    public void onRecommendationsChanged(RecommendationRemovedEvent event) {
        // Only requests new data; the list is redrawn when the resulting FeedLoadedEvent reaches
        // onUserfeedLoaded.
        HomeFeedEndpoint.getHomeFeed();
    }

    @Subscribe
    public void onUserfeedLoaded(FeedLoadedEvent event) {
        // Rebuilds every card from the current model, discarding all existing item views.
        refreshUI();
    }
    //endregion

    @Override
    protected void bindView(View v) {
        // These ids must exist in fragment_userfeed, the layout returned by getLayoutResource.
        containerImage = v.findViewById(R.id.container_image);
        eventBannerImage = v.findViewById(R.id.event_banner_image);
        feeditemsContainer = v.findViewById(R.id.feeditems_container);
        scrollView = v.findViewById(R.id.scroll_view);
    }

    @Override
    public int getLayoutResource() {
        // The layout that bindView searches for the container, banner, list and scroll views.
        return R.layout.fragment_userfeed;
    }
}
