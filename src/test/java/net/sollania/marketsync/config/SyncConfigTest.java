/*
 * Writes config.json under this JVM's working directory, loads it into SyncConfig's static state
 * and checks which contents turn sync on: sync stays off for the sample URL, a blank key, or text
 * that is not JSON.
 */
package net.sollania.marketsync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Runs in the test folder under target/, where FabricLoader's config folder is. */
class SyncConfigTest {

    /**
     * A config that turns sync on: enabled, a loopback URL, a non-blank key and polling mode.
     */
    private static final String COMPLETE = "{\"enabled\":true,\"supabaseUrl\":\"http://127.0.0.1:54321\","
            + "\"supabaseServiceRoleKey\":\"service-key\",\"watchMode\":\"polling\"}";

    /**
     * SyncConfig keeps what load() read in static state, so each call replaces the result of the
     * previous one.
     */
    private static boolean loadWith(String json) throws Exception {
        Path file = Path.of("config", "sollania-tracker-market", "config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        SyncConfig.load();
        return SyncConfig.isEnabled();
    }

    @Test
    void enabledWithCompleteUrlAndKeyTurnsSyncOn() throws Exception {
        assertTrue(loadWith(COMPLETE));
        assertEquals("service-key", SyncConfig.getSupabaseServiceRoleKey());
        assertTrue(SyncConfig.isPollingMode());
    }

    @Test
    void sampleUrlBlankKeyOrBrokenFileLeavesSyncOff() throws Exception {
        for (String off : new String[] {
                COMPLETE.replace("http://127.0.0.1:54321", "https://xxxxxxxxxxxx.supabase.co"),
                COMPLETE.replace("service-key", " "),
                "enabled: true, {"}) {
            // A good load before each bad one shows that the bad file itself turns sync off,
            // rather than a state left from an earlier load.
            assertTrue(loadWith(COMPLETE));
            assertFalse(loadWith(off), off);
        }
    }
}
