/*
 * Feeds tutorial cards to a swipe-fling card stack. Each card view is built from the first
 * translation of a TutorialCards item, with a progress bar whose label follows the filled part.
 * The constructor measures the fling view once after layout, and getView uses that size to offset
 * and raise lower cards so the stack looks layered. The list handed to addUsers is held by
 * reference, so the caller's later removals and additions show up after notifyDataSetChanged;
 * updateCount only changes the total behind the progress percentage. The skip and interested
 * buttons forward to the fling view's top card listener.
 */
package com.zenredor.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.RTMListAdapter;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.TutorialTranslation;

import java.util.ArrayList;
import java.util.LinkedList;

public class TutorialCardAdapter extends BaseAdapter {
    public static final String TAG = "ProfileCardLinkedAdapter";
    private LinkedList linkedList;
    private Context context;
    /**
     * Null until addUsers runs, so getCount, getItem, getItemId and getView depend on addUsers
     * having been called first.
     */
    private ArrayList<TutorialCards> translations;
    /**
     * Fraction of the measured card height added as side margin for each step down the stack.
     */
    private float behindCardRatio = .014f;
    private SwipeFlingAdapterView mFlingAdapterView;
    /**
     * Denominator for the progress percentage; kept at 1 for an empty list so the division in
     * getView never divides by zero.
     */
    private int translationsSize = 1;
    private RTMListAdapter rtmListAdapter;
    /**
     * Measured from the fling view on its first global layout, like cardWidth and cardRatio; all
     * stay 0 before that, which leaves every stacked-card margin at 0.
     */
    private int cardHeight;
    private int cardWidth;
    private float cardRatio;

    public TutorialCardAdapter(final Context context, final SwipeFlingAdapterView mSwipeFlingAdapterView) {
        this.context = context;
        this.mFlingAdapterView = mSwipeFlingAdapterView;

        mSwipeFlingAdapterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the size is captured once, not on every later
                // layout pass.
                mSwipeFlingAdapterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cardHeight = mSwipeFlingAdapterView.getHeight();
                cardWidth = mSwipeFlingAdapterView.getWidth();
                // Height over width, later used to scale the top margin from the side margin so
                // the offsets follow the card's proportions.
                cardRatio = ((float) cardHeight / cardWidth);
                // Asks for a new layout pass now that the size fields are set.
                mSwipeFlingAdapterView.requestLayout();
            }
        });

        rtmListAdapter = new RTMListAdapter(context, "Card");

    }

    /**
     * Stores the given list itself, not a copy, so caller and adapter share one list; an empty
     * list still leaves the denominator at 1.
     */
    public void addUsers(ArrayList<TutorialCards> users) {
        this.translations = users;

        if (translations.size() != 0) {
            translationsSize = translations.size();
        } else {
            translationsSize = 1;
        }
    }

    /**
     * Refreshes only the percentage denominator from the given list's size; the displayed list
     * stays the one set by addUsers.
     */
    public void updateCount(ArrayList<TutorialCards> users) {
        if (users.size() != 0) {
            translationsSize = users.size();
        } else {
            translationsSize = 1;
        }
    }


    @Override
    public int getCount() {
        return translations.size();
    }

    @Override
    public TutorialCards getItem(int position) {
        return translations.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The card id is narrowed with intValue before being widened to the long the adapter
        // contract returns.
        return translations.get(id).getId().intValue();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // Inflates and builds a holder only for new views; recycled views reuse the holder stored
        // in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_tutorial_card, parent, false);

            viewHolder = new ViewHolder(convertView);

            viewHolder.cardView = convertView.findViewById(R.id.card_view);

            viewHolder.cardView.setCardBackgroundColor(Color.WHITE);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.position = position;

        final TutorialCards box = translations.get(position);

        // Every text comes from the first translation, so each card needs at least one translation
        // entry.
        viewHolder.cardNameTv.setText(((TutorialTranslation) box.getTranslations().get(0)).getName());
        viewHolder.cardHeadlineTv.setText(((TutorialTranslation) box.getTranslations().get(0)).getHeadline());
        viewHolder.cardLocationTv.setText(((TutorialTranslation) box.getTranslations().get(0)).getSubheader());
        viewHolder.cardSummaryTv.setText(((TutorialTranslation) box.getTranslations().get(0)).getSummary().toString());

        // Integer division happens before the multiply: with 3 cards 100 / 3 gives 33, and card
        // order 2 then gives 66 percent.
        final int gripPercentage = 100 / translationsSize * box.getCardOrder();

        // set progressbar progress and align text to right place
        viewHolder.cardProgressbar.setProgress(gripPercentage);

        // A recycled view still carries the listener from the card it showed before; removing it
        // keeps that card's percentage from moving this label.
        if (viewHolder.progressLayoutListener != null) {
            viewHolder.cardProgressbar.removeOnLayoutChangeListener(viewHolder.progressLayoutListener);
        }
        // Runs once the progress bar is laid out and its width is known, placing the percentage
        // label at the end of the filled part.
        viewHolder.progressLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                TextView textView = viewHolder.cardProgressbarFl.findViewById(R.id.card_progress_tv);
                String progressText = String.valueOf(gripPercentage) + "%";

                FontContainer.setFont(App.latoBold, textView);
                textView.setText(progressText);

                float width = v.getWidth();
                float progress = gripPercentage / 100f;
                float textShiftWidth = 55f;

                // The label is pulled 55 pixels back from the fill end: a 500 pixel bar at 66
                // percent puts it at x = 330 - 55 = 275.
                float translationX = width * progress - textShiftWidth;
                textView.setX(translationX);

                float translationY = top + 9;
                textView.setY(translationY);
            }
        };
        viewHolder.cardProgressbar.addOnLayoutChangeListener(viewHolder.progressLayoutListener);

        GlideUtils.loadImage(viewHolder.cardImageIv, box.getPictureUrl(),
                App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);

        // Positions 0 and 1 both get step 0, so the card right behind the top one has the top
        // card's margins and each deeper card steps in by one more unit.
        int finalPosition = position > 0 ? position - 1 : position;


        // The elevation scale is capped both by the item count and by the max_visible_cards
        // resource.
        int maxVisible = Math.min(getCount(), context.getResources().getInteger(R.integer.max_visible_cards));

        // Elevation falls with position so the top card draws above the rest: with maxVisible 4,
        // position 0 gets 10 dp and position 3 gets 4 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //API 21
        {
            //Lollipop
            viewHolder.cardView.setElevation(UIUtils.dpToPx(2 + (maxVisible - position) * 2));
        } else {
            viewHolder.cardView.setCardElevation(UIUtils.dpToPx(2 + (maxVisible - position) * 2));
        }

        int bottomMargin = UIUtils.dpToPx(3f);

        // The cast truncates before the multiply: a 1000 pixel height gives 14 pixels per step, so
        // position 3 (step 2) gets 28 pixels each side and, at a height-to-width ratio of 1.5, a
        // top margin of 42.
        int horizontalMargin = (int) (cardHeight * behindCardRatio) * finalPosition;
        int topMargin = (int) (cardRatio * horizontalMargin);


        // The cast requires the card view's parent in the layout to be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.cardView.getLayoutParams();
        params.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
        // Changed margins on the existing params only apply after a new layout.
        viewHolder.cardView.requestLayout();

        FontContainer.setFont(App.latoBold, viewHolder.cardSkipButton, viewHolder.cardInterestedButton,
                viewHolder.cardNameTv);

        FontContainer.setFont(App.latoRegular, viewHolder.cardLocationTv, viewHolder.cardHeadlineTv,
                viewHolder.cardProgressTv);

        viewHolder.cardSkipButton.setText(App.data.getTranslation().swipeScreenCardSkip);
        viewHolder.cardInterestedButton.setText(App.data.getTranslation().swipeScreenCardInterested);

        //Set buttons click listener to button logic
        viewHolder.cardSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener belongs to the stack's top card, not necessarily the card holding
                // this button, and the check covers a stack that reports none.
                if (mFlingAdapterView.getTopCardListener() != null)
                    mFlingAdapterView.getTopCardListener().selectLeft();
            }
        });

        viewHolder.cardInterestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFlingAdapterView.getTopCardListener() != null)
                    mFlingAdapterView.getTopCardListener().selectRight();
            }
        });

        return convertView;

    }


    /**
     * Drops the first card if there is one; since the list is shared, the caller's list shrinks
     * too.
     */
    public void popUser() {
        if (translations.size() > 0) {
            this.translations.remove(0);
        }
    }

    /**
     * Holds a card's child views, looked up once per inflated view and kept in its tag.
     */
    static class ViewHolder {
        private ImageView cardImageIv;
        private TextView cardNameTv;
        private TextView cardLocationTv;
        private TextView cardHeadlineTv;
        private ProgressBar cardProgressbar;
        private TextView cardProgressTv;
        private TextView cardSummaryTv;
        private FrameLayout cardProgressbarFl;
        private Button cardSkipButton;
        private Button cardInterestedButton;
        private LinearLayout cardButtonsMainLl;
        private CardView cardView;
        /**
         * The adapter position last bound to this view.
         */
        private int position;
        /**
         * Kept so the next bind of this view can remove it before adding its own.
         */
        private View.OnLayoutChangeListener progressLayoutListener;

        ViewHolder(View view) {
            bindView(view);
        }

        protected void bindView(View view) {
            cardImageIv = view.findViewById(R.id.card_image_iv);
            cardNameTv = view.findViewById(R.id.card_name_tv);
            cardLocationTv = view.findViewById(R.id.card_location_tv);
            cardHeadlineTv = view.findViewById(R.id.card_headline_tv);
            cardProgressbar = view.findViewById(R.id.card_progressbar);
            cardProgressTv = view.findViewById(R.id.card_progress_tv);
            cardSummaryTv = view.findViewById(R.id.card_summary_tv);
            cardProgressbarFl = view.findViewById(R.id.card_progressbar_fl);
            cardSkipButton = view.findViewById(R.id.card_skip_button);
            cardInterestedButton = view.findViewById(R.id.card_interested_button);
            cardButtonsMainLl = view.findViewById(R.id.card_buttons_main_ll);
            cardView = view.findViewById(R.id.card_view);
        }
    }
}
