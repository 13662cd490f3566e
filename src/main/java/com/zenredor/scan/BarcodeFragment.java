/*
 * Runs a badge-scan loop. The fragment starts the external scanner intent and receives the scanned
 * text in onActivityResult. onScanned then answers it from the stored earlier matches, keeps it
 * when offline, or posts it to the server. Every outcome becomes a row in the notification
 * container through notificationAdd, whose NotificationViewHolder reports taps and swipes back.
 * Server requests share one CompositeSubscription that is cleared in onDestroy, and rows are only
 * added while the fragment still has a view.
 */
package com.zenredor.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.Scan;
import com.zenredor.util.retrofit.postmodels.PostScanId;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Badge scanning with the device's barcode scanner app: each scanned id is sent to the server
 * (or kept until the device is online) and shown as a row that opens the scanned person.
 */
public class BarcodeFragment extends BaseFragmentNew {

    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    /**
     * The scan result must carry this request code to be handled in onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN = 49374;

    private ViewGroup notificationLl;
    private TextView toolbarTitle;
    /**
     * Holds every in-flight scan request so that onDestroy can cancel them together.
     */
    private final CompositeSubscription scanSubscriptions = new CompositeSubscription();

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_barcode_scan_pdf417;
    }

    @Override
    protected void bindView(View view) {
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        notificationLl = view.findViewById(R.id.barcode_capture_notification_ll);
        view.findViewById(R.id.toolbar_back_arrow_container).setOnClickListener(v -> MainFragmentActivity.getInstance().onBackPressed());
        view.findViewById(R.id.question_icon).setOnClickListener(v ->
                MainFragmentActivity.openWebPage("https://help.example/article/7-how-to-scan-a-badge", "Scan Help", "Scan Help"));
        // Tapping the camera area starts another scan, so several badges can be scanned from one
        // screen.
        view.findViewById(R.id.camera_view_container).setOnClickListener(v -> startScan());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbarTitle.setText(App.data.getTranslation().scanActionLabel);
        // Only on first creation; after a configuration change the scanner is not relaunched.
        if (savedInstanceState == null) {
            startScan();
        }
    }

    private void startScan() {
        try {
            startActivityForResult(new Intent(SCAN_ACTION), REQUEST_CODE_SCAN);
        } catch (ActivityNotFoundException e) {
            showAndLogError(App.data.getTranslation().scanActionError);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans, other request codes and results without text are ignored.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(SCAN_RESULT) != null) {
            onScanned(data.getStringExtra(SCAN_RESULT));
        }
    }

    /**
     * A badge scanned before is answered from App.data without a request.
     */
    private void onScanned(String scanId) {
        // Earlier matches are stored by scanned id, so a repeat scan shows a type 0 row without a
        // request.
        Scan scan = App.data.getSuccessfulScan(scanId);
        if (scan != null) {
            notificationAdd(scan.getName(), "" + scan.getThingId(), 0);
            return;
        }
        // The id is recorded before any request so that it is kept while the device is offline;
        // both server callbacks remove it again.
        App.data.addScannedBadgeId(scanId);
        if (!RetrofitApi.getInstance().checkIfInternet(getContext())) {
            // Type 2 row; here the tag is the scanned id itself, not a thing id.
            notificationAdd(scanId, scanId, 2);
            return;
        }
        // The request runs on a new thread and its callbacks run on the main thread, where the
        // rows are touched.
        scanSubscriptions.add(RetrofitApi.getInstance().getApiInterface().postScanIds("" + App.data.getUser().getCurrentContainerId(), "" + App.getCurrentUserId(), new PostScanId(scanId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseArrayModel<Scan>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request gives up on the id and shows a type 1 row with an empty
                        // name and tag.
                        App.data.removeScannedBadgeId(scanId);
                        notificationAdd("", "", 1);
                    }

                    @Override
                    public void onNext(BaseArrayModel<Scan> model) {
                        App.data.removeScannedBadgeId(scanId);
                        // An empty answer means the badge is unknown and gives a type 3 row.
                        // Several results give one row each.
                        if (model.data.isEmpty()) {
                            notificationAdd("", "", 3);
                        }
                        for (Scan result : model.data) {
                            // Each match is stored with the scanned id as its scan id before its
                            // row is shown.
                            Scan stored = new Scan();
                            stored.setScanId(scanId);
                            stored.setName(result.getName());
                            stored.setThingId(result.getThingId());
                            App.data.addSuccessfulScan(stored);
                            notificationAdd(result.getName(), "" + result.getThingId(), 0);
                        }
                    }
                }));
    }

    /**
     * Type 0 rows open the scanned person; every row goes away when pressed or swiped.
     */
    private void notificationAdd(String name, final String tag, final int type) {
        // Answers that arrive after the view is destroyed add no row.
        if (getView() == null) {
            return;
        }
        final View row = getLayoutInflater().inflate(R.layout.item_notification, notificationLl, false);
        // For type 0 rows the tag carries the thing id, and it is handed back to the swipe
        // callback.
        row.setTag(tag);
        new NotificationViewHolder(row, name, type, new NotificationViewHolder.OnGestureListener() {
            @Override
            public void onGestureSwiped(String tag) {
                notificationLl.removeView(row);
            }

            @Override
            public void onGesturePressed(int status) {
                // Only matched rows open a profile; their tag was built from the thing id, so it
                // parses as a long.
                if (type == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("USER_ID", Long.parseLong(tag));
                    bundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", true);
                    bundle.putSerializable("BUNDLE_COMMUNITY", App.data.getSwipeActiveCommunity());
                    bundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
                    bundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
                    MainFragmentActivity.getInstance().addFragment(new ThingPopupFragment(), bundle, "ThingPopupFragment", "Right", "Right");
                }
                // Any press removes the row, whether or not a profile was opened.
                notificationLl.removeView(row);
            }
        }).setGesture();
        notificationLl.addView(row);
    }

    /**
     * Pending scan answers are dropped with the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests that are still running, so their callbacks no longer fire.
        scanSubscriptions.unsubscribe();
    }

    @Override
    public void setFragment() {
    }
}
