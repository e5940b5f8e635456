// Stand-in for Minecraft's dedicated server: it only hands out its registry manager.
package net.minecraft.server;

import net.minecraft.class_5455;

public class MinecraftServer {

    private final class_5455 registryManager = new class_5455();

    /** The server's registry manager. */
    public class_5455 method_30611() { return registryManager; }
}
