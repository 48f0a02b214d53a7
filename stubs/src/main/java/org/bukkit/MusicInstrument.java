// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit;

import standin.Registries;

public abstract class MusicInstrument implements Keyed {
    public static final MusicInstrument PONDER_GOAT_HORN = Registries.instrument("ponder_goat_horn");
    public static final MusicInstrument SING_GOAT_HORN = Registries.instrument("sing_goat_horn");
    public static final MusicInstrument SEEK_GOAT_HORN = Registries.instrument("seek_goat_horn");
    public static final MusicInstrument FEEL_GOAT_HORN = Registries.instrument("feel_goat_horn");
    public static final MusicInstrument ADMIRE_GOAT_HORN = Registries.instrument("admire_goat_horn");
    public static final MusicInstrument CALL_GOAT_HORN = Registries.instrument("call_goat_horn");
    public static final MusicInstrument YEARN_GOAT_HORN = Registries.instrument("yearn_goat_horn");
    public static final MusicInstrument DREAM_GOAT_HORN = Registries.instrument("dream_goat_horn");

    public static MusicInstrument getByKey(NamespacedKey key) {
        return Registries.of(MusicInstrument.class).get(key);
    }
}
