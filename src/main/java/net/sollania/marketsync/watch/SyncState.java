package net.sollania.marketsync.watch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.sollania.marketsync.SollaniaTrackerMarket;

/**
 * Persists the timestamp of the last synced sale so a server restart resumes
 * where it left off. Stored in its own state.json file under the config directory.
 */
public class SyncState {
    /**
     * Fixed location under the Fabric config directory, separate from the market data file.
     */
    private static final Path STATE_FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("sollania-tracker-market").resolve("state.json");

    /**
     * Zero makes every sale with a positive timestamp count as new, which means a full backfill.
     */
    private long lastSyncedSaleTimestamp = 0L;

    /**
     * Never throws. A missing file or missing field keeps 0.
     */
    public static SyncState load() {
        SyncState state = new SyncState();
        try {
            if (Files.exists(STATE_FILE)) {
                JsonObject root = JsonParser.parseString(Files.readString(STATE_FILE, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.has("lastSyncedSaleTimestamp")) {
                    state.lastSyncedSaleTimestamp = root.get("lastSyncedSaleTimestamp").getAsLong();
                }
            }
        } catch (Exception e) {
            // Corrupt or unreadable => start from zero, which simply triggers a full backfill.
            SollaniaTrackerMarket.LOGGER.warn("[MarketSync] Impossible de lire state.json, on repart de zéro (backfill complet) : {}", e.toString());
        }
        return state;
    }

    /**
     * A failed write is only logged. The value stays in memory for this session but is lost on
     * restart.
     */
    public void save() {
        try {
            Files.createDirectories(STATE_FILE.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("lastSyncedSaleTimestamp", lastSyncedSaleTimestamp);
            // Rewrites the whole file with the single field.
            Files.writeString(STATE_FILE, root.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SollaniaTrackerMarket.LOGGER.warn("[MarketSync] Impossible d'écrire state.json : {}", e.toString());
        }
    }

    public long getLastSyncedSaleTimestamp() {
        return lastSyncedSaleTimestamp;
    }

    public void setLastSyncedSaleTimestamp(long ts) {
        this.lastSyncedSaleTimestamp = ts;
    }
}
