package net.sollania.marketsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each server is the stand-in FabricServer in a process of its own, as a real server is. */
class SollaniaTrackerMarketTest {

    @TempDir
    Path dir;

    private Process startServer() throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.FabricServer")
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("server.log").toFile()))
                .start();
    }

    private static void stop(Process server) throws Exception {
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
        stop(startServer());

        var config = JsonParser.parseString(Files.readString(dir.resolve("config/sollania-tracker-market/config.json")))
                .getAsJsonObject();
        assertFalse(config.get("enabled").getAsBoolean());
        assertEquals("config/marketplace/data.json", config.get("marketDataPath").getAsString());
        assertFalse(log().contains("Mode "), log());
        assertTrue(log().contains("Stopped."), log());
    }
}
