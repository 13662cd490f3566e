/*
 * Checks that work done offline is held and sent once the network returns. The test marks the
 * connection down, scans a badge from More, adds queued answers by hand, then marks the connection
 * up and sends the connectivity broadcast. Afterwards the badge queue must be empty and only the
 * refused answer left, and the server's own lists are read back to confirm the scan and the answer
 * arrived.
 */
package com.zenredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.postmodels.PostAnswer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class OfflineQueueTest extends ShellFlows {
    @Test
    public void scansAndAnswersQueuedOfflineAreSentWhenOnline() throws Exception {
        MainFragmentActivity main = signIn("anna@example.com", "anna-pass-1");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow reports a disconnected Wi-Fi network, so the app sees no connection
        // when the scan result arrives.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // Offline, a badge scanned from More stays queued.
        AppHost.moreRow(main, R.id.fragment_more_scan_scan_fl).performClick();
        AppHost.settle(1000);
        // The scanner app it starts answers with the badge's code.
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // No scanner runs in the test: the result is handed straight to the top fragment's
        // onActivityResult with the request code and SCAN_RESULT extra the scan flow reads.
        top(main).onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "REG-1004"));
        AppHost.settle(500);
        assertTrue(App.data.getScannedOfflineBadgeIds().contains("REG-1004"));
        // Offline, the scanned code goes into the offline badge list and the screen shows a
        // waiting message instead of a result.
        assertShows(top(main).getView(), "Waiting for connection");
        // An answer queued by the swipe screen (it queues when the connection drops as it posts).
        App.data.getAnswerQueued().add(new PostAnswer(1, "yes", 105));
        // The server refuses an unknown badge (dropped, not retried) and an answer to nobody (kept for the next try).
        App.data.addScannedBadgeId("REG-9999");
        // Kept in a variable so the test can later check that this exact answer is the one left in
        // the queue.
        PostAnswer refused = new PostAnswer(1, "yes", 999);
        App.data.getAnswerQueued().add(refused);

        NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on);
        // Setting the network state alone does not trigger sending; the app reacts to the
        // connectivity broadcast, which carries the new network info.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, on));
        AppHost.settle(3000);
        assertTrue(App.data.getScannedOfflineBadgeIds().isEmpty());
        // Of the two queued answers only the refused one remains, so the accepted one was removed
        // after sending.
        assertEquals(1, App.data.getAnswerQueued().size());
        assertTrue(App.data.getAnswerQueued().contains(refused));
        assertEquals("David Evans", App.data.getSuccessfulScan("REG-1004").getName());
        // These lists come from the server, so they prove the queued scan and answer reached it
        // rather than only being cleared locally.
        assertTrue(names("scanned").contains("David Evans"));
        assertTrue(names("interested").contains("Eva Fischer"));
    }

    /**
     * Returns the names of the users the server puts in the named interest list, fetched
     * synchronously with the same call the app uses.
     */
    private static List<String> names(String list) throws Exception {
        List<String> names = new ArrayList<>();
        for (User u : RetrofitApi.getInstance().getApiInterface().getInterestList(list, 1, 1).execute().body().data) {
            names.add(u.getName());
        }
        return names;
    }
}
