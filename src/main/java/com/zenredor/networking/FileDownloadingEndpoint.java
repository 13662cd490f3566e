/*
 * Downloads files and translation tables through the shared Retrofit interface, and reports
 * results through a callback or the event bus. downloadFile streams a response body to a given
 * path on a cached thread pool and passes the written File, or null after an I/O error, to the
 * caller's listener. downloadTranslations resolves a locale, fetches the base translation map,
 * parses it into the shared app data and then calls loadClientAppTranslation, which merges a
 * second map over it. That order matters: the merge reads the translation the first step stored.
 * TranslationsLoadedEvent is posted once the chain ends, whether it succeeds or fails at any step.
 */
package com.zenredor.networking;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenredor.App;
import com.zenredor.eventbus.TranslationsLoadedEvent;
import com.zenredor.util.Properties;
import com.zenredor.util.model.Translation;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.webservice.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileDownloadingEndpoint
{
    public static final String TAG = FileDownloadingEndpoint.class.getSimpleName();
    /**
     * Unbounded cached pool shared by every downloadFile call, so the blocking disk write runs off
     * the Retrofit callback thread.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Receives null when writing the body to disk throws an IOException.
     */
    public interface FileDownloaded
    {
        void onFileDownloaded(File file);
    }
    
    /**
     * The listener is called on a pool thread, not on the caller's thread. An unsuccessful HTTP
     * status, a null body or a network failure never reaches the listener. An existing file at
     * filePath is overwritten.
     */
    public static void downloadFile(String url, final String filePath, final FileDownloaded fileDownloaded)
    {
        Call<ResponseBody> call = RetrofitApi.getInstance().getApiInterface().downloadFile(url);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response)
            {
                if (response.isSuccessful())
                {
                    Log.d(TAG, "server contacted and has file");
                    // The body is read inside the task, so the network stream is consumed on the
                    // pool thread while it is written out.
                    executorService.execute(() ->
                    {
                        if (response.body() != null)
                        {
                            fileDownloaded.onFileDownloaded(writeResponseBodyToDisk(response.body(), filePath));
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {

            }
        });
    }

    public static void downloadTranslations()
    {
        // Turns the device locale into the server's form, e.g. en_US becomes "en-US" and then
        // "en-us".
        String defaultLocale = Locale.getDefault().toString().replace("_", "-").toLowerCase();
        try
        {
            // Falls back to the configured default only when the device locale is unsupported and
            // a default exists. Otherwise the device locale is kept, even if it is unsupported.
            if (!Properties.getInstance().getSupportedLocales().contains(defaultLocale))
            {
                if (Properties.getInstance().getDefaultLocale() != null)
                {
                    defaultLocale = Properties.getInstance().getDefaultLocale();
                }
            }
        }
        catch (Exception e)
        {
            // If Properties throws, the device locale string is used as is.
            e.printStackTrace();
        }

        // The "<locale>" placeholder in the configured URL is replaced, e.g. ".../<locale>.json"
        // becomes ".../en-us.json".
        String url = App.getInstance().WEBSERVICE_TRANSLATION_URL.replace("<locale>", defaultLocale);

        Call<ResponseBody> call = RetrofitApi.getInstance().getApiInterface().downloadFileNonStreaming(url);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response)
            {
                if (response.isSuccessful())
                {
                    // doInBackground parses off the main thread, and onPostExecute runs on the
                    // main thread, where the next request is started.
                    new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            try
                            {
                                // The anonymous TypeToken subclass keeps the generic Map<String,
                                // String> type so that Gson can build the map.
                                Type type = new TypeToken<Map<String, String>>()
                                {
                                }.getType();
                                // The JSON must be a flat object of string values. Any parse error
                                // is caught below, leaving the stored translation unchanged.
                                Map<String, String> inputFlat = new Gson().fromJson(response.body().charStream(), type);
                                Translation translation = Parser.parseTranslation(new JSONObject(inputFlat));
                                App.data.setTranslation(translation);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void status)
                        {
                            super.onPostExecute(status);
                            // Runs even when parsing failed, so the client map is then merged over
                            // whatever translation App.data already held.
                            loadClientAppTranslation();
                        }
                    }.execute();
                }
                else
                {
                    // The event is still posted so that anything waiting on translations can
                    // continue. In this case the client translations are not fetched.
                    Log.d(TAG, "server contact failed");
                    EventBus.getDefault().post(new TranslationsLoadedEvent());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                Log.d(TAG, "Failure on downloading translations", t);
                t.printStackTrace();
                EventBus.getDefault().post(new TranslationsLoadedEvent());
            }
        });
    }

    /**
     * Uses the same locale resolution as downloadTranslations, and is only reached after that
     * method's parse step has run.
     */
    private static void loadClientAppTranslation()
    {
        String defaultLocale = Locale.getDefault().toString().replace("_", "-").toLowerCase();
        try
        {
            if (!Properties.getInstance().getSupportedLocales().contains(defaultLocale))
            {
                if (Properties.getInstance().getDefaultLocale() != null)
                {
                    defaultLocale = Properties.getInstance().getDefaultLocale();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String url = App.getInstance().WEBSERVICE_CLIENT_APP_TRANSLATION_URL.replace("<locale>", defaultLocale);

        Call<ResponseBody> call = RetrofitApi.getInstance().getApiInterface().downloadFileNonStreaming(url);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response)
            {
                if (response.isSuccessful())
                {
                    new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            try
                            {
                                Type type = new TypeToken<Map<String, String>>()
                                {
                                }.getType();
                                Map<String, String> inputFlat = new Gson().fromJson(response.body().charStream(), type);
                                // Reads the translation stored by the base step, so this request
                                // must not start before that step has finished.
                                Translation translation = Parser.mergeTranslation(new JSONObject(inputFlat), App.data.getTranslation());
                                App.data.setTranslation(translation);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void status)
                        {
                            super.onPostExecute(status);
                            // Last step of the chain: the event is posted whether or not the merge
                            // succeeded.
                            EventBus.getDefault().post(new TranslationsLoadedEvent());
                        }
                    }.execute();
                }
                else
                {
                    Log.d(TAG, "server contact failed");
                    EventBus.getDefault().post(new TranslationsLoadedEvent());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                Log.d(TAG, "Failure on downloading client translations", t);
                t.printStackTrace();
                EventBus.getDefault().post(new TranslationsLoadedEvent());
            }
        });
    }

    /**
     * Returns the written file, or null when opening, reading, writing or closing throws.
     */
    private static File writeResponseBodyToDisk(ResponseBody body, String filePath)
    {
        try
        {
            File file = new File(filePath);
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try
            {
                // The body is copied in 4096-byte chunks. A 10000-byte body takes three reads
                // (4096, 4096 and 1808 bytes) before the -1 end marker.
                byte[] fileReader = new byte[4096];

                // OkHttp reports -1 when the length is unknown. The value is only used in the
                // progress log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                while (true)
                {
                    int read = inputStream.read(fileReader);

                    if (read == -1)
                    {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    // Logs once per chunk. For the 10000-byte example, the lines show 4096, 8192
                    // and then 10000 of 10000.
                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                return file;
            }
            catch (IOException e)
            {
                // Bytes written before the error stay in the file at filePath.
                return null;
            }
            finally
            {
                // Both streams are closed on every path. An IOException from close reaches the
                // outer catch, which returns null even after the write completed.
                if (inputStream != null)
                {
                    inputStream.close();
                }
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
