/*
 * Downloads a venue and universe for offline use, keeps the copy current and removes it again.
 * Downloads, updates and removals are queued on one single-thread executor, so they run one at a
 * time in submission order. checkForUpdate and the region lookups run on the caller's thread
 * instead. A download first makes sure a Mapbox offline region exists. It then fetches venue
 * content, places, metadata and geojsons, downloads and unzips changed layers into a temporary
 * directory, rewrites the local store and copies the layers into place. Progress, success and
 * failure are posted to the listener on the main looper.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineManager {

    /**
     * One worker thread. Queued tasks never overlap, which gives each run sole use of the fixed
     * layers_tmp and layers_zip directories.
     */
    private ExecutorService executor;
    private Context context;
    private LocalStore offlineStore;
    private String styleUrl;
    private OfflineRemoteApi remoteApi;
    /**
     * Asynchronous change check used only by checkForUpdate. Downloads use the blocking check on
     * remoteApi instead.
     */
    private HttpPellatroApi updateChecker;

    /**
     * The local store and the asynchronous checker come from the shared API instance, while the
     * blocking remote API is built here from the same configuration.
     */
    public OfflineManager(PellatroConfiguration configuration) {
        this.context = configuration.getContext();
        this.styleUrl = configuration.getStyleUrl();
        // The cast throws ClassCastException if the factory returns any other PellatroApi
        // implementation.
        PellatroApiImpl api = (PellatroApiImpl) PellatroApiFactory.getApi(configuration);
        this.offlineStore = api.getLocalStore();
        this.updateChecker = api.getRemoteApi();
        this.remoteApi = new OfflineRemoteApi(configuration);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Check if the downloaded data of the venue is different from the data on the server.
     * @param region OfflineRegion to check
     * @param callback callback to return result
     */
    public void checkForUpdate(OfflineRegion region, final CheckForUpdateCallback callback) {
        // Reads the store's last-update time for this venue and universe and passes it to the
        // server-side change check.
        long lastUpdate = offlineStore.getLastUpdate(region.getVenue().getId(), region.getUniverse().getId());
        updateChecker.hasChanged(region.getVenue(), region.getUniverse(), lastUpdate, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                callback.isUpdateAvailable(result);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed check is reported the same way as "no change", so callers cannot tell a
                // failure from an up-to-date region.
                callback.isUpdateAvailable(false);
            }
        });
    }

    /**
     * Download a venue at Pellatro zoom level 16 to 23
     * @param venue Venue to download
     * @param universe Universe of the Venue to download
     * @param listener Listener to check progress, failure and success
     */
    public void downloadData(Venue venue, Universe universe, DownloadTaskListener listener) {
        // With the fixed 16 to 23 range, an already stored region that has other zooms makes the
        // task fail instead of being overwritten.
        executor.submit(() -> downloadRegion(venue, universe, 16, 23, listener));
    }

    /**
     * Get the offline region of a venue with a given universe
     * @param venue The venue
     * @param universe The universe
     * @return Null if the venue is not downloaded. Downloaded region otherwise.
     */
    public OfflineRegion getOfflineRegion(Venue venue, Universe universe) {
        return offlineStore.getOfflineRegion(venue.getId(), universe.getId());
    }


    /**
     * Get all the downloaded venues.
     */
    public List<OfflineRegion> getOfflineRegions() {
        return offlineStore.getOfflineRegions();
    }

    /**
     * Check if a offline region is downloaded
     * @param venue Venue
     * @param universe Universe
     * @return true if the OfflineRegion is downloaded. False otherwise
     */
    public boolean hasOfflineRegion(Venue venue, Universe universe) {
        return getOfflineRegion(venue, universe) != null;
    }

    /**
     * Remove all venue, places and layers associated with this region.
     */
    public void removeData(OfflineRegion region, RemoveDataCallback callback) {
        // This runs on the executor, so it is ordered with queued downloads.
        executor.submit(() -> {
            // Delete layer file
            for (Layer layer : offlineStore.getLayers(region.getVenue().getId(), region.getUniverse().getId())) {
                // Each layer's files are deleted by id before the store records for the venue and
                // region are removed.
                LayerStorage.deleteLayer(context, layer.getId());
            }
            offlineStore.removeVenueData(region.getVenue().getId(), region.getUniverse().getId(), true);
            offlineStore.removeOfflineRegion(region.getVenue().getId(), region.getUniverse().getId());
            // The callback is posted only if both store removals return normally.
            new Handler(Looper.getMainLooper()).post(callback::onDataRemoved);
        });
    }

    /**
     * Update a downloaded region.
     */
    public void updateData(OfflineRegion region, DownloadTaskListener listener) {
        // Reuses the region's own zoom range, so the stored-region check in downloadRegion
        // matches. An unchanged venue then ends in an immediate success.
        executor.submit(() -> downloadRegion(region.getVenue(), region.getUniverse(), region.getMinZoom(), region.getMaxZoom(), listener));
    }

    /**
     * Blocking call made on the executor thread. Any OfflineException from the remote check
     * propagates and fails the whole download.
     */
    private boolean needsUpdate(OfflineRegion region) throws OfflineException {
        long lastUpdate = offlineStore.getLastUpdate(region.getVenue().getId(), region.getUniverse().getId());
        return remoteApi.hasVenueChanged(region.getVenue(), region.getUniverse(), lastUpdate);
    }

    /**
     * Download a venue with custom zoom parameters.
     */
    public void downloadData(final Venue venue, final Universe universe, int minZoom, int maxZoom, DownloadTaskListener listener) {
        executor.submit(() -> downloadRegion(venue, universe, minZoom, maxZoom, listener));
    }

    /**
     * Both directory paths end with a slash, so the names from list() are appended directly.
     * File.list returns null when tmpDir is missing or unreadable, and that case becomes an
     * OfflineException. Only the top-level entries of tmpDir are handed to FileUtils.copy.
     */
    private void copyTemporaryLayers(String tmpDir, String layerDir) throws OfflineException {

        try {
            String[] files = new File(tmpDir).list();
            if(files == null) {
                throw new OfflineException("Fail to copy temporary layers", new Throwable("No files found"));
            }
            for (String file : files) {
                FileUtils.copy(new File(tmpDir + file), new File(layerDir + file));
            }
        } catch (IOException e) {
            throw new OfflineException("Fail to copy temporary layers", e);
        }
    }

    /**
     * The result of mkdir is ignored. It is false when the directory already exists, which is the
     * usual case after the first run.
     */
    private String getLayersDirectory(Context context) {
        String layerDir = context.getFilesDir() + "/layers/";
        File layerDirectory = new File(layerDir);
        layerDirectory.mkdir();
        return layerDir;
    }

    /**
     * A stored layer counts as obsolete unless the new content has a layer with the same id and an
     * equal, non-null tiles URL template. Example: stored A(t1), B(t2) against new A(t1), B(t3)
     * gives [B]. A stored layer missing from the new list is also obsolete. It reads the stored
     * layers, so it runs before the store is rewritten.
     */
    private List<Layer> getObsoleteLayers(Venue venue, Universe universe, JSONObject venueContent) throws OfflineException {
        List<Layer> layers;
        try {
            List<Layer> currentLayers = offlineStore.getLayers(venue.getId(), universe.getId());
            List<Layer> updatedLayers = Parser.parseLayers(venueContent.getJSONArray("layers"));
            layers = new LinkedList<>();
            for (Layer layer : currentLayers) {
                boolean keep = true;
                for (Layer updatedLayer : updatedLayers) {
                    if(layer.getId().equals(updatedLayer.getId())) {
                        if(updatedLayer.getTilesUrlTemplate() != null && updatedLayer.getTilesUrlTemplate().equals(layer.getTilesUrlTemplate())) {
                            keep = false;
                        }
                    }
                }
                if(keep) {
                    layers.add(layer);
                }
            }
        } catch (JSONException e) {
            throw new OfflineException("Fail to extract layer from response", e);
        }

        return layers;

    }

    /**
     * Runs on the executor thread and blocks through every network step. All downloads finish
     * before the local store is touched, so a failure while fetching leaves the previously stored
     * region as it was.
     */
    private void downloadRegion(final Venue venue, final Universe universe, int minZoom, int maxZoom, final DownloadTaskListener listener) {
        OfflineRegion region = new OfflineRegion(venue, universe, minZoom, maxZoom);
        String tmpDir = null;
        JSONObject venueContent;
        List<Layer> newLayers;
        JSONArray places;
        JSONObject venueMetadata;
        JSONArray venueGeojsons;
        List<Layer> oldLayers;
        final ProgressState progressState = new ProgressState();
        // These directories are fixed paths shared by every run. The single executor keeps runs
        // apart, and the finally block deletes the zip and tmp directories.
        String zipDir = getZipDirectory(context);
        tmpDir = getTmpDirectory(context);
        String layersDir = getLayersDirectory(context);

        try {
            downloadMapboxResources();

            // An existing region with the same zoom range is refreshed only when the server
            // reports a change. A different zoom range is refused rather than merged.
            OfflineRegion inDbRegion = offlineStore.getOfflineRegion(venue.getId(), universe.getId());
            if (inDbRegion != null) {
                if (inDbRegion.getMinZoom() == minZoom && inDbRegion.getMaxZoom() == maxZoom) {
                    boolean needsUpdate = needsUpdate(region);

                    if (!needsUpdate) {
                        // On this path and the zoom-mismatch path, the result is posted to the
                        // main looper.
                        notifySuccess(inDbRegion, listener);
                        return;
                    };
                } else {
                    notifyFailure(region, new OfflineException("This offline region already exist with different zoom properties. Please remove the old one before downloading the new one.", new Throwable("Offline region already exists")), listener);
                    return;
                }
            }

            // The four fetch steps add 30 + 30 + 10 + 30 = 100 to fetchProgress.
            venueContent = remoteApi.downloadVenueContent(venue, universe);
            progressState.fetchProgress += 30;
            notifyProgress(region, progressState, listener);

            places = remoteApi.getAllVenuePlaces(venue, universe);
            progressState.fetchProgress += 30;
            notifyProgress(region, progressState, listener);

            venueMetadata = remoteApi.downloadVenueMetadata(venue);
            progressState.fetchProgress += 10;
            notifyProgress(region, progressState, listener);

            // Geojsons are requested for the floors that the metadata lists for this universe, so
            // the metadata must be fetched first.
            venueGeojsons = remoteApi.downloadVenueGeojsons(venue, universe, getFloors(universe, venueMetadata));
            progressState.fetchProgress += 30;
            notifyProgress(region, progressState, listener);

            // With stored A(t1), B(t2) and new A(t1), B(t3), C(t4), only B and C are downloaded,
            // and only the old B is deleted later.
            newLayers = getNewLayers(venue, universe, venueContent);
            oldLayers = getObsoleteLayers(venue, universe, venueContent);

            // The callback overwrites downloadProgress with the reported percent rather than
            // adding to it.
            List<String> layerFiles = remoteApi.downloadLayerZips(context, newLayers, minZoom, maxZoom, percent -> {
                progressState.downloadProgress = percent;
                notifyProgress(region, progressState, listener);
            });
            unzipLayers(layerFiles, tmpDir);
            progressState.storageProgress += 20;
            notifyProgress(region, progressState, listener);

            // From here on the local store changes. The old venue data is cleared before the new
            // region, content, places and metadata are saved.
            offlineStore.removeVenueData(venue.getId(), universe.getId(), true);
            progressState.storageProgress += 10;
            notifyProgress(region, progressState, listener);
            offlineStore.saveOfflineRegion(region.getVenue().getId(), region.getUniverse().getId(), region.getMinZoom(), region.getMaxZoom(), new Date().getTime());
            progressState.storageProgress += 10;
            notifyProgress(region, progressState, listener);
            offlineStore.saveVenueContent(region, venueContent, true);
            progressState.storageProgress += 10;
            notifyProgress(region, progressState, listener);

            offlineStore.savePlaces(venue.getId(), universe.getId(), places);
            progressState.storageProgress += 10;
            notifyProgress(region, progressState, listener);

            offlineStore.saveVenueMetadata(venueMetadata, venueGeojsons);
            progressState.storageProgress += 10;
            notifyProgress(region, progressState, listener);
            // Deletion runs before copyTemporaryLayers, which writes into the same layers
            // directory. In the reverse order, a replaced layer's path could be removed after its
            // new files arrive.
            deleteTileFiles(oldLayers);

            progressState.storageProgress += 10;
            notifyProgress(region, progressState, listener);

            copyTemporaryLayers(tmpDir, layersDir);
            // Storage steps add 20 + 10 + 10 + 10 + 10 + 10 + 10 + 30 = 110. With full fetch and
            // download, the weighted sum is 20 + 70 + 11 = 101, which notifyProgress caps at 100.
            progressState.storageProgress += 30;
            notifyProgress(region, progressState, listener);

            notifySuccess(region, listener);
        } catch (OfflineException | JSONException e) {
            // The caught exception is kept as the cause. Other exception
            // types are not caught here.
            notifyFailure(region, new OfflineException("Fail to download offline region " + region, e), listener);
        } finally {
            // Reached on every exit from the try block, including the early returns above.
            cleanupDirectories(zipDir, tmpDir);
        }
    }

    /**
     * Each notifier posts through a new Handler on the main looper, so listener calls run on the
     * main thread in the order they were posted.
     */
    private void notifySuccess(OfflineRegion region, DownloadTaskListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(region));
    }

    private void notifyFailure(OfflineRegion region, OfflineException e, DownloadTaskListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFailure(region, e));
    }

    private void notifyProgress(OfflineRegion region, final ProgressState progressState, DownloadTaskListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The fields are read when the posted task runs, not when it was posted, so a report
            // may already include later steps. Example with weights 0.2, 0.7 and 0.1: fetch 100,
            // download 40 and storage 0 give 20 + 28 + 0 = 48.
            int progress = (int) (progressState.fetchProgress * 0.2 + progressState.downloadProgress * 0.7 + progressState.storageProgress * 0.1);
            progress = Math.min(progress, 100);
            listener.onProgress(region, progress);
        });
    }

    /**
     * Deletes both directories as a whole. The getters create them again at the start of the next
     * run.
     */
    private void cleanupDirectories(String zipDir, String tmpDir) {
        FileUtils.delete(new File(zipDir));
        FileUtils.delete(new File(tmpDir));
    }

    /**
     * Only layers of type "Tiles" have a folder removed, at files/layers/<id>, the same base
     * directory that getLayersDirectory returns.
     */
    private void deleteTileFiles(List<Layer> oldLayers) {
        for ( Layer layer : oldLayers) {
            if(layer.getType().equals("Tiles")) {
                String path = context.getFilesDir() + "/layers/" + layer.getId();
                FileUtils.delete(new File(path));
            }
        }
    }

    private String getTmpDirectory(Context context) {
        // File.mkdir creates only the last path element. That is enough here because
        // Context.getFilesDir returns a directory that already exists.
        String tmpDir = context.getFilesDir() + "/layers_tmp/";
        File tmpDirectory = new File(tmpDir);
        tmpDirectory.mkdir();
        return tmpDir;
    }

    private String getZipDirectory(Context context) {
        String zipDir = context.getFilesDir() + "/layers_zip/";
        File zipDirectory = new File(zipDir);
        zipDirectory.mkdir();
        return zipDir;
    }

    /**
     * Each archive is extracted into tmpDir and deleted right after. Catching Exception turns
     * runtime failures from unzipping into an OfflineException, so they reach the listener's
     * onFailure.
     */
    private void unzipLayers(List<String> layerFiles, String tmpDir) throws OfflineException {
        try {
            for (String zipFile : layerFiles) {
                FileUtils.unzip(zipFile, tmpDir);
                FileUtils.delete(new File(zipFile));
            }
        } catch (Exception e) {
            throw new OfflineException("Fail to unzip layer file", e);
        }
    }

    /**
     * Round-trips the metadata through its string form to reuse the venue metadata parser, then
     * picks the floors keyed by this universe's id.
     */
    private List<Floor> getFloors(Universe universe, JSONObject metadata) throws OfflineException {
        List<Floor> floors = null;
        try {
            VenueMetadata venueMetadata = VenueResponseParser.parseVenueMetadata(metadata.toString());
            floors = venueMetadata.getFloorsByUniverseId().get(universe.getId());
        } catch (JSONException e) {
            throw new OfflineException("Fail to retrieve floor in metadata", e);
        }

        return floors;
    }

    /**
     * Same comparison as getObsoleteLayers with the roles swapped. A layer from the new content is
     * downloaded unless a stored layer has the same id and an equal tiles URL template. A new
     * layer whose template is null is therefore always downloaded.
     */
    private List<Layer> getNewLayers(Venue venue, Universe universe, JSONObject venueContent) throws OfflineException {
        List<Layer> currentLayers;
        List<Layer> newLayers;
        try {
            currentLayers = offlineStore.getLayers(venue.getId(), universe.getId());
            newLayers = new LinkedList<>();
            for (Layer layer : Parser.parseLayers(venueContent.getJSONArray("layers"))) {
                boolean shouldDownload = true;
                for (Layer venueLayer : currentLayers) {
                    if (venueLayer.getId().equals(layer.getId())) {
                        if (layer.getTilesUrlTemplate() != null && layer.getTilesUrlTemplate().equals(venueLayer.getTilesUrlTemplate())) {
                            shouldDownload = false;
                        }
                    }
                }
                if (shouldDownload) {
                    newLayers.add(layer);
                }
            }

        } catch (JSONException e) {
            throw new OfflineException("Fail to extract layer from response", e);
        }

        return newLayers;
    }

    /**
     * Blocks the calling thread until the Mapbox check, and the world-region creation when needed,
     * report back. It must not run on the thread that delivers those Mapbox callbacks, or the wait
     * would never end.
     */
    private void downloadMapboxResources() throws OfflineException {
        final Object lock = new Object();
        final AtomicBoolean downloadComplete = new AtomicBoolean(false);
        final AtomicReference<OfflineException> downloadException = new AtomicReference<>();
        checkMapboxRegionsEmpty(isEmpty -> {

            if(isEmpty) {
                createWorldRegion(new MapboxDownloadCallback() {
                    @Override
                    public void onComplete() {
                        synchronized (lock) {
                            downloadComplete.set(true);
                            lock.notifyAll();
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        synchronized (lock) {
                            downloadException.set(new OfflineException("Failed to download mapbox data", e));
                            downloadComplete.set(true);
                            lock.notifyAll();
                        }
                    }
                });
            } else {
                synchronized (lock) {
                    downloadComplete.set(true);
                    lock.notifyAll();
                }
            }

        });
        synchronized (lock) {
            // The loop rechecks the flag, so a callback that finishes before the wait starts is
            // not missed and spurious wakeups are ignored. An interrupt is printed and waiting
            // resumes.
            while (!downloadComplete.get()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // An error from region creation is rethrown here on the waiting thread, which fails
        // downloadRegion.
        if (downloadException.get() != null) {
            throw downloadException.get();
        }
    }

    /**
     * Reports empty when Mapbox has no offline regions or when listing fails, so a listing error
     * leads to creating the world region. Any existing region counts as not empty, whatever area
     * it covers.
     */
    private void checkMapboxRegionsEmpty(RegionsCheckCallback callback) {
        com.mapbox.mapboxsdk.offline.OfflineManager mapboxOfflineManager = com.mapbox.mapboxsdk.offline.OfflineManager.getInstance(context);
        mapboxOfflineManager.listOfflineRegions(new com.mapbox.mapboxsdk.offline.OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(com.mapbox.mapboxsdk.offline.OfflineRegion[] offlineRegions) {
                if(offlineRegions != null && offlineRegions.length > 0) {
                    callback.onResult(false);
                } else {
                    callback.onResult(true);
                }
            }

            @Override
            public void onError(String error) {
                callback.onResult(true);
            }
        });
    }

    /**
     * Result of checkMapboxRegionsEmpty. True means a world region is created.
     */
    private interface RegionsCheckCallback {

        void onResult(boolean isEmpty);
    }

    private void createWorldRegion(MapboxDownloadCallback callback) {
        com.mapbox.mapboxsdk.offline.OfflineManager mapboxOfflineManager = com.mapbox.mapboxsdk.offline.OfflineManager.getInstance(context);

        LatLngBounds worldBounds = new LatLngBounds.Builder()
            .include(new LatLng(-90, -180))
            .include(new LatLng(90, 180))
            .build();

        // Covers the whole world at zoom 0 only, since min and max are both 0. It uses the
        // configured style URL and the device's screen density.
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(styleUrl, worldBounds, 0, 0, context.getResources().getDisplayMetrics().density);

        byte[] metadata = null;

        // If building the JSON fails, metadata stays null and is passed to createOfflineRegion as
        // is.
        try {
            JSONObject jsonMetadata = new JSONObject();
            jsonMetadata.put("region_name", "world");
            String json = jsonMetadata.toString();
            metadata = json.getBytes(Charset.defaultCharset());
        } catch (Exception ignored) {}

        final AtomicBoolean wasDownloadSuccessful = new AtomicBoolean(false);
        final AtomicBoolean isCallbackSent = new AtomicBoolean(false);

        mapboxOfflineManager.createOfflineRegion(definition, metadata, new RegionCreateCallback(this, isCallbackSent, callback, wasDownloadSuccessful));

    }

    /**
     * downloadMapboxResources waits until one of these two methods sets its completion flag.
     */
    interface MapboxDownloadCallback {
        void onComplete();
        void onError(Exception e);
    }

    /**
     * Receives false both when no change is reported and when the check fails.
     */
    public interface CheckForUpdateCallback {
        void isUpdateAvailable(boolean isAvailable);
    }

    /**
     * All three methods are delivered on the main thread. onProgress values are capped at 100 but
     * are computed from shared state at delivery time.
     */
    public interface DownloadTaskListener {
        void onSuccess(OfflineRegion region);
        void onProgress(OfflineRegion region, int progress);
        void onFailure(OfflineRegion region, OfflineException e);
    }

    /**
     * Written by the executor thread and read by the main-thread progress tasks. fetchProgress
     * totals 100, storageProgress totals 110, and downloadProgress holds the latest reported
     * percent.
     */
    private class ProgressState {
        public int fetchProgress = 0;
        public int downloadProgress = 0;
        public int storageProgress = 0;
    }

    public interface RemoveDataCallback {
        void onDataRemoved();
    }
}
