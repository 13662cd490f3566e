/*
 * Creates and starts a Click2ConnectSDK session for the current user and one fixed event ID, and
 * registers itself as the SDK's listener. The SDK's lifecycle callbacks (started, stopped,
 * downloaded connection count, error) are only logged. Building the delegate starts the SDK at
 * once, and shutdown() stops it if it was created.
 */
package com.zenredor.click2connect;

import android.util.Log;

import com.zenredor.App;

import java.util.UUID;

public class Click2ConnectDelegate implements Click2ConnectSDK.Click2ConnectListener
{

    private Click2ConnectSDK click2ConnectSDK;

    private static final String CLICK2CONNECT_GRIP_API_APPLICATIONID = "YOUR_GRIP_API_APPLICATION_ID";
    private static final String CLICK2CONNECT_GRIP_API_AUTHENTICATIONTOKEN = "YOUR_GRIP_API_AUTHENTICATION_TOKEN";
    private static final String CLICK2CONNECT_EVENT_ID_CLICK2CONNECT_SIMULATION = "86FFDEA9-1CD4-4AA7-9A9D-104E2734F504";
    private static final String CLICK2CONNECT_EVENT_ID_ITC_2019 = "3BA9FB59-1417-4B1F-BB2D-A5EDB74248E6";

    public Click2ConnectDelegate()
    {
        // The SDK is started from the constructor, so no separate start call is needed.
        init();
    }

    public void shutdown()
    {
        // If the SDK constructor threw during init, this field is still null and there is
        // nothing to stop.
        if (click2ConnectSDK != null)
        {
            click2ConnectSDK.stop();
        }
    }

    private void init()
    {
        try
        {
            // UUID.fromString throws IllegalArgumentException on a malformed ID string; the catch
            // below absorbs that like any other setup failure.
            click2ConnectSDK = new Click2ConnectSDK(App.getInstance(), App.getCurrentUserIdString(), UUID.fromString(CLICK2CONNECT_EVENT_ID_ITC_2019), CLICK2CONNECT_GRIP_API_APPLICATIONID, CLICK2CONNECT_GRIP_API_AUTHENTICATIONTOKEN);
            click2ConnectSDK.setAPIEndpoint(0);
            // The listener is attached before start() is called, so any callback that start()
            // raises already has a receiver.
            click2ConnectSDK.setListener(this);
            click2ConnectSDK.start();
        }
        catch (Exception e)
        {
            // Failures are only printed. If the SDK constructor threw, click2ConnectSDK stays
            // null, which shutdown() checks for.
            e.printStackTrace();
        }
    }

    @Override
    public void onStarted()
    {
        Log.e("Click2Connect", "Click2Connect Started!!!");
    }

    @Override
    public void onStopped()
    {
        Log.e("Click2Connect", "Click2Connect Stopped!!!");

    }

    @Override
    public void onConnectionsDownloaded(int count)
    {
        Log.e("Click2Connect", "Click2Connect Downloaded!!! Count = " + Integer.toString(count));
    }

    @Override
    public void onError(Exception exception)
    {
        Log.e("Click2Connect", "Click2Connect Error!!!");
        // The stack trace goes to standard error, not to the tagged log line above.
        exception.printStackTrace();
    }
}
