// Stand-in for Minecraft's dynamic registry manager (class_5455), as the server hands it out.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_5455 {

    /** Wraps ops so that decoding can look up registries. */
    public <V> class_6903<V> method_57093(DynamicOps<V> ops) { return new class_6903<>(ops); }
}
