/*
 * Keeps the remote store in step with the market data file by rescanning it and pushing the
 * differences. start loads the persisted sale watermark, scans once on the caller's thread, then
 * either polls on a fixed delay or watches the file's directory and schedules debounced scans.
 * Every later scan runs on the single executor thread, so knownListings, primed and state are only
 * touched there after the first scan. Each scan inserts sales newer than the watermark, upserts
 * listings not seen before, and closes vanished listings as sold or cancelled.
 */
package net.sollania.marketsync.watch;

import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.sollania.marketsync.SollaniaTrackerMarket;
import net.sollania.marketsync.config.SyncConfig;
import net.sollania.marketsync.model.ListingSnapshot;
import net.sollania.marketsync.model.SaleSnapshot;
import net.sollania.marketsync.supabase.SupabaseClient;
import net.minecraft.class_5455;

public class MarketDataWatcher {

    /**
     * One daemon thread serialises all scheduled scans and does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sollania-tracker-market-watcher");
        t.setDaemon(true);
        return t;
    });

    private class_5455 registryLookup;
    private Path dataFile;
    private SyncState state;
    /**
     * Listings from the last successful scan, keyed by synthetic id; the baseline for spotting
     * added and removed listings.
     */
    private Map<UUID, ListingSnapshot> knownListings = new HashMap<>();
    /**
     * Stays false until a scan completes, so a failing first scan leaves the next one to push
     * every listing again.
     */
    private boolean primed = false;

    private WatchService watchService;
    private ScheduledFuture<?> debounceTask;
    private Thread watchThread;

    public void start(class_5455 registryLookup) {
        this.registryLookup = registryLookup;
        this.dataFile = SyncConfig.getMarketDataPath();
        this.state = SyncState.load();

        // The initial scan sets the baseline before any scheduled scan can run.
        scanNow();

        if (SyncConfig.isPollingMode()) {
            // Fixed delay counts from the end of the previous scan, so scans never overlap.
            executor.scheduleWithFixedDelay(this::scanNow,
                    SyncConfig.getPollingIntervalSeconds(),
                    SyncConfig.getPollingIntervalSeconds(),
                    TimeUnit.SECONDS);
            SollaniaTrackerMarket.LOGGER.info("[MarketSync] Mode polling actif (toutes les {}s).", SyncConfig.getPollingIntervalSeconds());
        } else {
            startWatchService();
        }
    }

    public void stop() {
        try {
            // Closing the watch service makes the blocked take() throw
            // ClosedWatchServiceException, ending watchLoop.
            if (watchService != null) watchService.close();
        } catch (Exception ignored) {}
        if (watchThread != null) watchThread.interrupt();
        // Cancels pending debounced or periodic scans and interrupts one in progress.
        executor.shutdownNow();
    }

    private void startWatchService() {
        try {
            // WatchService registers directories, so the parent is watched and events are filtered
            // by file name.
            Path dir = dataFile.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            watchService = FileSystems.getDefault().newWatchService();
            dir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
            watchThread = new Thread(this::watchLoop, "sollania-tracker-market-fswatch");
            watchThread.setDaemon(true);
            watchThread.start();
            SollaniaTrackerMarket.LOGGER.info("[MarketSync] Mode instant actif (WatchService sur {}).", dir);
        } catch (Exception e) {
            // The fallback uses a fixed 15 s interval, not the configured polling interval.
            SollaniaTrackerMarket.LOGGER.error("[MarketSync] Impossible de démarrer le WatchService, bascule en polling 15s.", e);
            executor.scheduleWithFixedDelay(this::scanNow, 15, 15, TimeUnit.SECONDS);
        }
    }

    private void watchLoop() {
        String targetName = dataFile.getFileName().toString();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                WatchKey key = watchService.take();
                boolean relevant = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    Object ctx = event.context();
                    if (ctx != null && ctx.toString().equals(targetName)) relevant = true;
                }
                // Without reset the key stops delivering further events.
                key.reset();
                if (relevant) {
                    // Each relevant event replaces the pending scan, so a burst of writes closer
                    // together than the debounce delay yields one scan after the last write;
                    // cancel(false) lets a scan already running finish.
                    if (debounceTask != null) debounceTask.cancel(false);
                    debounceTask = executor.schedule(this::scanNow, SyncConfig.getDebounceMs(), TimeUnit.MILLISECONDS);
                }
            }
        } catch (ClosedWatchServiceException e) {
            // Normal shutdown.
        } catch (InterruptedException e) {
            // Normal shutdown.
        }
    }

    private void scanNow() {
        try {
            MarketDataParser.Snapshot snapshot = MarketDataParser.parse(dataFile, registryLookup);
            SupabaseClient client = SupabaseClient.getInstance();

            // Listings with the same synthetic id collapse into one entry, the later one winning.
            Map<UUID, ListingSnapshot> currentListings = new HashMap<>();
            for (ListingSnapshot listing : snapshot.listings()) {
                currentListings.put(listing.syntheticId(), listing);
            }

            // Kept apart because the watermark may advance during this run, while the close
            // matching below must use the value from before it.
            long syncedBeforeThisRun = state.getLastSyncedSaleTimestamp();
            long maxTimestampThisRun = state.getLastSyncedSaleTimestamp();
            boolean anySale = false;
            for (SaleSnapshot sale : snapshot.sales()) {
                // Strictly greater: with a watermark of 1000, sales at 900 and 1000 are skipped,
                // 1200 is inserted and becomes the new watermark. If an insert throws, the
                // watermark is not saved and this batch is sent again next scan.
                if (sale.timestamp() > state.getLastSyncedSaleTimestamp()) {
                    client.insertTransaction(sale);
                    if (sale.timestamp() > maxTimestampThisRun) maxTimestampThisRun = sale.timestamp();
                    anySale = true;
                }
            }
            if (anySale) {
                state.setLastSyncedSaleTimestamp(maxTimestampThisRun);
                state.save();
            }

            // With no baseline nothing can be judged removed, so only upserts happen.
            if (!primed) {
                // First run: push every listing currently present as active.
                for (ListingSnapshot listing : currentListings.values()) {
                    client.upsertListing(listing);
                }
                primed = true;
            } else {
                for (ListingSnapshot listing : currentListings.values()) {
                    // Listings already known are not sent again.
                    if (!knownListings.containsKey(listing.syntheticId())) {
                        client.upsertListing(listing);
                    }
                }
                for (ListingSnapshot previous : knownListings.values()) {
                    if (!currentListings.containsKey(previous.syntheticId())) {
                        // Only sales new since the last scan can have closed it; an older sale of
                        // the same kind was another listing's. With no such sale it counts as
                        // cancelled.
                        boolean matchedBySale = snapshot.sales().stream().anyMatch(s ->
                            s.timestamp() > syncedBeforeThisRun
                                && s.sellerUuid().equals(previous.sellerUuid())
                                && s.itemId().equals(previous.itemId())
                                && s.itemCount() == previous.itemCount()
                                && s.price() == previous.price()
                                && s.currency().equals(previous.currency()));
                        // A vanished listing for 16 of an item at 100 coins is "sold" only if a
                        // sale newer than the old watermark has the same seller, item id, count,
                        // price and currency.
                        client.closeListing(previous.syntheticId(), matchedBySale ? "sold" : "cancelled");
                    }
                }
            }
            // Replaced only after the run succeeds; an exception keeps the old baseline so the
            // next scan detects the same changes again.
            knownListings = currentListings;
        } catch (Exception e) {
            // Caught so the fixed-delay schedule keeps running, since a task that throws gets no
            // further runs.
            SollaniaTrackerMarket.LOGGER.error("[MarketSync] Échec de lecture/traitement de {}", dataFile, e);
        }
    }
}
