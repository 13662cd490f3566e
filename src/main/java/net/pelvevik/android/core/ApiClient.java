/*
 * Talks to a remote JSON HTTP API over OkHttp, signing each request with a session token from an
 * Amazon Cognito user pool. All traffic goes through sendGet and sendPost, which call
 * getSessionToken (signing in on first use and then waiting for the shared authenticated flag),
 * add the token as a header, and pass each call's round-trip time to timeHandler. The fetch
 * methods turn response bodies into a status, Settings, Beacon and Surface objects. getSettings
 * also sets the three send flags that decide whether the upload methods send anything. The upload
 * methods flatten records into strings and post them in arrays through sendArray.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
  private final Context context;
  private final TimeHandler timeHandler;
  private final PreferenceStore preferenceStore;

  /**
   * Added to the end of every uploaded record string and passed into each Settings and Surface
   * built here.
   */
  private final String appKey;

  // Current state
  private final String username;
  final String password;
  /**
   * Read by the polling loop in getSessionToken; this class never sets these two fields after
   * construction, so their values come from code outside it, such as the handler that receives
   * this instance.
   */
  boolean authenticated = false;
  String sessionToken = null;

  /**
   * Content type used for every POST body built in sendPost.
   */
  private static final MediaType JSON_MEDIA_TYPE
          = MediaType.get(BeaconLastSeen.decode(""));
  /**
   * Static, so one client and its connection pool are shared by all ApiClient instances.
   */
  private static final OkHttpClient httpClient = new OkHttpClient();
  private final AuthenticationHandler authHandler = new AuthHandler(this);

  /**
   * Stays null until the first request triggers authenticate; getSessionToken uses that null to
   * decide whether to sign in.
   */
  private CognitoUser cognitoUser;

  /**
   * All three start true so uploads are allowed before getSettings has run; getSettings overwrites
   * them from the server response.
   */
  private boolean sendRawData = true;
  private boolean sendPositionData = true;
  private boolean sendBatteryLevels = true;

  ApiClient(Context context, String appKey, String username, String password, TimeHandler timeHandler, PreferenceStore preferenceStore) {
    this.context = context;
    this.appKey = appKey;
    this.username = username;
    this.password = password;
    this.timeHandler = timeHandler;
    this.preferenceStore = preferenceStore;
  }

  /**
   * Returns null if there is no session, the response is not 200 or has no body, or parsing fails;
   * callers must handle null.
   */
  public StatusResult getStatus() {
    try {
      Response res = sendGet(BeaconLastSeen.decode(""));
      if (res != null && res.code() == 200 && res.body() != null) {
        JSONObject json = new JSONObject(res.body().string());
        
        boolean createQNearestFingerprintAPI = json.getBoolean(MonitoringInfo.decode(""));
        boolean createQNearestTrackingAPI = json.getBoolean(BeaconLastSeen.decode(""));
        
        // A missing key makes getBoolean or getInt throw JSONException, which the catch below
        // turns into a null result.
        return new StatusResult(json.getInt(MonitoringInfo.decode("")), createQNearestFingerprintAPI, createQNearestTrackingAPI);
      } else {
        Log.e(MonitoringInfo.decode(""), BeaconLastSeen.decode(""));

        if (res != null) {
          res.close();
        }
      }
    } catch (IOException | JSONException e) {
      Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""), e);
    }

    return null;
  }

  public Settings getSettings() {

    try {
      Response response = sendGet(BeaconLastSeen.decode(""));
      if (response != null && response.code() == 200 && response.body() != null) {
        JSONObject jsonObject = new JSONObject(response.body().string());
        response.close();

        // Device defaults are optional: without them both manufacturer lists stay empty and the
        // two long values become null.
        JSONObject deviceDefaults = jsonObject.has(MonitoringInfo.decode("")) ?
                                    jsonObject.getJSONObject(BeaconLastSeen.decode("")) :
                                    null;

        JSONArray androidManufactures = deviceDefaults != null && deviceDefaults.has(MonitoringInfo.decode("")) ?
                                        deviceDefaults.getJSONArray(BeaconLastSeen.decode("")) :
                                        null;
        List<String> manufactures = new ArrayList<>();
        if (androidManufactures != null) {
          for (int i = 0; i < androidManufactures.length(); i++) {
            manufactures.add(androidManufactures.getString(i));
          }
        }

        JSONArray iOSManufactures = deviceDefaults != null && deviceDefaults.has(MonitoringInfo.decode("")) ?
                                     deviceDefaults.getJSONArray(BeaconLastSeen.decode("")) :
                                     null;
        List<String> iOSManufacturesList = new ArrayList<>();
        if (iOSManufactures != null) {
          for (int i = 0; i < iOSManufactures.length(); i++) {
            iOSManufacturesList.add(iOSManufactures.getString(i));
          }
        }

        // If deviceDefaults exists but lacks a key read with getLong, a JSONException is thrown
        // and the broad catch returns null for the whole call, not a partial Settings.
        Settings settings = new Settings(appKey,
                                         manufactures,
                                         iOSManufacturesList,
                                         deviceDefaults == null ? null : deviceDefaults.getLong(MonitoringInfo.decode("")),
                                         deviceDefaults == null ? null : deviceDefaults.getLong(BeaconLastSeen.decode("")),
                                         jsonObject.has(MonitoringInfo.decode("")) ?
                                         jsonObject.getBoolean(BeaconLastSeen.decode("")) : null,
                                         jsonObject.has(MonitoringInfo.decode("")) ?
                                         jsonObject.getBoolean(BeaconLastSeen.decode("")) : null,
                                         jsonObject.has(MonitoringInfo.decode("")) ?
                                         jsonObject.getBoolean(BeaconLastSeen.decode("")) : null,
                                         deviceDefaults != null && deviceDefaults.has(MonitoringInfo.decode(""))
                                         ? deviceDefaults.getDouble(BeaconLastSeen.decode("")) : null);

        // A missing flag counts as true, so a server that leaves out a flag keeps that upload on;
        // for example, a null getSendRawData() leaves sendRawData true and uploadSteps still
        // sends.
        sendRawData = settings.getSendRawData() == null ? true : settings.getSendRawData();
        sendPositionData = settings.getSendPositionData() == null ? true : settings.getSendPositionData();
        sendBatteryLevels = settings.getSendBeaconBatteryLevel() == null ? true : settings.getSendBeaconBatteryLevel();

        return settings;
      } else {
        Log.e(MonitoringInfo.decode(""), BeaconLastSeen.decode(""));

        if (response != null) {
          response.close();
        }
      }
    } catch (Exception e) {
      Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""), e);
    }

    return null;
  }

  /**
   * Returns null on any failure; one bad element, such as a non-numeric string given to parseInt,
   * throws, so the whole list is lost rather than skipping that beacon.
   */
  public List<Beacon> getBeacons() {
    try {
      Response response = sendGet(BeaconLastSeen.decode(""));
      if (response != null && response.code() == 200 && response.body() != null) {
        JSONArray json = new JSONArray(response.body().string());
        response.close();

        List<Beacon> beacons = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
          JSONObject obj = json.getJSONObject(i);

          String type;
          // With no type object the beacon counts as IBEACON; an unknown name makes valueOf throw,
          // which is logged and then also falls back to IBEACON at construction.
          if (obj.has(MonitoringInfo.decode(""))) {
            type = obj.getJSONObject(BeaconLastSeen.decode("")).getString(MonitoringInfo.decode(""));
          } else {
            type = null;
          }

          BeaconType beaconType;
          try {
            beaconType = type == null ? BeaconType.IBEACON : BeaconType.valueOf(type);
          } catch (IllegalArgumentException e) {
            Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""));
            beaconType = null;
          }

          beacons.add(new Beacon(
            obj.getJSONObject(BeaconLastSeen.decode("")).getString(MonitoringInfo.decode("")),
            obj.getJSONObject(BeaconLastSeen.decode("")).getString(MonitoringInfo.decode("")),
            obj.getJSONObject(BeaconLastSeen.decode("")).getString(MonitoringInfo.decode("")),
            Integer.parseInt(obj.getJSONObject(BeaconLastSeen.decode("")).getString(MonitoringInfo.decode(""))),
            obj.getJSONObject(BeaconLastSeen.decode("")).getString(MonitoringInfo.decode("")),
            beaconType == null ? BeaconType.IBEACON : beaconType)
          );
        }

        return beacons;
      } else {
        Log.e(MonitoringInfo.decode(""), BeaconLastSeen.decode(""));

        if (response != null) {
          response.close();
        }
      }
    } catch (Exception e) {
      Log.e(MonitoringInfo.decode(""), BeaconLastSeen.decode(""), e);
    }

    return null;
  }

  /**
   * Numeric fields come as strings inside nested objects and are parsed with Double or Integer;
   * each optional field has its own fallback.
   */
  public List<Surface> getSurfaces() {
    try {
      Response response = sendGet(MonitoringInfo.decode(""));
      if (response != null && response.code() == 200 && response.body() != null) {
        String bodyStr = response.body().string();
        JSONArray json = new JSONArray(bodyStr);
        response.close();

        List<Surface> surfaces = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
          JSONObject obj = json.getJSONObject(i);

          surfaces.add(new Surface(
            obj.getJSONObject(BeaconLastSeen.decode("")).getString(MonitoringInfo.decode("")),
            obj.getJSONObject(BeaconLastSeen.decode("")).getString(MonitoringInfo.decode("")),

            obj.has(BeaconLastSeen.decode("")) ?
              Double.parseDouble(obj.getJSONObject(MonitoringInfo.decode(""))
                .getString(BeaconLastSeen.decode(""))) : 0,
            obj.has(MonitoringInfo.decode("")) ?
              Double.parseDouble(obj.getJSONObject(BeaconLastSeen.decode(""))
                .getString(MonitoringInfo.decode(""))) : 0,
            appKey,

            obj.has(BeaconLastSeen.decode("")) ?
              Integer.parseInt(obj.getJSONObject(MonitoringInfo.decode(""))
                .getString(BeaconLastSeen.decode(""))) : null,
            obj.has(MonitoringInfo.decode("")) && obj.getJSONObject(BeaconLastSeen.decode(""))
                .getBoolean(MonitoringInfo.decode("")),
            obj.has(BeaconLastSeen.decode("")) ?
                    Double.parseDouble(obj.getJSONObject(MonitoringInfo.decode(""))
                            .getString(BeaconLastSeen.decode(""))) : 1.0,
            obj.has(MonitoringInfo.decode("")) ?
                    Double.parseDouble(obj.getJSONObject(BeaconLastSeen.decode(""))
                            .getString(MonitoringInfo.decode(""))) : 1.0));
        }

        return surfaces;
      } else {
        Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""));

        if (response != null) {
          response.close();
        }
      }
    } catch (Exception e) {
      Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""), e);
    }

    return null;
  }

  // Send last_seen
  public void uploadBeaconsLastSeen(final List<BeaconLastSeen> lastSeens) {
    // Guarded by sendBatteryLevels, the same flag that guards uploadBeaconBatteryLevels.
    if (sendBatteryLevels) {
      String appPublish = preferenceStore.getSecondary(context);

      JSONArray data = new JSONArray();
      int count = 0;

      for (BeaconLastSeen lastSeen : lastSeens) {
        // Each entry is one string: the stored secondary value, a separator, the record's
        // toString(), another separator, then appKey.
        data.put(appPublish + MonitoringInfo.decode("") + lastSeen + BeaconLastSeen.decode("") + appKey);
        count++;
        if (count == 500) {
          sendArray(MonitoringInfo.decode(""), data);
          data = new JSONArray();
          count = 0;
        }
      }
      sendArray(BeaconLastSeen.decode(""), data);
    }
  }


  // Send beacon battery levels
  public void uploadBeaconBatteryLevels(final List<BeaconBatteryLevel> levels) {
    // Uses the same batching as uploadBeaconsLastSeen: full batches of 500, then a final post of
    // whatever is left.
    if (sendBatteryLevels) {
      String appPublish = preferenceStore.getSecondary(context);

      JSONArray data = new JSONArray();
      int count = 0;

      for (BeaconBatteryLevel level : levels) {
        data.put(appPublish + MonitoringInfo.decode("") + level + BeaconLastSeen.decode("") + appKey);

        count++;
        if (count == 500) {
          sendArray(MonitoringInfo.decode(""), data);
          data = new JSONArray();
          count = 0;
        }
      }
      sendArray(BeaconLastSeen.decode(""), data);
    }
  }

  /**
   * Returns the sequence numbers the server accepted, so callers can tell which records were
   * stored. More than 500 records sends nothing and returns an empty list. For sequence numbers 7,
   * 8 and 9, a 200 response returns [7, 8, 9] and any failure returns [].
   */
  private List<Integer> uploadList(List<? extends PositionData> positions, String dataType) {
    String appPublish = preferenceStore.getSecondary(context);

    List<Integer> sequenceNumbers = new ArrayList<>();

    if (positions.size() > 500) {
      Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""));
    } else {
      JSONArray array = new JSONArray();
      for (PositionData data : positions) {
        array.put(appPublish + BeaconLastSeen.decode("") + data + MonitoringInfo.decode("") + appKey);
        sequenceNumbers.add(data.getSequenceNumber());
      }

      if (!sendArray(dataType, array)) {
        // Clearing on failure makes the result all or nothing: the whole array was accepted, or
        // nothing counts as sent.
        sequenceNumbers.clear();
      }
    }

    return sequenceNumbers;
  }

  /**
   * When the flag is off this returns an empty list, which callers cannot tell apart from a failed
   * upload.
   */
  public List<Integer> uploadPositions(final List<Position> positions) {
    if (sendPositionData) {
      return uploadList(positions, BeaconLastSeen.decode(""));
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Steps, Bluetooth observations and log lines all depend on sendRawData; only positions use
   * their own flag.
   */
  public List<Integer> uploadSteps(final List<Step> steps) {
    if (sendRawData) {
      return uploadList(steps, MonitoringInfo.decode(""));
    } else {
      return new ArrayList<>();
    }
  }

  public List<Integer> uploadBluetoothObservations(final List<BluetoothObservation> observations) {
    if (sendRawData) {
      return uploadList(observations, BeaconLastSeen.decode(""));
    } else {
      return new ArrayList<>();
    }
  }

  public List<Integer> uploadLogLines(final List<LogLine> lines) {
    if (sendRawData) {
      return uploadList(lines, MonitoringInfo.decode(""));
    } else {
      return new ArrayList<>();
    }
  }


  /**
   * Wraps the array under one key in a JSON object. It returns true only for a 200 response with a
   * body, and catches every exception as false. The finally block closes the response on every
   * path, including the early return.
   */
  private boolean sendArray(String url, JSONArray array) {
    Response res = null;
    try {
      JSONObject json = new JSONObject();
      json.put(BeaconLastSeen.decode(""), array);

      res = sendPost(url, json);


      if (res != null && res.code() == 200 && res.body() != null) {
        return true;
      }
      else {
        Log.e(MonitoringInfo.decode(""), (BeaconLastSeen.decode("") + url));
      }
    } catch (Exception e) {
        Log.e(MonitoringInfo.decode(""), (BeaconLastSeen.decode("") + url), e);
    } finally {
      if (res != null) {
        res.close();
      }
    }
    return false;
  }


  /**
   * Needs a non-empty secondary value from the preference store; without one, nothing is sent.
   * Makes two POSTs in sequence and succeeds only if both return 200.
   */
  public boolean sendAlias(String dataType, String data) {
    String sec = preferenceStore.getSecondary(context);

    if (sec == null || sec.equalsIgnoreCase("")) {
      Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""));
      return false;
    }

    boolean result1 = false;
    boolean result2 = false;

    try {
      JSONObject json1 = new JSONObject();
      json1.put(BeaconLastSeen.decode(""), appKey);
      json1.put(MonitoringInfo.decode(""), sec);
      json1.put(BeaconLastSeen.decode(""), dataType);
      json1.put(MonitoringInfo.decode(""), data);
      // A structured post with separate fields for the app key, the secondary value, the data type
      // and the data.
      Response res1 = sendPost(BeaconLastSeen.decode(""), json1);
      if (res1 != null && res1.code() == 200) {
        result1 = true;
      } else {
        Log.e(MonitoringInfo.decode(""), (BeaconLastSeen.decode("") + res1));
      }
      if (res1 != null) {
        res1.close();
      }

      // The second post is sent even if the first failed, and carries the same values joined into
      // one delimited string under a single key.
      JSONObject json2 = new JSONObject();
      json2.put(MonitoringInfo.decode(""),
              (sec + BeaconLastSeen.decode("") + dataType + MonitoringInfo.decode("") + data + BeaconLastSeen.decode("") + appKey));

      Response res2 = sendPost(MonitoringInfo.decode(""), json2);
      if (res2 != null && res2.code() == 200) {
        result2 = true;
      } else {
        Log.e(BeaconLastSeen.decode(""), (MonitoringInfo.decode("") + res2));
      }
      if (res2 != null) {
        res2.close();
      }
    } catch (JSONException e){
      Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""), e);
    } catch (IOException e) {
      Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""), e);
    }

    return result1 && result2;
  }


  /**
   * Posts the id, hash and keyword with one fixed field, then returns one string field of the
   * reply. Returns null on a non-200 reply, a missing field or any exception.
   */
  public String requestValue(final String id, final String hash, final String keyword) {
    JSONObject json = new JSONObject();
    try {
      json.put(MonitoringInfo.decode(""),
              BeaconLastSeen.decode(""));
      json.put(MonitoringInfo.decode(""), id);
      json.put(BeaconLastSeen.decode(""), hash);
      json.put(MonitoringInfo.decode(""), keyword);
      Response res = sendPost(BeaconLastSeen.decode(""), json);
      if (res != null && res.code() == 200 && res.body() != null) {
        JSONObject resJson = new JSONObject(res.body().string());
        String result = resJson.getString(BeaconLastSeen.decode(""));
        res.close();
        return result;
      } else {
        Log.e(MonitoringInfo.decode(""), "");
        if (res != null) res.close();
      }
    } catch (Exception e) {
      Log.e(MonitoringInfo.decode(""), "", e);
    }
    return null;
  }


  /**
   * Returns null without any network call when no session token is available, so every caller
   * checks for null before reading the response.
   */
  private Response sendGet(String url) throws IOException {
    String sessionToken = getSessionToken();
    if (sessionToken == null) {
      return null;
    }

    Request req = new Request.Builder()
            .url(BeaconLastSeen.decode("") + url)
            .header(MonitoringInfo.decode(""), sessionToken)
            .build();
    long beforeTime = SystemClock.elapsedRealtime();
    // A blocking call made on the current thread; Android forbids network calls on the main
    // thread, so callers must run this in the background.
    Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(req));
    // elapsedRealtime is monotonic, so changes to the wall clock cannot distort the measured
    // round-trip time passed along with a response header to timeHandler.
    long timeDiff = SystemClock.elapsedRealtime() - beforeTime;
    timeHandler.processAPITime((response.header(BeaconLastSeen.decode(""))), timeDiff);
    return response;
  }

  /**
   * Same flow as sendGet, but with the JSON object serialized as the request body.
   */
  private Response sendPost(String url, JSONObject json) throws IOException {
    String sessionToken = getSessionToken();
    if (sessionToken == null) {
      return null;
    }
    Request req = new Request.Builder()
            .url(MonitoringInfo.decode("") + url)
            .header(BeaconLastSeen.decode(""), sessionToken)
            .post(RequestBody.create(json.toString(), JSON_MEDIA_TYPE))
            .build();
    long beforeTime = SystemClock.elapsedRealtime();
    Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(req));
    long timeDiff = SystemClock.elapsedRealtime() - beforeTime;
    timeHandler.processAPITime(response.header(MonitoringInfo.decode("")), timeDiff);
    return response;
  }


  /**
   * Blocks the calling thread for up to 20 polls of 500 ms, about 10 seconds, while waiting for
   * authenticated to become true.
   */
  private String getSessionToken() {
    if (cognitoUser == null) {
      authenticate();
    }
    int count = 0;
    while (!authenticated && count < 20) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      count++;
    }
    // After a timeout the code only logs, then still asks for a session. It returns whatever
    // sessionToken holds at that moment, possibly null, which makes sendGet and sendPost skip the
    // request.
    if (!authenticated) {
      Log.e(MonitoringInfo.decode(""), BeaconLastSeen.decode(""));
    }

    cognitoUser.getSession(authHandler);
    return sessionToken;
  }

  /**
   * Runs only while cognitoUser is null; it builds the pool for the US_EAST_1 region and starts a
   * password sign-in using the constructor's credentials.
   */
  private void authenticate() {
    CognitoUserPool userPool = new CognitoUserPool(context, MonitoringInfo.decode(""), BeaconLastSeen.decode(""), MonitoringInfo.decode("")
            , Regions.US_EAST_1);
    AuthenticationDetails authenticationDetails = new AuthenticationDetails(username, password, null);
    cognitoUser = userPool.getUser();
    // The Runnable returned by initiateUserAuthentication is run at once on the calling thread,
    // and its results go to authHandler.
    cognitoUser.initiateUserAuthentication(authenticationDetails, authHandler, true).run();
  }
}
