// Stand-in for a Fabric dedicated server: it does the host's part for the mods on its classpath and
// nothing more. The working directory is the server folder.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Runs each main entrypoint from fabric.mod.json files on the classpath, then fires SERVER_STARTED
 * and, on "stop" or end of input, SERVER_STOPPING; Fabric's SERVER_STARTING and SERVER_STOPPED
 * never fire here.
 */
public final class FabricServer {

    public static void main(String[] args) throws Exception {
        // Each fabric.mod.json's main entrypoints are created and initialized.
        for (URL modJson : Collections.list(FabricServer.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject entrypoints;
            try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
            if (entrypoints == null || !entrypoints.has("main")) continue;
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitialize();
            }
        }

        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("Done. Type \"stop\" to stop the server.");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            System.out.println("Unknown command: " + line);
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        System.out.println("Stopped.");
    }

    private FabricServer() {}
}
