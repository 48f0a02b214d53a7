/*
 * Holds the chance and discount formulas from the discounts.item_discount config section and
 * evaluates them for a given amount by putting the number in place of %amount% before calling
 * Eval. Both getters return 0 when the formula is unset or fails to evaluate. Only the discount is
 * rounded, through Eval.round.
 */
package me.pm2.infiniteshops.discount;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.configuration.ConfigurationSection;

public class ItemDiscount
{
	/**
	 * Both remain null unless the item_discount section exists and neither getOrError check
	 * returns true.
	 */
	private String chance,
			discount;
	
	public ItemDiscount()
	{
		loadItemDiscount();
	}
	
	private void loadItemDiscount()
	{
		final Settings settings = InfiniteShops.getInstance().getSettings();
		if(settings.getConfigValue("discounts", ConfigurationSection.class) == null)
			return;

		// getConfigValue takes ";" as the separator, while getOrError receives the same path with
		// ";" turned into ".", as in "discounts.item_discount.chance".
		final String path = "discounts;";
		if(settings.getConfigValue(path + "item_discount", ConfigurationSection.class) != null)
		{
			final String p = (path + "item_discount.");
			if(settings.getOrError(p.replaceAll(";", ".") + "chance")) return;
			if(settings.getOrError(p.replaceAll(";", ".") + "discount")) return;
			this.chance = settings.getConfigValue(p + "chance", String.class).toString();
			this.discount = settings.getConfigValue(p + "discount", String.class).toString();
			try
			{
				// Trial evaluation with %amount% set to 1. A failure only logs a warning; the
				// formulas stay stored, and later evaluations that fail return 0.
				Eval.eval(this.chance.replaceAll("%amount%", "1"));
				Eval.eval(this.discount.replaceAll("%amount%", "1"));
			}
			catch(Exception e)
			{
				InfiniteShops.getInstance().getLogger().warning("[InfiniteShops] Invalid item_discount expression in config.yml; item discounts will be skipped. (" + e.getMessage() + ")");
			}
		}
	}

	public double getDiscount(int amount)
	{
		if (this.discount == null)
			return 0.0d;
		
		// For example, "%amount%*0.5" with amount 4 becomes "4*0.5".
		String discounted = this.discount;
		if (discounted.contains("%amount%"))
			discounted = discounted.replaceAll("%amount%", amount + "");
		
		// Invalid expressions count as no discount.
		try
		{
			return Eval.round(Eval.eval(discounted));
		}
		catch (Exception e)
		{
			return 0.0d;
		}
	}

	public double getChance(int amount)
	{
		if (this.chance == null)
			return 0.0d;
		
		String chanced = this.chance;
		if (chanced.contains("%amount%"))
			chanced = chanced.replaceAll("%amount%", amount + "");
		
		try
		{
			// Unlike the discount, the chance is returned without rounding.
			return Eval.eval(chanced);
		}
		catch (Exception e)
		{
			return 0.0d;
		}
	}
}
