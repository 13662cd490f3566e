/*
 * Central coordinator shared by the SDK entry point, the lifecycle observer and workers. It owns
 * the API client, the Room wrapper and the module map. It starts, stops and sends heartbeats to
 * modules, and pushes config objects (settings, beacons, surfaces) to each of them. It uploads
 * stored observations in batches and deletes the ids the server confirms. It also starts and binds
 * the foreground service. Database writes from save go through one single-thread executor, so they
 * run one at a time, in the order they were submitted.
 */
package net.pelvevik.android.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Transferable;

public final class Core {

    private LocationListener locationListener;
    private final ApiClient api;
    private final Map<String, Module> modules;
    private final EventManager eventManager;
    private final AppDatabaseWrapper database;
    private final PreferenceStore preferenceStore;
    private final Application application;
    private final TimeHandler timeHandler;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Lets startModules tell a first start from a repeat call and stops stopModules from stopping
     * modules twice.
     */
    private boolean modulesStarted = false;
    /**
     * Set before the service starts and cleared only when a bound service is told to leave the
     * foreground, so repeat calls in between do nothing.
     */
    private boolean foregroundStarted = false;
    /**
     * Starts true and is set by ApplicationObserver. transferConfig passes it on so that modules
     * can adapt config to visibility.
     */
    private boolean foreground = true;

    private PelveVikServiceConnection serviceConnection;

    public void registerPositionCallback(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public Core(ApiClient api, Map<String , Module> modules, AppDatabaseWrapper database,
         PreferenceStore preferenceStore, Application application, TimeHandler timeHandler) {
        this.api = api;
        this.modules = modules;
        this.eventManager = new EventManager();
        this.database = database;
        this.preferenceStore = preferenceStore;
        this.application = application;
        this.timeHandler = timeHandler;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public void sendBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        if (beaconBatteryLevels == null || beaconBatteryLevels.isEmpty()) {
            return;
        }

        api.uploadBeaconBatteryLevels(beaconBatteryLevels);
    }

    public void sendStoredAliases() {
        // Aliases that failed to send earlier are stored as one delimited string. Each entry is
        // split into a key and a value.
        String aliases = preferenceStore.readStoredValue(application.getApplicationContext());
        if (aliases != null) {
            boolean cleanUp = true;
            String[] aliasList = aliases.split(EventTask.text(""));
            for (String alias : aliasList) {
                String[] keyPair = alias.split(Surface.text(""));
                // sendAlias is put before && so that every alias is still sent after one fails.
                // The stored list is cleared only if all of them succeeded.
                cleanUp = api.sendAlias(keyPair[0], keyPair[1]) && cleanUp;
            }
            if (cleanUp) {
                preferenceStore.clearStored(application.getApplicationContext());
            }
        }
    }

    /**
     * Uploads positions first, then steps, Bluetooth observations and log lines. Each loop runs
     * count/500+1 times (1200 rows → 3 passes, 0 rows → 1 pass). Every pass uploads one batch and
     * deletes exactly the ids the API returns, so rows that were not acknowledged stay for the
     * next call.
     */
    public void sendObservations() {
        sendPositions();
        int stepCount = database.stepDao().count();
        for (int i = 0; i < stepCount / 500 + 1; i++) {
            List<Integer> stepsIds = api.uploadSteps(database.stepDao().getBatch());
            database.stepDao().deleteItems(stepsIds);
        }
        database.stepDao().count();
        int bluetoothObservationCount = database.bluetoothObservationDao().count();
        for (int i = 0; i < bluetoothObservationCount / 500 + 1; i++) {
            List<Integer> stepsIds = api.uploadBluetoothObservations(database.bluetoothObservationDao().getBatch());
            database.bluetoothObservationDao().deleteItems(stepsIds);
        }
        database.bluetoothObservationDao().count();
        int logLineCount = database.logLineDao().count();
        for (int i = 0; i < logLineCount / 500 + 1; i++) {
            List<Integer> logLineIds = api.uploadLogLines(database.logLineDao().getBatch());
            database.logLineDao().deleteItems(logLineIds);
        }
        database.logLineDao().count();
    }

    public void setAlias(String key, String value) {
        // If sending fails, the pair is stored so that sendStoredAliases can retry it.
        if (!api.sendAlias(key, value)) {
            preferenceStore.appendValue(application.getApplicationContext(), key, value);
        }
    }

    public void sendPositions() {
        int positionsCount = database.positionDao().count();
        for (int i = 0; i < positionsCount / 500 + 1; i++) {
            List<Integer> positionIds = api.uploadPositions(database.positionDao().getBatch());
            database.positionDao().deleteItems(positionIds);
        }
        database.positionDao().count();
    }

    public void sendMonitoringInfo() {
        // Only non-empty lists are uploaded. The send methods repeat the same check.
        for (Module module : modules.values()) {
            MonitoringInfo monitoringInfo = module.getMonitoringInfo();
            if (monitoringInfo.getBeaconBatteryLevels() != null && !monitoringInfo.getBeaconBatteryLevels().isEmpty()) {
                sendBeaconBatteryLevels(monitoringInfo.getBeaconBatteryLevels());
            }
            if (monitoringInfo.getBeaconsLastSeen() != null && !monitoringInfo.getBeaconsLastSeen().isEmpty()) {
                sendBeaconLastSeen(monitoringInfo.getBeaconsLastSeen());
            }
        }
    }

    /**
     * The first call starts every module with the context, timeHandler and this Core. Later calls,
     * for example from each onStart, only send heartbeats until stopModules resets the flag.
     */
    public void startModules() {
        if (!modulesStarted) {
            for (Module module : modules.values()) {
                module.start(application.getApplicationContext(), timeHandler, this);
            }
            modulesStarted = true;
        } else {
            for (Module module : modules.values()) {
                module.heartbeat();
            }
        }
    }

    public void stopModules() {
        if (modulesStarted) {
            for (Module module : modules.values()) {
                module.stop();
            }
            modulesStarted = false;
        }
    }

    public void startForegroundService() {
        // Creates the notification channel on API 26 and up, where notifications need a channel.
        // It then starts the service so it outlives the binding, and binds to get its instance for
        // stopForegroundService.
        if (!foregroundStarted) {
            foregroundStarted = true;
            NotificationManager notificationManager =
                    (NotificationManager) application.getSystemService(EventTask.text(""));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = EventTask.text("");
                String description = Surface.text("");
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(Surface.text(""), name, importance);
                mChannel.setDescription(description);
                notificationManager.createNotificationChannel(mChannel);
            }

            serviceConnection = new PelveVikServiceConnection();
            Intent serviceIntent = new Intent(application, PelveVikService.class);
            application.startService(serviceIntent);
            application.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public long getBTLastSeen() {
        // Returns the latest Bluetooth time of the first module with monitoring info, or 0 if none
        // has any; with 0, ApplicationObserver's `<= startTime` test always stops.
        for (Module module : modules.values()) {
            MonitoringInfo monitoringInfo = module.getMonitoringInfo();
            if (monitoringInfo != null) {
                return monitoringInfo.getLatestBt();
            }
        }
        return 0;
    }

    public void stopForegroundService() {
        // Before the service has bound, this does nothing and foregroundStarted stays true.
        if (serviceConnection != null && serviceConnection.getPelveVikService() != null) {
            foregroundStarted = false;
            serviceConnection.getPelveVikService().stopForeground(true);
        }
    }

    public ApiClient getApi() {
        return api;
    }

    public void transferConfig(Transferable object) {
        for (Module module : modules.values()) {
            module.transferConfig(object, foreground);
        }
    }

    public AppDatabaseWrapper getAppDatabaseWrapper() {
        return database;
    }

    public void sendBeaconLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
        if (beaconsLastSeen == null || beaconsLastSeen.isEmpty()) {
            return;
        }

        api.uploadBeaconsLastSeen(beaconsLastSeen);
    }

    public void save(Settings object) {
        // Runs on the executor so callers on the main thread do not touch Room.
        executor.execute(() -> database.settingsDao().insert(object));
    }

    public void save(List<Surface> surface) {
        executor.execute(() -> database.surfaceDao().insertAll(surface));
    }

    public void processPosition(Position position) {
        // Positions are dropped when nobody is registered.
        if (position == null || locationListener == null) {
            return;
        }
        locationListener.onLocation(new Location(position));
    }

    public void save(Beacons beacons) {
        executor.execute(() -> {
            // Deleting before inserting makes the stored list exactly the new one, not a merge.
            database.beaconDao().deleteAll();
            database.beaconDao().insertAll(beacons.getBeaconList());
        });
    }

    public void deregisterPositionCallback() {
        locationListener = null;
    }

    public void heartbeat() {
        for (Module module : modules.values()) {
            module.heartbeat();
        }
    }
}
