package com.zenredor.activities;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.entities.recognizers.blinkbarcode.barcode.BarcodeRecognizer;
import com.microblink.recognition.RecognitionSuccessType;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerRunnerView;
import com.microblink.view.recognition.ScanResultListener;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.scan.NotificationViewHolder;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.Scan;
import com.zenredor.util.retrofit.postmodels.PostScanId;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Camera scanner for PDF417, QR and Code 128 badges; each new code is looked up on the server and
 * shown as a swipeable notification card.
 */
public class BarcodeScanPDF417Activity extends BaseActivityNew {

    /** UI */
    private TextView toolbarTitle;
    private ViewGroup cameraViewContainer;
    private ViewGroup notificationLl;

    /** Data */
    private ArrayList<String> scanIdsNotificated = new ArrayList<>();
    private BarcodeRecognizer mRecognizer;
    private RecognizerBundle mRecognizerBundle;
    private RecognizerRunnerView mRecognizerRunnerView;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 69;
    /**
     * Set after the first request error and never cleared here, so at most one error card appears
     * per screen.
     */
    public boolean isOnError = false;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan_pdf417);

        // toolbarTitle is already bound, since the base setContentView calls bindView.
        toolbarTitle.setText(App.data.getTranslation().scanActionLabel);

        // create BarcodeRecognizer
        mRecognizer = new BarcodeRecognizer();
        mRecognizer.setScanPdf417(true);
        mRecognizer.setScanQrCode(true);
        mRecognizer.setScanCode128(true);

        // bundle recognizers into RecognizerBundle
        mRecognizerBundle = new RecognizerBundle(mRecognizer);

        // create RecognizerRunnerView
        mRecognizerRunnerView = new RecognizerRunnerView(this);

        // bind recognizer bundle to recognizer runner view
        mRecognizerRunnerView.setRecognizerBundle(mRecognizerBundle);

        // set scan result listener that will be notified on every scan
        mRecognizerRunnerView.setScanResultListener(mScanResultListener);

        // set camera events listener that will be notified of camera events
        // and errors
        mRecognizerRunnerView.setCameraEventsListener(mCameraEventsListener);

        // create RecognizerRunnerView and initialize it with all the things
        mRecognizerRunnerView.create();

        // add camera view to main layout
        cameraViewContainer.addView(mRecognizerRunnerView);
    }

    /** OnClick */
    private void onBackArrowClick() {
        onBackPressed();
    }

    private void openInfo() {
        MainFragmentActivity.openWebPage("https://docs.example/article/7-how-to-scan-a-badge", "Scan Help", "Scan Help");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // start RecognizerRunnerView after initial configuration was done
        mRecognizerRunnerView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume RecognizerRunnerView after
        // RecognizerRunnerView.pause() was called.
        mRecognizerRunnerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause RecognizerRunnerView while the activity is paused
        mRecognizerRunnerView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop RecognizerRunnerView after it was started
        // and it is no longer needed.
        mRecognizerRunnerView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroy RecognizerRunnerView when exiting the activity
        mRecognizerRunnerView.destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // notify RecognizerRunnerView of configuration change
        mRecognizerRunnerView.changeConfiguration(newConfig);
    }


    // Scan Result Listener
    private final ScanResultListener mScanResultListener = new ScanResultListener() {
        public void onScanningDone(RecognitionSuccessType rst) {

            // this method is from ScanResultListener and will be called
            // when scanning completes
            final BarcodeRecognizer.Result result = mRecognizer.getResult();
            result.getResultState();
            Recognizer.Result.State state = Recognizer.Result.State.Valid;

            // can be used on UI thread only
            final BarcodeRecognizer.Result immutableCopy = result.clone();
            runOnUiThread(new Runnable() {
                public void run() {
                    String scannedBarcodeId = immutableCopy.getStringData();

                    if (scanIdsNotificated.contains(scannedBarcodeId)) {
                        // TAG here is the one inherited from BaseActivityNew.
                        Log.d(TAG, "Already scanned");
                        return;
                    }

                    scanIdsNotificated.add(scannedBarcodeId);

                    // A code with a cached successful scan shows its card straight away, without a
                    // network call.
                    Scan existingScan = App.data.getSuccessfulScan(scannedBarcodeId);

                    if (existingScan == null) {
                        // The id is queued as scanned before the lookup; only the response
                        // handlers take it off again.
                        App.data.addScannedBadgeId(scannedBarcodeId);

                        notificationCheck(scannedBarcodeId);
                    } else {
                        Log.d(TAG, "Scan already exists");

                        if (existingScan != null) {
                            notificationAdd(existingScan.getName(), existingScan.getThingId() + "", 0);
                        }
                    }
                }
            });

            // reset recognition after the result was used,
            // then continue scanning
            mRecognizerRunnerView.resetRecognitionState();
            // Pausing and then resuming restarts scanning for the next code.
            mRecognizerRunnerView.pauseScanning();
            mRecognizerRunnerView.resumeScanning(true);
        }
    };

    // Camera Events Listener
    private final CameraEventsListener mCameraEventsListener = new CameraEventsListener() {
        public void onCameraPreviewStarted() {
            // this method is from CameraEventsListener and will be called
            // when camera preview on screen is started
        }

        public void onCameraPreviewStopped() {
            // this method is from CameraEventsListener and will be called
            // when camera preview on screen is stopped
        }

        public void onError(Throwable exc) {
            /**
             * This method is from CameraEventsListener and will be called when
             * opening of camera resulted in exception or recognition process
             * encountered an error. The error details will be given in
             * exc parameter.
             */
        }

        // Called by the scanner when camera access is missing; the permission is requested again
        // each time.
        public void onCameraPermissionDenied() {
            /**
             * Asks for permission.
             */
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        }

        public void onAutofocusFailed() {
        }

        public void onAutofocusStarted(Rect[] arg0) {
        }

        public void onAutofocusStopped(Rect[] arg0) {
        }

    };


    /** Notification Code */
    private void notificationAdd(final String name, final String tag, final int type) {
        final View v = getLayoutInflater().inflate(R.layout.item_notification, null);
        v.setTag(tag);

        new NotificationViewHolder(v, name, type, new NotificationViewHolder.OnGestureListener() {
            @Override
            public void onGestureSwiped(String tag) {
                notificationLl.removeView(v);
            }

            @Override
            public void onGesturePressed(final int gestureCode) {

                // Only type 0 cards open a profile; any tap removes the card.
                if (type == 0) {
                    // The scanner finishes first, then the profile fragment is added to the main
                    // activity's shared instance.
                    finish();

                    // If we found a match open the Semi Populated user info page
                    Bundle bundle = new Bundle();
                    // Long.parseLong throws for a non-numeric tag; type 0 tags are built from
                    // getThingId(), so they parse.
                    bundle.putLong("USER_ID", Long.parseLong(tag));
                    bundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", true);
                    bundle.putSerializable("BUNDLE_COMMUNITY", App.getInstance().data.getSwipeActiveCommunity());
                    bundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
                    bundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
                    MainFragmentActivity.getInstance().addFragment(new ThingPopupFragment(), bundle, "ThingPopupFragment", "Right", "Right");
                }

                notificationLl.removeView(v);
            }
        }).setGesture();

        notificationLl.addView(v);
    }

    private void notificationCheck(final String scannedString) {
        Log.d(TAG, "notificationCheck: " + scannedString);

        // Offline, the code is shown as a type 2 card and stays in the scanned-badge list, since
        // nothing removes it on this path.
        if (!RetrofitApi.getInstance().checkIfInternet(this)) {
            notificationAdd(scannedString, scannedString + "", 2);
            return;
        }

        // Ids go into the path as strings; the call runs on a new thread and reports on the main
        // thread.
        RetrofitApi.getInstance().getApiInterface().postScanIds(App.data.getUser().getCurrentContainerId() + "", App.getCurrentUserId() + "", new PostScanId(scannedString)).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseArrayModel<Scan>>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError " + e.getMessage());
                        Log.e(TAG, "onError " + e.getLocalizedMessage());

                        // Remove these old entries
                        App.data.removeScannedBadgeId(scannedString);
                        // Later failures only log and drop their code.
                        if (!isOnError) {
                            notificationAdd("", "00", 1);
                            isOnError = true;
                        }

                    }

                    @Override
                    public void onNext(BaseArrayModel<Scan> result) {
                        // An empty result leaves the code in the scanned-badge list and shows a
                        // type 3 card.
                        if (!result.data.isEmpty()) {
                            Log.d(TAG, "oNext: " + result.data.get(0).getName());
                        }

                        if (result.data.isEmpty()) {
                            notificationAdd("", "", 3);
                        }

                        // One response can hold several matches; each becomes a cached Scan under
                        // the same scanned code and gets its own type 0 card.
                        for (int i = 0; i < result.data.size(); i++) {
                            // Create a new scan from the scanned backend data and add it to cache
                            Scan s = new Scan();
                            s.setScanId(scannedString);
                            s.setName(result.data.get(i).getName());
                            s.setThingId(result.data.get(i).getThingId());

                            App.data.addSuccessfulScan(s);

                            // Remove these old entries
                            App.data.removeScannedBadgeId(scannedString);

                            // Add the notification
                            notificationAdd(result.data.get(i).getName(), result.data.get(i).getThingId() + "", 0);
                        }
                    }
                });

    }

    /**
     * Bind View elements
     */
    @Override
    protected void bindView() {
        cameraViewContainer = findViewById(R.id.camera_view_container);
        toolbarTitle = findViewById(R.id.toolbar_title);
        notificationLl = findViewById(R.id.barcode_capture_notification_ll);
        View backArrowLl = findViewById(R.id.toolbar_back_arrow_ll);
        View questionIcon = findViewById(R.id.question_icon);

        backArrowLl.setOnClickListener(v -> onBackArrowClick());

        questionIcon.setOnClickListener(v -> openInfo());
    }
}
