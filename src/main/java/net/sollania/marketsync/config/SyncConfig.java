/*
 * Holds the mod's settings as static fields read from a JSON file in the Fabric config directory,
 * with the field initializers serving as defaults. On first run, load() writes that file with
 * defaults and returns with sync off. Otherwise it overwrites each field present in the file, then
 * forces enabled to false when the URL or key is unusable or reading fails. The getters return the
 * initial values until load() has run, so load() must be called first.
 */
package net.sollania.marketsync.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.sollania.marketsync.SollaniaTrackerMarket;

public class SyncConfig {

    /**
     * Resolves to <config dir>/sollania-tracker-market/config.json and is computed once, when the
     * class is first loaded.
     */
    private static final Path CONFIG_FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("sollania-tracker-market")
            .resolve("config.json");

    private static String supabaseUrl = "";
    private static String supabaseServiceRoleKey = "";
    /**
     * Starts false and is set true only by load(), and only after the URL and key checks below
     * pass.
     */
    private static boolean enabled = false;
    private static String marketDataPath = "config/marketplace/data.json";
    private static String watchMode = "instant";
    private static int pollingIntervalSeconds = 15;
    private static int debounceMs = 500;
    private static boolean logSuccessfulSync = true;
    private static String listingsTable = "market_listings";
    private static String transactionsTable = "market_transactions";

    public static void load() {
        try {
            // On first run, load() creates the directory and a default file and returns early.
            // Sync stays disabled and every other field keeps its initial value until the next
            // load().
            if (!Files.exists(CONFIG_FILE)) {
                Files.createDirectories(CONFIG_FILE.getParent());
                writeDefaults();
                SollaniaTrackerMarket.LOGGER.warn(
                        "[MarketSync] config/sollania-tracker-market/config.json cr\u00e9\u00e9 \u2014 "
                                + "renseigne supabaseUrl/supabaseServiceRoleKey et passe enabled \u00e0 true.");
                return;
            }

            // A root that is not a JSON object, or a value of the wrong type, throws here or in
            // the reads below. The catch then sets enabled to false, but fields already assigned
            // keep their new values.
            JsonObject root = JsonParser.parseString(Files.readString(CONFIG_FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            supabaseUrl = getString(root, "supabaseUrl", supabaseUrl);
            supabaseServiceRoleKey = getString(root, "supabaseServiceRoleKey", supabaseServiceRoleKey);
            // enabled needs an explicit true in the file, and an absent key means false.
            // logSuccessfulSync works the other way and counts as true when absent.
            enabled = root.has("enabled") && root.get("enabled").getAsBoolean();
            marketDataPath = getString(root, "marketDataPath", marketDataPath);
            watchMode = getString(root, "watchMode", watchMode);
            pollingIntervalSeconds = root.has("pollingIntervalSeconds")
                    ? root.get("pollingIntervalSeconds").getAsInt() : pollingIntervalSeconds;
            debounceMs = root.has("debounceMs") ? root.get("debounceMs").getAsInt() : debounceMs;
            logSuccessfulSync = !root.has("logSuccessfulSync") || root.get("logSuccessfulSync").getAsBoolean();
            listingsTable = getString(root, "listingsTable", listingsTable);
            transactionsTable = getString(root, "transactionsTable", transactionsTable);

            // writeDefaults writes a URL containing this same substring. A default file whose only
            // edit is enabled=true is therefore still switched off, as is one with a blank URL or
            // key.
            if (enabled && (supabaseUrl.isBlank() || supabaseServiceRoleKey.isBlank()
                    || supabaseUrl.contains("xxxxxxxxxxxx"))) {
                SollaniaTrackerMarket.LOGGER.warn(
                        "[MarketSync] Synchronisation activ\u00e9e mais supabaseUrl/supabaseServiceRoleKey "
                                + "incomplets \u2014 d\u00e9sactiv\u00e9e.");
                enabled = false;
            }

            if (enabled) {
                SollaniaTrackerMarket.LOGGER.info(
                        "[MarketSync] Synchronisation ACTIV\u00c9E vers {} (mode {}, fichier surveill\u00e9 : {})",
                        supabaseUrl, watchMode, marketDataPath);
            } else {
                SollaniaTrackerMarket.LOGGER.info(
                        "[MarketSync] Synchronisation d\u00e9sactiv\u00e9e (enabled=false dans config.json).");
            }
        } catch (Exception e) {
            // Any exception here, whether from I/O, parsing or type conversion, disables sync
            // without rethrowing, so mod init continues.
            SollaniaTrackerMarket.LOGGER.error("[MarketSync] Impossible de lire "
                    + "config/sollania-tracker-market/config.json", e);
            enabled = false;
        }
    }

    /**
     * Writes the current field values, which are the initial ones on first run. The exceptions are
     * a fixed URL that the check in load() recognises and enabled written as false. The parent
     * directory must already exist.
     */
    private static void writeDefaults() throws Exception {
        JsonObject root = new JsonObject();
        root.addProperty("supabaseUrl", "https://xxxxxxxxxxxx.supabase.co");
        root.addProperty("supabaseServiceRoleKey", "");
        root.addProperty("enabled", false);
        root.addProperty("marketDataPath", marketDataPath);
        root.addProperty("watchMode", watchMode);
        root.addProperty("pollingIntervalSeconds", pollingIntervalSeconds);
        root.addProperty("debounceMs", debounceMs);
        root.addProperty("logSuccessfulSync", logSuccessfulSync);
        root.addProperty("listingsTable", listingsTable);
        root.addProperty("transactionsTable", transactionsTable);

        Files.writeString(CONFIG_FILE, new GsonBuilder().setPrettyPrinting().create().toJson(root),
                StandardCharsets.UTF_8);
    }

    /**
     * The fallback applies only when the key is absent. A present key is always read through
     * getAsString, and a value that cannot convert throws into load()'s catch.
     */
    private static String getString(JsonObject root, String key, String fallback) {
        return root.has(key) ? root.get(key).getAsString() : fallback;
    }

    public static boolean isEnabled() { return enabled; }

    public static String getSupabaseUrl() { return supabaseUrl; }

    public static String getSupabaseServiceRoleKey() { return supabaseServiceRoleKey; }

    /**
     * Path.of on the default relative path resolves against the process working directory, not
     * against the config directory.
     */
    public static Path getMarketDataPath() { return Path.of(marketDataPath); }

    /**
     * Any watchMode other than "polling" (ignoring case) counts as non-polling, including the
     * default "instant" or a misspelling.
     */
    public static boolean isPollingMode() { return "polling".equalsIgnoreCase(watchMode); }

    public static int getPollingIntervalSeconds() { return pollingIntervalSeconds; }

    public static int getDebounceMs() { return debounceMs; }

    public static boolean isLogSuccessfulSync() { return logSuccessfulSync; }

    public static String getListingsTable() { return listingsTable; }

    public static String getTransactionsTable() { return transactionsTable; }
}
