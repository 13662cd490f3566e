/*
 * Loads the home feed for the current container, sorts it by each item's order and stores it in
 * the shared app data, then announces it on the event bus. Both methods return false without any
 * request when no user or container is loaded, and true once a request is enqueued; the outcome
 * arrives later as an event. Network failures post ApiCallFailedEvent with this class's tag.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.userfeed.FeedLoadedEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.userfeed.UserfeedItem;

import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFeedEndpoint
{
    /**
     * Both methods attach this tag to failure events, so subscribers cannot tell a home-feed
     * failure from an extended-feed failure.
     */
    public static final String TAG_GET_HOME_FEED = "TAG_GET_HOME_FEED";

    public static boolean getHomeFeed()
    {
        if (App.data.getUser() == null || App.data.getContainer() == null)
        {
            return false;
        }

        // The request uses the user's current container id, while the result is stored under the
        // id of App.data's container.
        Call<BaseArrayModel<UserfeedItem>> call = RetrofitApi.getInstance().getApiInterface()
            .getHomeFeed(App.data.getUser().getCurrentContainerId());

        call.enqueue(new Callback<BaseArrayModel<UserfeedItem>>()
        {
            @Override
            public void onResponse(Call<BaseArrayModel<UserfeedItem>> call, Response<BaseArrayModel<UserfeedItem>> response)
            {
                // FeedLoadedEvent is posted in both branches. A failed or empty response leaves
                // the stored feed as it was.
                if (response.isSuccessful() && response.body() != null && App.data.getContainer() != null && response.body().data != null && !response.body().data.isEmpty())
                {
                    // Ascending by order; for example, items with orders 3, 1 and 2 end up stored
                    // as 1, 2, 3.
                    Collections.sort(response.body().data, new UserfeedComparator());
                    // The container is read again at response time, so it is the current one even
                    // if it changed while the request was in flight.
                    App.data.addUserfeed(App.data.getContainer().getId(), response.body().data);
                    // Persists the updated data before subscribers are notified.
                    App.getInstance().saveDataAsync();
                    EventBus.getDefault().post(new FeedLoadedEvent());
                }
                else
                {
                    EventBus.getDefault().post(new FeedLoadedEvent());
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<UserfeedItem>> call, Throwable t)
            {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_HOME_FEED));
            }
        });

        return true;
    }

    public static boolean getExtendedFeed(int page)
    {
        if (App.data.getUser() == null || App.data.getContainer() == null)
        {
            return false;
        }

        // page is passed to the API unchanged.
        Call<BaseModel<UserfeedItem>> call = RetrofitApi.getInstance().getApiInterface()
            .getExtendedFeed(App.data.getUser().getCurrentContainerId(), page);

        call.enqueue(new Callback<BaseModel<UserfeedItem>>()
        {
            @Override
            public void onResponse(Call<BaseModel<UserfeedItem>> call, Response<BaseModel<UserfeedItem>> response)
            {

            }

            @Override
            public void onFailure(Call<BaseModel<UserfeedItem>> call, Throwable t)
            {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_HOME_FEED));
            }
        });

        return true;
    }

    private static class UserfeedComparator implements Comparator<UserfeedItem>
    {
        @Override
        public int compare(UserfeedItem o1, UserfeedItem o2)
        {
            // Subtraction gives ascending order: for orders 3 and 1 it returns 2, so the item with
            // order 1 comes first.
            return o1.getOrder() - o2.getOrder();
        }
    }
}
