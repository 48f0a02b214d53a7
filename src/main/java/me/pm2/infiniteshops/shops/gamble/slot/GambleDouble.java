/*
 * Loads the double-or-nothing screen layout from double_inventory.yml: item definitions keyed by
 * name, filler items mapped to slot numbers, a size and an inventory title. serialize parses the
 * items section first and the fillers section second, logs through ChatUtils when a required
 * section is unusable, and returns null in that case. On success it returns itself. All four
 * fields are static, so the last successful load is shared by every instance and read back through
 * the getters.
 */
package me.pm2.infiniteshops.shops.gamble.slot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.builder.Parser;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

@SuppressWarnings("unchecked")
public class GambleDouble {

	/**
	 * Filled once per serialize call from each key under "items", keyed by that config key.
	 */
	private static Map<String, ItemStack> itemStacks;
	private static int size;
	private static String inventoryName;
	/**
	 * Slot number to filler item; when two filler entries list the same slot, the entry read later
	 * replaces the earlier one.
	 */
	private static Map<Integer, ItemStack> fillers;

	public GambleDouble serialize(final YamlConfiguration yml) {
		if (yml.get("items") != null && yml.get("items") instanceof ConfigurationSection) {
			itemStacks = new HashMap<>();
			for (final String key : yml.getConfigurationSection("items"
					).getKeys(false)) itemStacks.put(key, Parser.serializeItem(yml, "double_inventory.yml", "items."+key));

			if (yml.get("fillers") != null && yml.get("fillers") instanceof ConfigurationSection) {
				fillers = new HashMap<>();
				for (final String key : yml.getConfigurationSection("fillers").getKeys(false)) {
					// Slots must be a YAML list; entries that do not parse as integers are
					// skipped, so the list "1, x, 3" fills only slots 1 and 3.
					if (yml.get("fillers."+key+".slots") != null && yml.get("fillers."+key+".slots") instanceof List) {
						final ItemStack item = Parser.serializeItem(yml, "double_inventory.yml", "fillers."+key);
						((List<?>) yml.get("fillers."+key+".slots")).forEach(k -> {
							try {
								final int i = Integer.parseInt(String.valueOf(k));
								fillers.put(i, item);
							} catch (final NumberFormatException ignored) {}
						});
					} else ChatUtils.logFailLoad("double_inventory.yml", "fillers."+key+".slots", "Please add a valid list of numbers!");
				}

				// Reaching here with an empty map means every listed slot failed to parse or every
				// slots list was rejected.
				if (fillers.isEmpty()) {
					ChatUtils.logFailLoad("double_inventory.yml", "fillers", "Found slots, but seems like all slots are null, please change your fillers slots!");
					return null;
				}
				try {
					// A missing size falls back to "1", and a non-numeric size falls back to 1
					// through the catch.
					size = Integer.parseInt(yml.get("size") != null ? Objects.requireNonNull(yml.getString("size")) : "1");
				} catch (final NumberFormatException ignored) {
					size = 1;
				}
				inventoryName = (yml.get("name") != null ? yml.getString("name") : "%color%");
				return this;
			} else ChatUtils.logFailLoad("double_inventory.yml", "fillers", "Please add a valid fillers configuration!");
		} else ChatUtils.logFailLoad("double_inventory.yml", "items", "Please add a valid items configuration!");
		return null;
	}

	public Map<String, ItemStack> getItemStacks() {
		return itemStacks;
	}

	public int getSize() {
		return size;
	}

	public String getInventoryName() {
		return inventoryName;
	}

	public Map<Integer, ItemStack> getFillers() {
		return fillers;
	}

}
