// Stand-in for the Microblink SDK's RecognitionSuccessType: how a scan ended.
package com.microblink.recognition;

public enum RecognitionSuccessType {
    SUCCESSFUL
}
