// Stand-in for the Microblink SDK's ScanResultListener: told when a frame was recognized.
package com.microblink.view.recognition;

import com.microblink.recognition.RecognitionSuccessType;

public interface ScanResultListener {

    void onScanningDone(RecognitionSuccessType recognitionSuccessType);
}
