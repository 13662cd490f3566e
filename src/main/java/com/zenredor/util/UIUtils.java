/*
 * Static helpers that colour views with the settings' global colour. The colour is read from
 * Properties on each call, so views styled after a colour change get the new colour, while views
 * styled earlier keep their old tint. Besides tinting, the class converts dp to pixels, caches the
 * screen width, parses HTML, lightens colours, loads community icons through Glide and shows a
 * text popup under an anchor. Each colour state list pairs one of the state tables below with a
 * colour array in the same row order.
 */
package com.zenredor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.TextViewCompat;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.EventProgramItem;
import com.zenredor.util.retrofit.models.userfeed.UserfeedItem;

/**
 * Tints views with the global colour of the settings, and other view helpers.
 */
public class UIUtils {

    /**
     * ColorStateList uses the first row that matches, so checked wins over selected, and the empty
     * row matches any other state. Colour arrays built with this table list the checked, selected
     * and default colours in that order.
     */
    private static final int[][] CHECKED_STATES = {{android.R.attr.state_checked}, {android.R.attr.state_selected}, {}};
    /**
     * The negative attribute matches a disabled view. The empty row catches every other case, i.e.
     * an enabled view.
     */
    private static final int[][] ENABLED_STATES = {{-android.R.attr.state_enabled}, {}};

    /**
     * Zero until updateScreenWidth runs. Until then, getScreenWidth() falls back to the system
     * metrics.
     */
    private static int screenWidth;

    private static int globalColor() {
        return Properties.getInstance().getGlobalColor();
    }

    private static int greyColor() {
        return App.getInstance().getResources().getColor(R.color.text_grey);
    }

    public static int dpToPx(float dp) {
        // Uses the system display density, so 10 dp at density 2.75 is 27.5 and rounds to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void updateScreenWidth(Activity activity) {
        screenWidth = getScreenWidth(activity);
    }

    public static int getScreenWidth() {
        return screenWidth != 0 ? screenWidth : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Measures the width of the activity's default display in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static boolean isEmailLink(String url) {
        return url != null && url.toLowerCase().startsWith("mailto:");
    }

    /**
     * Moves each channel the given fraction of the way to white.
     */
    public static int lighten(int color, double fraction) {
        // Each channel c becomes c + (255 - c) * fraction, truncated. For example, red 100 with
        // fraction 0.85 gives 100 + 155 * 0.85 = 231.75, so 231. Alpha is kept.
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * fraction),
                (int) (Color.green(color) + (255 - Color.green(color)) * fraction),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * fraction));
    }

    public static int getTrackColor(EventProgramItem item) {
        return parseColor(item.getColor());
    }

    public static int getTrackColor(UserfeedItem item) {
        return parseColor(item.getBlockColor());
    }

    private static int parseColor(String color) {
        // An empty colour falls back to the global colour. Anything else must be a string that
        // Color.parseColor accepts, or it throws.
        return TextUtils.isEmpty(color) ? globalColor() : Color.parseColor(color);
    }

    public static ColorStateList getGlobalColorTintList() {
        return ColorStateList.valueOf(globalColor());
    }

    /**
     * Global colour text that turns white on a checked or selected (global colour) background.
     */
    public static ColorStateList getTextGlobalColorList() {
        // White when checked or selected, the global colour otherwise.
        return new ColorStateList(CHECKED_STATES, new int[]{Color.WHITE, Color.WHITE, globalColor()});
    }

    public static ColorStateList getTextGlobalAndWhiteColorList() {
        // The reverse of getTextGlobalColorList: the global colour when checked or selected, white
        // otherwise.
        return new ColorStateList(CHECKED_STATES, new int[]{globalColor(), globalColor(), Color.WHITE});
    }

    public static ColorStateList getCommunityProfileTextColorList() {
        // Grey when checked or selected, white otherwise.
        return new ColorStateList(CHECKED_STATES, new int[]{greyColor(), greyColor(), Color.WHITE});
    }

    public static ColorStateList getTextGlobalToGreyColorList() {
        // Grey for a disabled view, the global colour for an enabled one.
        return new ColorStateList(ENABLED_STATES, new int[]{greyColor(), globalColor()});
    }

    public static ColorStateList getBackgroundGlobalColorList() {
        return new ColorStateList(ENABLED_STATES, new int[]{greyColor(), globalColor()});
    }

    public static void setDrawableTint(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        drawable.mutate().setTint(color);
    }

    public static void setDrawableGlobalTint(Drawable drawable) {
        setDrawableTint(drawable, globalColor());
    }

    public static void setDrawableGlobalTint(View view) {
        setDrawableGlobalTint(view.getBackground());
    }

    public static void setDrawableLayer1GlobalTint(LayerDrawable drawable) {
        // Tints only the layer at index 1, so the drawable needs at least two layers.
        setDrawableGlobalTint(drawable.getDrawable(1));
    }

    public static void setBackgroundDrawableTint(View view, int color) {
        view.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public static void setBackgroundDrawableGlobalTint(View view) {
        // Unlike setBackgroundDrawableTint, this uses a state list, so disabled views turn grey.
        view.setBackgroundTintList(getBackgroundGlobalColorList());
    }

    public static void setBackgroundDrawableSpecialGlobalTint(View view) {
        // Moves the global colour 85% of the way to white, giving a pale shade.
        setBackgroundDrawableTint(view, lighten(globalColor(), 0.85));
    }

    public static void setImageTint(ImageView view, int color) {
        view.setImageTintList(ColorStateList.valueOf(color));
    }

    public static void setImageGlobalTint(ImageView view) {
        setImageTint(view, globalColor());
    }

    public static void removeImageTint(ImageView view) {
        // A null list removes the tint, so the image shows its own colours.
        view.setImageTintList(null);
    }

    public static void setCompoundDrawablesGlobalTint(TextView view) {
        TextViewCompat.setCompoundDrawableTintList(view, getGlobalColorTintList());
    }

    public static void setCheckboxGlobalTint(CheckBox checkBox) {
        // The box is drawn in the global colour when checked or selected, and in grey otherwise.
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(CHECKED_STATES, new int[]{globalColor(), globalColor(), greyColor()}));
    }

    public static void setProgressBackgroundGlobalTintAPI21(ProgressBar progressBar, int color) {
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
        // The track behind the progress is the same colour moved 60% toward white.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(lighten(color, 0.6)));
    }

    /**
     * Colours the overscroll glow, which Android lets apps set from API 29.
     */
    public static void setListTint(ScrollView scrollView, int color) {
        // Older versions keep the platform's default glow colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollView.setEdgeEffectColor(color);
        }
    }

    public static void setListGlobalTint(ScrollView scrollView) {
        setListTint(scrollView, globalColor());
    }

    public static void setListGlobalTint(AbsListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listView.setEdgeEffectColor(globalColor());
        }
    }

    public static void loadCommunityIcon(ImageView view, Container container) {
        loadCommunityIcon(view, container, R.drawable.shape_dark_circle);
    }

    /**
     * Shows the community's picture, or the given drawable when it has none.
     */
    public static void loadCommunityIcon(ImageView view, Container container, int placeholder) {
        // With no picture URL, the placeholder drawable is loaded instead. Both cases are cropped
        // to a circle.
        if (TextUtils.isEmpty(container.getPictureUrl())) {
            GlideUtils.loadImage(view, placeholder, App.IMAGE_TRANSFORM_TYPE.CIRCLE, false);
        } else {
            GlideUtils.loadImage(view, container.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, false);
        }
    }

    public static void showBalloonPopup(String text, View anchor, Context context) {
        showBalloonPopup(text, anchor, context, 0);
    }

    /**
     * Shows the text in a popup below the anchor, closed by a touch outside; a width ratio above
     * 0 sizes it to that part of the screen.
     */
    public static void showBalloonPopup(String text, View anchor, Context context, float widthRatio) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(globalColor());
        int padding = dpToPx(10);
        textView.setPadding(padding, padding, padding, padding);
        // A ratio of 0.8 on a 1080 px wide screen gives 864 px. A ratio of 0 or less wraps the
        // text.
        int width = widthRatio > 0 ? (int) (getScreenWidth() * widthRatio) : ViewGroup.LayoutParams.WRAP_CONTENT;
        // The popup is focusable, so together with outside touch a tap outside dismisses it.
        PopupWindow popup = new PopupWindow(textView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        // Placed straight under the anchor, with no offset, aligned to its start edge.
        popup.showAsDropDown(anchor, 0, 0, Gravity.START);
    }
}
