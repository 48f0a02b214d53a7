// Stand-in for Mojang authlib (com.mojang.authlib): only the members this plug-in calls.
package com.mojang.authlib.properties;

/** A signed profile property (the record form of authlib 6: name(), value(), signature()). */
public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
