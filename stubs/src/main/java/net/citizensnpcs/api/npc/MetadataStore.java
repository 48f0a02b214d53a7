// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.npc;

/** An NPC's data by string key; a Metadata key is stored under its getKey(). */
public interface MetadataStore {
    <T> T get(NPC.Metadata key);

    <T> T get(String key);

    boolean has(NPC.Metadata key);

    boolean has(String key);

    void set(String key, Object data);
}
