/*
 * Wires the shopper-rank feature into the plugin and depends on the MULTIPLIERS feature being on.
 * When the SHOPPER_RANK flag is on, loadFeature registers a ShopperRankLoad object, creates the
 * rank subcommand and pickup listener, loads player data and registers the subcommand.
 * unloadFeature reverses these steps and saves all player data. Both methods read the shared
 * Features flag, so toggleFeature sets the flag before calling either one.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.sub.RankSubCommand;
import me.pm2.infiniteshops.listeners.PickupListener;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class ShopperRankFeature implements FeatureInterface
{
  private final InfiniteShops infiniteShops;
  private final String name;

  @Nullable
  private final Features requiredFeature;
  @Nullable
  private final String   requiredPlugin;

  private final Features     feature;
  private       RankSubCommand rankSubCommand;
  private       PickupListener pickupListener;

  public ShopperRankFeature (final InfiniteShops infiniteShops, final String name)
  {
    this.infiniteShops = infiniteShops;
    this.name = name;

    // Reported through requiredFeature(); toggleFeature also reads the MULTIPLIERS flag directly.
    this.requiredFeature = Features.MULTIPLIERS;
    this.requiredPlugin = null;

    this.feature = Features.SHOPPER_RANK;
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
  public void loadFeature ()
  {
    // Does nothing while the flag is off, so a caller must set the flag before calling this.
    if (!this.feature.getValue())
      return;

    final ShopperRankLoad shopperRankLoad = new ShopperRankLoad(this.infiniteShops);
    this.infiniteShops.setObject(ShopperRankLoad.class, shopperRankLoad);

    this.rankSubCommand = new RankSubCommand(this.infiniteShops);

    this.pickupListener = new PickupListener(this.infiniteShops);
    this.infiniteShops.loadListener(this.pickupListener);

    // Player data is loaded before the rank subcommand is registered.
    this.infiniteShops.getPlayerManager().getDataHandler().load();

    this.infiniteShops.getShopsCommand().registerSubCommand(this.rankSubCommand);
  }

  @Override
  public void unloadFeature ()
  {
    // Skips while the flag is still on. A non-null pickupListener means loadFeature got past
    // creating rankSubCommand, so the getName call below has an object to use.
    if (this.feature.getValue() || this.pickupListener == null)
      return;

    this.infiniteShops.setObject(ShopperRankLoad.class, null);
    this.infiniteShops.unloadListener(this.pickupListener);
    this.infiniteShops.getPlayerManager().getDataHandler().saveAll();

    this.infiniteShops.getShopsCommand().unregisterSubCommand(this.rankSubCommand.getName());
  }

  @Override
  public void toggleFeature ()
  {
    // The flag becomes true only when MULTIPLIERS is on and this feature was off. For example,
    // with MULTIPLIERS off every toggle leaves the flag false and takes the unload path.
    this.feature.setValue(Features.MULTIPLIERS.getValue() && !this.feature.getValue());
    if (this.feature.getValue())
      loadFeature();
    else
      unloadFeature();
  }

  @Override
  public void requiredPluginEnabled (Consumer<Boolean> consumer)
  {
    // Always reports true, synchronously, because this feature needs no external plugin.
    consumer.accept(true);
  }

  @Override
  public Features requiredFeature ()
  {
    return this.requiredFeature;
  }

  @Override
  public @Nullable String requiredPlugin ()
  {
    return this.requiredPlugin;
  }

  @Override
  public void setFeature (boolean val)
  {
    // Passes "true" or "false" as text to setConfigValue. It neither loads nor unloads anything.
    this.feature.setConfigValue(String.valueOf(val));
  }
}
