/*
 * Holds the app's in-memory session state as one Serializable object: the logged-in user, the
 * current container, and caches keyed by container id, user id, product id or string key. It also
 * keeps the selections made in the event-program, schedule and list filter screens. Many members
 * are plain accessors or create-on-read caches, but the swipe community id and the two first-time
 * flags are also written to SharedPreferences so they outlive the object. setContainer is the hub:
 * it updates the user, refreshes the global color, posts events through EventBus, starts the
 * home-feed and hosted-buyer checks and resets date formatting. Three maps are transient: the
 * chat-message map is rebuilt on demand, while init() must run before the event and schedule
 * filter methods are used.
 */
package com.zenredor.util.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenredor.App;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.userfeed.FeedLoadStartedEvent;
import com.zenredor.eventbus.userfeed.FeedLoadedEvent;
import com.zenredor.metadata.OnboardingMetadata;
import com.zenredor.metadata.OnboardingMetadataValue;
import com.zenredor.networking.HomeFeedEndpoint;
import com.zenredor.networking.HostedBuyerEndpoint;
import com.zenredor.ui.AlphabeticComparator;
import com.zenredor.ui.BannerAdView;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.AvailableFilter;
import com.zenredor.util.retrofit.models.AvailableFilterFacet;
import com.zenredor.util.retrofit.models.BannerAdInfo;
import com.zenredor.util.retrofit.models.ChatItem;
import com.zenredor.util.retrofit.models.ChatMessage;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.EventProgramItem;
import com.zenredor.util.retrofit.models.HostedBuyerInfo;
import com.zenredor.util.retrofit.models.IFilter;
import com.zenredor.util.retrofit.models.Interests;
import com.zenredor.util.retrofit.models.Location;
import com.zenredor.util.retrofit.models.Matches;
import com.zenredor.util.retrofit.models.MeetingDate;
import com.zenredor.util.retrofit.models.Notification;
import com.zenredor.util.retrofit.models.Scan;
import com.zenredor.util.retrofit.models.ScheduleItem;
import com.zenredor.util.retrofit.models.ThingContactInfo;
import com.zenredor.util.retrofit.models.Timeslot;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.models.userfeed.UserfeedItem;
import com.zenredor.util.retrofit.postmodels.PostAnswer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;

/**
 * Many getters return the live collection rather than a copy, so a caller that changes a returned
 * list, set or map changes the cached state. Fields marked transient are absent after Java
 * deserialization, while the rest travel with the serialized object.
 */
public class

Data implements Serializable {

    /**
     * The same pattern both builds the date filter labels and formats each item when matching, so
     * both sides must agree on pattern and default locale. In an English locale a start on Monday
     * the 5th of March becomes "Monday 05, Mar". The pattern has no year, so the same weekday, day
     * and month in different years produce one label.
     */
    public static final String FILTER_DATE_FORMAT = "EEEE dd, MMM";
    /**
     * getLinkedInToken returns this sentinel instead of the stored token once the expiry window
     * has passed, so callers must compare against it rather than test for null.
     */
    public static final String TOKEN_EXPIRED = "TOKEN EXPIRED ON DEVICE";
    /**
     * SharedPreferences keys for the two first-time flags; getSharedPrefsBoolean reads a missing
     * key as true.
     */
    private static final String SHARED_PREFS_KEY_IS_FIRST_TIME_RATING = "SHARED_PREFS_KEY_IS_FIRST_TIME_RATING";
    private static final String SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS = "SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS";
    private static String TAG = Data.class.getSimpleName();
    private UserLogged user;
    private CommunityList eventsUpcomingList;
    private CommunityList userCommunitiesList;
    private JoinedMatchesList joinedMatchesList;
    private CommunityList searchEventsList;
    private FindList findList;
    private ArrayList<Connection> connectionList;
    private SkillList newSkills;
    private ChatList chatList;
    private String fbToken;
    private String linkedInToken;
    private long linkedInTokenExpireSeconds;
    /**
     * Wall-clock milliseconds recorded when the LinkedIn lifetime was set; expiry is this value
     * plus linkedInTokenExpireSeconds × 1000.
     */
    private long startTime;
    private String gripToken;
    private Translation translation = new Translation();
    /**
     * setTranslation sets this to System.currentTimeMillis(), so it holds milliseconds.
     */
    private long translationLastLoadedUnix;
    private boolean isLinkedTokenExpired;
    private ArrayList<String> nearbyDevicesIds;
    private String myNAId;
    private int profileCategoryId;
    private ArrayList<String> profileCategoryStrings = new ArrayList<>();
    private MeetingDate lastSelectedMeetingDate = new MeetingDate();
    private Timeslot lastSelectedMeetingTimeslot = new Timeslot();
    private Location lastSelectedMeetingLocation = new Location();
    private long userIDMeetingDeeplink;
    private long userIDConversationDeeplink;
    private boolean declinedMeetingDeeplink;
    private Container swipeActiveCommunity;
    private Community communityDialogCache;
    private ArrayList<User> communityConnectionsDialogCache;
    private boolean hasSeenTutorialCards = false;
    private Container container;
    private ArrayList<Container> userJoinedContainers = new ArrayList<>();
    private ArrayList<Container> userDiscoverContainers = new ArrayList<>();
    private ArrayList<User> userMatches = new ArrayList<>();
    private ArrayList<TutorialCards> tutorialCards = new ArrayList<>();
    private ArrayList<Matches> matches = new ArrayList<>();
    private ArrayList<Interests> Interests = new ArrayList<>();
    private List<ScheduleItem> meetings = new ArrayList<>();
    private ArrayList<PostAnswer> answerQueued = new ArrayList<>();
    private ArrayList<ChatItem> chatItems = new ArrayList<>();
    /**
     * Messages per user id. The map is transient and therefore null after deserialization, so both
     * chat-message methods recreate it before use.
     */
    private transient Map<Long, List<ChatMessage>> chatMessagesMap = new HashMap<>();
    private Map<String, List<User>> userListsMap = new HashMap<>();
    private Map<String, List<GenericModel>> thingsListsMap = new HashMap<>();
    private Map<String, List<GenericModel>> thingsFeaturedListsMap = new HashMap<>();
    private Map<Integer, User> openedUsersMap = new HashMap<>();
    private ArrayList<Notification> cachedNotifications = new ArrayList<>();
    /**
     * The LinkedHashSet keeps badge ids in scan order and ignores a repeated id.
     */
    private Set<String> scannedOfflineBadgeIds = new LinkedHashSet<>();
    private Set<Scan> successfulBadgeScans = new LinkedHashSet<>();
    /**
     * Sessions grouped by day. The LinkedHashMap keeps days in the order they were added, and that
     * is the order seen by getEventProgramDates, search, filtering and getTrackColor.
     */
    private LinkedHashMap<Date, List<EventProgramItem>> eventProgramMap = new LinkedHashMap<>();
    private Map<Integer, String> cachedScanIds = new HashMap<>();
    /**
     * Keyed by metadata id; the LinkedHashMap keeps the order of the list given to
     * setCachedOnboardingMetadata.
     */
    private LinkedHashMap<Integer, OnboardingMetadata> cachedOnboardingMetadata = new LinkedHashMap<>();
    private List<AvailableFilter> availableListFilters = new ArrayList<>();
    /**
     * Lookups in this map and in selectedListFacets depend on the equals and hashCode of the key
     * objects.
     */
    private Map<AvailableFilter, Set<AvailableFilter.FilterValue>> selectedListFilters = new HashMap<>();
    private List<AvailableFilterFacet> availableFacets = new ArrayList<>();
    private Map<AvailableFilterFacet, Set<AvailableFilter.FilterValue>> selectedListFacets = new HashMap<>();
    private Map<Integer, List<UserfeedItem>> cachedUserfeeds = new HashMap<>();
    private Map<Integer, UserfeedItem> cachedExtendedFeeds = new HashMap<>();
    private Map<Integer, HostedBuyerInfo> cachedHostedBuyerInfo = new HashMap<>();
    private Map<Integer, Map<BannerAdView.AD_LOCATION, List<BannerAdInfo>>> cachedContainerAds = new HashMap<>();
    private Map<Integer, ThingContactInfo> cachedThingContactInfo = new HashMap<>();
    private boolean isFirstLogin = false;
    private boolean isSingleEvent = false;
    private boolean gdprCheckDone = false;
    private long lastNotificationsReadTime = 0;
    private boolean isFirstTimeRating = true;
    private boolean isFirstTimeOnMeetings = true;
    /**
     * A single rotation cursor shared by every ad location and every container in
     * getNextContainerAd.
     */
    private int nextContainerAdIndex = 0;
    private AvailableFilter selectedListSortKey;
    /**
     * Chat permission per container id; isChatEnabled treats a missing entry as disabled.
     */
    private HashMap<Integer, Boolean> chatPermissions = new HashMap<>();
    /**
     * Selected values per filter key: "track", "location" or "date" for events, "status" or "date"
     * for the schedule. These maps are transient and are not recreated lazily, so init() must run
     * after deserialization before any event or schedule filter method.
     */
    private transient Map<String, Set<String>> selectedEventFilterValues = new HashMap<>();
    private transient Map<String, Set<String>> selectedScheduleFilterValues = new HashMap<>();

    public ArrayList<PostAnswer> getAnswerQueued() {
        return answerQueued;
    }

    public void setAnswerQueued(ArrayList<PostAnswer> answerQueued) {
        this.answerQueued = answerQueued;
    }

    public List<ScheduleItem> getMeetings() {
        return meetings;
    }

    public void setMeetings(List<ScheduleItem> meetings) {
        this.meetings = meetings;
    }

    public ArrayList<Matches> getMatches() {
        return matches;
    }

    public void setMatches(ArrayList<Matches> matches) {
        this.matches = matches;
    }

    public ArrayList<Interests> getInterests() {
        return Interests;
    }

    public void setInterests(ArrayList<Interests> interests) {
        Interests = interests;
    }

    public ArrayList<TutorialCards> getTutorialCards() {
        return tutorialCards;
    }

    public void setTutorialCards(ArrayList<TutorialCards> tutorialCards) {
        this.tutorialCards = tutorialCards;
    }

    public ArrayList<User> getUserMatches() {
        return userMatches;
    }

    public ArrayList<Container> getUserJoinedContainers() {
        return userJoinedContainers;
    }

    public void setUserJoinedContainers(ArrayList<Container> userJoinedContainers) {
        this.userJoinedContainers = userJoinedContainers;
    }

    public Translation getTranslation() {
        return translation;
    }

    public void setTranslation(Translation translation) {
        this.translation = translation;
        // The load time is stamped on every set, including when the same translation object is set
        // again.
        translationLastLoadedUnix = System.currentTimeMillis();
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    public String getFbToken() {
        return fbToken;
    }

    /**
     * The window starts at startTime, which setLinkedInTokenExpireSeconds records. For example, a
     * lifetime of 3600 set at time t expires after t + 3,600,000 ms. If the lifetime was never
     * set, startTime and the lifetime are both 0, so any current time counts as expired.
     */
    public boolean isLinkedTokenExpired() {
        long now = System.currentTimeMillis();
        long tokenExpires = startTime + getLinkedInTokenExpireSeconds() * 1000;
        return now > tokenExpires;
    }

    /**
     * Runs the same check as isLinkedTokenExpired but returns the TOKEN_EXPIRED sentinel instead
     * of a flag; the stored token itself is kept.
     */
    public String getLinkedInToken() {
        long now = System.currentTimeMillis();
        long tokenExpires = startTime + getLinkedInTokenExpireSeconds() * 1000;
        if (now > tokenExpires) {
            return TOKEN_EXPIRED;
        }
        return linkedInToken;
    }

    public void setLinkedInToken(String linkedInToken) {
        this.linkedInToken = linkedInToken;
    }

    public long getLinkedInTokenExpireSeconds() {
        return linkedInTokenExpireSeconds;
    }

    /**
     * Setting the lifetime also restarts the clock. setLinkedInToken alone leaves startTime
     * unchanged, so the lifetime should be set each time a new token arrives.
     */
    public void setLinkedInTokenExpireSeconds(long linkedInTokenExpireSeconds) {
        // The clock is taken here rather than in setLinkedInToken, so the window is measured from
        // this call.
        startTime = System.currentTimeMillis();
        this.linkedInTokenExpireSeconds = linkedInTokenExpireSeconds;
    }

    public String getGripToken() {
        return gripToken;
    }

    public void setGripToken(String gripToken) {
        this.gripToken = gripToken;
    }

    /**
     * Created on first access so callers never receive null; getConnectionList, getChatList and
     * getJoinedMatchesList work the same way.
     */
    public FindList getFindList() {
        if (findList == null)
            findList = new FindList();
        return findList;
    }

    public ArrayList<Connection> getConnectionList() {
        if (connectionList == null) {
            connectionList = new ArrayList<>();
        }
        return connectionList;
    }

    public void setConnectionList(ArrayList<Connection> connectionList) {
        this.connectionList = connectionList;
    }

    public SkillList getNewSkills() {
        return newSkills;
    }

    public void setNewSkills(SkillList newSkills) {
        this.newSkills = newSkills;
    }

    public ChatList getChatList() {
        if (chatList == null)
            chatList = new ChatList();
        return chatList;
    }

    /**
     * Counts chats that have at least one new message, not the messages themselves. For example,
     * chats with 5, 0 and 2 new messages give 2.
     */
    public int getNewMessagesPerUser() {
        int usersCount = 0;
        for (Chat chat : getChatList()) {
            if (chat.getNewMessagesCount() > 0) {
                usersCount++;
            }
        }
        return usersCount;
    }

    /**
     * The header text is read from App.data's translation only when the list is first created, so
     * a later setTranslation does not relabel an existing list. getUserCommunities and
     * getSearchEvents behave the same.
     */
    public CommunityList getRecommendedCommunities() {
        if (eventsUpcomingList == null)
            eventsUpcomingList = new CommunityList(App.data.getTranslation().communitiesCommunitiesRecommendedSectionHeader);
        return eventsUpcomingList;
    }

    public CommunityList getUserCommunities() {
        if (userCommunitiesList == null)
            userCommunitiesList = new CommunityList(App.data.getTranslation().communitiesCommunitiesMyCommunitiesSectionHeader);
        return userCommunitiesList;
    }

    public JoinedMatchesList getJoinedMatchesList() {
        if (joinedMatchesList == null)
            joinedMatchesList = new JoinedMatchesList();
        return joinedMatchesList;
    }

    public void setJoinedMatchesList(JoinedMatchesList joinedMatchesList) {
        this.joinedMatchesList = joinedMatchesList;
    }

    public CommunityList getSearchEvents() {
        if (searchEventsList == null)
            searchEventsList = new CommunityList(App.data.getTranslation().apptourSearchResults);
        return searchEventsList;
    }

    public void setSearchCommunitiesList(CommunityList searchEventsList) {
        this.searchEventsList = searchEventsList;
    }

    /**
     * Keeps the in-memory container and the stored id in step. commit writes synchronously, so
     * getSwipeActiveCommunityId sees the new value at once. A null community clears the field and
     * stores -1.
     */
    public void setSwipeActiveCommunity(Container community) {
        SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences("my_shared_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (community == null) {
            swipeActiveCommunity = null;
            editor.putInt("lastSwipedCommunityId", -1);
            editor.commit();
            return;
        }
        swipeActiveCommunity = community;
        editor.putInt("lastSwipedCommunityId", community.getId());
        editor.commit();
    }

    public Container getSwipeActiveCommunity() {
        return swipeActiveCommunity;
    }

    /**
     * Reads the persisted id rather than the in-memory container, with -1 meaning none. The two
     * can differ, because setSwipeActiveCommunityId writes only the preference.
     */
    public int getSwipeActiveCommunityId() {
        SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences("my_shared_pref", Context.MODE_PRIVATE);
        return prefs.getInt("lastSwipedCommunityId", -1);
    }

    /**
     * Updates only the stored id; swipeActiveCommunity and isHasSwipeActiveCommunity are left
     * unchanged.
     */
    public void setSwipeActiveCommunityId(int lastSwipedCommunityId) {
        SharedPreferences prefs = App.getInstance().getApplicationContext().getSharedPreferences("my_shared_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastSwipedCommunityId", lastSwipedCommunityId);
        editor.commit();
    }

    public boolean isHasSwipeActiveCommunity() {
        return swipeActiveCommunity != null;
    }

    public ArrayList<String> getNearbyDevicesIds() {
        return nearbyDevicesIds;
    }

    public String getMyNAId() {
        return myNAId;
    }

    public void setMyNAId(String myNAId) {
        this.myNAId = myNAId;
    }

    public long getUserIDConversationDeeplink() {
        return userIDConversationDeeplink;
    }

    public void setUserIDConversationDeeplink(long userIDConversationDeeplink) {
        this.userIDConversationDeeplink = userIDConversationDeeplink;
    }

    public int getProfileCategoryId() {
        return profileCategoryId;
    }

    public void setProfileCategoryId(int profileCategoryId) {
        this.profileCategoryId = profileCategoryId;
    }

    public ArrayList<String> getProfileCategoryStrings() {
        return profileCategoryStrings;
    }

    public void setProfileCategoryStrings(ArrayList<String> profileCategoryStrings) {
        this.profileCategoryStrings = profileCategoryStrings;
    }

    public MeetingDate getLastSelectedMeetingDate() {
        return lastSelectedMeetingDate;
    }

    public void setLastSelectedMeetingDate(MeetingDate lastSelectedMeetingDate) {
        this.lastSelectedMeetingDate = lastSelectedMeetingDate;
    }

    public Timeslot getLastSelectedMeetingTimeslot() {
        return lastSelectedMeetingTimeslot;
    }

    public void setLastSelectedMeetingTimeslot(Timeslot lastSelectedMeetingTimeslot) {
        this.lastSelectedMeetingTimeslot = lastSelectedMeetingTimeslot;
    }

    public Location getLastSelectedMeetingLocation() {
        return lastSelectedMeetingLocation;
    }

    public void setLastSelectedMeetingLocation(Location lastSelectedMeetingLocation) {
        this.lastSelectedMeetingLocation = lastSelectedMeetingLocation;
    }

    public long getUserIDMeetingDeeplink() {
        return userIDMeetingDeeplink;
    }

    public void setUserIDMeetingDeeplink(long userIDMeetingDeeplink) {
        this.userIDMeetingDeeplink = userIDMeetingDeeplink;
    }

    public boolean isDeclinedMeetingDeeplink() {
        return declinedMeetingDeeplink;
    }

    public void setDeclinedMeetingDeeplink(boolean declinedMeetingDeeplink) {
        this.declinedMeetingDeeplink = declinedMeetingDeeplink;
    }

    public Community getCommunityDialogCache() {
        return communityDialogCache;
    }

    public void setCommunityDialogCache(Community communityDialogCache) {
        this.communityDialogCache = communityDialogCache;
    }

    public ArrayList<User> getCommunityConnectionsDialogCache() {
        return communityConnectionsDialogCache;
    }

    public void setCommunityConnectionsDialogCache(ArrayList<User> communityConnectionsDialogCache) {
        this.communityConnectionsDialogCache = communityConnectionsDialogCache;
    }

    public boolean isHasSeenTutorialCards() {
        return hasSeenTutorialCards;
    }

    public void setHasSeenTutorialCards(boolean hasSeenTutorialCards) {
        this.hasSeenTutorialCards = hasSeenTutorialCards;
    }

    public Container getContainer() {
        return container;
    }

    /**
     * The field is assigned first so that initDateFormatting reads the new container. The user's
     * current container id changes only when both the user and the container are non-null. The
     * color, event, feed and hosted-buyer steps run only for a non-null container.
     */
    public void setContainer(Container container) {
        this.container = container;
        if (getUser() != null && container != null)
            getUser().setCurrentContainerId(container.getId());
        if (container != null) {
            // The global color is refreshed before ContainerChangedEvent is posted.
            Properties.getInstance().updateGlobalColor();
            EventBus.getDefault().post(new ContainerChangedEvent());

            //check the home feed for the new container
            doHomefeedCheck();
            HostedBuyerEndpoint.checkHostedBuyerStatus();
        }
        // Runs for a null container as well, which switches date formatting back to the app-wide
        // formats from Properties.
        initDateFormatting();
    }

    /**
     * The container's formats are used only when both the date and the time format are non-empty.
     * If either one is missing, both fall back to the Properties formats, so the two sources are
     * never mixed.
     */
    private void initDateFormatting() {
        if (container == null || TextUtils.isEmpty(container.getDateFormat()) || TextUtils.isEmpty(container.getTimeFormat())) {
            NewDateUtils
                    .getInstance()
                    .init(
                            Properties.getInstance().getDateFormat(),
                            Properties.getInstance().getTimeFormat());
        } else {
            NewDateUtils
                    .getInstance()
                    .init(
                            container.getDateFormat(),
                            container.getTimeFormat());
        }
    }

    public UserLogged getUser() {
        return user;
    }

    public void setUser(UserLogged user) {
        this.user = user;
    }

    public ArrayList<Container> getUserDiscoverContainers() {
        return userDiscoverContainers;
    }

    public void setUserDiscoverContainers(ArrayList<Container> userDiscoverContainers) {
        this.userDiscoverContainers = userDiscoverContainers;
    }

    public ArrayList<ChatItem> getChatItems() {
        return chatItems;
    }

    /**
     * An unknown user id gets a new empty list that is stored in the map, so messages a caller
     * adds to the returned list are kept.
     */
    public List<ChatMessage> getChatMessages(long userId) {
        if (chatMessagesMap == null) {
            chatMessagesMap = new HashMap<>();
        }
        if (chatMessagesMap.get(userId) == null) {
            chatMessagesMap.put(userId, new ArrayList<ChatMessage>());
        }
        return chatMessagesMap.get(userId);
    }

    /**
     * Replaces any earlier list for the id and keeps only messages whose text is neither null nor
     * empty. For example, messages "hi", "" and one with null text store just ["hi"]. The messages
     * argument must be non-null.
     */
    public void putChatMessages(long id, List<ChatMessage> messages) {
        List<ChatMessage> messagesFiltered = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (!TextUtils.isEmpty(message.getMessage())) {
                messagesFiltered.add(message);
            }
        }
        if (chatMessagesMap == null) {
            chatMessagesMap = new HashMap<>();
        }
        chatMessagesMap.put(id, messagesFiltered);
    }

    /**
     * Create-on-read: an unknown key stores and returns a new empty list, so callers can fill it
     * in place. getThingsList and getFeaturedThingsList follow the same rule.
     */
    public List<User> getUserList(String key) {
        if (userListsMap.get(key) == null) {
            userListsMap.put(key, new ArrayList<User>());
        }
        return userListsMap.get(key);
    }

    public List<GenericModel> getThingsList(String key) {
        if (thingsListsMap.get(key) == null) {
            thingsListsMap.put(key, new ArrayList<GenericModel>());
        }
        return thingsListsMap.get(key);
    }

    public List<GenericModel> getFeaturedThingsList(String key) {
        if (thingsFeaturedListsMap.get(key) == null) {
            thingsFeaturedListsMap.put(key, new ArrayList<GenericModel>());
        }
        return thingsFeaturedListsMap.get(key);
    }

    /**
     * Replaces the whole map, so later getThingsList calls read from, and add keys to, the given
     * map.
     */
    public void setThingsListsMap(Map<String, List<GenericModel>> map) {
        thingsListsMap = map;
    }

    /**
     * Checks users opened earlier first, then each user list in HashMap key order, and returns the
     * first user with a matching id. It returns null when none matches. Because the list order is
     * unspecified, a user held in two lists may come from either.
     */
    public User getCachedUser(Integer id) {
        if (openedUsersMap.containsKey(id)) {
            return openedUsersMap.get(id);
        }
        List<User> listToSearch;
        for (String key : userListsMap.keySet()) {
            listToSearch = userListsMap.get(key);
            for (User item : listToSearch) {
                if (id == item.getId()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Keyed by the user's id, so adding a user with the same id again replaces the earlier entry.
     */
    public void addOpenedUserToCache(User user) {
        openedUsersMap.put(user.getId(), user);
    }

    /**
     * Clears nine cached collections. The featured-things lists, event program, scans, userfeeds,
     * ads, hosted-buyer info and filter selections are kept. Each clear is guarded against a null
     * field.
     */
    public void clearOfflineCache() {
        if (chatItems != null) {
            chatItems.clear();
        }
        if (chatMessagesMap != null) {
            chatMessagesMap.clear();
        }
        if (userListsMap != null) {
            userListsMap.clear();
        }
        if (thingsListsMap != null) {
            thingsListsMap.clear();
        }
        if (openedUsersMap != null) {
            openedUsersMap.clear();
        }
        if (cachedNotifications != null) {
            cachedNotifications.clear();
        }
        if (userMatches != null) {
            userMatches.clear();
        }
        if (cachedScanIds != null) {
            cachedScanIds.clear();
        }
        if (cachedOnboardingMetadata != null) {
            cachedOnboardingMetadata.clear();
        }
    }

    public ArrayList<Notification> getCachedNotifications() {
        return cachedNotifications;
    }

    public void setCachedNotifications(ArrayList<Notification> cachedNotifications) {
        this.cachedNotifications = cachedNotifications;
    }

    /**
     * Adding an id that is already present has no effect, and its first position is kept.
     */
    public void addScannedBadgeId(String scanId) {
        scannedOfflineBadgeIds.add(scanId);
    }

    public void removeScannedBadgeId(String scanId) {
        scannedOfflineBadgeIds.remove(scanId);
    }

    public Set<String> getScannedOfflineBadgeIds() {
        return scannedOfflineBadgeIds;
    }

    public void addSuccessfulScan(Scan scan) {
        successfulBadgeScans.add(scan);
    }

    /**
     * Linear search in scan order that returns the first scan with an equal id, or null. scanId
     * must be non-null because equals is called on it.
     */
    public Scan getSuccessfulScan(String scanId) {
        for (Scan scan : successfulBadgeScans) {
            if (scanId.equals(scan.getScanId())) {
                return scan;
            }
        }
        return null;
    }

    public Set<Scan> getSuccessfulScans() {
        return successfulBadgeScans;
    }

    public boolean isSingleEvent() {
        return isSingleEvent;
    }

    public void setSingleEvent(boolean singleEvent) {
        isSingleEvent = singleEvent;
    }

    public boolean isGdprCheckDone() {
        return gdprCheckDone;
    }

    public void setGdprCheckDone(boolean gdprCheckDone) {
        this.gdprCheckDone = gdprCheckDone;
    }

    public long getLastNotificationsReadTime() {
        return lastNotificationsReadTime;
    }

    public void setLastNotificationsReadTime(long lastNotificationsReadTime) {
        this.lastNotificationsReadTime = lastNotificationsReadTime;
    }

    /**
     * Returns a copy, so callers may change it without touching the cached program; the days come
     * in insertion order.
     */
    public List<Date> getEventProgramDates() {
        return new ArrayList<>(eventProgramMap.keySet());
    }

    /**
     * Returns null rather than an empty list for a day that was never added.
     */
    public List<EventProgramItem> getEventProgram(Date date) {
        return eventProgramMap.get(date);
    }

    /**
     * Ids are compared case-insensitively, and the first match in day order wins; null when no
     * session matches.
     */
    public EventProgramItem getEventProgramSession(String sessionId) {
        for (List<EventProgramItem> items : eventProgramMap.values()) {
            for (EventProgramItem item : items) {
                if (item.getId().equalsIgnoreCase(sessionId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void clearCachedEventProgram() {
        eventProgramMap.clear();
    }

    /**
     * A Date equal to an existing key, to the millisecond, replaces that day's list and keeps its
     * position.
     */
    public void addEventProgramItems(Date date, List<EventProgramItem> items) {
        eventProgramMap.put(date, items);
    }

    /**
     * True when no program is loaded, no container is set, or the container has no sessions. So a
     * loaded program still reports empty for a container without sessions.
     */
    public boolean isEventProgramEmpty() {
        return eventProgramMap.isEmpty() || getContainer() == null || !getContainer().isHasSessions();
    }

    public String getScanId(Integer id) {
        return cachedScanIds.get(id);
    }

    /**
     * Keyed by product id, so a later save for the same product overwrites the earlier scan id;
     * getScanId returns null for a product never saved.
     */
    public void saveScanId(String scanid, int productId) {
        cachedScanIds.put(productId, scanid);
    }

    public boolean isFirstTimeRating() {
        return isFirstTimeRating;
    }

    /**
     * The flag is also committed to SharedPreferences so that init() can restore it.
     * setFirstTimeOnMeetings works the same way.
     */
    public void setFirstTimeRating(boolean firstTimeRating) {
        isFirstTimeRating = firstTimeRating;
        saveSharePreference(SHARED_PREFS_KEY_IS_FIRST_TIME_RATING, isFirstTimeRating);
    }

    public boolean isFirstTimeOnMeetings() {
        return isFirstTimeOnMeetings;
    }

    public void setFirstTimeOnMeetings(boolean firstTimeOnMeetings) {
        isFirstTimeOnMeetings = firstTimeOnMeetings;
        saveSharePreference(SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS, isFirstTimeOnMeetings);
    }

    private void saveSharePreference(String key, boolean flag) {
        // commit writes synchronously, so the value is on disk when this returns.
        App.getInstance().getSharedPrefs().edit().putBoolean(key, flag).commit();
    }

    private boolean getSharedPrefsBoolean(String key) {
        // The default of true means a fresh install treats both first-time flags as set.
        return App.getInstance().getSharedPrefs().getBoolean(key, true);
    }

    /**
     * Reloads the first-time flags from shared preferences and recreates the event and schedule
     * filter selection maps, which are not restored by deserialization.
     */
    public void init() {
        initWithSharedPrefs();
        selectedEventFilterValues = new HashMap<>();
        selectedScheduleFilterValues = new HashMap<>();
    }

    private void initWithSharedPrefs() {
        isFirstTimeOnMeetings = getSharedPrefsBoolean(SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS);
        isFirstTimeRating = getSharedPrefsBoolean(SHARED_PREFS_KEY_IS_FIRST_TIME_RATING);
    }

    public List<OnboardingMetadata> getCachedOnboardingMetadata() {
        // Returns a new list in insertion order, or the raw shared empty list when the map is
        // null.
        return cachedOnboardingMetadata == null ? Collections.EMPTY_LIST : new ArrayList<>(cachedOnboardingMetadata.values());
    }

    /**
     * Creates the map if it is null, so later lookups by id see an empty map instead of null.
     */
    public int getCachedOnboardingMetadataSize() {
        if (cachedOnboardingMetadata == null) {
            cachedOnboardingMetadata = new LinkedHashMap<>();
        }
        return cachedOnboardingMetadata.size();
    }

    public void setCachedOnboardingMetadata(List<OnboardingMetadata> cachedOnboardingMetadata) {
        // Rebuilds the map from the list. For a repeated id the later entry replaces the value but
        // keeps the first position. For example, A(id 1), B(id 2), C(id 1) yields 1→C, 2→B in that
        // order.
        this.cachedOnboardingMetadata = new LinkedHashMap<>();
        for (OnboardingMetadata metadata : cachedOnboardingMetadata) {
            this.cachedOnboardingMetadata.put(metadata.getMetadataId(), metadata);
        }
    }

    /**
     * No-op when the id is not cached, so values for unknown metadata are dropped.
     */
    public void setMetadataValues(int metadataId, List<OnboardingMetadataValue> values) {
        OnboardingMetadata metadata = cachedOnboardingMetadata.get(metadataId);
        if (metadata != null)
            metadata.setMetadataValues(values);
    }

    /**
     * Returns an empty list both for an unknown id and for metadata whose values are null, so
     * callers never receive null.
     */
    public List<OnboardingMetadataValue> getMetadataValues(int metadataId) {
        OnboardingMetadata metadata = cachedOnboardingMetadata.get(metadataId);
        if (metadata == null) {
            return Collections.emptyList();
        }
        List<OnboardingMetadataValue> list = metadata.getMetadataValues();
        return list == null ? Collections.<OnboardingMetadataValue>emptyList() : list;
    }

    /**
     * One feed per container id; a later call replaces it. getCurrentUserfeed reads it back by the
     * current container's id.
     */
    public void addUserfeed(Integer containerId, List<UserfeedItem> userfeeds) {
        cachedUserfeeds.put(containerId, userfeeds);
    }

    public void addExtendedFeed(Integer id, UserfeedItem feedItem) {
        cachedExtendedFeeds.put(id, feedItem);
    }

    /**
     * Empty when there is no container or nothing has been cached for it.
     */
    public List<UserfeedItem> getCurrentUserfeed() {
        if (getContainer() == null) {
            return Collections.EMPTY_LIST;
        }
        List<UserfeedItem> containerFeedList = cachedUserfeeds.get(getContainer().getId());
        return containerFeedList == null ? Collections.<UserfeedItem>emptyList() : containerFeedList;
    }

    /**
     * A cached, non-empty feed leads straight to FeedLoadedEvent with no request. Otherwise the
     * start event is posted before the request is issued. An empty cached feed counts as missing
     * and triggers a reload.
     */
    private void doHomefeedCheck() {
        if (App.data.getContainer() != null && !(App.data.getCurrentUserfeed().isEmpty())) {
            EventBus.getDefault().post(new FeedLoadedEvent());
        } else {
            EventBus.getDefault().post(new FeedLoadStartedEvent());
            HomeFeedEndpoint.getHomeFeed();
        }
    }

    public boolean isFirstLogin() {
        return isFirstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        isFirstLogin = firstLogin;
    }

    public List<EventProgramItem> searchInEventProgram(String query) {
        // The query and the names are both lowercased in the default locale, so matching ignores
        // case. An empty query matches every item that has a name.
        query = query.toLowerCase();
        List<EventProgramItem> items = new ArrayList<>();
        for (Date date : eventProgramMap.keySet()) {
            for (EventProgramItem item : eventProgramMap.get(date)) {
                // Sessions with a null name are skipped rather than matched.
                if (item.getName() != null && item.getName().toLowerCase().contains(query)) {
                    items.add(item);
                }
            }
        }
        //sort by start time, earliest first
        Collections.sort(items, new EventProgramDateComparator());
        return items;
    }

    /**
     * Same case-insensitive substring match on titles, but the result is not sorted and keeps the
     * order of meetings.
     */
    public List<ScheduleItem> searchInSchedule(String query) {
        query = query.toLowerCase();
        List<ScheduleItem> items = new ArrayList<>();
        for (ScheduleItem item : meetings) {
            if (item.getTitle() != null && item.getTitle().toLowerCase().contains(query)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Builds the option sets for the event filter screen from the loaded program and returns a new
     * map on each call. Sessions with an empty track or location add no option. Dates keep
     * first-seen order, so they follow day and list order.
     */
    public Map<String, Set<String>> getEventProgramFilterValues() {
        SimpleDateFormat format = new SimpleDateFormat(FILTER_DATE_FORMAT);
        //tree sets keep the values sorted alphabetically
        Map<String, Set<String>> values = new HashMap<>();
        values.put("track", new TreeSet<String>(new AlphabeticComparator()));
        values.put("location", new TreeSet<String>(new AlphabeticComparator()));
        values.put("date", new LinkedHashSet<String>());
        for (Date date : eventProgramMap.keySet()) {
            for (EventProgramItem item : eventProgramMap.get(date)) {
                String track = item.getSessionTrackName();
                if (!TextUtils.isEmpty(track)) {
                    values.get("track").add(track);
                }
                String location = item.getSessionLocation();
                if (!TextUtils.isEmpty(location)) {
                    values.get("location").add(location);
                }
                // If formatting one session's date fails, the error is printed and only that date
                // is skipped; its track and location are already counted.
                try {
                    // getDateStart is in seconds and Date takes milliseconds, hence the factor of
                    // 1000L. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
                    Date startDate = new Date(item.getDateStart() * 1000L);
                    values.get("date").add(format.format(startDate));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return values;
    }

    /**
     * Schedule counterpart of getEventProgramFilterValues. Statuses other than pending are added
     * in their source case, and a date that fails to format is printed and skipped.
     */
    public Map<String, Set<String>> getScheduleFilterValues() {
        SimpleDateFormat format = new SimpleDateFormat(FILTER_DATE_FORMAT);
        //tree sets keep the values sorted alphabetically
        Map<String, Set<String>> values = new HashMap<>();
        values.put("status", new TreeSet<String>(new AlphabeticComparator()));
        values.put("date", new LinkedHashSet<String>());
        for (ScheduleItem item : meetings) {
            String status = item.getStatus();
            if (!TextUtils.isEmpty(status)) {

                //pending items requested by the user are listed as awaiting response
                if (status.equalsIgnoreCase("pending")) {
                    values.get("status").add(item.isRequestor() ? "awaiting response" : "pending");
                } else {
                    values.get("status").add(status);
                }
            }
            try {
                Date startDate = new Date(item.getDateStart() * 1000L);
                values.get("date").add(format.format(startDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Creates the key's set on first use. The TreeSet orders values by natural, case-sensitive
     * order and ignores repeats. addSelectedScheuleFilterValue does the same for the schedule.
     */
    public void addSelectedFilterValue(String key, String value) {
        Set<String> set = selectedEventFilterValues.get(key);
        if (set == null) {
            set = new TreeSet<>();
            selectedEventFilterValues.put(key, set);
        }
        set.add(value);
    }

    public void addSelectedScheuleFilterValue(String key, String value) {
        Set<String> set = selectedScheduleFilterValues.get(key);
        if (set == null) {
            set = new TreeSet<>();
            selectedScheduleFilterValues.put(key, set);
        }
        set.add(value);
    }

    /**
     * Keys combine with AND and values within a key with OR; an absent or empty key sets no limit.
     * For example, track {Design, Tech}, location {Hall B} and no dates keep sessions in Design or
     * Tech held in Hall B on any day. Matching ignores case, and a session with a null track or
     * location never matches a key that has selections. The result follows day order and then list
     * order.
     */
    public List<EventProgramItem> filterEventProgram() {
        SimpleDateFormat format = new SimpleDateFormat(FILTER_DATE_FORMAT);
        List<EventProgramItem> filteredList = new ArrayList<>();
        for (Date date : eventProgramMap.keySet()) {
            for (EventProgramItem item : eventProgramMap.get(date)) {
                boolean foundItem;
                Set<String> listOfTracks = selectedEventFilterValues.get("track");
                if (listOfTracks != null && !listOfTracks.isEmpty()) {
                    foundItem = false;
                    for (String track : listOfTracks) {
                        if (track.equalsIgnoreCase(item.getSessionTrackName())) {
                            foundItem = true;
                            break;
                        }
                    }
                    if (!foundItem) {
                        continue;
                    }
                }
                Set<String> listOfLocations = selectedEventFilterValues.get("location");
                if (listOfLocations != null && !listOfLocations.isEmpty()) {
                    foundItem = false;
                    for (String location : listOfLocations) {
                        if (location.equalsIgnoreCase(item.getSessionLocation())) {
                            foundItem = true;
                            break;
                        }
                    }
                    if (!foundItem) {
                        continue;
                    }
                }
                Set<String> listOfDates = selectedEventFilterValues.get("date");
                if (listOfDates != null && !listOfDates.isEmpty()) {
                    foundItem = false;
                    for (String localDate : listOfDates) {
                        // The session start is formatted with the label pattern and compared as a
                        // string, so the match works at the level of weekday, day and month.
                        if (localDate.equalsIgnoreCase(format.format(new Date(item.getDateStart() * 1000L)))) {
                            foundItem = true;
                            break;
                        }
                    }
                    if (!foundItem) {
                        continue;
                    }
                }
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    /**
     * When statuses are selected, only meetings can pass, so every non-meeting item is excluded.
     * "awaiting response" matches pending meetings the user requested, "pending" matches pending
     * meetings the user did not request, and any other value is compared to the item status
     * ignoring case. For example, {awaiting response} keeps a pending meeting the user requested
     * and drops one requested by someone else.
     */
    public List<ScheduleItem> filterMyScheduleProgram() {
        SimpleDateFormat format = new SimpleDateFormat(FILTER_DATE_FORMAT);
        List<ScheduleItem> filteredList = new ArrayList<>();
        for (ScheduleItem item : meetings) {
            boolean foundItem;
            Set<String> listOfStatuses = selectedScheduleFilterValues.get("status");
            if (listOfStatuses != null && !listOfStatuses.isEmpty()) {
                foundItem = false;
                for (String status : listOfStatuses) {
                    if (item.isMeeting()) {
                        String itemStatus = item.getStatus();
                        if (status.equalsIgnoreCase("awaiting response")) {
                            if ("pending".equalsIgnoreCase(itemStatus) && item.isRequestor()) {
                                foundItem = true;
                                break;
                            }
                        } else if (status.equalsIgnoreCase("pending")) {
                            if ("pending".equalsIgnoreCase(itemStatus) && !item.isRequestor()) {
                                foundItem = true;
                                break;
                            }
                        } else {
                            if (status.equalsIgnoreCase(itemStatus)) {
                                foundItem = true;
                                break;
                            }
                        }
                    }
                }
                if (!foundItem) {
                    continue;
                }
            }
            Set<String> listOfDates = selectedScheduleFilterValues.get("date");
            if (listOfDates != null && !listOfDates.isEmpty()) {
                foundItem = false;
                for (String localDate : listOfDates) {
                    if (localDate.equalsIgnoreCase(format.format(new Date(item.getDateStart() * 1000L)))) {
                        foundItem = true;
                        break;
                    }
                }
                if (!foundItem) {
                    continue;
                }
            }
            filteredList.add(item);
        }
        return filteredList;
    }

    /**
     * Checks the stored set with exact, case-sensitive contains, unlike the case-insensitive
     * matching in filterEventProgram.
     */
    public boolean hasFilterValueSelected(String key, String value) {
        Set<String> set = selectedEventFilterValues.get(key);
        return set != null && !set.isEmpty() && set.contains(value);
    }

    public boolean hasScheduleFilterValueSelected(String key, String value) {
        Set<String> set = selectedScheduleFilterValues.get(key);
        return set != null && !set.isEmpty() && set.contains(value);
    }

    /**
     * Empties each set but keeps the keys, so the counts drop to zero and
     * isAnyFilterValuesSelected becomes false. clearAllScheduleFilterValues works the same way.
     */
    public void clearAllFilterValues() {
        for (String key : selectedEventFilterValues.keySet()) {
            selectedEventFilterValues.get(key).clear();
        }
    }

    public void clearAllScheduleFilterValues() {
        for (String key : selectedScheduleFilterValues.keySet()) {
            selectedScheduleFilterValues.get(key).clear();
        }
    }

    /**
     * Sums the set sizes across keys. For example, two tracks and one date give 3.
     */
    public int getSelectedFilterValuesCount() {
        int count = 0;
        for (String key : selectedEventFilterValues.keySet()) {
            if (selectedEventFilterValues.get(key) != null) {
                count += selectedEventFilterValues.get(key).size();
            }
        }
        return count;
    }

    public int getSelectedScheduleFilterValuesCount() {
        int count = 0;
        for (String key : selectedScheduleFilterValues.keySet()) {
            if (selectedScheduleFilterValues.get(key) != null) {
                count += selectedScheduleFilterValues.get(key).size();
            }
        }
        return count;
    }

    public void removeFilterValue(String key, String value) {
        Set<String> set = selectedEventFilterValues.get(key);
        if (set != null && !set.isEmpty()) {
            set.remove(value);
        }
    }

    public void removeScheduleFilterValue(String key, String value) {
        Set<String> set = selectedScheduleFilterValues.get(key);
        if (set != null && !set.isEmpty()) {
            set.remove(value);
        }
    }

    public Map<String, Set<String>> getSelectedEventFilterValues() {
        return selectedEventFilterValues;
    }

    public Map<String, Set<String>> getSelectedScheduleFilterValues() {
        return selectedScheduleFilterValues;
    }

    /**
     * Each set is read without a null check; the sets created by addSelectedFilterValue are never
     * null.
     */
    public boolean isAnyFilterValuesSelected() {
        for (String key : selectedEventFilterValues.keySet()) {
            if (!selectedEventFilterValues.get(key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyScheduleFilterValuesSelected() {
        for (String key : selectedScheduleFilterValues.keySet()) {
            if (!selectedScheduleFilterValues.get(key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any list filter or any facet has at least one selected value.
     */
    public boolean isAnyListFilterValuesSelected() {
        for (AvailableFilter key : selectedListFilters.keySet()) {
            if (!selectedListFilters.get(key).isEmpty()) {
                return true;
            }
        }
        for (AvailableFilterFacet key : selectedListFacets.keySet()) {
            if (!selectedListFacets.get(key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the event-program filter selections, not the list filter selections, then refills the
     * available list in place. A list obtained earlier from getAvailableFilters therefore shows
     * the new contents.
     */
    public void setAvailableFilters(List<AvailableFilter> filters) {
        selectedEventFilterValues.clear();
        availableListFilters.clear();
        availableListFilters.addAll(filters);
    }

    public List<AvailableFilter> getAvailableFilters() {
        return availableListFilters;
    }

    /**
     * Creates a HashSet for the filter on first use; a repeated value is ignored.
     */
    public void addSelectedListFilterValue(AvailableFilter key, AvailableFilter.FilterValue value) {
        Set<AvailableFilter.FilterValue> set = selectedListFilters.get(key);
        if (set == null) {
            set = new HashSet<>();
            selectedListFilters.put(key, set);
        }
        set.add(value);
    }

    /**
     * Returns the live set, or an immutable empty set when the filter has no selections, so
     * callers must not add to the result.
     */
    public Collection<AvailableFilter.FilterValue> getSelectedListFilterValues(AvailableFilter key) {
        if (selectedListFilters.get(key) == null) {
            return Collections.emptySet();
        }
        return selectedListFilters.get(key);
    }

    public Collection<AvailableFilter.FilterValue> getSelectedListFacetValues(AvailableFilterFacet key) {
        if (selectedListFacets.get(key) == null) {
            return Collections.emptySet();
        }
        return selectedListFacets.get(key);
    }

    /**
     * A view of the map's keys; it still includes filters whose sets were emptied by a remove or
     * clear.
     */
    public Collection<AvailableFilter> getSelectedListFilters() {
        return selectedListFilters.keySet();
    }

    public Collection<AvailableFilterFacet> getSelectedListFacets() {
        return selectedListFacets.keySet();
    }

    /**
     * Like setAvailableFilters: clears the event-program selections and refills the facet list in
     * place.
     */
    public void setAvailableFacets(List<AvailableFilterFacet> availableFacets) {
        selectedEventFilterValues.clear();
        this.availableFacets.clear();
        this.availableFacets.addAll(availableFacets);
    }

    /**
     * Sums both maps. For example, two filter values and one facet value give 3.
     */
    public int getTotalSelectedListFiltersCount() {
        int count = 0;
        for (AvailableFilter key : selectedListFilters.keySet()) {
            count += selectedListFilters.get(key).size();
        }
        for (AvailableFilterFacet key : selectedListFacets.keySet()) {
            count += selectedListFacets.get(key).size();
        }
        return count;
    }

    public List<AvailableFilterFacet> getAvailableFacets() {
        return availableFacets;
    }

    /**
     * Facet counterpart of addSelectedListFilterValue, creating a HashSet on first use.
     */
    public void addSelectedListFilterFacets(AvailableFilterFacet key, AvailableFilter.FilterValue value) {
        Set<AvailableFilter.FilterValue> set = selectedListFacets.get(key);
        if (set == null) {
            set = new HashSet<>();
            selectedListFacets.put(key, set);
        }
        set.add(value);
    }

    /**
     * Same behavior as getSelectedListFacetValues: the live set, or an immutable empty set.
     */
    public Collection<AvailableFilter.FilterValue> getSelectedListFilterFacets(AvailableFilterFacet key) {
        if (selectedListFacets.get(key) == null) {
            return Collections.emptySet();
        }
        return selectedListFacets.get(key);
    }

    /**
     * Uses the first session, in day order, whose track matches ignoring case, and falls back to
     * the global color when none matches. trackTitle must be non-null.
     */
    public int getTrackColor(String trackTitle) {
        for (Date date : eventProgramMap.keySet()) {
            for (EventProgramItem item : eventProgramMap.get(date)) {
                if (trackTitle.equalsIgnoreCase(item.getSessionTrackName())) {
                    return UIUtils.getTrackColor(item);
                }
            }
        }
        return Properties.getInstance().getGlobalColor();
    }

    public boolean hasListFilterValueSelected(AvailableFilter filter, AvailableFilter.FilterValue value) {
        Set<AvailableFilter.FilterValue> set = selectedListFilters.get(filter);
        return set != null && !set.isEmpty() && set.contains(value);
    }

    /**
     * Removes only the value; the filter keeps its key even when its set becomes empty.
     */
    public void removeListFilterValue(AvailableFilter filter, AvailableFilter.FilterValue value) {
        Set<AvailableFilter.FilterValue> set = selectedListFilters.get(filter);
        if (set != null) {
            set.remove(value);
        }
    }

    public boolean hasListFacetValueSelected(AvailableFilterFacet facet, AvailableFilter.FilterValue value) {
        Set<AvailableFilter.FilterValue> set = selectedListFacets.get(facet);
        return set != null && !set.isEmpty() && set.contains(value);
    }

    public void removeListFacetValue(AvailableFilterFacet facet, AvailableFilter.FilterValue value) {
        Set<AvailableFilter.FilterValue> set = selectedListFacets.get(facet);
        if (set != null) {
            set.remove(value);
        }
    }

    /**
     * Removes the keys as well, unlike clearSelectedListFilterValues, which keeps them.
     */
    public void clearSelectedListFilters() {
        selectedListFilters.clear();
        selectedListFacets.clear();
    }

    /**
     * Any IFilter that is not an AvailableFilter is looked up in the facet map. The key stays in
     * the map with an empty set.
     */
    public void clearSelectedListFilterValues(IFilter filter) {
        if (filter instanceof AvailableFilter) {
            Set<AvailableFilter.FilterValue> set = selectedListFilters.get(filter);
            if (set != null)
                set.clear();
        } else {
            Set<AvailableFilter.FilterValue> set = selectedListFacets.get(filter);
            if (set != null)
                set.clear();
        }
    }

    /**
     * Stored under the current container's id and dropped when no container is set.
     */
    public void setHostedBuyerInfo(HostedBuyerInfo info) {
        if (getContainer() == null) {
            return;
        }
        cachedHostedBuyerInfo.put(getContainer().getId(), info);
    }

    /**
     * Ignored when no container is set, although the ads are stored under the containerId
     * argument. The existing inner map is reused and cleared, so a new call replaces every earlier
     * list for that container. For example, ads a (location L1), b (L2), c (L1) give L1:[a, c] and
     * L2:[b].
     */
    public void setContainerAds(int containerId, List<BannerAdInfo> containerAdinfo) {
        if (getContainer() == null) {
            return;
        }
        Map<BannerAdView.AD_LOCATION, List<BannerAdInfo>> adsPerLocation = cachedContainerAds.get(containerId);
        if (adsPerLocation == null) {
            adsPerLocation = new HashMap<>();
        }
        cachedContainerAds.put(containerId, adsPerLocation);
        adsPerLocation.clear();
        //group ads by display location
        for (BannerAdInfo info : containerAdinfo) {
            List<BannerAdInfo> adsList = adsPerLocation.get(info.getDisplayLocation());
            if (adsList == null) {
                adsList = new ArrayList<>();
                adsPerLocation.put(info.getDisplayLocation(), adsList);
            }
            adsList.add(info);
        }
    }

    /**
     * Returns null when no container is set or none was cached for it.
     */
    public HostedBuyerInfo getHostedBuyerInfo() {
        if (getContainer() == null) {
            return null;
        }
        return cachedHostedBuyerInfo.get(getContainer().getId());
    }

    /**
     * Looks up ads by App.getCurrentContainerId(), not by this object's container field;
     * getNextContainerAd uses the same id.
     */
    public boolean hasContainerAds() {
        Map<BannerAdView.AD_LOCATION, List<BannerAdInfo>> adsPerLocation = cachedContainerAds.get(App.getCurrentContainerId());
        return adsPerLocation != null && !adsPerLocation.isEmpty();
    }

    /**
     * Returns ads for the location in rotation, or null when there are none. The cursor is clamped
     * to the last ad, then advanced and wrapped. For example, with the cursor at 3 and two ads,
     * the second ad (index 1) is returned, the cursor moves to 4 and wraps to 0, and the next call
     * returns the first ad. Because the cursor is shared, calls for one location shift the
     * sequence seen by others.
     */
    public BannerAdInfo getNextContainerAd(BannerAdView.AD_LOCATION location) {
        if (!hasContainerAds()) {
            return null;
        }
        Map<BannerAdView.AD_LOCATION, List<BannerAdInfo>> adsPerLocation = cachedContainerAds.get(App.getCurrentContainerId());
        List<BannerAdInfo> containerAds = adsPerLocation.get(location);
        if (containerAds == null || containerAds.isEmpty()) {
            return null;
        }
        BannerAdInfo nextAd = containerAds.get(Math.min(nextContainerAdIndex, containerAds.size() - 1));
        nextContainerAdIndex++;
        if (nextContainerAdIndex >= containerAds.size()) {
            nextContainerAdIndex = 0;
        }
        return nextAd;
    }

    /**
     * Keyed by the thing's id; the container only gates the call and is not part of the key.
     */
    public void setThingContactInfo(ThingContactInfo info) {
        if (getContainer() == null) {
            return;
        }
        cachedThingContactInfo.put(info.getThingId(), info);
    }

    /**
     * Returns null when no container is set, even if info for the id is cached.
     */
    public ThingContactInfo getThingContactInfo(int id) {
        if (getContainer() == null) {
            return null;
        }
        return cachedThingContactInfo.get(id);
    }

    public AvailableFilter getSelectedListSortKey() {
        return selectedListSortKey;
    }

    public void setSelectedListSortKey(AvailableFilter key) {
        this.selectedListSortKey = key;
    }

    /**
     * False unless a container is set and there is an entry for its id; otherwise the stored value
     * is returned.
     */
    public boolean isChatEnabled() {
        Container currentContainer = getContainer();
        if (currentContainer == null || chatPermissions.isEmpty() || !chatPermissions.containsKey(currentContainer.getId())) {
            return false;
        }
        return chatPermissions.get(currentContainer.getId());
    }

    public void setChatPermissions(HashMap<Integer, Boolean> chatPermissions) {
        this.chatPermissions = chatPermissions;
    }

    /**
     * Orders sessions by start time ascending, as used by searchInEventProgram.
     */
    private class EventProgramDateComparator implements Comparator<EventProgramItem> {
        @Override
        public int compare(EventProgramItem item1, EventProgramItem item2) {
            return (int) (item1.getDateStart() - item2.getDateStart());
        }
    }
}
