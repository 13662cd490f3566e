/*
 * Singleton that owns the app's OkHttp client, a lenient Gson and the Retrofit services. The
 * client runs its interceptors in the order they are added: connectivity check, forbidden-response
 * check, obsolete-token check, a header interceptor, then unzipping. The Gson registers the custom
 * deserializers for the connection, industry, envelope, card and thing types. Both Retrofit
 * instances share this client and Gson and differ only in base URL. The versioned service is built
 * in the constructor, and the non-versioned one on its first request.
 */
package com.zenredor.util.retrofit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.UnzippingInterceptor;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.UserJobIndustry;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.ConnectionStatusDeserializer;
import com.zenredor.util.retrofit.postmodels.JobIndustryDeserializer;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitApi {

    public static final String TAG = RetrofitApi.class.getName();
    // The system properties point the app at another server (the stand-in in stubs/backend, in runs and tests).
    public static String API_BASEURL = System.getProperty("zenredor.api.baseurl", "https://api-prod.service.example/1/");
    public static final String API_BASEURL_NON_VERSIONED = System.getProperty("zenredor.api.nonversioned", "https://api-prod.auth.example/");

    /**
     * Static fields initialize in textual order, so the URLs above are resolved before this
     * constructor runs. App.getInstance() must already be available, because the constructor uses
     * it.
     */
    private static RetrofitApi ourInstance = new RetrofitApi();
    /**
     * Value in seconds, applied separately to the connect, write and read phases.
     */
    private static final int TIMEOUT = 35;

    ApiEndpoints apiInterface;
    ApiEndpointsNonVersioned apiInterfaceNonVersioned;
    Retrofit retrofit;
    private final OkHttpClient client;
    private final Gson gson;

    public static RetrofitApi getInstance() {
        return ourInstance;
    }

    private RetrofitApi() {

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        // Added first, so an offline device fails before token checks or header work run.
        builder.addInterceptor(new ConnectivityCheckInterceptor(App.getInstance()));

        builder.addInterceptor(new ForbiddenResponseInterceptor());

        builder.addInterceptor(new ObsoleteTokenCheckInterceptor());

        builder.addInterceptor(new Interceptor() {
                           @Override
                           public Response intercept(Chain chain) throws IOException {
                               // Checked on the original request, so an Authorization header the
                               // caller supplied is not joined by the default one below.
                               boolean hasAuthorizationHeader = !TextUtils.isEmpty(chain.request().headers().get("Authorization"));
                               Request.Builder requestBuilder = chain.request().newBuilder();
                               UserLogged u = App.getInstance().getSignedInUser();

                               // Requests whose URL ends in /config get no auth headers. A query
                               // string, as in /config?x=1, makes the URL no longer match.
                               if (!chain.request().url().toString().endsWith("/config")) {
                                   // Precedence works as follows. A signed-in user's token is sent
                                   // first if present. Otherwise a token stored under ACCESS_TOKEN
                                   // in shared preferences is sent, along with the Authorization
                                   // value from resources unless the request already has one.
                                   if (u != null && u.getAccessToken() != null) {
                                       requestBuilder.addHeader("X-Authorization", u.getAccessToken());
                                       Log.d(TAG, "X-Authorization header set");
                                   }
                                   else {
                                       String authorization=App.getInstance().getResources().getString(R.string.app_authorization);
                                       if( App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN") ) {
                                           requestBuilder.addHeader("X-Authorization", App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", authorization));
                                           Log.d(TAG, "X-Authorization header set from stored token");
                                       }

                                       Log.d(TAG, "Authorization header prepared");
                                       if (!hasAuthorizationHeader) {
                                           requestBuilder.addHeader("Authorization", authorization);
                                       }
                                   }
                               }

                               Log.d(TAG, "accept-language: " + getLanguage());
                               Log.d(TAG, "android;+ getMacAddr(): android;"+getMacAddr());

                               // Because this sets Accept-Encoding itself, OkHttp leaves gzip
                               // bodies compressed for the interceptors that follow.
                               // UnzippingInterceptor is added right after this one.
                               requestBuilder.addHeader("Accept-Encoding", "gzip, deflate");
                               requestBuilder.addHeader("accept-language", getLanguage());
                               // The value is the android prefix plus the wlan0 hardware address,
                               // or the fallback that getMacAddr returns.
                               requestBuilder.addHeader("login-source", "android;"+getMacAddr());
                               requestBuilder.addHeader("Content-Type", "application/json");
                               requestBuilder.addHeader("X-Grip-Version", App.getInstance().getString(R.string.grip_app_name)+"/1.1.444/444");
                               return chain.proceed(requestBuilder.build());
                           }
                    }
                );

        builder.addInterceptor(new UnzippingInterceptor());


        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS).writeTimeout(TIMEOUT, TimeUnit.SECONDS).readTimeout(TIMEOUT, TimeUnit.SECONDS);
        // Built once and shared by both Retrofit instances, so both get the same interceptors,
        // timeouts and headers.
        client = builder.build();

        // Make lenient parser
        gson = new GsonBuilder()
                .setLenient()
                .registerTypeAdapter(Connection.class, new ConnectionStatusDeserializer())
                .registerTypeAdapter(UserJobIndustry.class, new JobIndustryDeserializer())
                .registerTypeAdapter(BaseModel.class, new ApiDeserializer<BaseModel>())
                .registerTypeAdapter(BaseArrayModel.class, new ApiDeserializer<BaseArrayModel>())
                .registerTypeAdapter(BaseThingCardModel.class, new MatchDeserializer())
                .registerTypeAdapter(BaseThingModel.class, new ThingDeserializer())
                .create();

        // Build retrofit conn
        retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(API_BASEURL)
                .client(client)
                .build();
        // Prepare the API interface
        apiInterface = retrofit.create(ApiEndpoints.class);
    }

    /**
     * Returns the service created in the constructor, or whatever setApiInterface last stored.
     */
    public ApiEndpoints getApiInterface() {
        return apiInterface;
    }

    /**
     * Built on the first call from the shared client and Gson, then cached in the field for later
     * calls.
     */
    public ApiEndpointsNonVersioned getNonVersionedApiInterface() {
        if(apiInterfaceNonVersioned == null) {
            Retrofit nonVersionedRetrofit = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(API_BASEURL_NON_VERSIONED)
                    .client(client)
                    .build();
            // Prepare the API interface
            apiInterfaceNonVersioned = nonVersionedRetrofit.create(ApiEndpointsNonVersioned.class);
        }

        return apiInterfaceNonVersioned;
    }

    /**
     * Replaces only the service returned by getApiInterface; the retrofit field is left unchanged.
     */
    public void setApiInterface(ApiEndpoints apiInterface) {
        this.apiInterface = apiInterface;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Only swaps the field. getApiInterface keeps returning the old service until setApiInterface
     * is also called.
     */
    public void setRetrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    /**
     * Works independently of the client. It returns true only when the system reports an active
     * network that is connected.
     */
    public boolean checkIfInternet(Context c) {
        ConnectivityManager connMgr = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

   /**
    * Joins the configuration locale's language and country with a dash. For example, en and US
    * give en-US, while a locale with no country gives en-.
    */
   public static String getLanguage()
   {
       return  App.getInstance().getResources().getConfiguration().locale.getLanguage()+"-"+App.getInstance().getResources().getConfiguration().locale.getCountry();
   }

    /**
     * Looks for the interface named wlan0 and formats its hardware address. It returns an empty
     * string if wlan0 has no address, and the fixed fallback if wlan0 is absent or any exception
     * occurs.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder macAddress = new StringBuilder();
                    for (byte b : macBytes) {
                        // b & 0xFF stops negative bytes from sign-extending, so -1 becomes ff.
                        // toHexString drops leading zeros, so byte 0x0A is written as a, not 0a.
                        macAddress.append(Integer.toHexString(b & 0xFF) + ":");
                    }

                    // Removes the trailing colon. An empty address array skips this step and
                    // returns an empty string.
                    if (macAddress.length() > 0) {
                        macAddress.deleteCharAt(macAddress.length() - 1);
                    }
                    return macAddress.toString();
                }
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }



}
