// Stand-in for the Microblink SDK's RecognizerBundle: the recognizers a RecognizerRunnerView runs on each frame.
package com.microblink.entities.recognizers;

public class RecognizerBundle {

    private final Recognizer[] recognizers;

    public RecognizerBundle(Recognizer... recognizers) {
        this.recognizers = recognizers;
    }

    public Recognizer[] getRecognizers() {
        return recognizers;
    }
}
