// Stand-in for the Microblink SDK's BarcodeRecognizer: decodes the enabled barcode formats with ZXing.
package com.microblink.entities.recognizers.blinkbarcode.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.microblink.entities.recognizers.Recognizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Decodes a frame with ZXing's MultiFormatReader, trying harder, limited to the formats switched
 * on by the setScan methods; with none on, recognize returns false without decoding. A successful
 * decode replaces the volatile result with a Valid one holding the text, a failed decode leaves
 * the result unchanged, and reset puts back an Empty result.
 */
public class BarcodeRecognizer extends Recognizer {

    private final Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
    private volatile Result result = new Result(Result.State.Empty, null);

    public void setScanPdf417(boolean scan) {
        enable(BarcodeFormat.PDF_417, scan);
    }

    public void setScanQrCode(boolean scan) {
        enable(BarcodeFormat.QR_CODE, scan);
    }

    public void setScanCode128(boolean scan) {
        enable(BarcodeFormat.CODE_128, scan);
    }

    public void setScanUpca(boolean scan) {
        enable(BarcodeFormat.UPC_A, scan);
    }

    public void setScanUpce(boolean scan) {
        enable(BarcodeFormat.UPC_E, scan);
    }

    public void setScanEan8(boolean scan) {
        enable(BarcodeFormat.EAN_8, scan);
    }

    public void setScanEan13(boolean scan) {
        enable(BarcodeFormat.EAN_13, scan);
    }

    public void setScanCode39(boolean scan) {
        enable(BarcodeFormat.CODE_39, scan);
    }

    public void setScanDataMatrix(boolean scan) {
        enable(BarcodeFormat.DATA_MATRIX, scan);
    }

    public void setScanAztecCode(boolean scan) {
        enable(BarcodeFormat.AZTEC, scan);
    }

    public void setScanItf(boolean scan) {
        enable(BarcodeFormat.ITF, scan);
    }

    private void enable(BarcodeFormat format, boolean scan) {
        if (scan) {
            formats.add(format);
        } else {
            formats.remove(format);
        }
    }

    public Result getResult() {
        return result;
    }

    @Override
    public boolean recognize(LuminanceSource frame) {
        if (formats.isEmpty()) {
            return false;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(formats));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(frame)), hints).getText();
            result = new Result(Result.State.Valid, text);
            return true;
        } catch (ReaderException e) {
            return false;
        }
    }

    @Override
    public void reset() {
        result = new Result(Result.State.Empty, null);
    }

    public static class Result extends Recognizer.Result {

        private final State state;
        private final String stringData;

        Result(State state, String stringData) {
            this.state = state;
            this.stringData = stringData;
        }

        @Override
        public State getResultState() {
            return state;
        }

        public String getStringData() {
            return stringData;
        }

        @Override
        public Result clone() {
            return new Result(state, stringData);
        }
    }
}
