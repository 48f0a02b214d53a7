// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ConfigurationSerializable && !(obj instanceof Serializable)) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(((ConfigurationSerializable) obj).getClass()));
            map.putAll(((ConfigurationSerializable) obj).serialize());
            return new Wrapper(map);
        }
        return super.replaceObject(obj);
    }

    /** The serialised form of a ConfigurationSerializable object inside the stream. */
    static final class Wrapper implements Serializable {
        private static final long serialVersionUID = 1L;
        final LinkedHashMap<String, Object> map;

        Wrapper(LinkedHashMap<String, Object> map) {
            this.map = map;
        }
    }
}
