/*
 * Holds the chance and discount formulas from the discounts.stack config section and evaluates
 * them for a given amount, after putting the number in place of %stack%. An unset formula or any
 * evaluation error yields 0. Only the discount passes through Eval.round.
 */
package me.pm2.infiniteshops.discount;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.utils.managers.Eval;

import org.bukkit.configuration.ConfigurationSection;

public class StackDiscount
{
	/**
	 * Both remain null unless the stack section exists and neither getOrError check returns true.
	 */
	private String chance,
			discount;
	
	public StackDiscount()
	{
		loadStackDiscount();
	}
	
	private void loadStackDiscount()
	{
		final Settings settings = InfiniteShops.getInstance().getSettings();
		if(settings.getConfigValue("discounts", ConfigurationSection.class) == null)
			return;
		
		// getConfigValue takes ";" as the separator, while getOrError receives the dotted form, as
		// in "discounts.stack.discount".
		final String path = "discounts;";
		if(settings.getConfigValue(path + "stack", ConfigurationSection.class) != null)
		{
			final String p = (path + "stack.");
			if(settings.getOrError(p.replaceAll(";", ".") + "chance")) return;
			if(settings.getOrError(p.replaceAll(";", ".") + "discount")) return;
			this.chance = settings.getConfigValue(p + "chance", String.class).toString();
			this.discount = settings.getConfigValue(p + "discount", String.class).toString();
			try
			{
				// Trial evaluation with %stack% set to 1. A failure only logs a warning, and the
				// stored formulas are kept.
				Eval.eval(this.chance.replaceAll("%stack%", "1"));
				Eval.eval(this.discount.replaceAll("%stack%", "1"));
			}
			catch(Exception e)
			{
				InfiniteShops.getInstance().getLogger().warning("[InfiniteShops] Invalid stack discount expression in config.yml; stack discounts will be skipped. (" + e.getMessage() + ")");
			}
		}
	}

	public double getChance(int amount)
	{
		if (this.chance == null)
			return 0.0d;
		
		String chanced = this.chance;
		// For example, "%stack%*2" with amount 3 becomes "3*2".
		if (chanced.contains("%stack%"))
			chanced = chanced.replaceAll("%stack%", amount + "");
		
		try
		{
			return Eval.eval(chanced);
		}
		catch (Exception e)
		{
			return 0.0d;
		}
	}
	
	public double getDiscount(int amount)
	{
		if (this.discount == null)
			return 0.0d;
		
		// The same substitution as getChance, but the result is rounded through Eval.round.
		String discounted = this.discount;
		if (discounted.contains("%stack%"))
			discounted = discounted.replaceAll("%stack%", amount + "");
		
		try
		{
			return Eval.round(Eval.eval(discounted));
		}
		catch (Exception e)
		{
			return 0.0d;
		}
	}
}
