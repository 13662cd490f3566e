/*
 * Drives a list with sticky headers. It shows the featured items first, then the regular items
 * with duplicates removed, plus one banner ad row at currentAdPositionIndex when ads are on.
 * getItem turns an adapter position into a model: the ad row yields a placeholder, positions after
 * the ad shift back by one, positions below premiumItemsCount read featuredArrayList, and the rest
 * read arrayList. getHeaderId groups rows by the first letter of their top text, or by a hash of
 * the selected sort value when sorted. onBindHeaderViewHolder draws the matching text, and -1
 * means no header. The constructor loads only the regular items; featured items and the ad row
 * appear after setArrayList. A tapped row's raw adapter position goes to the listener.
 */
package com.zenredor.lists;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.SortFragment;
import com.zenredor.ui.AdViewHolder;
import com.zenredor.ui.BannerAdView;
import com.zenredor.ui.ListHeaderHolder;
import com.zenredor.ui.ViewHolderBase;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.ads.AdsTimer;
import com.zenredor.util.model.GenericModel;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListExpandedAdapter extends RecyclerView.Adapter<ViewHolderBase>
        implements StickyRecyclerHeadersAdapter<ListHeaderHolder> {
    public static final String TAG = ListExpandedAdapter.class.getName();
    private LayoutInflater mInflater;
    /**
     * Regular items, with duplicates removed by removeDuplicatesAndSort every time they are set.
     */
    private List<GenericModel> arrayList = new ArrayList<>();
    private List<GenericModel> featuredArrayList = new ArrayList<>();
    /**
     * This layout key decides which parts of a row show: the image appears for attendee, product
     * and exhibitor lists, and the meeting location only for exhibitor lists.
     */
    private String layout;
    private boolean isSorted = false;
    private boolean isGroupSorted = false;
    private OnListExpandedAdapterListener onListExpandedAdapterListener;
    /**
     * Always equal to featuredArrayList.size(); it is updated only in setArrayList, so both must
     * change together.
     */
    private int premiumItemsCount;
    private static final int ITEM_TYPE_THING = 0;
    private static final int ITEM_TYPE_AD = 1;
    /**
     * This stays false until setArrayList reads App.data.hasContainerAds(), so a list built only
     * by the constructor has no ad row.
     */
    private boolean shouldShowAds = false;
    // the index of the ad item in the list
    private int currentAdPositionIndex = AD_DEFAULT_POSITION_INDEX;
    // the default index location for the first ad in a list of items
    private static final int AD_DEFAULT_POSITION_INDEX = 0;

    public ListExpandedAdapter(Context context, List<GenericModel> arrayList, String layout,
                               OnListExpandedAdapterListener onListExpandedAdapterListener) {
        this.mInflater = LayoutInflater.from(context);
        this.layout = layout;
        this.arrayList = removeDuplicatesAndSort(arrayList);
        this.onListExpandedAdapterListener = onListExpandedAdapterListener;
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolderBase ret;
        if (viewType == ITEM_TYPE_THING) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_profile, parent, false);
            ret = new ListExpandedAdapter.ViewHolder(itemView);
        } else {
            // Ad rows get a new banner view that is registered with AdsTimer under the lists
            // location, not the inflated profile layout.
            BannerAdView bannerAdView = new BannerAdView(parent.getContext());
            AdViewHolder adViewHolder = new AdViewHolder(bannerAdView, BannerAdView.AD_LOCATION.lists);
            adViewHolder.setBackgroundResource(R.color.theme_background);
            AdsTimer.setBannerView(BannerAdView.AD_LOCATION.lists, bannerAdView);
            ret = adViewHolder;
        }
        return ret;
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        GenericModel genericModel = getItem(position);
        holder.setData(genericModel, position);
    }

    @Override
    public int getItemViewType(int position) {
        // the item that is located at the current position is an Ad
        return shouldShowAds && position == currentAdPositionIndex ? ITEM_TYPE_AD : ITEM_TYPE_THING;
    }

    @Override
    public long getHeaderId(int position) {
        // The ad row never gets a header.
        if (shouldShowAds && currentAdPositionIndex == position) {
            return -1;
        }
        // need to fix the header ids, since we have some extra items - ads
        int offset = (shouldShowAds && position > currentAdPositionIndex) ? -1 : 0;
        // Featured rows (position + offset < premiumItemsCount) and items with no top text fall
        // through to -1 and get no header.
        if (position + offset >= premiumItemsCount && !TextUtils.isEmpty(arrayList.get(position - premiumItemsCount + offset).getmTopTextView())) {
            if (isSorted) {
                String value;
                // With the group filter selected, rows are grouped by their first non-empty group
                // value. Otherwise they are grouped by the field named by the sort key, trimmed.
                if (SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey())) {
                    value = getGroupValue(getItem(position));
                } else {
                    String searchFilterKey = App.data.getSelectedListSortKey() != null ? App.data.getSelectedListSortKey().getSearchFilterKey() : "";
                    value = getItem(position).getFieldValue(searchFilterKey);
                    value = value.replaceAll("(^\\h*)|(\\h*$)", ""); // trim leading and trailing horizontal whitespace
                }
                if (TextUtils.isEmpty(value)) {
                    // Id 0 groups every row that has no sort value under one header, which
                    // onBindHeaderViewHolder labels with the "no value" text.
                    return 0;
                }
                return Math.abs(value.hashCode());
            } else {
                // The id is the letter's index in the alphabet, for example "banana" gives 1. A
                // top text starting with a non-letter such as "3D" gives -1, so that row gets no
                // header.
                return "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase().indexOf(getItem(position).getmTopTextView().substring(0, 1).toLowerCase());
            }
        }
        return -1;
    }

    /**
     * Tries the selected key's group ids in order and returns the first non-empty value. Otherwise
     * it returns the value from the last id tried, or "" when there are no ids.
     */
    private String getGroupValue(GenericModel item) {
        String groupValue = "";
        List<Long> groupSortIds = App.data.getSelectedListSortKey().getGroupSortIds();
        if (groupSortIds != null && !groupSortIds.isEmpty()) {
            for (Long id : groupSortIds) {
                groupValue = item.getGroupValue(id.longValue());
                if (!TextUtils.isEmpty(groupValue)) {
                    return groupValue;
                }
            }
        }
        return groupValue;
    }

    @Override
    public ListHeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View convertView = mInflater.inflate(R.layout.item_header_text, null);
        convertView.setTag("header");
        return new ListHeaderHolder(convertView);
    }

    @Override
    public void onBindHeaderViewHolder(ListHeaderHolder holder, int position) {
        // The header shows the same rule as getHeaderId, but the group or field branch is chosen
        // by the isGroupSorted flag rather than by the selected sort key.
        GenericModel genericModel = getItem(position);
        if (!TextUtils.isEmpty(genericModel.getmTopTextView())) {
            if (isSorted) {
                if (getHeaderId(position) == 0) {
                    // we are sorting by key without a value
                    holder.setText(App.data.getTranslation().sortListHeaderNoValue);
                } else {
                    if (isGroupSorted) {
                        holder.setText(getGroupValue(genericModel));
                    } else {
                        holder.setText(genericModel.getFieldValue(App.data.getSelectedListSortKey().getSearchFilterKey()));
                    }
                }
            } else {
                holder.setText(genericModel.getmTopTextView().substring(0, 1).toUpperCase());
            }
        }
        // The width is set on every bind, so the sticky header spans the screen whatever view it
        // was inflated into.
        holder.setWidth(UIUtils.getScreenWidth());
    }

    @Override
    public int getItemCount() {
        // For example, with ads on, 2 featured and 5 regular items, the count is 8.
        return arrayList.size() + premiumItemsCount + (shouldShowAds ? 1 : 0);
    }

    public GenericModel getItem(int position) {
        // The ad row gets a fresh model titled "<AD_ITEM>", which is not taken from either list.
        if (shouldShowAds && position == currentAdPositionIndex) {
            GenericModel genericModel = new GenericModel();
            genericModel.setTitle("<AD_ITEM>");
            return genericModel;
        }
        int offset = (shouldShowAds && position > currentAdPositionIndex) ? -1 : 0;
        // With the ad at 0 and 2 featured items: position 1 gives featured[0], position 2 gives
        // featured[1], and position 3 gives arrayList[3 - 2 - 1] = arrayList[0].
        return position + offset < premiumItemsCount ? featuredArrayList.get(position + offset) : arrayList.get(position - premiumItemsCount + offset);
    }

    /**
     * featuredList must not be null, because its size is read at once. The new lists and the ad
     * flag are read again on the next bind or count.
     */
    public void setArrayList(List<GenericModel> newArrayList, List<GenericModel> featuredList) {
        arrayList = removeDuplicatesAndSort(newArrayList);
        featuredArrayList = featuredList;
        premiumItemsCount = featuredArrayList.size();
        shouldShowAds = App.data.hasContainerAds();
    }

    /**
     * The LinkedHashSet keeps the first of any items that are equal by GenericModel's equals and
     * hashCode, in their original order.
     */
    private List<GenericModel> removeDuplicatesAndSort(List<GenericModel> list) {
        Set<GenericModel> set = new LinkedHashSet<>();
        set.addAll(list);
        return new ArrayList<>(set);
    }

    public boolean isSorted() {
        return isSorted;
    }

    public void setSorted(boolean sorted) {
        isSorted = sorted;
    }

    public void setGroupSorted(boolean groupSorted) {
        isGroupSorted = groupSorted;
    }

    public class ViewHolder extends ViewHolderBase<GenericModel> {

        TextView itemExpandedListBottomTv;
        TextView itemExpandedListMiddleTv;
        TextView itemExpandedListTopTv;

        FrameLayout itemExpandedListFl;

        ImageView image;

        TextView badgeFeatured;

        public ViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);
        }

        @Override
        public void setData(final GenericModel genericModel, final int currentPosition) {
            // Make sure all of the elements are visible because the view might have been used before by another
            // view which might have had them invisible then because of that we need to first make sure that we reset them
            itemExpandedListTopTv.setVisibility(View.VISIBLE);
            itemExpandedListMiddleTv.setVisibility(View.VISIBLE);
            itemExpandedListBottomTv.setVisibility(View.VISIBLE);

            // The badge state is set on every bind, so a recycled row never keeps a badge from its
            // previous item.
            if (isPromoted(genericModel)) {
                showBadge();
            } else {
                hideBadge();
            }

            FontContainer.setFont(App.latoBold, badgeFeatured, itemExpandedListTopTv);
            FontContainer.setFont(App.latoRegular, itemExpandedListMiddleTv, itemExpandedListBottomTv);

            badgeFeatured.setText(App.data.getTranslation().promotedThingLabel);

            if (genericModel.getmTopTextView() != null && genericModel.getmTopTextView().length() != 0) {
                itemExpandedListTopTv.setText(genericModel.getmTopTextView());
            } else {
                itemExpandedListTopTv.setVisibility(View.GONE);
            }

            // This visibility is not final, because the exhibitor block below sets the middle line
            // again.
            if (genericModel.getmBottomTextView() != null && genericModel.getmBottomTextView().length() != 0) {
                itemExpandedListMiddleTv.setVisibility(View.VISIBLE);
                itemExpandedListMiddleTv.setText(genericModel.getmBottomTextView());
            } else {
                itemExpandedListMiddleTv.setVisibility(View.GONE);
            }

            UIUtils.setCompoundDrawablesGlobalTint(badgeFeatured);

            // The middle line ends up visible only on exhibitor_list rows that have a meeting
            // location, and then it shows that location rather than the bottom text.
            if (layout != null && layout.equalsIgnoreCase("exhibitor_list") && genericModel.getmDefaultMeetingLocation() != null) {
                itemExpandedListMiddleTv.setVisibility(View.VISIBLE);
                itemExpandedListMiddleTv.setText(genericModel.getmDefaultMeetingLocation());
            } else {
                itemExpandedListMiddleTv.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(genericModel.getmBottomTextView())) {
                itemExpandedListBottomTv.setText(genericModel.getmBottomTextView());
            } else {
                itemExpandedListBottomTv.setVisibility(View.GONE);
            }

            if (layout != null && (layout.equalsIgnoreCase("attendee_list") || layout.equalsIgnoreCase("product_list") || layout.equalsIgnoreCase("exhibitor_list"))) {
                image.setVisibility(View.VISIBLE);
                // A URL that is only whitespace counts as missing, and the unrounded placeholder
                // is loaded instead.
                if (genericModel.getmImageUrl() != null && !TextUtils.isEmpty(genericModel.getmImageUrl().trim())) {
                    GlideUtils.loadImage(image, genericModel.getmImageUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
                } else {
                    GlideUtils.loadImage(image, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
                }
            } else {
                image.setVisibility(View.GONE);
            }

            itemExpandedListFl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentPosition is the adapter position, which counts the ad row and the
                    // featured rows, not an index into arrayList.
                    onListExpandedAdapterListener.onItemPressed(currentPosition);
                }
            });
        }

        protected void bindView(View view) {
            itemExpandedListTopTv = view.findViewById(R.id.item_expanded_list_top_tv);
            itemExpandedListMiddleTv = view.findViewById(R.id.item_expanded_list_middle_tv);
            itemExpandedListBottomTv = view.findViewById(R.id.item_expanded_list_bottom_tv);
            itemExpandedListFl = view.findViewById(R.id.item_expanded_list_fl);
            image = view.findViewById(R.id.item_expanded_list_iv);
            badgeFeatured = view.findViewById(R.id.badge_featured);
        }

        private void showBadge() {
            badgeFeatured.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) itemExpandedListTopTv.getLayoutParams();
            // The wider 150dp right margin leaves room for the featured badge, where an unbadged
            // row keeps 60dp. Setting the same params object again makes the view apply the new
            // margin.
            params.rightMargin = UIUtils.dpToPx(150);
            itemExpandedListTopTv.setLayoutParams(itemExpandedListTopTv.getLayoutParams());
        }

        private void hideBadge() {
            badgeFeatured.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) itemExpandedListTopTv.getLayoutParams();
            params.rightMargin = UIUtils.dpToPx(60);
            itemExpandedListTopTv.setLayoutParams(itemExpandedListTopTv.getLayoutParams());
        }
    }

    /**
     * An item counts as promoted when any of its promotion entries has a "label" key. A null model
     * or a null list counts as not promoted.
     */
    private boolean isPromoted(GenericModel model) {
        if (model != null && model.getPromotionLocation() != null) {
            for (Map<String, String> promotion : model.getPromotionLocation()) {
                if (promotion.containsKey("label")) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface OnListExpandedAdapterListener {
        void onItemPressed(int position);
    }
}
