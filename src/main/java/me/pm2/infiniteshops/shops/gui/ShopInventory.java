/*
 * Builds the main shop menu and one inventory per shop category from the YAML files in the
 * plugin's "shops" folder and from the plugin settings. Each constructor runs three steps in a
 * fixed order. loadCategories parses every file into a ShopCategory with its items and prices.
 * loadShopInventory then lays out the main inventory, placing each category's display item.
 * loadButtons finally puts the configured buttons into the category inventories and the main one.
 * When a player is given, names and lore get PlaceholderAPI placeholders and permission replacers
 * for that player, and getInventory re-places the buttons each time it is called.
 */
package me.pm2.infiniteshops.shops.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;
import me.pm2.infiniteshops.EditionManager;
import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ButtonAction;
import me.pm2.infiniteshops.shops.enums.ItemType;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passed as the holder to Bukkit.createInventory, so the main inventory reports this object as its
 * holder.
 */
public class ShopInventory implements InventoryHolder {
	private final InfiniteShops infiniteShops;
	/**
	 * Main menu inventory, assigned in loadShopInventory; it stays unassigned if that method
	 * returns early on an invalid size.
	 */
	private Inventory inv;
	/**
	 * Null when built with the one-argument constructor; then no placeholders are resolved, no
	 * permission replacers are chosen and category display items are not personalized.
	 */
	@Nullable
	private Player player;
	/**
	 * Every category that is listed, in file-walk order; editor files with the "_uuid___" marker
	 * are not added here.
	 */
	private final List<ShopCategory> categoryList;
	/**
	 * Categories placed on the main inventory, in placement order; in the chest layout a category
	 * used in several menu cells is added once per cell.
	 */
	private final List<ShopCategory> categoriesUsed;
	/**
	 * Category to main-inventory slot; the LinkedHashMap keeps first-insertion order, and a
	 * category placed twice keeps its position but takes the later slot.
	 */
	private final Map<ShopCategory, Integer> categories;

	/**
	 * Builds the menus without a player, so items carry no per-player placeholder values.
	 */
	public ShopInventory(final InfiniteShops plugin) {
		this.infiniteShops = plugin;
		this.categoryList = new ArrayList<>();
		this.categoriesUsed = new ArrayList<>();
		this.categories = new LinkedHashMap<>();

		// Order matters: loadShopInventory looks categories up through getShopCategory, and
		// loadButtons writes into both the category inventories and this.inv, so both must already
		// exist.
		this.loadCategories();
		this.loadShopInventory();
		this.loadButtons();
	}

	/**
	 * Same as the player-less constructor, except that the player is stored first so every later
	 * load step can personalize items for them.
	 */
	public ShopInventory(final InfiniteShops plugin, @Nullable final Player player) {
		this.infiniteShops = plugin;
		this.categoryList = new ArrayList<>();
		this.categoriesUsed = new ArrayList<>();
		this.categories = new LinkedHashMap<>();
		this.player = player;

		// The player must be set before these calls, because every load step reads this.player.
		this.loadCategories();
		this.loadShopInventory();
		this.loadButtons();
	}

	/**
	 * Appends without checking for duplicates; if two categories share an id, getShopCategory
	 * returns the later one.
	 */
	public void addShopCategory(final ShopCategory shopCategory) {
		this.categoryList.add(shopCategory);
	}

	/**
	 * Matches ids without regard to case. Every match has its inventory cleared and its items
	 * reloaded for the current player, so each lookup rebuilds the category as a side effect.
	 * Returns the last match, or null when none matches.
	 */
	public ShopCategory getShopCategory(final String id) {
		@Nullable
		ShopCategory shopCategory = null;
		for (final ShopCategory category : this.categoryList) {
			if (category.getId().equalsIgnoreCase(id)) {
				category.getInventory().clear();
				category.loadItems(this.player);
				shopCategory = category;
			}
		}
		return shopCategory;
	}

	public List<ShopCategory> getShopCategories() {
		return this.categoryList;
	}

	/**
	 * Relative resource path, e.g. "armor" gives "shops/armor.yml" on a system whose separator is
	 * "/".
	 */
	private String getFilePath(final String name) {
		return "shops" + File.separator + name + ".yml";
	}

	/**
	 * Parses each file under the shops folder into a ShopCategory. A file is skipped, with a log
	 * entry, when a required key is missing or invalid. Editor files (name containing "_uuid___")
	 * tolerate missing keys silently and go to the shop editor instead of the category list.
	 */
	public void loadCategories() {
		final Path path = Paths.get(this.infiniteShops.getDataFolder().getPath(), "shops");
		// Bundled defaults are copied out only when the folder itself is absent; the true flag
		// overwrites files of the same name.
		if (!new File(path.toUri()).exists()) {
			this.infiniteShops.saveResource(getFilePath("armor"), true);
			this.infiniteShops.saveResource(getFilePath("blocks"), true);
			this.infiniteShops.saveResource(getFilePath("blocks2"), true);
			this.infiniteShops.saveResource(getFilePath("drops"), true);
			this.infiniteShops.saveResource(getFilePath("enchantment"), true);
			this.infiniteShops.saveResource(getFilePath("farm"), true);
			this.infiniteShops.saveResource(getFilePath("food"), true);
			this.infiniteShops.saveResource(getFilePath("miscellaneous"), true);
			this.infiniteShops.saveResource(getFilePath("ores"), true);
			this.infiniteShops.saveResource(getFilePath("potions"), true);
			this.infiniteShops.saveResource(getFilePath("redstone"), true);
		}
		try {
			// Files.walk also descends into subfolders, and the filter matches the suffix "yml"
			// without requiring a dot.
			Files.walk(path).filter(file -> file.getFileName().toString().endsWith("yml")).forEach(file -> {
				// Catching per file keeps one broken file from stopping the rest; the catch below
				// logs the exception type and message.
				try {
					final YamlConfiguration yml = YamlConfiguration.loadConfiguration(file.toFile());
					final String fileName = file.getFileName().toString();
					// When set, this flag is passed as the ignore argument to getOrError, so
					// missing keys in editor files are not logged.
					final boolean contains = fileName.contains("_uuid___");
					final ShopCategory shopCategory;
					if (contains) {
						// The id is the part after the marker, e.g. "<uuid>_uuid___food.yml" gives
						// "food.yml"; normal files pass their whole name, extension included.
						shopCategory = new ShopCategory(fileName.split("_uuid___")[1]);
					} else {
						shopCategory = new ShopCategory(fileName);
					}

					// A missing name aborts the file even for editor files, because getOrError
					// returns null in both cases.
					if (getOrError(yml, fileName, "name", contains) == null) {
						return;
					}
					// String.valueOf accepts non-text YAML values, such as a number used as a
					// name.
					shopCategory.setName(String.valueOf(getOrError(yml, file.getFileName().toString(), "name", contains)));

					if (yml.get("inventory_texture") != null) {
						shopCategory.setInventoryTexture(yml.getString("inventory_texture"));
					}

					@Nullable
					Integer size = null;
					if (getOrError(yml, fileName, "size", contains) != null) {
						// YAML may already deliver an Integer; any other value is parsed from its
						// text, e.g. "5" gives 5.
						if (getOrError(yml, fileName, "size", contains) instanceof Integer) {
							size = (Integer) getOrError(yml, fileName, "size", contains);
						} else {
							try {
								size = Integer.parseInt(String.valueOf(getOrError(yml, fileName, "size", contains)));
							} catch (final NumberFormatException ignored) {
								// For editor files an unparsable size is ignored, and size stays
								// null.
								if (!contains) {
									ChatUtils.logFailLoad(fileName, "size", "Please add a valid size");
									return;
								}
							}
						}
					} else {
						// A normal file without size was already logged by getOrError and is
						// dropped; an editor file continues with a null size.
						if (!contains)
							return;
					}
					if (size != null) {
						// Values 1 to 6 count as rows, e.g. 3 becomes 27; any other value passes
						// only when divisible by 9, so 27 stays 27 and 20 is rejected.
						if (size <= 6 && size > 0) {
							size *= 9;
						} else if (size % 9 != 0) {
							ChatUtils.logFailLoad(fileName, "size", "Please add a valid GUI size, between 1-6 or multiple of 9");
							return;
						}
					}
					shopCategory.setSize(size);

					@Nullable
					final ItemStack itemStack = yml.get("display_item") != null ? Parser.serializeItem(yml, fileName, "display_item") : null;
					if (itemStack != null) {
						shopCategory.setDisplayItem(itemStack);
					}

					// A normal file needs either display_item or category_display_item; editor
					// files never stop here.
					if (getOrError(yml, fileName, "category_display_item", contains) == null) {
						if (!contains) {
							if (itemStack == null) {
								return;
							}
						}
					}

					try {
						final Material material;
						// With no display_item, the material comes from the enum name in
						// category_display_item, e.g. "DIAMOND". For an editor file with no value,
						// String.valueOf(null) gives "null", valueOf throws, and the catch stores
						// a null material.
						if (itemStack == null) {
							material = Material.valueOf(String.valueOf(getOrError(yml, fileName, "category_display_item", contains)));
						} else {
							material = itemStack.getType();
						}
						shopCategory.setMaterial(material);
					} catch (final IllegalArgumentException ignored) {
						if (!contains) {
							ChatUtils.logFailLoad(fileName, "category_display_item", "Please specify a valid Material name");
							return;
						} else {
							shopCategory.setMaterial(null);
						}
					}

					shopCategory.setLore(yml.get("lore") != null ? yml.getStringList("lore") : null);
					@Nullable
					final String permission = yml.get("permission") != null ? yml.getString("permission") : null;
					shopCategory.setPermission(permission);
					// A replacer is built only for categories with a permission; loadShopInventory
					// shows it to players who lack that permission.
					if (permission != null) {
						buildReplacer(yml, shopCategory);
					}

					loadItems(yml, shopCategory, contains);

					// Runs after loadItems, so it applies to the category's full item set.
					if (!EditionManager.isPremium()) {
						shopCategory.enforceFreeRestrictions();
					}

					if (this.player != null) {
						shopCategory.buildDisplayItem(this.player);
					}

					// Editor categories get no inventory here; only listed categories get one.
					if (!fileName.contains("_uuid___")) {
						shopCategory.createInventory(this);
					}

					// Files prefixed with a creator UUID are handed to the shop editor instead of being listed
					if (fileName.contains("_uuid___")) {
						// In the free edition, editor files are neither handed over nor deleted,
						// so they stay on disk and are skipped again on each load.
						if (EditionManager.isPremium()) {
							// UUID.fromString throws on a prefix that is not a UUID; the per-file
							// catch then logs it and skips the file.
							infiniteShops.getShopEditor().addShopCategoryCreator(UUID.fromString(fileName.split("_uuid___")[0]), shopCategory);
							// The file is deleted after the hand-off, so the next load does not
							// pick it up again.
							file.toFile().delete();
						}
					} else {
						addShopCategory(shopCategory);
					}
				} catch (final Exception ex) {
					ChatUtils.logFailLoad(file.getFileName().toString(), "category", "Skipped category due to " + ex.getClass().getSimpleName() +
						(ex.getMessage() != null ? ": " + ex.getMessage() : ""));
				}
			});
		} catch (final IOException e) {
			// An I/O failure while walking the folder is rethrown unchecked and ends construction.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the item shown in place of a category the player may not open. It needs a "replacer"
	 * section with an exact Material name; when either is missing or invalid, it logs and returns
	 * without setting a replacer.
	 */
	private void buildReplacer(final YamlConfiguration yml, final ShopCategory shopCategory) {
		if (yml.get("replacer") == null || !(yml.get("replacer") instanceof ConfigurationSection)) {
			ChatUtils.logFailLoad(shopCategory.getId(), "replacer", "Please add a valid replacer configuration");
			return;
		}
		if (yml.get("replacer.material") == null) {
			ChatUtils.logFailLoad(shopCategory.getId(), "replacer.material", "Please add a valid material ID");
			return;
		}

		final Material material;
		try {
			material = Material.valueOf(yml.getString("replacer.material"));
		} catch (IllegalArgumentException ignored) {
			ChatUtils.logFailLoad(shopCategory.getId(), "replacer.material", "Please add a valid material ID");
			return;
		}

		final ItemStack item = new ItemStack(material);

		// An unparsable amount is logged and the default of 1 is kept; a zero or negative one is
		// logged and reset to 1, e.g. "-2" gives 1.
		int amount = 1;
		try {
			if (yml.get("replacer.amount") != null) {
				amount = Integer.parseInt(String.valueOf(yml.get("replacer.amount")));
			}
		} catch (NumberFormatException ignored) {
			ChatUtils.logFailLoad(shopCategory.getId(), "replacer.amount", "Please specify a valid number");
		}

		if (amount < 1) {
			amount = 1;
			ChatUtils.logFailLoad(shopCategory.getId(), "replacer.amount", "Please specify a valid number");
		}
		item.setAmount(amount);

		@Nullable
		String name = yml.get("replacer.name") != null ? yml.getString("replacer.name") : null;
		@Nullable
		List<String> lore = yml.get("replacer.lore") != null ? yml.getStringList("replacer.lore") : null;

		final ItemMeta meta = item.getItemMeta();
		// Placeholders are resolved only when both a player and PlaceholderAPI are present; colour
		// formatting is always applied.
		if (name != null) {
			if (this.player != null) {
				if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
					name = PlaceholderAPI.setPlaceholders(this.player, name);
				}
			}
			meta.setDisplayName(ColorUtils.format(name));
		}

		if (lore != null) {
			List<String> parsedLore = new ArrayList<>();
			if (this.player != null) {
				if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
					lore.forEach(line -> parsedLore.add(ColorUtils.format(PlaceholderAPI.setPlaceholders(this.player, line))));
				} else {
					lore.forEach(line -> parsedLore.add(ColorUtils.format(line)));
				}
			} else {
				lore.forEach(line -> parsedLore.add(ColorUtils.format(line)));
			}
			meta.setLore(parsedLore);
		}

		item.setItemMeta(meta);
		shopCategory.buildReplacer(item);
	}

	/**
	 * Returns the value at path, or null when it is absent. With ignore true a missing value is
	 * not logged, which is how editor files pass through silently.
	 */
	private Object getOrError(final YamlConfiguration yml, final String fileName, final String path, final boolean ignore) {
		if (yml.get(path) == null && !ignore) {
			ChatUtils.logFailLoad(fileName, path, "Please add a valid " + path);
			return null;
		} else if (yml.get(path) == null && ignore) {
			return null;
		}
		return yml.get(path);
	}

	/**
	 * Adds one ShopItemWrapper per key under items. Each key is checked on its own inside a try,
	 * and any failed check logs and skips only that item. Prices are attached afterwards, once the
	 * optional shop section has been checked.
	 */
	private void loadItems(final YamlConfiguration yml, final ShopCategory shopCategory, final boolean contains) {
		yml.options().copyDefaults(true);
		// The boolean overload returns true after logging when the path is missing, so the caller
		// simply returns.
		if (getOrError(yml, shopCategory, "items", "This category doesn't contains items!"))
			return;
		if (yml.getConfigurationSection("items").getKeys(false).isEmpty()) {
			ChatUtils.logFailLoad(shopCategory.getId(), "items", "Please add items into shop category to load this shop category");
			return;
		}
		yml.getConfigurationSection("items").getKeys(false).forEach(item -> {
			try {
				final String p = "items." + item + ".";
				if (getOrError(yml, shopCategory, p + "itemType", "Please add a valid itemType"))
					return;
				// OR and AND exist in ItemType but are not allowed as item types; this filtered
				// list is also printed in the error messages.
				final List<ItemType> itemTypes = Arrays.stream(ItemType.values()).filter(i -> !i.equals(ItemType.OR) && !i.equals(ItemType.AND)).collect(Collectors.toList());

				final ItemType itemType;
				try {
					// valueOf is case-sensitive, so the value must match the constant exactly,
					// e.g. "ITEM".
					itemType = ItemType.valueOf(yml.getString(p + "itemType"));
				} catch (final IllegalArgumentException ignored) {
					ChatUtils.logFailLoad(shopCategory.getId(), p + "itemType", "Please specify a valid itemType! " + itemTypes);
					return;
				}

				if (!itemTypes.contains(itemType)) {
					ChatUtils.logFailLoad(shopCategory.getId(), p + "itemType", "Please specify a valid itemType! " + itemTypes);
					return;
				}

				// For editor categories a missing display_item drops the item without a log entry.
				if (getOrError(yml, shopCategory.getId(), p + "display_item", contains) == null) {
					return;
				}

				if (getOrError(yml, shopCategory, p + "display_item", "Please specify a valid display_item material!"))
					return;

				final ItemStack displayItem = Parser.serializeItem(yml, shopCategory.getId(), p + "display_item");
				// The wrapper's name is the YAML key under items.
				final ShopCategory.ShopItemWrapper shopItemWrapper = new ShopCategory.ShopItemWrapper(item, itemType, displayItem.getType());
				shopItemWrapper.setShopCategoryId(shopCategory.getId());
				// Shown when show is absent; any value other than "true" (in any case) hides the
				// item, e.g. "yes" hides it.
				shopItemWrapper.setShowInInventory(getOrNull(yml, p + "show") == null || parseBoolean(getOrNull(yml, p + "show")));
				shopItemWrapper.setDisplayName(getOrNull(yml, p + "name"));
				shopItemWrapper.setDisplayItem(displayItem);

				@Nullable
				final String permission = getOrNull(yml, p + "permission");
				shopItemWrapper.setPermission(permission);
				// An item with a permission must also have a replacer; otherwise it is skipped.
				if (permission != null) {
					if (getOrError(yml, shopCategory, p + "replacer", "Please add a replacer value, since there is a permission")) {
						return;
					} else {
						shopItemWrapper.setReplacer(getOrNull(yml, p + "replacer"));
					}
				}

				shopItemWrapper.setRequiredRegion(getOrNull(yml, p + "required_region"));

				shopItemWrapper.setBuyTimeWindow(getOrNull(yml, p + "buy_time_window"));

				if (Features.DYNAMIC_PRICING.getValue()) {
					// Example: "5%" gives isPercentage true, is scanned as the int 5, and is
					// stored as "5%"; "2.5" is scanned as a double, rounded by Eval.round, and
					// stored without a percent sign.
					if (yml.get(p + ".dynamic_pricing.on_sell") != null) {
						String onSell = yml.getString(p + ".dynamic_pricing.on_sell");
						assert onSell != null;
						final boolean isPercentage = onSell.contains("%");
						onSell = onSell.replace("%", "");
						final boolean isDouble = onSell.contains(".");
						final Object price = Eval.scanNumber(onSell, isDouble ? "double" : "int")[0];
						final String on_sell_dynamic = (isDouble ?
							Eval.round(Double.parseDouble(price.toString())) : price) +
							(isPercentage ? "%" : "");
						shopItemWrapper.setDynamicPricingSell(on_sell_dynamic);
					}
					if (yml.get(p + ".dynamic_pricing.on_buy") != null) {
						String onBuy = yml.getString(p + ".dynamic_pricing.on_buy");
						assert onBuy != null;
						final boolean isPercentage = onBuy.contains("%");
						onBuy = onBuy.replace("%", "");
						final boolean isDouble = onBuy.contains(".");

						final Object price = Eval.scanNumber(onBuy, isDouble ? "double" : "int")[0];
						final String on_buy_dynamic = (isDouble ?
							Eval.round(Double.parseDouble(price.toString())) : price) +
							(isPercentage ? "%" : "");
						shopItemWrapper.setDynamicPricingBuy(on_buy_dynamic);
					}
				}

				shopItemWrapper.setDisplayItem(displayItem);

				if (Features.LIMITED_STOCK.getValue()) {
					// Both limited_stock and reset_time must be present; when only one is given it
					// is logged and no stock limit is set. When both are given, the first scanned
					// int of each is stored.
					if (!(getOrNull(yml, p + "limited_stock") == null) && (getOrNull(yml, p + "reset_time") == null)) {
						ChatUtils.logFailLoad(shopCategory.getId(), p + "reset_time", "Please add a valid reset time!");
					} else if ((getOrNull(yml, p + "limited_stock") == null) && !(getOrNull(yml, p + "reset_time") == null)) {
						ChatUtils.logFailLoad(shopCategory.getId(), p + "limited_stock", "Please add a valid limited_stock!");
					} else if (!(getOrNull(yml, p + "limited_stock") == null) && !(getOrNull(yml, p + "reset_time") == null)) {
						final int limitedStock = (int) Eval.scanNumber(getOrNull(yml, p + "limited_stock"), "int")[0];
						final int resetTime = (int) Eval.scanNumber(getOrNull(yml, p + "reset_time"), "int")[0];
						shopItemWrapper.setDefaultStock(limitedStock);
						shopItemWrapper.setResetTime(resetTime);
					}
				}
				if (Features.LIMITED_SELL.getValue()) {
					// Same pairing rule as stock, for limited_sell and sell_reset_time.
					if ((getOrNull(yml, p + "limited_sell") != null) && (getOrNull(yml, p + "sell_reset_time") == null)) {
						ChatUtils.logFailLoad(shopCategory.getId(), p + "sell_reset_time", "Please add a valid sell reset time!");
					} else if ((getOrNull(yml, p + "limited_sell") == null) && (getOrNull(yml, p + "sell_reset_time") != null)) {
						ChatUtils.logFailLoad(shopCategory.getId(), p + "limited_sell", "Please add a valid limited_sell!");
					} else if ((getOrNull(yml, p + "limited_sell") != null) && (getOrNull(yml, p + "sell_reset_time") != null)) {
						int limitedSell = (int) Eval.scanNumber(getOrNull(yml, p + "limited_sell"), "int")[0];
						int sellResetTime = (int) Eval.scanNumber(getOrNull(yml, p + "sell_reset_time"), "int")[0];
						shopItemWrapper.setDefaultSellStock(limitedSell);
						shopItemWrapper.setSellResetTime(sellResetTime);
					}
				}

				switch (itemType) {
					case ITEM: {
						if (getOrError(yml, shopCategory, p + "item", "Please specify a configuration section with item name for this ItemType"))
							return;
						final ItemStack itemStack = Parser.serializeItem(yml, shopCategory.getId(), p + "item");
						// Caps the stack at 64, e.g. a configured amount of 100 is stored as 64.
						itemStack.setAmount(Math.min(itemStack.getAmount(), 64));
						shopItemWrapper.setItem(itemStack);
						break;
					}
					case COMMAND:
						if (getOrError(yml, shopCategory, p + "command", "Please specify a configuration section with command name for this ItemType"))
							return;
						// command may be either a YAML list or a single string.
						if (yml.get(p + "command") instanceof List) {
							shopItemWrapper.setCommand(yml.getStringList(p + "command"));
						} else {
							shopItemWrapper.setCommand(yml.getString(p + "command"));
						}
						break;
					case FILLER: {
							// Defaults to a single space, and placeholders are skipped for that
							// blank name; a filler carries no prices.
							String name = (yml.get(p + "name") != null ? yml.getString(p + "name") : " ");
							if (this.player != null) {
								if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
									if (!name.equalsIgnoreCase(" ")) {
										name = PlaceholderAPI.setPlaceholders(this.player, name);
									}
								}
							}
							shopItemWrapper.setDisplayName(name);
							shopItemWrapper.buildDisplayItem();
							shopItemWrapper.setPrices(null);
						}
						break;
					case ENCHANT: {
						if (getOrError(yml, shopCategory, p + "enchant", "Please specify a configuration section with enchant name for this ItemType"))
							return;
						final String enchantPath = p + "enchant.";
						if (getOrError(yml, shopCategory, enchantPath + "type", "Please add a valid enchant type"))
							return;

						// Both type and level are required; the level must scan to at least 1.
						if (getOrError(yml, shopCategory, enchantPath + "level", "Please add a valid level"))
							return;

						final Enchantment enchantment = EnchantParser.getEnchant(getOrNull(yml, enchantPath + "type"));
						if (enchantment == null) {
							ChatUtils.logFailLoad(shopCategory.getId(), enchantPath + "type", "Invalid enchant type " + yml.getString(enchantPath + "type"));
							return;
						}
						final int level = (int) Eval.scanNumber(getOrNull(yml, enchantPath + "level"), "int")[0];
						if (level < 1) {
							ChatUtils.logFailLoad(shopCategory.getId(), enchantPath + "level", "Invalid level, please try a valid value, greater than 0");
							return;
						}

						shopItemWrapper.setEnchantment(enchantment);
						shopItemWrapper.setEnchantLevel(level);
						// Defaults to false when the key is absent or is anything other than
						// "true".
						shopItemWrapper.setAllowIllegalStacks(parseBoolean(getOrNull(yml, enchantPath + "allow_enchant_illegal_items")));
						break;
					}
					case BUTTON: {
							ItemStack display = shopItemWrapper.getDisplayItem();
							final ItemMeta buttonMeta = display.getItemMeta();
							// Resolves placeholders in the display item's existing name for the
							// current player, then requires button.action and button.value.
							if (this.player != null) {
							if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
								if (buttonMeta != null) {
									if (buttonMeta.hasDisplayName()) {
										String name = buttonMeta.getDisplayName();
										name = PlaceholderAPI.setPlaceholders(this.player, name);
										shopItemWrapper.setDisplayName(name);
										buttonMeta.setDisplayName(ColorUtils.format(name));
										shopItemWrapper.setDisplayItem(display);
									}
								}
							}
						}
						if (getOrError(yml, shopCategory, p + "button", "Please add a configuration section with button name, specific for this item type")) {
							return;
						}
						if (getOrError(yml, shopCategory, p + "button.action", "Please verify to have 2 sections called action and value")) {
							return;
						}

						if (getOrError(yml, shopCategory, p + "button.value", "Please verify to have 2 sections called action and value")) {
							return;
						}

						try {
							// ButtonAction.valueOf needs the exact constant name; on a mismatch
							// the valid names are listed in the log.
							final ButtonAction buttonAction = ButtonAction.valueOf(getOrNull(yml, p + "button.action"));
							shopItemWrapper.setButtonAction(buttonAction);
						} catch (final IllegalArgumentException ignored) {
							ChatUtils.logFailLoad(shopCategory.getId(), p + "button.action", "Please add a valid ButtonAction " + Arrays.toString(ButtonAction.values()));
							return;
						}

						final String buttonValue = getOrNull(yml, p + "button.value");
						shopItemWrapper.setButtonValue(buttonValue);
						break;
					}
				}

				if (yml.get(p + "slot") instanceof List) {
					final List<Integer> slot = new ArrayList<>();
					// Each list entry is scanned as an int, e.g. ["10", "11"] gives slots 10 and
					// 11.
					yml.getStringList(p + "slot").forEach(i -> slot.add((int) Eval.scanNumber(i, "int")[0]));
					shopItemWrapper.setSlot(slot);
				} else {
					// Index 1 of scanNumber's result reads as "null" when the value holds no
					// digits; in that case the slot is left unset. Otherwise parseNumber clamps
					// the value to at least 0.
					if (String.valueOf(Eval.scanNumber(getOrNull(yml, p + "slot"), "int")[1]).equalsIgnoreCase("null")) {
						shopItemWrapper.setSlot(null);
					} else {
						// parseNumber keeps the slot at 0 or above, e.g. "-3" gives 0.
						shopItemWrapper.setSlot(parseNumber(getOrNull(yml, p + "slot"), "slot"));
					}
				}

				// The item is added before its prices are checked, so an item whose shop section
				// fails below stays in the category without prices.
				shopCategory.addItem(shopItemWrapper);
				// Prices are read only from a shop section that has at least one key.
				if (yml.get(p + "shop") != null && yml.get(p + "shop") instanceof ConfigurationSection && !yml.getConfigurationSection(p + "shop").getKeys(false).isEmpty()) {
					final ShopCategory.Prices prices = new ShopCategory.Prices();
					final String shopPath = p + "shop.";
					if (getOrError(yml, shopCategory, shopPath + "ecoType", "Please specify a valid ecoType " + Arrays.toString(EcoType.values())))
						return;
					final EcoType ecoType;
					try {
						ecoType = EcoType.valueOf(yml.getString(shopPath + "ecoType"));
						prices.setEcoType(ecoType);
					} catch (final IllegalArgumentException ignored) {
						ChatUtils.logFailLoad(shopCategory.getId(), shopPath + "ecoType", "Please specify a valid ecoType " + Arrays.toString(EcoType.values()));
						return;
					}

					// A scanned price of zero or less becomes null, so that side is treated as
					// unset.
					@Nullable
					final Double sellPrice = ((double) Eval.scanNumber(getOrNull(yml, shopPath + "sellPrice"), "double")[0]) > 0
						? (double) Eval.scanNumber(getOrNull(yml, shopPath + "sellPrice"), "double")[0] : null;
					@Nullable
					final Double buyPrice = ((double) Eval.scanNumber(getOrNull(yml, shopPath + "buyPrice"), "double")[0]) > 0
						? (double) Eval.scanNumber(getOrNull(yml, shopPath + "buyPrice"), "double")[0] : null;

					// The second scanNumber element is kept as text; "null" means the value
					// carried none, and the EXP case compares it with "L".
					final String sellPriceLevel = String.valueOf(Eval.scanNumber(getOrNull(yml, shopPath + "sellPrice"), "double")[1]);
					final String buyPriceLevel = String.valueOf(Eval.scanNumber(getOrNull(yml, shopPath + "buyPrice"), "double")[1]);
					prices.setSellPrice(sellPrice);
					prices.setBuyPrice(buyPrice);
					switch (ecoType) {
						case VAULT:
							// VAULT, EXP, ITEM and the external currencies all need at least one
							// positive price.
							if (sellPrice == null && buyPrice == null) {
								ChatUtils.logFailLoad(shopCategory.getId(), shopPath + "sellPrice || " + shopPath + "buyPrice", "Please set a valid sellPrice or buyPrice");
								return;
							}
							break;
						case EXP:
							if (sellPrice == null && buyPrice == null) {
								ChatUtils.logFailLoad(shopCategory.getId(), shopPath + "sellPrice || " + shopPath + "buyPrice", "Please set a valid sellPrice or buyPrice");
								return;
							}
							// When only one of the two prices carries a second element, the level
							// flag is true exactly when that element is "L"; in every other
							// combination it is false.
							if (sellPriceLevel.equalsIgnoreCase("null") && !buyPriceLevel.equalsIgnoreCase("null")) {
								shopItemWrapper.setLevel(buyPriceLevel.equalsIgnoreCase("L"));
							} else if (!sellPriceLevel.equalsIgnoreCase("null") && buyPriceLevel.equalsIgnoreCase("null")) {
								shopItemWrapper.setLevel(sellPriceLevel.equalsIgnoreCase("L"));
							} else {
								shopItemWrapper.setLevel(false);
							}
							break;
						case ITEM:
							if (sellPrice == null && buyPrice == null) {
								ChatUtils.logFailLoad(shopCategory.getId(), shopPath + "sellPrice || " + shopPath + "buyPrice", "Please set a valid sellPrice or buyPrice");
								return;
							}

							if (getOrError(yml, shopCategory, shopPath + "material", "Please set a valid material value!"))
								return;
							try {
								final Material priceMaterial = Material.valueOf(yml.getString(shopPath + "material"));
								prices.setMaterial(priceMaterial);
							} catch (final IllegalArgumentException ignored) {
								ChatUtils.logFailLoad(shopCategory.getId(), shopPath + "material", "Please set a valid material value!");
								return;
							}
							break;
						case CUSTOM:
						case TOKENENCHANT:
						case PLAYERPOINTS:
							// CUSTOM, TOKENENCHANT and PLAYERPOINTS need a registered currency
							// manager under the eco type's name.
							if (this.infiniteShops.getCurrencyManager(ecoType.toString()) == null) {
								ChatUtils.logFailLoad(shopCategory.getId(), shopPath + "ecoType", "This currency isn't enabled, please select a new currency!");
								return;
							}

							if (sellPrice == null && buyPrice == null) {
								ChatUtils.logFailLoad(shopCategory.getId(), shopPath + "sellPrice || " + shopPath + "buyPrice", "Please set a valid sellPrice or buyPrice");
								return;
							}
							break;
						case OR:
						case AND:
							// OR and AND need at least one side written as a section. Each side is
							// parsed by loadOrAndPrices, which returns null for a side that is
							// missing or invalid.
							if (!(yml.get(shopPath + "buyPrice") instanceof ConfigurationSection) &&
								!(yml.get(shopPath + "sellPrice") instanceof ConfigurationSection)) {
								ChatUtils.logFailLoad(shopCategory.getId(), shopPath + "buyPrice || " + shopPath + "sellPrice", "Please make at least 1 configurationSection with 2 values for this type of EcoType");
								return;
							}

							prices.setSellList(loadOrAndPrices(yml, shopPath, "sellPrice", shopCategory, shopItemWrapper));
							prices.setBuyList(loadOrAndPrices(yml, shopPath, "buyPrice", shopCategory, shopItemWrapper));
							break;
					}

					// Looks for the first item whose name matches ignoring case and replaces it
					// with this priced wrapper; when no name matches, the index stays 0.
					int shopItem = 0;
					boolean found = false;
					for (int i = 0; i < shopCategory.getItems().size(); i++) {
						if (!found) {
							if (shopCategory.getItems().get(i).getName().equalsIgnoreCase(shopItemWrapper.getName())) {
								shopItem = i;
								found = true;
							}
						}
					}
					// Prices are loaded before the lore is built, since the lore is generated from
					// this wrapper.
					shopItemWrapper.loadPrices(prices);
					Parser.setLore(shopItemWrapper, this.player, true);
					shopCategory.getItems().set(shopItem, shopItemWrapper);
				}
			} catch (final Exception ex) {
				ChatUtils.logFailLoad(shopCategory.getId(), "items." + item, "Skipped item due to " + ex.getClass().getSimpleName() +
					(ex.getMessage() != null ? ": " + ex.getMessage() : ""));
			}
		});
	}

	/**
	 * Reads a combined OR/AND price side into exactly two Prices. Entries that are invalid, nested
	 * OR/AND or a repeated eco type are logged and skipped without counting. Only the first two
	 * valid entries are kept, and fewer than two gives null. Example: keys a (VAULT), b (VAULT), c
	 * (EXP) give [a, c].
	 */
	@Nullable
	private List<ShopCategory.Prices> loadOrAndPrices(final YamlConfiguration yml, final String shopPath, final String sellPrice, final ShopCategory shopCategory, final ShopCategory.ShopItemWrapper shopItemWrapper) {
		final List<ShopCategory.Prices> prices = new ArrayList<>();
		if (yml.get(shopPath + sellPrice) == null)
			return null;
		if (yml.getConfigurationSection(shopPath + sellPrice) == null)
			return null;

		final int amountOfPrices = 2;
		int pricesFound = 0;
		for (final String key : yml.getConfigurationSection(shopPath + sellPrice).getKeys(false)) {
			// Once two prices are found, later keys are ignored.
			if (pricesFound < amountOfPrices) {
				final ShopCategory.Prices price = new ShopCategory.Prices();
				final String path = shopPath + sellPrice + "." + key + ".";

				if (getOrError(yml, shopCategory, path + "ecoType", "Please specify a valid EcoType!"))
					continue;

				try {
					final EcoType ecoType = EcoType.valueOf(yml.getString(path + "ecoType"));
					price.setEcoType(ecoType);
				} catch (final IllegalArgumentException ignored) {
					ChatUtils.logFailLoad(shopCategory.getId(), path + "ecoType", "Please specify a valid EcoType!");
					continue;
				}

				if (price.getEcoType() == EcoType.OR || price.getEcoType() == EcoType.AND) {
					ChatUtils.logFailLoad(shopCategory.getId(), path + "ecoType", "Can't use OR or AND EcoType inside of an OR or AND EcoType!");
					continue;
				}

				if (!prices.isEmpty()) {
					boolean shouldReturn = false;
					for (final ShopCategory.Prices p : prices) {
						if (!shouldReturn) {
							if (p.getEcoType() != null && p.getEcoType() == price.getEcoType()) {
								ChatUtils.logFailLoad(shopCategory.getId(), path + "ecoType", "Can't add 2 similar ecoTypes on an OR or AND EcoType!");
								shouldReturn = true;
							}
						}
					}
					if (shouldReturn)
						continue;
				}

				if (getOrError(yml, shopCategory, path + "price", "Please add a valid price!"))
					continue;

				@Nullable
				final Double priceDouble = ((double) Eval.scanNumber(getOrNull(yml, path + "price"), "double")[0]) > 0
					? (double) Eval.scanNumber(getOrNull(yml, path + "price"), "double")[0] : null;
				// The second scanNumber element, kept as text for the EXP check below.
				final String level = String.valueOf(Eval.scanNumber(getOrNull(yml, path + "price"), "double")[1]);

				// The parameter names the side: "sellPrice" fills the sell price, and any other
				// value fills the buy price.
				if (sellPrice.equalsIgnoreCase("sellPrice")) {
					price.setSellPrice(priceDouble);
				} else {
					price.setBuyPrice(priceDouble);
				}

				switch (Objects.requireNonNull(price.getEcoType())) {
					case EXP:
						// An EXP entry without "L" clears a level flag set earlier, so the flag
						// survives only when every EXP entry carries it.
						if (shopItemWrapper.getLevel()) {
							if (!level.equalsIgnoreCase("L")) {
								shopItemWrapper.setLevel(false);
							}
						}
						break;
					case ITEM:
						if (getOrError(yml, shopCategory, path + "material", "Please specify a valid material!"))
							continue;
						try {
							price.setMaterial(Material.valueOf(getOrNull(yml, path + "material")));
						} catch (final IllegalArgumentException ignored) {
							// An invalid material is logged, but the entry is still added without
							// a material.
							ChatUtils.logFailLoad(shopCategory.getId(), path + "material", "Please specify a valid material!");
						}
						break;
				}
				prices.add(price);
				pricesFound++;
			}
		}

		if (prices.size() < amountOfPrices) {
			ChatUtils.logFailLoad(shopCategory.getId(), shopPath + sellPrice, "Please make 2 configuration section with your wish prices!");
			return null;
		}
		return prices;
	}

	/**
	 * Returns null both for an absent key and for an empty string, so callers treat "" as missing.
	 */
	private String getOrNull(final YamlConfiguration yml, final String path) {
		return yml.get(path) != null ? (Objects.requireNonNull(yml.getString(path)).equalsIgnoreCase("") ? null : yml.getString(path)) : null;
	}

	/**
	 * True only for "true" in any case; null and every other value give false.
	 */
	private boolean parseBoolean(@Nullable final String value) {
		if (value == null)
			return false;
		return value.equalsIgnoreCase("true");
	}

	/**
	 * Returns true after logging when the path is absent, so callers use it as a skip condition
	 * with return or continue.
	 */
	private boolean getOrError(final YamlConfiguration yml, final ShopCategory shopCategory, final String path, final String error) {
		if (yml.get(path) == null) {
			ChatUtils.logFailLoad(shopCategory.getId(), path, error);
			return true;
		}
		return false;
	}

	/**
	 * The lower bound is 0 for "slot" and 1 for any other type; null or unparsable input returns
	 * that bound, and parsed values are raised to it, e.g. slot "-4" gives 0.
	 */
	private int parseNumber(@Nullable final String value, final String type) {
		if (value == null) {
			if (type.equalsIgnoreCase("slot")) {
				return 0;
			}
			return 1;
		}
		try {
			return Math.max(type.equalsIgnoreCase("slot") ? 0 : 1, Integer.parseInt(value));
		} catch (final NumberFormatException ignored2) {
			if (type.equalsIgnoreCase("slot")) {
				return 0;
			}
			return 1;
		}
	}

	/**
	 * Builds the main menu from the "inventory." settings. The inventory type falls back to CHEST
	 * when blank or unknown. A size that cannot be parsed, or that fails the row rule, logs and
	 * returns before any inventory is created. An empty name is only logged.
	 */
	public void loadShopInventory() {
		final Settings shopSettings = this.infiniteShops.getSettings();
		final String p = "inventory.";
		InventoryType type;
		if (!shopSettings.getConfigValue(p + "inventoryType", String.class).toString().equalsIgnoreCase("")) {
			try {
				type = InventoryType.valueOf(String.valueOf(shopSettings.getConfigValue(p + "inventoryType", String.class)));
			} catch (final IllegalArgumentException ignored) {
				type = InventoryType.CHEST;
			}
		} else {
			type = InventoryType.CHEST;
		}
		int size;
		try {
			size = Integer.parseInt(String.valueOf(shopSettings.getConfigValue(p + "size", Integer.class)));
		} catch (final NumberFormatException ignored) {
			ChatUtils.logFailLoad("config.yml", p + "size", "Please specify a valid size between 1-6 or multiple of 9");
			return;
		}
		if (size <= 6 && size > 0) {
			size *= 9;
		} else if (size % 9 != 0) {
			ChatUtils.logFailLoad("config.yml", p + "size", "Please add a valid GUI size, between 1-6 or multiple of 9");
			return;
		}
		if (shopSettings.getConfigValue(p + "name", String.class).toString().isEmpty()) {
			ChatUtils.logFailLoad("config.yml", p + "name", "Please add a valid value for name!");
		}

		// Non-chest types ignore the menu layout. They walk all settings keys in order, and each
		// key containing "inventory;categories;" fills the next position with addItem, up to the
		// inventory size.
		if (type != InventoryType.CHEST) {
			this.inv = Bukkit.createInventory(this, type, ColorUtils.format(String.valueOf(shopSettings.getConfigValue(p + "name", String.class))));
			int currSlot = 0;
			for (final Map.Entry<String, Object> values : shopSettings.getConfigValues().entrySet()) {
				if (currSlot < this.inv.getSize()) {
					if (values.getKey().contains("inventory;" + "categories;")) {
						@Nullable final ShopCategory category = getShopCategory(String.valueOf(shopSettings.getConfigValue(values.getKey(), String.class)));
						final ItemStack item;
						if (category == null) {
							// A category that failed to load is shown as paper with a red "FAILED
							// CATEGORY" name, so the gap is visible in the menu.
							ChatUtils.logFailLoad("shop", "categories", "Failed to load category " + values.getKey() + ", please fix previous errors");
							item = new ItemStack(Material.PAPER);
							final ItemMeta meta = item.getItemMeta();
							meta.setDisplayName(ColorUtils.format("&cFAILED CATEGORY " + values.getKey()));
							item.setItemMeta(meta);
						} else {
							if (this.player != null) {
								if (!getShopCategory(String.valueOf(values.getValue())).hasPermission(this.player)) {
									item = getShopCategory(String.valueOf(values.getValue())).getReplacer();
								} else {
									item = getShopCategory(String.valueOf(values.getValue())).getDisplayItem();
									// Tags the item with the category id through NBT; the locked
									// replacer item gets no tag.
									this.infiniteShops.getNbtUtils().setShopCategory(item, String.valueOf(values.getValue()));
								}
							} else {
								item = getShopCategory(String.valueOf(values.getValue())).getDisplayItem();
								this.infiniteShops.getNbtUtils().setShopCategory(item, String.valueOf(values.getValue()));
							}

							this.categoriesUsed.add(category);
							this.categories.put(category, currSlot);
						}
						currSlot++;
						this.inv.addItem(item);
					}
				}
			}
		} else {
			// Chest layout: each menu string is a row and each character a column, at slot
			// row*9+column, e.g. row 2, column 4 gives slot 22. A space leaves the slot empty.
			this.inv = Bukkit.createInventory(this, size, ColorUtils.format(String.valueOf(shopSettings.getConfigValue(p + "name", String.class))));
			final List<String> menu = (List<String>) shopSettings.getConfigValue(p + "menu", List.class);
			for (int i = 0; i < menu.size(); i++) {
				for (int j = 0; j < menu.get(i).length(); j++) {
					final char c = menu.get(i).charAt(j);
					if (!String.valueOf(c).equalsIgnoreCase(" ")) {
						final ItemStack item;
						// A character is looked up first in categories.<c>; if it has no category,
						// replaces.<c> names a filler material.
						if (!shopSettings.getConfigValueWithNullType(p + "categories." + c, String.class).toString().equalsIgnoreCase("")) {
							final String category = shopSettings.getConfigValue(p + "categories." + c, String.class).toString();
							// Each getShopCategory call here reloads that category's items, so one
							// cell triggers several reloads.
							if (getShopCategory(category) == null) {
								ChatUtils.logFailLoad("shop", "categories", "Failed to load category " + category + ", please fix previous errors");
								item = new ItemStack(Material.PAPER);
								final ItemMeta meta = item.getItemMeta();
								meta.setDisplayName(ColorUtils.format("&cFAILED CATEGORY " + category));
								item.setItemMeta(meta);
							} else {
								this.categoriesUsed.add(getShopCategory(category));
								this.categories.put(getShopCategory(category), (i * 9) + j);

								if (this.player != null) {
									if (!getShopCategory(category).hasPermission(this.player)) {
										item = getShopCategory(category).getReplacer();
									} else {
										item = getShopCategory(category).getDisplayItem();
										this.infiniteShops.getNbtUtils().setShopCategory(item, category);
									}
								} else {
									item = getShopCategory(category).getDisplayItem();
									this.infiniteShops.getNbtUtils().setShopCategory(item, category);
								}

							}
						} else {
							if (shopSettings.getConfigValue(p + "replaces." + c, String.class).toString().equalsIgnoreCase("")) {
								// The message gives the line and column counted from 1, and the
								// cell is left empty.
								ChatUtils.logFailLoad("shop", "invalid-filler", "An error occured when loading shop inventory, at menu line " + (i + 1) + " char " + c + " at " + (j + 1) + ", try to update to a valid replaces or category");
								continue;
							}
							// The value must be an exact Material name; Material.valueOf throws
							// IllegalArgumentException otherwise. The item's name is a single
							// space.
							item = new ItemStack(Material.valueOf(String.valueOf(shopSettings.getConfigValue(p + "replaces." + c, String.class))));
							final ItemMeta meta = item.getItemMeta();
							meta.setDisplayName(" ");
							item.setItemMeta(meta);
						}
						this.inv.setItem((i * 9) + j, item);
					}
				}
			}
		}
	}

	/**
	 * For each configured button, tags a copy of its item with the button action, resolves
	 * placeholders for the player, and places it into the chosen category inventories and into the
	 * main chest menu unless the button sets ignore_main.
	 */
	public void loadButtons() {
		final Settings settings = this.infiniteShops.getSettings();
		if (settings.getShopButtons().isEmpty())
			return;

		settings.getShopButtons().forEach(button -> {
			// Cloning keeps the per-player changes and NBT tags off the item held by the settings.
			final ItemStack item = button.getDisplayItem().clone();
			@Nullable
			final String buttonValue = button.getButtonActionValue();
			if (button.getButtonAction() != null) {
				this.infiniteShops.getNbtUtils().setButtonAction(item, button.getButtonAction(), buttonValue);
			}


			// Only with a player present are the name and lore rewritten; an empty name is used
			// when the item has none.
			if (item.getItemMeta() != null) {
				final ItemMeta meta = item.getItemMeta();
				if (this.player != null) {
					String displayName = (meta.hasDisplayName() ? meta.getDisplayName() : "");
					@Nullable
					List<String> itemLore = (meta.hasLore() ? meta.getLore() : null);
					if (this.player != null) {
						if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
							displayName = PlaceholderAPI.setPlaceholders(this.player, displayName);
							if (itemLore != null) {
								itemLore = PlaceholderAPI.setPlaceholders(this.player, itemLore);
							}
						}
					}
					meta.setDisplayName(displayName);
					meta.setLore(itemLore);
				}
				item.setItemMeta(meta);
			}

			// The string "ALL" (in any case) places the button in every category at its own slot
			// expression; a map instead gives a slot expression per category id.
			if (button.getCategories() instanceof String && ((String) button.getCategories()).equalsIgnoreCase("ALL")) {
				getShopCategories().forEach(shopCategory -> {
					final int slot = parseSlot(String.valueOf(button.getSlot()), button.getId(), shopCategory.getInventory());
					// A slot past the end of the inventory is logged and skipped for that category
					// only.
					if (slot >= shopCategory.getInventory().getSize()) {
						ChatUtils.logFailLoad("config.yml", button.getId(), "Invalid slot for size " + shopCategory.getInventory().getSize());
						return;
					}
					shopCategory.getInventory().setItem(slot, item);
				});
			} else if (button.getCategories() instanceof Map) {
				((Map<?, ?>) button.getCategories()).forEach((categoryId, categorySlot) ->
					getShopCategories().stream().filter(shopCategory -> shopCategory.getId().equalsIgnoreCase(String.valueOf(categoryId))).forEach(shopCategory -> {
						final int slot = parseSlot(String.valueOf(categorySlot), button.getId(), shopCategory.getInventory());
						if (slot >= shopCategory.getInventory().getSize()) {
							ChatUtils.logFailLoad("config.yml", button.getId(), "Invalid slot for size " + shopCategory.getInventory().getSize());
							return;
						}
						shopCategory.getInventory().setItem(slot, item);
					}));
			}

			if (!button.ignore_main()) {
				// This return ends only the current button's iteration, after it has already been
				// placed into the categories.
				if (this.inv.getType() != InventoryType.CHEST)
					return;
				if (parseSlot(String.valueOf(button.getSlot()), button.getId(), this.inv) >= this.inv.getSize()) {
					ChatUtils.logFailLoad("config.yml", button.getId(), "Invalid slot for size " + this.inv.getSize());
				} else {
					this.inv.setItem(parseSlot(String.valueOf(button.getSlot()), button.getId(), this.inv), item);
				}
			}
		});
	}

	/**
	 * Replaces FIRST with 0 and LAST with the last index, then evaluates the result as arithmetic,
	 * e.g. "LAST-8" in a 54-slot inventory gives 53-8 = 45. An expression that cannot be evaluated
	 * is logged and gives 0, and the double result is truncated by the int cast.
	 */
	private int parseSlot(String expr, final String buttonId, final Inventory inventory) {
		if (expr.contains("FIRST")) {
			expr = expr.replace("FIRST", "0");
		}
		if (expr.contains("LAST")) {
			expr = expr.replace("LAST", "" + (inventory.getSize() - 1));
		}
		double eval;
		try {
			eval = Eval.eval(expr);
		} catch (final RuntimeException e) {
			ChatUtils.logFailLoad("config.yml", buttonId, "Found an invalid char at slot!");
			return 0;
		}
		return (int) eval;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ShopCategory> getCategoriesUsed() {
		return this.categoriesUsed;
	}

	/**
	 * True when the category was placed on the main menu, matching ids without regard to case.
	 */
	public boolean isMainCategory(final String categoryId) {
		for (final ShopCategory category : this.categoriesUsed) {
			if (category.getId().equalsIgnoreCase(categoryId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Slot of the first matching category in insertion order, or null when it is not on the main
	 * menu.
	 */
	public Integer getCategorySlot(final String categoryId) {
		for (final Map.Entry<ShopCategory, Integer> values : this.categories.entrySet()) {
			if (values.getKey().getId().equalsIgnoreCase(categoryId)) {
				return values.getValue();
			}
		}
		return null;
	}

	public Map<ShopCategory, Integer> getCategories() {
		return this.categories;
	}

	/**
	 * Re-places the buttons on every call, so their placeholders are resolved again and anything
	 * in those slots is overwritten before the main inventory is returned.
	 */
	@NotNull
	@Override
	public Inventory getInventory() {
		this.loadButtons();
		return this.inv;
	}
}
