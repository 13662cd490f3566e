/*
 * Renders a map label to a bitmap. It builds an off-screen LinearLayout, measures it to a fixed
 * 160-px height, gives it a speech-bubble background and draws it onto an ARGB_8888 canvas.
 * BubbleDrawable paints that background: a filled rounded rectangle with a drop shadow and a tail
 * reaching the lower-left corner, sized by the width and height passed to its constructor.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.pellatro.mapwizesdk.R;

class LabelBitmapFactory {

    /**
     * Only the cluster case adds children: an up or down arrow chosen by needAnArrow, then white
     * text, with null text shown as empty. Otherwise the layout has no children, and the bitmap is
     * just the 60 + 60 px of horizontal padding wide by 160 px of bubble.
     */
    static Bitmap renderLabel(Context context, boolean isCluster, String text, boolean needAnArrow, String placeAlias, String bgColor) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(60, 8, 60, 8);
        if (isCluster) {
            ImageView imageView = new ImageView(context);
            if (needAnArrow) {
                imageView.setImageResource(R.drawable.pellatro_arrow_up);
            } else {
                imageView.setImageResource(R.drawable.pellatro_arrow_down);
            }
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(25, 40);
            imageView.setLayoutParams(imgParams);
            layout.addView(imageView);
            TextView textView = new TextView(context);
            if (text == null) {
                text = "";
            }
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(textParams);
            textView.setPadding(8, 0, 8, 0);
            textView.setGravity(Gravity.CENTER);
            layout.addView(textView);
        }

        // Height is fixed while width is unconstrained, so the measured width is the padding plus
        // the children. A 25-px arrow and a text view 66 px wide, including its 8-px side padding,
        // give 60 + 25 + 66 + 60 = 211 px.
        int totalHeight = 160;
        int totalWidth;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.EXACTLY);
        layout.measure(widthMeasureSpec, heightMeasureSpec);
        totalWidth = layout.getMeasuredWidth();

        // The background is created after measuring because BubbleDrawable needs the final width
        // to place its right edge; layout() must then run so the children have bounds when draw()
        // is called.
        layout.setBackground(new BubbleDrawable(context, bgColor, totalWidth, totalHeight));
        layout.layout(0, 0, totalWidth, totalHeight);
        Bitmap renderedLabelBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(renderedLabelBitmap);
        layout.draw(canvas);
        return renderedLabelBitmap;
    }

    /**
     * Draws a shape computed from the width and height given at construction rather than from its
     * own bounds; alpha and color filters have no effect on it.
     */
    static class BubbleDrawable extends Drawable {

        private final int width;
        private final int height;
        String color;
        Paint paint;
        Path path;

        public BubbleDrawable(Context context, String color, int width, int height) {
            this.color = color;
            this.width = width;
            this.height = height;
            initPaintAndPath();
        }

        private void initPaintAndPath() {
            paint = new Paint();
            path = new Path();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            float cornerRadius = 10;
            paint.setStrokeWidth(10);
            paint.setPathEffect(null);
            // The color is parsed on every draw, so an unparseable bgColor makes parseColor throw
            // from layout.draw inside renderLabel.
            paint.setColor(Color.parseColor(this.color));
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(15, 2, 2, Color.parseColor("#333333"));
            // The body is inset 30 px on the left and top and 30 px from the right and bottom
            // edges, leaving room for the 15-px shadow blur and the tail; for a 160-px label, top
            // is 30 and bottom is 130.
            Path path = buildBubblePath(
                    cornerRadius + 20,
                    cornerRadius + 20,
                    width - 30,
                    height - 30,
                    25f,
                    25f);
            canvas.drawPath(path, paint);
        }

        /**
         * Traces the outline starting on the right edge and going over the top: top-right arc, top
         * edge, top-left arc, left edge down to b - ry, a tail out to (0, b + t) and back to (l +
         * rx, b), then the bottom edge into the bottom-right arc, and up the right edge to close.
         * With l = t = 30, b = 130 and ry = 25, the tail runs (30, 105) to (0, 160) to (55, 130),
         * putting its tip at the bitmap's lower-left corner.
         */
        public Path buildBubblePath(float l, float t, float r, float b, float rx, float ry) {
            path.reset();
            float w = r - l;
            float h = b - t;
            // radius
            if (rx > w / 2)
                rx = w / 2;
            // Radii are clamped to half the body size so opposite arcs meet instead of
            // overlapping; a 40-px-wide body limits rx to 20.
            if (ry > h / 2)
                ry = h / 2;
            // internal w/h
            float iw = w - rx * 2;
            // iw and ih are the straight edge lengths left between the corner arcs; w = 100 with
            // rx = 25 gives iw = 50.
            float ih = h - ry * 2;

            // Construct path
            path.moveTo(r, t + ry);
            path.arcTo(r - rx * 2, t, r, t + ry * 2, 0, -90, false);
            path.rLineTo(-iw, 0);
            path.arcTo(l, t, l + rx * 2, t + ry * 2, 270, -90, false);
            path.lineTo(l, b - ry);
            path.lineTo(0, b + t);
            path.lineTo(l + rx, b);
            path.arcTo(r - rx * 2, b - ry * 2, r, b, 90, -90, false);
            path.rLineTo(0, -ih);
            path.close();

            return path;
        }

        @Override
        public void setAlpha(int alpha) {
            // not needed
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // not needed
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the area around the bubble and its shadow stays partly
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
