// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        // This stub turns only an IllegalArgumentException into an IOException and lets a null
        // result pass on, unlike Bukkit, which wraps any failure, a null result included.
        if (obj instanceof BukkitObjectOutputStream.Wrapper) {
            try {
                return ConfigurationSerialization.deserializeObject(((BukkitObjectOutputStream.Wrapper) obj).map);
            } catch (IllegalArgumentException e) {
                throw new IOException("Failed to deserialize object", e);
            }
        }
        return super.resolveObject(obj);
    }
}
