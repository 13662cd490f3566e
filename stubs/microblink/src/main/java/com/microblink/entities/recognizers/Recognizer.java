// Stand-in for the Microblink SDK's Recognizer: recognizes one camera frame and keeps its result.
package com.microblink.entities.recognizers;

import com.google.zxing.LuminanceSource;

public abstract class Recognizer {

    public abstract boolean recognize(LuminanceSource frame);

    public abstract void reset();

    public abstract static class Result {

        public enum State {
            Empty,
            Valid
        }

        public abstract State getResultState();
    }
}
