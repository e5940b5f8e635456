/*
 * Drives the mod end to end: each test writes a config and a marketplace data file into its
 * temporary folder, runs standin.FabricServer there as a child JVM, and reads the market_listings
 * and market_transactions tables over REST until they hold the expected rows. A new SupabaseServer
 * on a free loopback port is started before each test, and state.json is read to check the newest
 * sale timestamp the mod has recorded. Sends happen in the background, so checks go through
 * awaitEquals, which retries a probe for up to 20 seconds. The last test runs the mod inside this
 * JVM and fires the lifecycle events itself.
 */
package net.sollania.marketsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SupabaseServer;

/**
 * Each server is the stand-in FabricServer in a process of its own, as a real server is, against a
 * fresh stand-in Supabase.
 */
class SollaniaTrackerMarketTest {

    /**
     * Given to SupabaseServer at start, written into the mod's config as supabaseServiceRoleKey,
     * and sent by rows() as apikey and bearer token, so the mod and the test use the same key.
     */
    private static final String KEY = "test-service-key";
    private static final String SELLER = "11111111-1111-1111-1111-111111111111";
    private static final String BUYER = "22222222-2222-2222-2222-222222222222";
    /**
     * Base sale timestamp in epoch milliseconds; sales at T, T + 1000 and T + 2000 are whole
     * seconds apart, so their order and their at() strings are known in advance.
     */
    private static final long T = 1_700_000_000_000L;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * A new folder per test; it is the child server's working directory, so the relative config/
     * paths the mod uses land here.
     */
    @TempDir
    Path dir;

    private Path dataFile;
    private String supabaseUrl;

    @BeforeEach
    void startSupabase() throws IOException {
        // The mod's default marketDataPath, as firstRunWritesDefaultConfigAndDoesNotWatch checks,
        // resolved in the server folder, so writeConfig need not set it.
        dataFile = dir.resolve("config/marketplace/data.json");
        int port;
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at the
        // end of the try so SupabaseServer can bind that port.
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        SupabaseServer.main(new String[] {String.valueOf(port), KEY});
        supabaseUrl = "http://127.0.0.1:" + port;
    }

    /**
     * Writes an enabled config under serverDir by string concatenation; extraSettings is spliced
     * in raw before the closing brace, so it must be empty or begin with a comma followed by JSON
     * members, as the polling test passes.
     */
    private void writeConfig(Path serverDir, String extraSettings) throws IOException {
        Path file = serverDir.resolve("config/sollania-tracker-market/config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"enabled\":true,\"supabaseUrl\":\"" + supabaseUrl + "\",\"supabaseServiceRoleKey\":\""
                + KEY + "\",\"debounceMs\":50" + extraSettings + "}");
    }

    /**
     * Item ids are given without a namespace and the count is always 2; listingStatuses strips
     * minecraft: from stored ids, so a test names each listing by this bare path and must keep the
     * paths distinct.
     */
    private static String listing(String item, int price) {
        return "{\"sellerUuid\":\"%s\",\"sellerName\":\"Alice\",\"price\":%d,\"currency\":\"coins\",\"item\":\"{id:'%s',count:2}\"}"
                .formatted(SELLER, price, item);
    }

    /**
     * Same SNBT item form as listing(); timestamp is epoch milliseconds and becomes the row's
     * sold_at, which the tests compare through at().
     */
    private static String sale(String item, int price, long timestamp) {
        return ("{\"buyerUuid\":\"%s\",\"buyerName\":\"Bob\",\"price\":%d,\"currency\":\"coins\",\"timestamp\":%d,"
                + "\"item\":\"{id:'%s',count:2}\"}").formatted(BUYER, price, timestamp, item);
    }

    /**
     * List.toString joins the JSON strings as [a, b], which is valid JSON, and an empty list gives
     * []. All sales are filed under SELLER. The file is replaced whole, which is the rewrite the
     * watch modes must notice.
     */
    private static void writeData(Path file, List<String> listings, List<String> sales) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"listings\":" + listings + ",\"saleHistory\":{\"" + SELLER + "\":" + sales + "}}");
    }

    /**
     * Unfiltered GET of a whole table, with the key as both apikey and bearer token; the body must
     * be a JSON array or getAsJsonArray throws.
     */
    private JsonArray rows(String table) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(supabaseUrl + "/rest/v1/" + table))
                .header("apikey", KEY).header("Authorization", "Bearer " + KEY).build();
        return JsonParser.parseString(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonArray();
    }

    /** Item path to status, for each row of the listings table; a closed row must have closed_at. */
    private Map<String, String> listingStatuses() throws Exception {
        Map<String, String> statuses = new HashMap<>();
        for (JsonElement element : rows("market_listings")) {
            JsonObject row = element.getAsJsonObject();
            String status = row.get("status").getAsString();
            // closed_at must be present exactly when the status is not active, for example sold or
            // cancelled; the row text is the failure message.
            assertEquals(!status.equals("active"), row.has("closed_at"), row.toString());
            // A later row with the same item path overwrites an earlier one in the map.
            statuses.put(row.get("item_id").getAsString().replace("minecraft:", ""), status);
        }
        return statuses;
    }

    /** The sold_at of each row of the transactions table, sorted. */
    private List<String> transactions() throws Exception {
        List<String> soldAt = new ArrayList<>();
        for (JsonElement row : rows("market_transactions")) soldAt.add(row.getAsJsonObject().get("sold_at").getAsString());
        // Sorted so the comparison does not depend on insert order; the at() strings of
        // whole-second instants share one format, so string order is time order.
        Collections.sort(soldAt);
        return soldAt;
    }

    private static String at(long timestamp) {
        // The exact sold_at text expected: Instant.toString drops the fraction when the
        // milliseconds are zero, as they are for T and its whole-second offsets.
        return Instant.ofEpochMilli(timestamp).toString();
    }

    private long lastSyncedSale() throws IOException {
        Path state = dir.resolve("config/sollania-tracker-market/state.json");
        // 0 while the mod has not written state.json yet, so awaitEquals keeps polling instead of
        // failing on a missing file.
        return Files.exists(state) ? JsonParser.parseString(Files.readString(state)).getAsJsonObject()
                .get("lastSyncedSaleTimestamp").getAsLong() : 0;
    }

    /**
     * A supplier that may throw checked exceptions, so HTTP and file reads can be passed as method
     * references.
     */
    private interface Probe {
        Object get() throws Exception;
    }

    /** Sends are asynchronous: waits up to 20 seconds for the expected value. */
    private static void awaitEquals(Object expected, Probe actual) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!expected.equals(actual.get()) && System.currentTimeMillis() < deadline) Thread.sleep(100);
        // Probes once more so a timeout fails with the latest value in the message.
        assertEquals(expected, actual.get());
    }

    private Process startServer() throws IOException {
        // Same java binary and classpath as this JVM, so the child loads the mod and the library
        // classes the tests use, plus standin.FabricServer.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs in the test folder so relative config paths resolve there; output is appended to
        // server.log, so the two servers of restartResumesFromState share the one log that log()
        // reads.
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.FabricServer")
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("server.log").toFile()))
                .start();
    }

    private static void stop(Process server) throws Exception {
        // Sends stop as a console line and closes stdin; the server must then exit within 20
        // seconds with code 0.
        server.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().close();
        assertTrue(server.waitFor(20, TimeUnit.SECONDS), "server did not stop");
        assertEquals(0, server.exitValue());
    }

    private String log() throws IOException {
        return Files.readString(dir.resolve("server.log"));
    }

    @Test
    void firstRunWritesDefaultConfigAndDoesNotWatch() throws Exception {
        // No config exists yet, so the mod runs on its first-run defaults.
        stop(startServer());

        var config = JsonParser.parseString(Files.readString(dir.resolve("config/sollania-tracker-market/config.json")))
                .getAsJsonObject();
        // The written defaults leave sync off and point at config/marketplace/data.json; no Mode
        // line in the log means no watcher started, yet the server still logs Stopped.
        assertFalse(config.get("enabled").getAsBoolean());
        assertEquals("config/marketplace/data.json", config.get("marketDataPath").getAsString());
        assertFalse(log().contains("Mode "), log());
        assertTrue(log().contains("Stopped."), log());
    }

    @Test
    void serverStartSendsListingsAndSalesNewerThanState() throws Exception {
        writeConfig(dir, "");
        // With state at T the sale at T counts as already sent, so only the sales at T + 1000 and
        // T + 2000 are expected. They are listed out of order, so the state must end at the
        // newest, T + 2000, not at the last one in the file.
        Files.writeString(dir.resolve("config/sollania-tracker-market/state.json"), "{\"lastSyncedSaleTimestamp\":" + T + "}");
        writeData(dataFile, List.of(listing("diamond", 10), listing("emerald", 7)),
                List.of(sale("coal", 1, T), sale("iron_ingot", 5, T + 2000), sale("gold_ingot", 3, T + 1000)));
        Process server = startServer();

        awaitEquals(Map.of("diamond", "active", "emerald", "active"), this::listingStatuses);
        awaitEquals(List.of(at(T + 1000), at(T + 2000)), this::transactions);
        awaitEquals(T + 2000, this::lastSyncedSale);
        stop(server);
    }

    @Test
    void instantModeSendsChangesOfARewrite() throws Exception {
        // No watchMode is set, so the log line below shows that the default is instant.
        writeConfig(dir, "");
        writeData(dataFile, List.of(listing("diamond", 10), listing("iron_ingot", 5), listing("emerald", 7)),
                List.of(sale("emerald", 7, T)));
        Process server = startServer();
        awaitEquals(true, () -> log().contains("Mode instant actif"));
        // All three listings are active first; the emerald sale at T is also sent, since no state
        // file exists yet.
        awaitEquals(3, () -> listingStatuses().size());

        // iron_ingot is sold (a new sale matches it), gold_ingot is new, emerald is withdrawn: its
        // older sale of the same kind is not this listing's.
        writeData(dataFile, List.of(listing("diamond", 10), listing("gold_ingot", 3)),
                List.of(sale("emerald", 7, T), sale("iron_ingot", 5, T + 1000)));
        awaitEquals(Map.of("diamond", "active", "gold_ingot", "active", "iron_ingot", "sold", "emerald", "cancelled"),
                this::listingStatuses);
        awaitEquals(List.of(at(T), at(T + 1000)), this::transactions);
        stop(server);
        // Still exactly two rows after stopping, so stopping sent no duplicate.
        assertEquals(List.of(at(T), at(T + 1000)), transactions());
    }

    @Test
    void pollingModePicksUpARewrite() throws Exception {
        // Polling every second, so the rewrite below is found within about a second.
        writeConfig(dir, ",\"watchMode\":\"polling\",\"pollingIntervalSeconds\":1");
        writeData(dataFile, List.of(listing("diamond", 10), listing("emerald", 7)), List.of());
        Process server = startServer();
        awaitEquals(true, () -> log().contains("Mode polling actif"));
        awaitEquals(2, () -> listingStatuses().size());

        // diamond vanishes with no sale, so it is cancelled; emerald vanishes with a sale that
        // first appears in this rewrite, so it is sold, even though
        // instantModeSendsChangesOfARewrite treats a sale at T that was in the file from the start
        // as not the listing's.
        writeData(dataFile, List.of(listing("gold_ingot", 3)), List.of(sale("emerald", 7, T)));
        awaitEquals(Map.of("diamond", "cancelled", "emerald", "sold", "gold_ingot", "active"), this::listingStatuses);
        awaitEquals(List.of(at(T)), this::transactions);
        stop(server);
    }

    @Test
    void restartResumesFromState() throws Exception {
        writeConfig(dir, "");
        // The first server sends the sale at T and records T in state.json.
        writeData(dataFile, List.of(listing("diamond", 10)), List.of(sale("coal", 1, T)));
        Process first = startServer();
        awaitEquals(List.of(at(T)), this::transactions);
        awaitEquals(T, this::lastSyncedSale);
        stop(first);

        // The second server finds the sale at T already covered by the state, so only the sale at
        // T + 1000 is new; the count after stopping shows the sale at T was not sent again.
        writeData(dataFile, List.of(listing("diamond", 10)), List.of(sale("coal", 1, T), sale("iron_ingot", 5, T + 1000)));
        Process second = startServer();
        awaitEquals(List.of(at(T), at(T + 1000)), this::transactions);
        stop(second);
        assertEquals(List.of(at(T), at(T + 1000)), transactions());
    }

    /** In this JVM, so that it lives on after SERVER_STOPPING; its server folder is the test folder under target/. */
    @Test
    void nothingIsSentAfterServerStopping() throws Exception {
        Path data = dir.resolve("data.json");
        // Path.of("") writes the config under this JVM's working directory, where
        // FabricLoader.getConfigDir() looks; marketDataPath is absolute, so the data file still
        // lives in the temporary folder.
        writeConfig(Path.of(""), ",\"marketDataPath\":\"" + data + "\"");
        writeData(data, List.of(listing("diamond", 10)), List.of());
        // onInitialize registers the mod's listeners, which the invokers below call in
        // registration order.
        new SollaniaTrackerMarket().onInitialize();
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        awaitEquals(Map.of("diamond", "active"), this::listingStatuses);

        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        // A new listing and a sale stamped with the current time, newer than any state, which a
        // running sync would send.
        writeData(data, List.of(listing("gold_ingot", 3)), List.of(sale("diamond", 10, System.currentTimeMillis())));
        // Waits 1000 ms, twenty times the 50 ms debounceMs that writeConfig sets, before checking
        // that nothing changed.
        Thread.sleep(1000);
        assertEquals(Map.of("diamond", "active"), listingStatuses());
        assertEquals(List.of(), transactions());
    }
}
