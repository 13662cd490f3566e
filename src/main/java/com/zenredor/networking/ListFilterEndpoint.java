/*
 * Loads the filters and facets available in the current container, and runs searches that combine
 * a query with the user's selected filters, facets and sort. Filter and facet lists are stored in
 * the shared app data and announced by events. The search reads its selections from that same
 * data, builds a full URL and delivers results only through FilteredSearchCompleteEvent. Each call
 * posts ApiCallFailedEvent with its own tag on failure. Every method returns silently, with no
 * request and no event, when no container is loaded.
 */
package com.zenredor.networking;

import android.net.Uri;
import android.text.TextUtils;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.filters.AvailableFacetsLoadedEvent;
import com.zenredor.eventbus.filters.AvailableFiltersLoadedEvent;
import com.zenredor.eventbus.filters.FilteredSearchCompleteEvent;
import com.zenredor.util.model.GenericModel;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.AvailableFilter;
import com.zenredor.util.retrofit.models.AvailableFilterFacet;
import com.zenredor.util.retrofit.models.BaseArrayModel;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListFilterEndpoint
{
    /**
     * Failure tags, one for each request type, so subscribers can tell which call failed.
     */
    public static final String TAG_GET_FILTERS = "TAG_GET_FILTERS";
    public static final String TAG_GET_FACETS = "TAG_GET_FACETS";
    public static final String TAG_FILTERED_AND_SORTED_SEARCH = "TAG_FILTERED_AND_SORTED_SEARCH";

    private static ListFilterEndpoint instance;

    private ListFilterEndpoint()
    {
    }

    /**
     * Creates the instance on first use and then returns the same one.
     */
    public static ListFilterEndpoint getInstance()
    {
        if (instance == null)
        {
            instance = new ListFilterEndpoint();
        }
        return instance;
    }

    public void getAvailableFilters(String type)
    {
        if (App.data.getContainer() == null) return;
        // Captured before the request, so the event reports the container that was asked about
        // even if the current one changes before the response.
        int containerId = App.data.getContainer().getId();

        Call<BaseArrayModel<AvailableFilter>> call = RetrofitApi.getInstance()
                .getApiInterface().getAvailableFilters(containerId, type);

        call.enqueue(new Callback<BaseArrayModel<AvailableFilter>>()
        {
            @Override
            public void onResponse(Call<BaseArrayModel<AvailableFilter>> call, Response<BaseArrayModel<AvailableFilter>> response)
            {
                // Requires exactly 200, so another 2xx status such as 204 is reported as a
                // failure.
                if (response.code() == 200)
                {
                    if (response.isSuccessful() && response.body().data != null)
                    {
                        App.data.setAvailableFilters(response.body().data);
                        // The container id and type go with the list, so subscribers can match the
                        // event to their request.
                        EventBus.getDefault().post(new AvailableFiltersLoadedEvent(containerId, type, response.body().data));
                    }
                    else
                    {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FILTERS));
                    }
                }
                else
                {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FILTERS));
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<AvailableFilter>> call, Throwable t)
            {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FILTERS));
            }
        });
    }

    /**
     * Same flow as getAvailableFilters, but for facets, with its own tag and event.
     */
    public void getAvailableFacets(String type)
    {
        if (App.data.getContainer() == null) return;
        int containerId = App.data.getContainer().getId();

        Call<BaseArrayModel<AvailableFilterFacet>> call = RetrofitApi.getInstance()
                .getApiInterface().getAvailableFacets(containerId, type);

        call.enqueue(new Callback<BaseArrayModel<AvailableFilterFacet>>()
        {
            @Override
            public void onResponse(Call<BaseArrayModel<AvailableFilterFacet>> call, Response<BaseArrayModel<AvailableFilterFacet>> response)
            {
                if (response.code() == 200)
                {
                    if (response.isSuccessful() && response.body().data != null)
                    {
                        App.data.setAvailableFacets(response.body().data);
                        EventBus.getDefault().post(new AvailableFacetsLoadedEvent(containerId, type, response.body().data));
                    }
                    else
                    {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FACETS));
                    }
                }
                else
                {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FACETS));
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<AvailableFilterFacet>> call, Throwable t)
            {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FACETS));
            }
        });
    }

    /**
     * query and extraUrlParams must not be null: the query is trimmed and the map is iterated.
     * page is sent unchanged.
     */
    public void doSearchAndFiltersAndSort(String query, boolean activeOnly, String groupIdOrder, Map<String, String> extraUrlParams, int page)
    {
        if (App.data.getContainer() == null) return;

        // Only the scheme and host of the base URL are kept. The path is rebuilt as
        // /1/container/<id>/search.
        Uri baseUri = Uri.parse(RetrofitApi.API_BASEURL);
        Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme(baseUri.getScheme());
        urlBuilder.authority(baseUri.getAuthority());
        urlBuilder.appendPath("1");
        urlBuilder.appendPath("container");
        urlBuilder.appendPath(String.valueOf(App.data.getContainer().getId()));
        urlBuilder.appendPath("search");
        // Encoded here and encoded again by appendQueryParameter. The decode below removes only
        // the outer layer: "a b" becomes "a%20b", then "a%2520b", then back to "a%20b".
        urlBuilder.appendQueryParameter("search", Uri.encode(query.trim()));

        // add active filter (exclude inactive items)
        if (activeOnly)
        {
            // active filter
            StringBuilder value = new StringBuilder();
            value.append("active");
            value.append(":");
            value.append("1");

            // "filters" can repeat: this "active:1" entry plus one entry for each selected filter.
            urlBuilder.appendQueryParameter("filters", value.toString());
        }

        // build filter url string
        for (AvailableFilter filter : App.data.getSelectedListFilters())
        {
            StringBuilder value = new StringBuilder();

            // Filters with no selected values are skipped, so no bare "key:" is sent. This also
            // means the loop below adds at least one value.
            if (App.data.getSelectedListFilterValues(filter).isEmpty())
                continue;

            value.append(filter.getSearchFilterKey());
            value.append(":");

            for (AvailableFilter.FilterValue filterValue : App.data.getSelectedListFilterValues(filter))
            {
                value.append(Uri.encode(filterValue.getValue().trim()));
                // Values are joined as key:v1|v2, e.g. "color:red|blue". The trailing pipe is then
                // deleted, which is safe because the list is non-empty.
                value.append("|");
            }

            // remove trailing |
            value.delete(value.length() - 1, value.length());
            urlBuilder.appendQueryParameter("filters", value.toString());
        }

        // build facets url string
        for (AvailableFilterFacet facet : App.data.getSelectedListFacets())
        {
            StringBuilder value = new StringBuilder();

            // Facets use the same key:v1|v2 format, but under the repeated "facets" parameter.
            if (App.data.getSelectedListFacetValues(facet).isEmpty())
                continue;

            value.append(facet.getFacet());
            value.append(":");

            for (AvailableFilter.FilterValue filterValue : App.data.getSelectedListFacetValues(facet))
            {
                value.append(Uri.encode(filterValue.getValue().trim()));
                value.append("|");
            }

            // remove trailing |
            value.delete(value.length() - 1, value.length());
            urlBuilder.appendQueryParameter("facets", value.toString());
        }

        // add page
        urlBuilder.appendQueryParameter("page", String.valueOf(page));

        // add additional parameters
        for (String extraUrlParamKey : extraUrlParams.keySet())
        {
            // Extra parameters are added after "page". They are not encoded beforehand, so they
            // appear raw after the decode step.
            urlBuilder.appendQueryParameter(extraUrlParamKey, extraUrlParams.get(extraUrlParamKey));
        }

        // add sort
        if (App.data.getSelectedListSortKey() != null)
        {
            // groupIdOrder replaces the selected sort key, but only when a sort key is selected.
            // With no sort key, neither parameter is sent.
            if (!TextUtils.isEmpty(groupIdOrder))
            {
                urlBuilder.appendQueryParameter("group_id_order", groupIdOrder);
            }
            else
            {
                urlBuilder.appendQueryParameter("sort", App.data.getSelectedListSortKey().getSearchFilterKey());
            }
        }

        // If decoding or URL construction throws, the error is only printed: no request is made
        // and no event is posted.
        try
        {
            // make sure urlbuilder doesn't encode the encoded link
            URL url = new URL(URLDecoder.decode(urlBuilder.build().toString(), "UTF-8"));

            // The complete URL string is handed to the API interface, so it is used instead of the
            // base URL.
            Call<BaseArrayModel<GenericModel>> call = RetrofitApi.getInstance()
                    .getApiInterface().doFiltersAndSearchUrl(url.toString());

            call.enqueue(new Callback<BaseArrayModel<GenericModel>>()
            {
                @Override
                public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response)
                {
                    // Same exact-200 rule as the filter and facet calls.
                    if (response.code() == 200)
                    {
                        if (response.isSuccessful() && response.body().data != null)
                        {
                            // Results are not stored in app data. Subscribers receive them only
                            // through this event.
                            EventBus.getDefault().post(new FilteredSearchCompleteEvent(response.body().data));
                        }
                        else
                        {
                            EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FILTERED_AND_SORTED_SEARCH));
                        }
                    }
                    else
                    {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FILTERED_AND_SORTED_SEARCH));
                    }
                }

                @Override
                public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t)
                {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FILTERED_AND_SORTED_SEARCH));
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
