/*
 * Turns the scan id from the arguments into a square QR bitmap, QR_SIZE_DP converted to pixels on
 * each side, and shows it. A translated title and a description go with it; in the description,
 * [event_name] is replaced by the current container's name. An encoding failure is shown and
 * logged instead of being thrown, and a missing scan id leaves the image empty.
 */
package com.zenredor.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

/**
 * Shows the user's scan id (ARGS_SCAN_ID) as a QR code for others to scan.
 */
public class ProfileQRCodeFragment extends BaseFragmentNew {

    /**
     * The side length in dp, converted to pixels before encoding so the code is the same physical
     * size on any screen density.
     */
    private static final int QR_SIZE_DP = 260;

    private TextView title;
    private TextView description;
    private ImageView qrCode;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_profile_qr_code;
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        description = view.findViewById(R.id.qr_code_description_tv);
        qrCode = view.findViewById(R.id.qr_code_iv);
        view.findViewById(R.id.toolbar_close_button_ll).setOnClickListener(v -> popActivityBackStack());
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        FontContainer.setFont(App.latoBold, title);
        FontContainer.setFont(App.latoRegular, description);
        title.setText(App.data.getTranslation().scanHeader);
        // Needs App.data.getContainer() to be non-null; replace substitutes every occurrence of
        // [event_name].
        description.setText(App.data.getTranslation().profileQRCodeText.replace("[event_name]", App.data.getContainer().getName()));
        if (getArguments() != null && getArguments().getString("ARGS_SCAN_ID") != null) {
            try {
                qrCode.setImageBitmap(encode(getArguments().getString("ARGS_SCAN_ID"), UIUtils.dpToPx(QR_SIZE_DP)));
            } catch (WriterException e) {
                showAndLogError(e);
            }
        }
    }

    /**
     * Maps the matrix one cell per pixel, set cells black and others white, row by row, so pixel
     * (x, y) sits at index y * size + x; e.g. with size 3, (2, 1) is at index 5.
     */
    private static Bitmap encode(String text, int size) throws WriterException {
        // The writer returns a matrix at least size wide and high, so reading cells 0 to size - 1
        // stays in range.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 keeps the black and white values exactly as written into the array.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void setFragment() {
    }
}
