/*
 * Reads the dynamic pricing reset interval and named placeholder strings from the main config
 * once, at construction, and pushes externally supplied price adjustments onto shop items.
 * applyNetwork walks the categories of every stored shop inventory and then those of the main shop
 * inventory, passing each to applyCategory. applyCategory sets an item's own buy increase and sell
 * decrease, then hands its buy and sell price lists to applyList. All adjustments come from one
 * map keyed by category id and item name, with "#index" appended for list entries. A missing key
 * resets the value to null.
 */
package me.pm2.infiniteshops.discount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.utils.ChatUtils;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Dynamic pricing settings (reset time and placeholders) and the application
 * of dynamic price adjustments to shop items.
 */
public class DynamicPricing
{
	private final InfiniteShops infiniteShops;
	private final Map<String, String> placeholders;
	/**
	 * Stays 0 when reset_time is absent, because loading returns before assigning it.
	 */
	private int resetTime;
	
	public DynamicPricing(final InfiniteShops infiniteShops)
	{
		this.infiniteShops = infiniteShops;
		placeholders = new HashMap<>();
		
		// Loading runs inside the constructor, so the placeholder map must already exist by this
		// point; the put calls at the end of loading rely on it.
		loadDynamicPricing();
	}
	
	// ----------------------------------------------------------------------
	//  Loading
	// ----------------------------------------------------------------------
	
	private void loadDynamicPricing()
	{
		final YamlConfiguration yml = (YamlConfiguration) this.infiniteShops.getFileHandlers().getConfigFile().get();
		
		// A missing reset_time logs a failure and skips all later steps, so the placeholders also
		// stay empty.
		if(yml.get("dynamic_pricing.reset_time") == null)
		{
			ChatUtils.logFailLoad("config.yml", "dynamic_pricing.reset_time", "Please add a valid reset time for dynamic pricing!");
			return;
		}
		
		int dynamicReset = (Integer) Eval.scanNumber(yml.getString("dynamic_pricing.reset_time"), "int")[0];
		// Zero or negative values, such as -5, fall back to 3600, which the log message describes
		// as a reset each hour.
		if(dynamicReset <= 0)
		{
			ChatUtils.logFailLoad("config.yml", "dynamic_pricing.reset_time", "Value for reset time is 0 or lower, set to reset each hour until you change that!");
			dynamicReset = 3600;
		}
		this.resetTime = dynamicReset;
		
		// Placeholders are read only when the key is a section. A plain value there is ignored and
		// the map stays empty.
		if(yml.get("dynamic_pricing.placeholders") == null || !(yml.get("dynamic_pricing.placeholders") instanceof ConfigurationSection))
			return;
		
		final ConfigurationSection section = yml.getConfigurationSection("dynamic_pricing.placeholders");
		assert section != null;
		
		// Only direct children are stored, each value converted with toString, so a nested section
		// is kept as its string form.
		section.getValues(false).forEach((s, o) -> this.placeholders.put(s, o.toString()));
	}
	
	public int resetTime()
	{
		return this.resetTime;
	}
	
	public String placeholder(final String placeholder)
	{
		// An unknown name yields an empty string rather than null.
		return this.placeholders.getOrDefault(placeholder, "");
	}
	
	// ----------------------------------------------------------------------
	//  Runtime adjustments
	// ----------------------------------------------------------------------
	
	/**
	 * Sets the dynamic price adjustments of every shop item from the given map,
	 * keyed by "categoryId;itemName" (and "#index" for list entries).
	 * Items without an entry get their adjustment cleared (null).
	 */
	public void applyNetwork(final Map<String, double[]> dyn)
	{
		// Stored inventories are handled first and the main shop inventory last, all against the
		// same map.
		for(final ShopInventory inv : this.infiniteShops.getShopCategoriesStorage().getShopInventories().values())
		{
			for(final ShopCategory category : inv.getShopCategories())
				applyCategory(category, dyn);
		}
		
		for(final ShopCategory category : this.infiniteShops.getShopInventory().getShopCategories())
			applyCategory(category, dyn);
	}
	
	private void applyCategory(final ShopCategory category, final Map<String, double[]> dyn)
	{
		for(final ShopCategory.ShopItemWrapper item : category.getItems())
		{
			// Items without prices or a category id are left untouched and keep any earlier
			// adjustment.
			if(item.getPrices() == null || item.getShopCategoryId() == null)
				continue;
			
			// For example, category "ores" and item "diamond" give the key "ores;diamond".
			final String base = item.getShopCategoryId() + ";" + item.getName();
			
			// The item's own prices.
			final double[] v = dyn.get(base);
			// Index 0 of each array is the buy increase and index 1 the sell decrease, so every
			// array in the map needs at least two elements.
			item.getPrices().setBuyPriceIncreaseRaw(v != null ? Double.valueOf(v[0]) : null);
			item.getPrices().setSellPriceDecreaseRaw(v != null ? Double.valueOf(v[1]) : null);
			
			// Buy and sell price lists, keyed by index.
			applyList(item.getPrices().getBuyList(), base, dyn, true);
			applyList(item.getPrices().getSellList(), base, dyn, false);
		}
	}
	
	/**
	 * Buy lists read only index 0 of each array and sell lists only index 1. For example,
	 * "ores;diamond#2" sets the third entry. Null lists and null entries are skipped.
	 */
	private void applyList(@Nullable final List<ShopCategory.Prices> list, final String base, final Map<String, double[]> dyn, final boolean buy)
	{
		if(list == null)
			return;
		
		for(int i = 0; i < list.size(); i++)
		{
			if(list.get(i) == null)
				continue;
			
			final double[] v = dyn.get(base + "#" + i);
			if(buy)
				list.get(i).setBuyPriceIncreaseRaw(v != null ? Double.valueOf(v[0]) : null);
			else
				list.get(i).setSellPriceDecreaseRaw(v != null ? Double.valueOf(v[1]) : null);
		}
	}
}
