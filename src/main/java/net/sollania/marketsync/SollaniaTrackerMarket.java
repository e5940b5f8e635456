/*
 * Wires the market sync into the Fabric server lifecycle. Configuration is read once at mod init.
 * The watcher starts after the server has started, and only if the loaded config left sync
 * enabled. It stops when the server begins shutting down.
 */
package net.sollania.marketsync;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.sollania.marketsync.config.SyncConfig;
import net.sollania.marketsync.watch.MarketDataWatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sollania-tracker-market — surveille les données du marché et les pousse
 * vers Supabase (côté serveur uniquement).
 */
public class SollaniaTrackerMarket implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("sollania-tracker-market");

    private final MarketDataWatcher watcher = new MarketDataWatcher();

    @Override
    public void onInitialize() {
        // This must run before the SERVER_STARTED callback reads isEnabled. A missing or
        // unreadable config leaves enabled false, so the watcher never starts.
        SyncConfig.load();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (SyncConfig.isEnabled()) {
                watcher.start(server.method_30611());
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> watcher.stop());
    }
}
