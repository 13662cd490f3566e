// Stand-in for the Microblink SDK's RecognizerRunnerView: its "camera" reads frames from the image files named by the system property microblink.frames.
package com.microblink.view.recognition;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.microblink.MicroblinkSDK;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.recognition.RecognitionSuccessType;
import com.microblink.view.CameraEventsListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

public class RecognizerRunnerView extends FrameLayout {

    private static final long FRAME_INTERVAL_MS = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecognizerBundle recognizerBundle;
    private ScanResultListener scanResultListener;
    private CameraEventsListener cameraEventsListener;
    private ImageView preview;
    private boolean started;
    private volatile Thread camera;
    private volatile boolean scanningPaused;

    public RecognizerRunnerView(Context context) {
        super(context);
    }

    public void setRecognizerBundle(RecognizerBundle recognizerBundle) {
        this.recognizerBundle = recognizerBundle;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.scanResultListener = scanResultListener;
    }

    public void setCameraEventsListener(CameraEventsListener cameraEventsListener) {
        this.cameraEventsListener = cameraEventsListener;
    }

    public void create() {
        if (MicroblinkSDK.getLicenseKey() == null) {
            throw new IllegalStateException("MicroblinkSDK.setLicenseKey was not called");
        }
        preview = new ImageView(getContext());
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start() {
        started = true;
    }

    public void resume() {
        if (!started || camera != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraEventsListener.onCameraPermissionDenied();
            return;
        }
        String paths = System.getProperty("microblink.frames");
        if (paths == null || paths.trim().isEmpty()) {
            cameraEventsListener.onError(new IllegalStateException("No camera: microblink.frames is not set"));
            return;
        }
        List<LuminanceSource> frames = new ArrayList<>();
        try {
            for (String path : paths.split(",")) {
                BufferedImage image = ImageIO.read(new File(path.trim()));
                if (image == null) {
                    throw new IOException("Unreadable camera frame " + path.trim());
                }
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                if (frames.isEmpty()) {
                    preview.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
                }
                frames.add(new RGBLuminanceSource(width, height, pixels));
            }
        } catch (IOException e) {
            cameraEventsListener.onError(e);
            return;
        }
        Thread thread = new Thread(() -> scan(frames), "RecognizerRunnerView camera");
        thread.setDaemon(true);
        camera = thread;
        thread.start();
        cameraEventsListener.onCameraPreviewStarted();
    }

    private void scan(List<LuminanceSource> frames) {
        Thread self = Thread.currentThread();
        try {
            for (int i = 0; camera == self; i = (i + 1) % frames.size()) {
                Thread.sleep(FRAME_INTERVAL_MS);
                if (scanningPaused || !recognize(frames.get(i))) {
                    continue;
                }
                CountDownLatch done = new CountDownLatch(1);
                mainHandler.post(() -> {
                    try {
                        if (camera == self && !scanningPaused) {
                            scanResultListener.onScanningDone(RecognitionSuccessType.SUCCESSFUL);
                        }
                    } finally {
                        done.countDown();
                    }
                });
                done.await();
            }
        } catch (InterruptedException e) {
            // the camera was closed
        }
    }

    private boolean recognize(LuminanceSource frame) {
        boolean recognized = false;
        for (Recognizer recognizer : recognizerBundle.getRecognizers()) {
            recognized |= recognizer.recognize(frame);
        }
        return recognized;
    }

    public void pause() {
        Thread thread = camera;
        if (thread != null) {
            camera = null;
            thread.interrupt();
            cameraEventsListener.onCameraPreviewStopped();
        }
    }

    public void stop() {
        pause();
        started = false;
    }

    public void destroy() {
        stop();
        removeAllViews();
        preview = null;
    }

    /**
     * The new configuration is ignored and only a layout pass is requested, whereas the SDK's view
     * uses it to fit its camera preview to the new orientation.
     */
    public void changeConfiguration(Configuration newConfig) {
        requestLayout();
    }

    public void pauseScanning() {
        scanningPaused = true;
    }

    public void resumeScanning(boolean resetState) {
        if (resetState) {
            resetRecognitionState();
        }
        scanningPaused = false;
    }

    public void resetRecognitionState() {
        for (Recognizer recognizer : recognizerBundle.getRecognizers()) {
            recognizer.reset();
        }
    }
}
