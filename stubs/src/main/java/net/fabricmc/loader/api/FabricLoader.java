// Stand-in for Fabric Loader's FabricLoader: only getConfigDir(), which the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The server folder is the process working directory, as on a dedicated server. */
    public Path getConfigDir() { return Path.of("config").toAbsolutePath(); }
}
