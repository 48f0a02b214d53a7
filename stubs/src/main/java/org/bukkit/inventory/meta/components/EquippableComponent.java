// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.inventory.meta.components;

import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

import standin.StandinComponent;

public interface EquippableComponent extends ConfigurationSerializable {
    /** Builds the component from its map form (camelCase or snake_case keys). */
    static EquippableComponent deserialize(Map<String, Object> args) {
        return new StandinComponent.Equippable(args);
    }
}
