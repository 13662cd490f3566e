/*
 * Public entry point and process-wide singleton. start validates the Configuration, builds the API
 * client, the Room database and Core, then runs start-up on a single-thread executor. Start-up
 * registers the device if it has no id, then loads settings, beacons and surfaces in order,
 * preferring the network over the local cache. It then attaches the lifecycle observer and
 * schedules workers. Any failed step reports through StatusCallback and calls stop. stop queues
 * cleanup on the same executor, so cleanup runs after work already queued. Cleanup clears the
 * instance so that start can run again.
 */
package net.pelvevik.android.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.room.Room;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.database.AppDatabase;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

public final class PelveVik {

    private final Core core;
    private final Context context;
    private final StatusCallback statusCallback;
    private final PreferenceStore preferences;
    private final Map<String, Module> modules;
    private final ApplicationObserver observer;
    private final WorkScheduler workScheduler;
    private final int serviceNotificationIcon;
    private final String serviceNotificationText;
    private final String appKey;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static PelveVik instance = null;

    private PelveVik(Application application, Configuration configuration) {
        this.context = application.getApplicationContext();
        this.appKey = configuration.getAppKey();
        this.statusCallback = configuration.getStatusCallback();
        this.modules = configuration.getModules();
        this.serviceNotificationIcon = configuration.getServiceNotificationIcon();
        this.serviceNotificationText = configuration.getServiceNotificationText();
        this.workScheduler = new WorkScheduler(context);
        TimeHandler timeHandler = new TimeHandler();
        PreferenceStore preferenceStore = new PreferenceStore();
        this.preferences = preferenceStore;
        ApiClient apiClient = new ApiClient(context, configuration.getAppKey(),
                configuration.getToken(), configuration.getSecret(), timeHandler, preferenceStore);

        // Build database
        AppDatabase database = Room
                .databaseBuilder(context, AppDatabase.class, MonitoringInfo.text(""))
                .fallbackToDestructiveMigration()
                .build();

        this.core = new Core(apiClient, modules, new AppDatabaseWrapper(database),
                preferenceStore, application, timeHandler);
        // Without notification text, the observer only starts and stops modules and never starts
        // the foreground service.
        observer = new ApplicationObserver(core, (serviceNotificationText == null));
    }

    private static boolean isConfigInvalid(Application application, Configuration configuration) {
        // With no config or no callback there is nowhere to report, so it fails without a message.
        // After that, only the first missing field is reported.
        if (configuration == null) {
            return true;
        }

        if (configuration.getStatusCallback() == null) {
            return true;
        }

        if (application == null) {
            configuration.getStatusCallback().onStartUpFailure(
                    "Application must not be null");
            return true;
        }

        if (configuration.getAppKey() == null) {
            configuration.getStatusCallback().onStartUpFailure(
                    "App key must not be null");
            return true;
        }

        if (configuration.getToken() == null) {
            configuration.getStatusCallback().onStartUpFailure(
                    "Token must not be null");
            return true;
        }

        if (configuration.getSecret() == null) {
            configuration.getStatusCallback().onStartUpFailure(
                    "Secret must not be null");
            return true;
        }

        return false;
    }

    private boolean addLifecycleObserver() {
        try {
            // LifecycleRegistry requires observers to be added on the main thread, hence the post.
            // True means only that the post was queued, not that it was added.
            handler.post(() ->
                    ProcessLifecycleOwner
                            .get()
                            .getLifecycle()
                            .addObserver(observer));
            return true;
        } catch (Exception e) {
            Log.e(MonitoringInfo.text(""),
                    MonitoringInfo.text(""));
            return false;
        }
    }

    void startInBackground() {
        String appKey = preferences.getPrimary(context);
        // The secondary value is what getDeviceId returns. A different app key clears it, so
        // registerDeviceIfNeeded registers the device again under the new key.
        if (appKey != null && !appKey.equals(this.appKey)) {
            preferences.clearSecondary(context);
        }
        preferences.setPrimary(context, this.appKey);

        executor.submit(() -> {
            // Each step returns true after it has already called failStartUp, which queues stop,
            // so the rest of start-up is skipped.
            if (registerDeviceIfNeeded()) return;

            if (loadSettings()) return;

            if (loadBeacons()) return;

            if (loadSurfaces()) return;

            if (!instance.addLifecycleObserver()) {
                statusCallback.onStartUpFailure("Unable to add application observer");
            }

            // Cancelling first keeps a restart from leaving duplicate jobs.
            workScheduler.cancelAll();
            workScheduler.scheduleAll(hasBeaconModule());
        });
    }

    public static boolean start(Application application, Configuration configuration) {
        if (isConfigInvalid(application, configuration)) {
            return false;
        }

        // A second start is refused until stop has run its queued cleanup and cleared the
        // instance.
        if (instance != null) {
            configuration
                    .getStatusCallback()
                    .onStartUpFailure("Crowd Connected has already started, please stop before starting again");

            return false;
        }

        // start returns true as soon as start-up is queued. Later failures arrive only through the
        // callback.
        instance = new PelveVik(application, configuration);
        instance.startInBackground();

        return true;
    }

    public void stop() {
        try {
            handler.post(() ->
                    ProcessLifecycleOwner
                            .get()
                            .getLifecycle()
                            .removeObserver(observer));

        } catch (Exception e) {
            Log.e(MonitoringInfo.text(""),
                    MonitoringInfo.text(""), e);
        }

        // Cleanup is queued behind any pending start-up or alias work. It uploads what is left and
        // stops and flushes each module before clearing the instance.
        executor.submit(() -> {
            if (instance != null) {
                core.sendObservations();

                for (Module module : modules.values()) {
                    module.stop();
                    module.flushData();
                }

                instance.workScheduler.cancelAll();
                core.getEventManager().removeAllTasks();
                core.stopForegroundService();
                instance = null;
            }
        });
    }

    public void registerPositionCallback(LocationListener locationListener) {
        core.registerPositionCallback(locationListener);
    }

    public void deregisterPositionCallback() {
        core.deregisterPositionCallback();
    }

    public void setAlias(String key, String value) {
        // Queued like start-up so that network work stays off the caller's thread.
        this.executor.submit(() -> core.setAlias(key, value));
    }

    public String getDeviceId() {
        return preferences.getSecondary(context);
    }

    public static PelveVik getInstance() {
        return instance;
    }

    protected Core getCore() {
        return core;
    }

    private void failStartUp(String errorMessage) {
        Log.e(MonitoringInfo.text(""), errorMessage);
        statusCallback.onStartUpFailure(errorMessage);
        // Called from inside an executor task, so stop's cleanup runs only after the current
        // start-up task has returned.
        stop();
    }

    private boolean loadSettings() {
        Settings settings = core
                .getAppDatabaseWrapper()
                .settingsDao()
                .get(appKey);

        // Cached settings are applied first, so modules have config even if the network call
        // fails.
        if (settings != null) {
            core.transferConfig(settings);
        }

        Settings networkSettings = core.getApi().getSettings();

        // Only network failure with no cached settings is fatal. Otherwise the network copy wins,
        // or the cached copy is saved and applied again.
        if (networkSettings == null) {
            if (settings == null) {
                failStartUp("Failed to load settings");
                return true;
            }
        } else {
            settings = networkSettings;
        }

        core.save(settings);
        core.transferConfig(settings);
        return false;
    }

    private boolean loadBeacons() {
        // Without the beacon module, beacons are neither fetched nor needed.
        if (hasBeaconModule()) {
            List<Beacon> beaconsList = core.getApi().getBeacons();

            if (beaconsList == null) {
                // Falls back to the cache only if it has rows for this app key.
                if (core.getAppDatabaseWrapper().beaconDao().count(appKey) > 0) {
                    core.transferConfig(new Beacons(
                            core.getAppDatabaseWrapper().beaconDao().getAll(appKey)));
                } else {
                    failStartUp("Failed to load beacons");
                    return true;
                }
            } else {
                Beacons beacons = new Beacons(beaconsList);
                core.save(beacons);
                core.transferConfig(beacons);
            }
        }

        return false;
    }

    private boolean loadSurfaces () {
        List<Surface> surfaceList = core.getApi().getSurfaces();

        // On network failure, uses the cached surfaces for this app key. Having none at all is
        // fatal.
        if (surfaceList == null) {
            surfaceList = core.getAppDatabaseWrapper().surfaceDao().getAll(appKey);
            if (surfaceList == null || surfaceList.isEmpty()) {
                failStartUp("Failed to load surfaces");
                return true;
            }
        }

        core.transferConfig(new Surfaces(surfaceList));
        core.save(surfaceList);

        return false;
    }

    private boolean registerDeviceIfNeeded() {
        // Registers only when no device id is stored, so after the first success the network call
        // is skipped.
        if (preferences.getSecondary(context) == null) {
            String deviceId = core.getApi().requestValue(getOsVersion(), getAppVersion(),
                    getDeviceModel());
            if (deviceId == null) {
                failStartUp("Failed to register device");
                return true;
            }

            preferences.setSecondary(context, deviceId);
        }
        return false;
    }

    private String getOsVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    private String getDeviceModel() {
        return Build.MODEL.replace(MonitoringInfo.text(""),
                MonitoringInfo.text(""));
    }

    private String getAppVersion() {
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // A missing version name or package falls back to a fixed text.
            if (pInfo.versionName != null) {
                return pInfo.versionName;
            } else {
                return MonitoringInfo.text("");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MonitoringInfo.text(""),
                    MonitoringInfo.text(""));
            return MonitoringInfo.text("");
        }
    }

    private boolean hasBeaconModule() {
        return modules.containsKey(MonitoringInfo.text(""));
    }

    /**
     * Read by PelveVikService to build the foreground notification. A null text here means Core
     * never starts that service.
     */
    String getNotificationText() {
        return serviceNotificationText;
    }

    int getNotificationIcon() {
        return serviceNotificationIcon;
    }
}
