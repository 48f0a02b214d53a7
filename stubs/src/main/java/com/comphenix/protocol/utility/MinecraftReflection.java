// Stand-in for ProtocolLib (com.comphenix.protocol): only the members this plug-in calls.
package com.comphenix.protocol.utility;

import org.bukkit.inventory.ItemStack;

public final class MinecraftReflection {
    private MinecraftReflection() {
    }

    /** The server-side copy of a Bukkit item; on the stand-in server that is a Bukkit ItemStack copy. */
    public static Object getMinecraftItemStack(ItemStack stack) {
        return stack.clone();
    }
}
