/*
 * Caches every value of the NPC file in a flat map and reads the configured mapping from click
 * kinds to NPC click actions, both once at construction. Nested YAML paths are flattened, so
 * "a.b.c" is stored as "a;b;c", and both getters turn dotted lookups into that form before reading
 * the cache. When a cached value is missing or of the wrong type, the getters pass the path and
 * type to Settings.returnValue instead; they differ only in the message and flag they pass.
 */
package me.pm2.infiniteshops.shops.npc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.shops.enums.MultipleClickActions;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.feature.Features;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

public class NPCClickManager {
    private final InfiniteShops infiniteShops;
    /**
     * Flattened NPC file contents keyed by semicolon-joined paths; sections are stored as entries
     * next to their own children.
     */
    private final HashMap<String, Object> npcValues;
    /**
     * Filled only when the NPC feature is on and config.yml has an npc.clicks section; click kinds
     * with no entry stay absent.
     */
    private final Map<MultipleClickActions, Settings.NPCClickAction> npcClickAction;

    public NPCClickManager(InfiniteShops infiniteShops) {
        this.infiniteShops = infiniteShops;
        this.npcValues = new HashMap<>();
        this.npcClickAction = new HashMap<>();

        loadNpc();
    }

    private void loadNpc() {
        // Passing null starts the recursive walk at the root of the NPC file.
        loadNPCValues(null);

        boolean npcEnabled = Features.NPC.getValue();
        Settings settings = this.infiniteShops.getSettings();
        YamlConfiguration yml = (YamlConfiguration) this.infiniteShops.getFileHandlers().getConfigFile().get();

        // The Settings lookup uses semicolon paths while the YAML read below uses dots; both
        // address npc.clicks.
        if (npcEnabled && settings.getConfigValue("npc;clicks", ConfigurationSection.class) != null) {
            for (String key : yml.getConfigurationSection("npc.clicks").getKeys(false)) {
                MultipleClickActions multipleClickActions;
                try {
                    // Each key must be a MultipleClickActions constant name; an unknown name logs
                    // the failure and returns, so entries after it are not read.
                    multipleClickActions = MultipleClickActions.valueOf(key);
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad("config.yml", "npc.clicks." + key, "Please use a valid click action " + Arrays.toString(MultipleClickActions.values()));
                    return;
                }

                Settings.NPCClickAction npcClickActions;
                try {
                    // The value under the key must name a Settings.NPCClickAction constant, with
                    // the same log-and-return handling on failure.
                    npcClickActions = Settings.NPCClickAction.valueOf(settings.getConfigValue("npc;clicks;" + key, String.class).toString());
                } catch (IllegalArgumentException e) {
                    ChatUtils.logFailLoad("config.yml", "npc.clicks." + key + ": " + settings.getConfigValue("npc;clicks;" + key, String.class).toString(), "Please use a valid NPCClickAction " + Arrays.toString(Settings.NPCClickAction.values()));
                    return;
                }

                npcClickAction.put(multipleClickActions, npcClickActions);
            }
        }
    }

    private void loadNPCValues(@Nullable String path) {
        YamlConfiguration yml = (YamlConfiguration) this.infiniteShops.getFileHandlers().getNPCFile().get();

        if (path != null) {
            // Only reached with paths already seen to be sections, so requireNonNull guards a path
            // that is not one.
            for (String key : Objects.requireNonNull(yml.getConfigurationSection(path)).getKeys(false)) {
                String p = path + "." + key;

                // A section is cached itself and then descended into; for shop: {title: X} this
                // yields "shop" mapped to the section and "shop;title" mapped to X.
                if (yml.get(p) instanceof ConfigurationSection) {
                    npcValues.put(p.replaceAll("\\.", ";"), yml.get(p));

                    loadNPCValues(p);
                } else {
                    npcValues.put(p.replaceAll("\\.", ";"), yml.get(p));
                }
            }
        } else {
            for (String key : yml.getValues(false).keySet()) {
                if (yml.get(key) instanceof ConfigurationSection) {
                    npcValues.put(key, yml.get(key));

                    loadNPCValues(key);
                } else {
                    npcValues.put(key, yml.get(key));
                }
            }
        }
    }

    @Nullable
    public Settings.NPCClickAction getNpcClickAction(String value) {
        // valueOf throws IllegalArgumentException for a name that is no click kind; a known kind
        // with no configured action gives null.
        return this.npcClickAction.getOrDefault(MultipleClickActions.valueOf(value), null);
    }

    public Object getNPCValue(String path, Class<?> type) {
        Settings settings = this.infiniteShops.getSettings();

        if (path.contains(".")) {
            path = path.replaceAll("\\.", ";");
        }

        String message = "Value is not instance of " + type.getName() + "!";
        // A missing entry goes to Settings with a null message, a wrong type goes with the
        // mismatch message, both with the flag false.
        if (this.npcValues.get(path) == null) {
            return settings.returnValue(path, type, null, false);
        }

        // isAssignableFrom also accepts subclasses, so asking for a supertype such as Object
        // matches any cached value.
        if (!type.isAssignableFrom(this.npcValues.get(path).getClass())) {
            return settings.returnValue(path, type, message, false);
        }

        return this.npcValues.get(path);
    }

    public Object getNPCValueWithNullType(String path, Class<?> type) {
        Settings settings = this.infiniteShops.getSettings();

        if (path.contains(".")) {
            path = path.replaceAll("\\.", ";");
        }

        // Same checks as getNPCValue, but both fallbacks pass no message and the flag true.
        if (this.npcValues.get(path) == null) {
            return settings.returnValue(path, type, null, true);
        }

        if (!type.isAssignableFrom(this.npcValues.get(path).getClass())) {
            return settings.returnValue(path, type, null, true);
        }

        return this.npcValues.get(path);
    }
}
