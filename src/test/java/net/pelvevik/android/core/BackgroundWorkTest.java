package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import androidx.room.Room;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import net.pelvevik.android.core.database.AppDatabase;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.ips.IPSModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The workers, the foreground service and the DAOs through AppDatabase.
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WorkerParameters params() {
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(), null, 0,
                Runnable::run, null, null, null, null);
    }

    // Without a started SDK (start never gives one here) every worker reports failure.
    @Test
    public void workersFailWithoutAStartedSdk() {
        assertNull(PelveVik.getInstance());
        assertEquals(ListenableWorker.Result.failure(), new BeaconsPollWorker(app, params()).doWork());
        assertEquals(ListenableWorker.Result.failure(), new SettingsPollWorker(app, params()).doWork());
        assertEquals(ListenableWorker.Result.failure(), new SendDataWorker(app, params()).doWork());
    }

    // Coming to the foreground starts the modules (the IPS module then ends at its native engine, see
    // PositioningTest); going to the background stops them.
    @Test
    public void lifecycleMovesTheCoreBetweenForegroundAndBackground() {
        Map<String, Module> modules = new HashMap<>();
        IPSModule ips = new IPSModule();
        modules.put(ips.getName(), ips);
        Core core = new Core(null, modules, null, null, app, new TimeHandler());
        ApplicationObserver observer = new ApplicationObserver(core, true);

        observer.onStop(null);
        assertFalse(core.isForeground());
        observer.onStart(null);
        assertTrue(core.isForeground());
        observer.onStart(null);
        observer.onStop(null);
        assertFalse(core.isForeground());
    }

    // The core asks for the notification service under a hidden (blank) name, gets none, and stops there
    // before starting the service. Started by the system, the service stays sticky without going foreground.
    @Test
    public void foregroundServiceEndsAtTheBlankServiceName() {
        Core core = new Core(null, null, null, null, app, new TimeHandler());
        assertThrows(NullPointerException.class, core::startForegroundService);
        assertNull(shadowOf(app).getNextStartedService());

        PelveVikService service = Robolectric.buildService(PelveVikService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(app, PelveVikService.class), 0, 1));
        assertNull(shadowOf(service).getLastForegroundNotification());

        PelveVikServiceConnection connection = new PelveVikServiceConnection();
        connection.onServiceConnected(null, service.onBind(new Intent()));
        assertSame(service, connection.getPelveVikService());
    }

    // The SDK's database name is blank (Room refuses it); built in memory, the blank table and column names
    // make SQLite refuse the first table, so every DAO call fails.
    @Test
    public void daosEndAtTheBlankTableAndColumnNames() {
        AppDatabaseWrapper database = new AppDatabaseWrapper(
                Room.inMemoryDatabaseBuilder(app, AppDatabase.class).allowMainThreadQueries().build());
        SQLiteException refused = assertThrows(SQLiteException.class, () -> database.stepDao().count());
        assertEquals(true, refused.getMessage().contains("duplicate column name"));
        assertThrows(SQLiteException.class, () -> database.settingsDao().get("app-key"));
    }
}
