/*
 * Switches shop taxes on and off by storing or clearing a TaxManager object on the plugin. Each
 * switch then rebuilds the shop inventory and calls removeAndClose on the shop categories storage.
 * The TAXES flag gates both paths, and toggleFeature sets the flag before choosing one.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.gui.ShopInventory;
import me.pm2.infiniteshops.shops.tax.TaxManager;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class TaxesFeature implements FeatureInterface
{
  private final InfiniteShops infiniteShops;
  private final String name;

  @Nullable
  private final Features requiredFeature;
  @Nullable
  private final String   requiredPlugin;

  private final Features feature;

  public TaxesFeature (final InfiniteShops infiniteShops, final String name)
  {
    this.infiniteShops = infiniteShops;
    this.name = name;

    this.requiredFeature = null;
    this.requiredPlugin = null;

    this.feature = Features.TAXES;
  }

  @Override
  public Features feature ()
  {
    return this.feature;
  }

  @Override
  public String featureName ()
  {
    return this.name;
  }

  @Override
  public @Nullable Features requiredFeature ()
  {
    return this.requiredFeature;
  }

  @Override
  public @Nullable String requiredPlugin ()
  {
    return this.requiredPlugin;
  }

  @Override
  public void loadFeature ()
  {
    if (!this.feature.getValue())
      return;

    // The TaxManager is stored before the new ShopInventory is built.
    this.infiniteShops.setObject(TaxManager.class, new TaxManager(this.infiniteShops));

    // A fresh ShopInventory is built after the TaxManager entry has been set. The unload path does
    // the same after clearing that entry.
    this.infiniteShops.setShopInventory(new ShopInventory(this.infiniteShops));

    // Called on both the load and unload paths, after the inventory is replaced.
    this.infiniteShops.getShopCategoriesStorage().removeAndClose();
  }

  @Override
  public void unloadFeature ()
  {
    // Proceeds only when the flag is already off.
    if (this.feature.getValue())
      return;

    this.infiniteShops.setObject(TaxManager.class, null);

    this.infiniteShops.setShopInventory(new ShopInventory(this.infiniteShops));

    this.infiniteShops.getShopCategoriesStorage().removeAndClose();
  }

  @Override
  public void toggleFeature ()
  {
    // Flips the flag, then loads or unloads to match the new value.
    this.feature.setValue(!this.feature.getValue());
    if (this.feature.getValue())
      loadFeature();
    else
      unloadFeature();
  }

  @Override
  public void requiredPluginEnabled (Consumer<Boolean> consumer)
  {
    // Always reports true.
    consumer.accept(true);
  }

  @Override
  public void setFeature (boolean val)
  {
    // Writes "true" or "false" through setConfigValue, without loading or unloading.
    this.feature.setConfigValue(String.valueOf(val));
  }
}
