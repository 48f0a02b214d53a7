// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;

import standin.Registries;

public interface TrimMaterial extends Keyed {
    TrimMaterial QUARTZ = Registries.trimMaterial("quartz");
    TrimMaterial IRON = Registries.trimMaterial("iron");
    TrimMaterial NETHERITE = Registries.trimMaterial("netherite");
    TrimMaterial REDSTONE = Registries.trimMaterial("redstone");
    TrimMaterial COPPER = Registries.trimMaterial("copper");
    TrimMaterial GOLD = Registries.trimMaterial("gold");
    TrimMaterial EMERALD = Registries.trimMaterial("emerald");
    TrimMaterial DIAMOND = Registries.trimMaterial("diamond");
    TrimMaterial LAPIS = Registries.trimMaterial("lapis");
    TrimMaterial AMETHYST = Registries.trimMaterial("amethyst");
    TrimMaterial RESIN = Registries.trimMaterial("resin");
}
