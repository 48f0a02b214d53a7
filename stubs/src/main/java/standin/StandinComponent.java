// Stand-in server (standin): the item data components (food, tool, ...) as typed values from their map form.
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.components.BlocksAttacksComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.inventory.meta.components.JukeboxPlayableComponent;
import org.bukkit.inventory.meta.components.ToolComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.inventory.meta.components.WeaponComponent;
import org.bukkit.inventory.meta.components.consumable.ConsumableComponent;

/**
 * A component holds its fields by name. Components with a field list take each field from the map under its
 * camelCase, snake_case or kebab-case name, typed (int, float, boolean, string, key or any), and serialize
 * under the name given in the list; the others keep every entry of the map as it is.
 */
public abstract class StandinComponent implements ConfigurationSerializable {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** fields: {serialized name, type}, the type one of i f b s k o. */
    protected StandinComponent(Map<String, Object> args, String[][] fields) {
        // Without a field list, the map is kept as given. A server parses each component into
        // typed fields.
        if (fields == null) {
            values.putAll(args);
            return;
        }
        for (String[] field : fields) {
            for (Map.Entry<String, Object> e : args.entrySet()) {
                if (e.getValue() != null && normal(e.getKey()).equals(normal(field[0]))) {
                    values.put(field[0], typed(e.getValue(), field[1]));
                }
            }
        }
    }

    private static String normal(String name) {
        return name.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static Object typed(Object value, String type) {
        switch (type) {
            case "i": return ((Number) value).intValue();
            case "f": return ((Number) value).floatValue();
            case "b": return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
            case "s": return value.toString();
            case "k": return value instanceof NamespacedKey ? value : NamespacedKey.fromString(value.toString());
            default: return value;
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof NamespacedKey ? v.toString() : v));
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((StandinComponent) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }

    public static final class Food extends StandinComponent implements FoodComponent {
        public Food(Map<String, Object> args) {
            super(args, new String[][]{{"nutrition", "i"}, {"saturation", "f"}, {"can_always_eat", "b"}});
        }
    }

    public static final class UseCooldown extends StandinComponent implements UseCooldownComponent {
        public UseCooldown(Map<String, Object> args) {
            super(args, new String[][]{{"cooldown_seconds", "f"}, {"cooldown_group", "k"}});
        }
    }

    public static final class Consumable extends StandinComponent implements ConsumableComponent {
        public Consumable(Map<String, Object> args) {
            super(args, new String[][]{{"consumeSeconds", "f"}, {"animation", "s"}, {"sound", "s"}, {"consumeParticles", "b"}, {"effects", "o"}});
        }
    }

    public static final class Tool extends StandinComponent implements ToolComponent {
        public Tool(Map<String, Object> args) {
            super(args, new String[][]{{"defaultMiningSpeed", "f"}, {"damagePerBlock", "i"}, {"canDestroyBlocksInCreative", "b"}, {"rules", "o"}});
        }
    }

    public static final class Weapon extends StandinComponent implements WeaponComponent {
        public Weapon(Map<String, Object> args) {
            super(args, new String[][]{{"itemDamagePerAttack", "i"}, {"disableBlockingForSeconds", "f"}});
        }
    }

    public static final class BlocksAttacks extends StandinComponent implements BlocksAttacksComponent {
        public BlocksAttacks(Map<String, Object> args) {
            super(args, null);
        }
    }

    public static final class Equippable extends StandinComponent implements EquippableComponent {
        public Equippable(Map<String, Object> args) {
            super(args, null);
        }
    }

    public static final class JukeboxPlayable extends StandinComponent implements JukeboxPlayableComponent {
        public JukeboxPlayable(Map<String, Object> args) {
            super(args, null);
        }
    }
}
