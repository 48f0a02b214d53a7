// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;

import standin.Registries;

public interface TrimPattern extends Keyed {
    TrimPattern SENTRY = Registries.trimPattern("sentry");
    TrimPattern DUNE = Registries.trimPattern("dune");
    TrimPattern COAST = Registries.trimPattern("coast");
    TrimPattern WILD = Registries.trimPattern("wild");
    TrimPattern WARD = Registries.trimPattern("ward");
    TrimPattern EYE = Registries.trimPattern("eye");
    TrimPattern VEX = Registries.trimPattern("vex");
    TrimPattern TIDE = Registries.trimPattern("tide");
    TrimPattern SNOUT = Registries.trimPattern("snout");
    TrimPattern RIB = Registries.trimPattern("rib");
    TrimPattern SPIRE = Registries.trimPattern("spire");
    TrimPattern WAYFINDER = Registries.trimPattern("wayfinder");
    TrimPattern SHAPER = Registries.trimPattern("shaper");
    TrimPattern SILENCE = Registries.trimPattern("silence");
    TrimPattern RAISER = Registries.trimPattern("raiser");
    TrimPattern HOST = Registries.trimPattern("host");
    TrimPattern FLOW = Registries.trimPattern("flow");
    TrimPattern BOLT = Registries.trimPattern("bolt");
}
