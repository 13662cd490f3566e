/*
 * Runs a camera barcode scanner inside the base fragment's frame, turns each decoded string into a
 * badge lookup, and shows one swipeable notification row per outcome. onViewCreated sets up a
 * BarcodeRecognizer from the container's scan formats, wraps it in a RecognizerBundle and attaches
 * a RecognizerRunnerView, whose start, resume, pause, stop and destroy calls follow the fragment's
 * own lifecycle callbacks. Each result is copied and then handled on the UI thread. There it is
 * checked first against strings already seen in this fragment, then against cached successful
 * scans in App.data. Unknown strings are posted to the server through RetrofitApi, and those
 * subscriptions are held so onDestroy can drop them.
 */
package com.zenredor.fragments;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import rx.subscriptions.CompositeSubscription;

/**
 * Fragment that scans badge barcodes with the camera in the formats configured for the
 * current container, and shows a notification for each scanned badge.
 */
public class BarcodeScanPDF417Fragment extends BaseFragmentNew {
    /**
     * Request code sent with the camera permission request that the camera events listener raises
     * when the runner view reports the permission is denied.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 69;
    private ViewGroup cameraViewContainer;
    /**
     * Strings decoded during this fragment's life. The scan listener ignores a string already
     * here, so each badge gives at most one row per fragment instance even though scanning keeps
     * running.
     */
    private ArrayList<String> scanIdsNotificated = new ArrayList<>();
    /**
     * Holds the in-flight scan-id posts so onDestroy can unsubscribe them all at once, and no
     * answer then adds a row to a destroyed fragment.
     */
    private final CompositeSubscription scanSubscriptions = new CompositeSubscription();
    private RecognizerBundle mRecognizerBundle;
    private BarcodeRecognizer mRecognizer;
    private RecognizerRunnerView mRecognizerRunnerView;
    private ViewGroup notificationLl;
    private TextView toolbarTitle;
    private View mToolbarBackArrowContainer;
    private View mQuestionIcon;
    /**
     * Set by the first failed scan post, so only that first failure adds an error row for this
     * fragment instance.
     */
    public boolean isOnError = false;

    /**
     * Called by the base class's onCreateView with the content layout, before onViewCreated runs,
     * so toolbarTitle and cameraViewContainer are already set when onViewCreated uses them.
     */
    @Override
    protected void bindView(View view) {
        cameraViewContainer = view.findViewById(R.id.camera_view_container);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        notificationLl = view.findViewById(R.id.barcode_capture_notification_ll);
        mToolbarBackArrowContainer = view.findViewById(R.id.toolbar_back_arrow_container);
        mQuestionIcon = view.findViewById(R.id.question_icon);
        mToolbarBackArrowContainer.setOnClickListener(view1 -> onBackArrowClicked());
        mQuestionIcon.setOnClickListener(view1 -> openInfo());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes from the app's translation data rather than a string resource.
        toolbarTitle.setText(App.data.getTranslation().scanActionLabel);

        // Any exception while building the recognizer or runner view leaves the screen and shows
        // the scan error. If it is thrown before the view is assigned, mRecognizerRunnerView stays
        // null, which is why every lifecycle callback below checks it.
        try {
            // initialize BarcodeRecognizer
            mRecognizer = new BarcodeRecognizer();

            // Formats are switched on before the recognizer is wrapped, so the bundle handed to
            // the runner view already carries them.
            configureScanFormats();

            // bundle all individual recognizers into a single container
            mRecognizerBundle = new RecognizerBundle(mRecognizer);

            // create RecognizerRunnerView programmatically and add it to the camera container
            mRecognizerRunnerView = new RecognizerRunnerView(getContext());

            mRecognizerRunnerView.setRecognizerBundle(mRecognizerBundle);
            // The scan listener reads results back from mRecognizer, so this must stay the same
            // instance that was placed in the bundle.
            mRecognizerRunnerView.setScanResultListener(mScanResultListener);
            mRecognizerRunnerView.setCameraEventsListener(mCameraEventsListener);

            // onViewCreated runs before onStart and onResume, so the view is created and in the
            // container before those callbacks call start() and resume().
            mRecognizerRunnerView.create();
            cameraViewContainer.addView(mRecognizerRunnerView);

        } catch (Exception e) {
            e.printStackTrace();
            // Goes back first and then shows the error through the base class's parentView.
            MainFragmentActivity.getInstance().onBackPressed();
            showAndLogError(App.data.getTranslation().scanActionError);
        }
    }

    /**
     * Enables each format named in the container's barcode scan extension. When the container, its
     * extension or its format list is null, only Code 128 is turned on. An empty list is not null,
     * so in that case no format is turned on here.
     */
    private void configureScanFormats() {
        if (App.data.getContainer() != null && App.data.getContainer().getBarcodeScanExtension() != null && App.data.getContainer().getBarcodeScanExtension().getScanFormats() != null) {
            for (String scanFormat : App.data.getContainer().getBarcodeScanExtension().getScanFormats()) {
                setupScanFormat(scanFormat);
            }
        } else {
            mRecognizer.setScanCode128(true);
        }
    }

    /**
     * Maps one configuration string to its recognizer flag, using an exact, case-sensitive match,
     * and ignores unknown strings. For example, ["scanQRCode", "scanEan13"] enables QR and EAN-13
     * and leaves Code 128 off. A duplicate entry just sets the same flag again. A null entry makes
     * the switch throw NullPointerException, which onViewCreated's catch turns into leaving the
     * screen.
     */
    private void setupScanFormat(String scanFormat) {
        switch (scanFormat) {
            case "scanPdf417":
                    mRecognizer.setScanPdf417(true);
                break;
            case "scanQRCode":
                    mRecognizer.setScanQrCode(true);
                break;
            case "scanCode128":
                    mRecognizer.setScanCode128(true);
                break;
            case "scanUpca":
                    mRecognizer.setScanUpca(true);
                break;
            case "scanUpce":
                    mRecognizer.setScanUpce(true);
                break;
            case "scanEan8":
                    mRecognizer.setScanEan8(true);
                break;
            case "scanEan13":
                    mRecognizer.setScanEan13(true);
                break;
            case "scanCode39":
                    mRecognizer.setScanCode39(true);
                break;
            case "scanDataMatrix":
                    mRecognizer.setScanDataMatrix(true);
                break;
            case "scanAztecCode":
                    mRecognizer.setScanAztecCode(true);
                break;
            case "scanItf":
                    mRecognizer.setScanItf(true);
                break;
            default:
                break;
        }
    }

    private void onBackArrowClicked() {
        MainFragmentActivity.getInstance().onBackPressed();
    }

    private void openInfo() {
        MainFragmentActivity.openWebPage("https://help.example/article/7-how-to-scan-a-badge", "Scan Help", "Scan Help");
    }

    /**
     * Starts the camera when the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.start();
        }
    }

    /**
     * Resumes the camera when the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.resume();
        }
    }

    /**
     * Pauses the camera when the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRecognizerRunnerView != null) {
            // pause RecognizerRunnerView so it frees the camera and processing resources
            mRecognizerRunnerView.pause();
        }
    }

    /**
     * Stops the camera when the fragment is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.stop();
        }
    }

    /**
     * Frees the RecognizerRunnerView and drops pending scan answers when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        scanSubscriptions.unsubscribe();
        if (mRecognizerRunnerView != null) {
            // destroy RecognizerRunnerView and free its resources
            mRecognizerRunnerView.destroy();
        }
    }

    /**
     * Passes configuration changes on to RecognizerRunnerView.
     *
     * @param newConfig
     *            new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.changeConfiguration(newConfig);
        }
    }

    /**
     * Listener for various camera-related events.
     * <p>
     * In case when permission is denied, we request permission in this callback.
     */
    private final CameraEventsListener mCameraEventsListener = new CameraEventsListener() {
        @Override
        public void onCameraPreviewStarted() {
        }

        @Override
        public void onCameraPreviewStopped() {
        }

        /**
         * Called when camera permission is denied. In this case we request permission here.
         */
        @Override
        public void onCameraPermissionDenied() {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        }

        @Override
        public void onError(Throwable exc) {
        }

        @Override
        public void onAutofocusFailed() {
        }

        @Override
        public void onAutofocusStarted(Rect[] areas) {
        }

        @Override
        public void onAutofocusStopped(Rect[] areas) {
        }
    };

    /**
     * Listener for barcode scanning events.
     */
    private final ScanResultListener mScanResultListener = new ScanResultListener() {
        @Override
        public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
            // The result is cloned at once because the runner view's recognition state is reset at
            // the end of this callback, while the clone is read later on the UI thread.
            final BarcodeRecognizer.Result result = mRecognizer.getResult();
            final BarcodeRecognizer.Result immutableCopy = result.clone();

            // All list, cache and view work runs on the UI thread, so scanIdsNotificated and
            // notificationLl are only touched there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String stringData = immutableCopy.getStringData();
                    // Example: badge string A scanned twice. The first pass adds A and goes on;
                    // the second pass logs and returns without adding a row.
                    if (scanIdsNotificated.contains(stringData)) {
                        Log.d(TAG, "Already scanned");
                        return;
                    }
                    scanIdsNotificated.add(stringData);

                    // A string with a cached successful scan shows that scan's name at once as a
                    // type 0 row tagged with its thing id. Otherwise the string is recorded as a
                    // pending badge id in App.data and checked with the server.
                    Scan mScan = App.data.getSuccessfulScan(stringData);
                    if (mScan == null) {
                        App.data.addScannedBadgeId(stringData);
                        notificationCheck(stringData);

                    } else {
                        Log.d(TAG, "Scan already exists");
                        if (mScan != null) {
                            notificationAdd(mScan.getName(), "" + mScan.getThingId(), 0);
                        }
                    }
                }
            });

            // Recognition state is cleared and scanning restarted after every result, so the
            // camera keeps reading the next badge. Repeats are filtered by scanIdsNotificated
            // rather than by stopping the scanner.
            mRecognizerRunnerView.resetRecognitionState();
            mRecognizerRunnerView.pauseScanning();
            mRecognizerRunnerView.resumeScanning(true);
        }
    };

    /**
     * Inflates one notification row, tags it and appends it to notificationLl. Callers use type 0
     * for a resolved badge tagged with its thing id, 1 for a request error, 2 for no internet
     * (tagged with the scan id) and 3 for an empty server answer. Swiping removes the row;
     * pressing removes it too, and for type 0 first opens ThingPopupFragment.
     */
    private void notificationAdd(String name, String tag, int type) {
        View v = getLayoutInflater().inflate(R.layout.item_notification, null);
        v.setTag(tag);
        NotificationViewHolder mNotificationViewHolder = new NotificationViewHolder(v, name, type, new NotificationViewHolder.OnGestureListener() {
            @Override
            public void onGestureSwiped(String tag) {
                notificationLl.removeView(v);
            }

            @Override
            public void onGesturePressed(int status) {
                if (type == 0) {
                    Bundle bundle = new Bundle();
                    // Only type 0 rows reach this parse, and their tag is the thing id as text, so
                    // "42" becomes 42L. The type 1 tag "00" and the scan-id tags of type 2 are
                    // never parsed.
                    bundle.putLong("USER_ID", Long.parseLong(tag));
                    bundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", true);
                    bundle.putSerializable("BUNDLE_COMMUNITY", App.getInstance().data.getSwipeActiveCommunity());
                    bundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
                    bundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
                    MainFragmentActivity.getInstance().addFragment(new ThingPopupFragment(), bundle, "ThingPopupFragment", "Right", "Right");
                }
                notificationLl.removeView(v);
            }

        });
        mNotificationViewHolder.setGesture();
        notificationLl.addView(v);
    }

    /**
     * With no internet, shows a type 2 row for the raw scan id and leaves the id pending in
     * App.data. Otherwise it posts the id for the current container and user on a new thread and
     * handles the answer on the main thread.
     */
    private void notificationCheck(String scanId) {
        Log.d(TAG, "notificationCheck: " + scanId);
        if (!RetrofitApi.getInstance().checkIfInternet(getContext())) {
            notificationAdd(scanId, "" + scanId, 2);
            return;
        }
        scanSubscriptions.add(RetrofitApi.getInstance().getApiInterface().postScanIds("" + App.data.getUser().getCurrentContainerId(), "" + App.getCurrentUserId(), new PostScanId(scanId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseArrayModel<Scan>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError " + e.getMessage());
                        Log.e(TAG, "onError " + e.getLocalizedMessage());
                        // On failure the pending id is removed from App.data, but it stays in
                        // scanIdsNotificated, so scanning the same badge again in this fragment is
                        // ignored.
                        App.data.removeScannedBadgeId(scanId);
                        if (!isOnError) {
                            notificationAdd("", "00", 1);
                            isOnError = true;
                        }
                    }

                    @Override
                    public void onNext(BaseArrayModel<Scan> mModel) {
                        // Each returned Scan is cached as a successful scan under the scanned
                        // string and gets its own row, so a later fragment resolves that string
                        // from App.data without a request. An empty list adds a single type 3 row
                        // and leaves the pending id in place.
                        if (!mModel.data.isEmpty()) {
                            Log.d(TAG, "oNext: " + mModel.data.get(0).getName());
                        }
                        if (mModel.data.isEmpty()) {
                            notificationAdd("", "", 3);
                        }
                        for (int i = 0; i < mModel.data.size(); i++) {
                            Scan mScan = new Scan();
                            mScan.setScanId(scanId);
                            mScan.setName(mModel.data.get(i).getName());
                            mScan.setThingId(mModel.data.get(i).getThingId());
                            App.data.addSuccessfulScan(mScan);
                            App.data.removeScannedBadgeId(scanId);
                            notificationAdd(mModel.data.get(i).getName(), "" + mModel.data.get(i).getThingId(), 0);
                        }
                    }
                }));
    }

    @Override
    public int getLayoutResource() {
        // Inflated by the base class and placed inside its fragment_container.
        return R.layout.fragment_barcode_scan_pdf417;
    }

    /**
     * Called from the base class's onResume on every resume; this screen has nothing to refresh
     * there.
     */
    @Override
    public void setFragment() {

    }
}
