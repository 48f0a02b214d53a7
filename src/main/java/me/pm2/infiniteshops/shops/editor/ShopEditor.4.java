package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.shop.CategoryComparator;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShopEditor implements InventoryHolder {
	private Inventory inv;
	private final InfiniteShops infiniteShops;
	private final Map<UUID, ActionWrapper> tasks;
	private final Map<UUID, ShopCategory> shopCategoryCreator;
	private final Map<UUID, ShopCategory> originalCategory;
	private final Map<UUID, Integer> materialPage;
	private final List<ItemStack> validMaterials;
	private final Settings settings;
	private final Map<String, String> heads;
	private static List<PlayerMenuEditor> changes;

	public static class ActionWrapper{
		public BukkitTask task;
		public String action;

		public ActionWrapper(BukkitTask task, String action){
			this.task = task;
			this.action = action;
		}

		public String action(){
			return action;
		}
	}

	/**
	 * Builds lore that summarises how the category being edited differs from the copy it started
	 * from; each list starts and ends with a blank line.
	 */
	public List<String> getForUndoChanges(Player player){
		if(!hasOriginalCategory(player))
			return Arrays.asList("", "&f&o* You don't have an original category to return to", "&f&o* Seems like this category is new and unsaved", "");
		Map<String, String> changes =  CategoryComparator.compareCategories(shopCategoryCreator.get(player.getUniqueId()), originalCategory.get(player.getUniqueId()));
		if(changes.isEmpty()){
			return Arrays.asList("", "&f&o* No changes to reverse", "&f&o* Press the button to return to main shop editor", "");
		}
		List<String> ch = new ArrayList<>();
		ch.add("");
		int categoryChanges = 0;
		// Keys without the "item." prefix count as category-level changes.
		for(Map.Entry<String, String> values : changes.entrySet()){
			if(!values.getKey().startsWith("item."))
				categoryChanges++;
		}
		if(categoryChanges != 0){
			ch.add("&f&o* You have &a&o" + categoryChanges + " &f&ocategory changes!");
			ch.add("");
		}
		int added = 0, removed = 0, changed = 0;
		for(Map.Entry<String, String> values : changes.entrySet()){
			if(values.getKey().startsWith("item.")){
				// Item entries are sorted by the comparator's value text: "EXTRA in A" counts as
				// added, "EXTRA in B" as removed, anything else as changed. Argument order
				// matters, with the edited copy passed as A.
				if(values.getValue().contains("EXTRA in A"))
					added++;
				else if(values.getValue().contains("EXTRA in B"))
					removed++;
				else {
					changed++;
				}
			}
		}
		if(added != 0){
			ch.add("&f&o* You added &a&o" + added + " &f&oitems to the category!");
		}
		if(removed != 0){
			ch.add("&f&o* You removed &c&o" + removed + " &f&oitems from the category!");
		}
		if(changed != 0){
			ch.add("&f&o* You have a total of &6&o" + changed + " &f&ochanges to items!");
		}
		ch.add("");
		return ch;
	}

	/**
	 * Shows six head buttons for sizes 1 to 6 rows, 9 slots per row, each carrying an action such
	 * as "set_main_size_3" or "set_category_size_3".
	 */
	public void setSizeMenu(Player player, boolean main){
		inv = getBaseInventory("&a&lSet " + (main ? "main menu" : getFromCreator(player).getId()) + "'s size");
		List<String> heads = Arrays.asList("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTg0MzJhNTc1NmEwNGViZjA2MmQ3MmE2ZjMxYmQ2MmU4ZjRkODJhOTIxMjAzMzZhZTE5NzJmZTE4ZDM4NzBiYSJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2U1MGM3MDk3OTk0MzEzZDk0MzIxNDJkYTc2NTFkYzZkZDYzMzU4N2UyZTFkZDlhNTYyYWJiYzc4NzhlZmI2NSJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWRkMjJkYjhjNmUyMzhmYjhjYzA4MTlkMDJhNjU0MDMyOTdkNjNiNjdjNmM3Y2U2YjQzYmM4MjkxODk4MzdmNCJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODU0YzFkZWQ5MjMxOWJkODM1NzNmMGYwMDQxZTczMDMzOGViN2JiNzk5N2ViNzFmZjU4M2MyOTA4MzIzODg4ZSJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNTRkYWM3Y2YyMDE3YTJhZWZjZGYyOWRjMzgzMmQ0MDdjYmQ5YzhiNmJhMGU1MWEwYTMxNjlmNmZmYjYyYzAxNSJ9fX0=","eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGVkOWJlZGNjMWQxYzQ4Y2FlZTU3MjhlMWVmOWIwMDhkNWE1ZDMwZDJlMTRjMWM3Yjg0OWU4ZDg1NTNiNTI1NyJ9fX0=");
		int offset = 31;
		for(int i = 0; i < heads.size(); i ++){
			ItemStack head = new ItemBuilder(Material.PLAYER_HEAD).asHead(heads.get(i)).withName("&cSet size to " + (i + 1)).withLore(Arrays.asList(" ", "&f" + (i + 1) + " row" + (i > 0 ? "s" : "") +  " " + ((i + 1) * 9) + " slots", " ")).withAction("set_" + (main ? "main" : "category") + "_size_" + (i + 1)).toItem();
			// sizes 4 to 6 go on the next row
			if(i > 2)
				offset = 37;
			// Sizes 1 to 3 land in slots 31 to 33; sizes 4 to 6 use offset 37 plus i, so slots 40
			// to 42, directly below.
			inv.setItem(offset + i, head);
		}
		player.openInventory(inv);
	}

	private final Map<UUID, String> searchAction;

	@Nullable
	public String getSearchAction(Player player){
		return searchAction.getOrDefault(player.getUniqueId(), null);
	}

	public void removeSearchAction(Player player){
		searchAction.remove(player.getUniqueId());
	}

	/**
	 * Opens a paged material picker; the given action is stored per player and stamped on every
	 * material item, and the back and search buttons get actions derived from it.
	 */
	public void setMaterial(Player player, String action, @Nullable String search, int displayedPage){
		this.searchAction.put(player.getUniqueId(), action);
		String backAction = "", searchAction = "";
		// For "actually_set_<x>_material" actions, back goes to "set_<x>" and search prefixes
		// "search_". Matches in the switch below override these values.
		if(action.startsWith("actually_set_")){
			backAction = action.replace("actually_", "").replace("_material", "");
			searchAction = "search_" + action;
		}
		if(action.startsWith("edit_main_menu_import_new_filler_actually:")){
			backAction = "edit_main_menu_design";
			// The part after the first ':' is carried into the search action, so the action needs
			// that colon or indexing fails.
			searchAction = "edit_main_menu_import_new_filler_search:" + action.split(":")[1];
		}
		switch(action.toLowerCase()){
			case "set_replacer_material_item":{
				backAction = "back_replacer";
				searchAction = "search_replacer";
				break;
			}
			case "set_category_material":{
				backAction = "back";
				searchAction = "search";
				break;
			}
			case "set_display_material_item":{
				backAction = "back_display";
				searchAction = "search_display_material";
				break;
			}
			case "set_item_material_item":{
				backAction = "back_item";
				searchAction = "search_item_material";
				break;
			}
			case "set_sell_material":
			case "set_buy_material":{
				backAction = "back_eco_type";
				searchAction = "search_" + (action.contains("sell") ? "sell" : "buy") + "_material";
				break;
			}
			case "set_sell_material_selector":
			case "set_buy_material_selector":{
				backAction = "back_eco_type_selector";
				searchAction = "search_" + (action.contains("sell") ? "sell" : "buy") + "_material_selector";
				break;
			}
			case "set_display_selector_item":{
				backAction = "back_display_creator";
				searchAction = "search_display_material_selector";
				break;
			}
			case "set_item_material_item_selector":{
				backAction = "back_item_selector";
				searchAction = "search_item_material_selector";
				break;
			}
			case "gamble_material":{
				backAction = "gamble_items";
				searchAction = "gamble_search_material";
				break;
			}
			case "set_display_material_display_build_item":{
				backAction = "display_build_type";
				searchAction = "search_build_display";
				break;
			}
		}
		inv = getBaseInventory("&a&lSet material");
		List<ItemStack> materials;
		// Search is case-sensitive and matches against the ItemStack's toString, not only the
		// material name.
		if(search != null)
			 materials = new ArrayList<>(validMaterials).stream().filter(m -> m.toString().contains(search)).collect(Collectors.toList());
		else
			materials = new ArrayList<>(validMaterials);
		List<ItemStack> displayed = new ArrayList<>();
		List<Integer> slots = slots();
		// Page count is floor(size / slotsPerPage) + 1, so an exact multiple yields one extra
		// empty page: 28 materials with 28 slots gives 2 pages, and page 2 shows nothing but the
		// previous button.
		int maxPages = (int) (Math.floor((double) materials.size() / (double) slots.size()) + 1);
		int maxItems = (displayedPage - 1) * (slots.size()) + slots.size();
		// Page p covers indices (p - 1) * slots up to p * slots, clipped to the list size; with 28
		// slots, page 3 reads indices 56 to 83.
		for(int i = (displayedPage - 1) * slots.size(); i < Math.min(maxItems, materials.size()); i++){
			displayed.add(materials.get(i));
		}
		for(int i = 0; i < Math.min(slots.size(), displayed.size()); i ++){
			ItemStack m = displayed.get(i);
			inv.setItem(slots.get(i), new ItemBuilder(m).withAction(action).withName("&cSet to " + (settings.getItemId(m) != null ? settings.getItemId(m) : m.getType().toString().replaceAll("_", " "))).toItem());
		}
		// Unknown actions get an empty name for the back button, except "actually_set_" actions,
		// which use the third underscore-separated token, e.g. "actually_set_foo_material" gives
		// "foo".
		String name = getString(action);
		ItemStack searchItem = new ItemBuilder(oak()).withName("&cSearch").withLore(Arrays.asList("", "&fClick here to search for materials!", "")).withAction(searchAction).toItem();
		ItemStack back = new ItemBuilder(Material.BARRIER).withName(name).withAction(backAction).toItem();
		// The next button appears on every page except the last computed one, so paging past
		// maxPages keeps it visible.
		if(maxPages != displayedPage)
			inv.setItem(6, build("next_page", "&aNext page", "next_" + action));
		if(displayedPage != 1)
			inv.setItem(4, build("previous_page", "&cPrevious page", "previous_" + action));
		inv.setItem(27, searchItem);
		inv.setItem(8, back);
		// Remembers the page shown so later next/previous clicks can step from it.
		materialPage.put(player.getUniqueId(), displayedPage);
		player.openInventory(inv);
	}

	@NotNull
	private static String getString(String action) {
		String name;
		switch(action.toLowerCase()){
			case "set_category_material":{
				name = "&cGo back to Category Creator";
				break;
			}
			case "set_category_material_from_search":{
				name = "&cGo back to Main Category";
				break;
			}
			case "set_replacer_material_item":{
				name = "&cGo back to Replacer Creator";
				break;
			}
			case "set_display_material_item":
			case "set_display_material_display_build_item":{
				name = "&cGo back to Display Creator";
				break;
			}
			case "set_item_material_item":{
				name = "&cGo back to Item Creator";
				break;
			}
			case "set_sell_material":
			case "set_buy_material":{
				name = "&cGo back to Price Creator";
				break;
			}
			default:{
				name = action.startsWith("actually_set_") ? "&cGo back to " + action.split("_")[2] + " list" : "";
			}
		}
		return name;
	}

	@NotNull
	@Override
	public Inventory getInventory() {
		return inv;
	}

	public void addTask(Player player, String action, int time){
		UUID uuid = player.getUniqueId();
		// Only one pending task is kept per player, so any earlier one is cancelled before the new
		// one is scheduled.
		removeTask(player);
		// The timeout runs off the main thread; it is skipped if the plugin is not loaded, and the
		// player's entry is dropped before the timeout action executes.
		BukkitTask task = Bukkit.getScheduler().runTaskLaterAsynchronously(infiniteShops, () -> {
			if(!infiniteShops.isLoaded())
				return;
			tasks.remove(uuid);
			TimeoutAction.match(action).ifPresent(a -> a.execute(player, infiniteShops, action));
		}, 20L * (time != -1 ? time : Integer.MAX_VALUE));
		tasks.put(uuid, new ActionWrapper(task, action));
	}

	public void addTask(Player player, String action, int time, Runnable runnable){
		UUID uuid = player.getUniqueId();
		removeTask(player);
		// The runnable runs on the main thread first, and the timeout is scheduled and registered
		// only after it finishes, so until then hasTask reports false for this player.
		runTask(runnable, cons -> {
			BukkitTask task = Bukkit.getScheduler().runTaskLaterAsynchronously(infiniteShops, () -> {
				if(!infiniteShops.isLoaded())
					return;
				tasks.remove(uuid);
				TimeoutAction.match(action).ifPresent(a -> a.execute(player, infiniteShops, action));
			}, 20L * (time != -1 ? time : Integer.MAX_VALUE));
			tasks.put(uuid, new ActionWrapper(task, action));
		});
	}

	private void runTask(Runnable runnable, Consumer<Boolean> consumer){
		Bukkit.getScheduler().runTask(infiniteShops, () -> {
			runnable.run();
			consumer.accept(true);
		});
	}

	/**
	 * Cancels and forgets the player's pending timeout; does nothing when no task is registered.
	 */
	public void removeTask(Player player){
		if(tasks.get(player.getUniqueId()) == null)
			return;
		tasks.get(player.getUniqueId()).task.cancel();
		tasks.remove(player.getUniqueId());
	}

	public boolean hasTask(Player player){
		return tasks.containsKey(player.getUniqueId());
	}

	@Nullable
	public ActionWrapper getActionWrapper(Player player){
		if(!hasTask(player))
			return null;
		return tasks.get(player.getUniqueId());
	}

	/**
	 * An unknown type leaves both actions empty, so the buttons carry "" as their action.
	 */
	public void loadConfirm(Player player, String type){
		String confirmType = "";
		String cancelType = "";
		switch(type){
			case "category":{
				confirmType = "delete_category";
				cancelType = "cancel_category";
				break;
			}
			case "replacer":{
				confirmType = "delete_replacer";
				cancelType = "cancel_replacer";
				break;
			}
			case "display":{
				confirmType = "delete_display";
				cancelType = "save_display";
				break;
			}
			case "item":{
				confirmType = "delete_item";
				cancelType = "save_item";
				break;
			}
			case "item_item_type":{
				confirmType = "delete_item_item_type";
				cancelType = "save_item_item_type";
				break;
			}
			case "eco_type":
			case "eco_type_selector":{
				// "eco_type_selector" adds the "_selector" suffix to both actions, e.g.
				// "delete_eco_type_type_selector".
				confirmType = "delete_eco_type_type" + (type.contains("selector") ? "_selector" : "");
				cancelType = "save_eco_type" + (type.contains("selector") ? "_selector" : "");
				break;
			}
			case "selector":{
				confirmType = "delete_item_selector";
				cancelType = "save_item_selector";
				break;
			}
			case "display_selector":{
				confirmType = "delete_display_selector";
				cancelType = "save_display_selector";
				break;
			}
			case "selector_item_item":{
				confirmType = "delete_item_item_type_selector";
				cancelType = "save_item_item_type_selector";
			}
		}
		inv = getBaseInventory("&c&lConfirm Delete");
		inv.setItem(31, build("delete", "&c&lConfirm", confirmType));
		inv.setItem(33, build("save", "&a&lCancel", cancelType));
		player.openInventory(inv);
	}

	public void loadReplacerEditor(Player player){
		inv = getBaseInventory("&a&lReplacer Creator");
		ShopCategory shopCategory = getFromCreator(player);
		// Lore shows the current value only when a replacer exists; null lore leaves the builder
		// without it.
		ItemStack material = new ItemBuilder(shopCategory.getReplacer() != null ? shopCategory.getReplacer().getType() : Material.ITEM_FRAME).withName("&cSet material").withLore(shopCategory.getReplacer() != null ? Arrays.asList("", "&fCurrent value: this", "") : null).withAction("set_replacer_material").toItem();
		ItemStack name = new ItemBuilder(Material.NAME_TAG).withName("&cSet name").withLore(shopCategory.getReplacer() != null && shopCategory.getReplacer().hasItemMeta() && shopCategory.getReplacer().getItemMeta() != null && shopCategory.getReplacer().getItemMeta().hasDisplayName() ? Arrays.asList("", "&fCurrent value: " + shopCategory.getReplacer().getItemMeta().getDisplayName(), "") : null).withAction("set_replacer_name").toItem();
		// The name and lore items check hasItemMeta and getItemMeta separately before reading the
		// display name or lore.
		ItemStack lore = new ItemBuilder(Material.PAPER).withName("&cSet lore").withLore(shopCategory.getReplacer() != null && shopCategory.getReplacer().hasItemMeta() && shopCategory.getReplacer().getItemMeta() != null &&shopCategory.getReplacer().getItemMeta().hasLore() ? Arrays.asList("", "&fCurrent value:", "") : null, shopCategory.getReplacer() != null && shopCategory.getReplacer().hasItemMeta() && shopCategory.getReplacer().getItemMeta() != null && shopCategory.getReplacer().getItemMeta().hasLore() ? shopCategory.getReplacer().getItemMeta().getLore() : null).withAction("set_replacer_lore").toItem();
		inv.setItem(31, material);
		inv.setItem(32, name);
		inv.setItem(33, lore);
		inv.setItem(8, build("delete", "&c&lConfirm", "replacer_confirm"));
		inv.setItem(7, build("save", "&a&lCancel", "replacer_delete"));
		player.openInventory(inv);
	}
}
