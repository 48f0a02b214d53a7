// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.util;

/** A place in a data store where a trait loads and saves its values, by relative key. */
public abstract class DataKey {
    /** The value, or false when absent. */
    public abstract boolean getBoolean(String key);

    /** The value, or "" when absent. */
    public abstract String getString(String key);

    public abstract void setBoolean(String key, boolean value);

    /** A null value removes the key. */
    public abstract void setString(String key, String value);
}
