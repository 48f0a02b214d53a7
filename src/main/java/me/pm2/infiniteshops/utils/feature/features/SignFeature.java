/*
 * Turns sign shops on and off. loadFeature registers SignLoad and SignShopDisposal objects on the
 * plugin, hooks up both sign listeners, adds the sign subcommand and then loads disposal
 * inventories through SQLiteHandler. unloadFeature first saves those inventories, then clears both
 * objects, removes the listeners and drops the "sign" subcommand. The SIGN flag gates both
 * methods, and toggleFeature flips it before calling one of them.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.sub.SignSubCommand;
import me.pm2.infiniteshops.listeners.signs.SignInteractListener;
import me.pm2.infiniteshops.listeners.signs.SignListener;
import me.pm2.infiniteshops.shops.gui.SignShopDisposal;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.storage.SQLiteHandler;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class SignFeature implements FeatureInterface
{
  private final InfiniteShops infiniteShops;
  private final String name;

  @Nullable
  private final Features requiredFeature;
  @Nullable
  private final String   requiredPlugin;

  private final Features            feature;
  private       SignListener        signListener;
  /**
   * Kept, like signListener, so that unloadFeature removes the same instance it registered.
   */
  private       SignInteractListener        signInteractListener;

  public SignFeature (final InfiniteShops infiniteShops, final String name)
  {
    this.infiniteShops = infiniteShops;
    this.name = name;

    // No prerequisite feature and no external plugin.
    this.requiredFeature = null;
    this.requiredPlugin = null;

    this.feature = Features.SIGN;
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
    // Returns at once while the flag is off.
    if (!this.feature.getValue())
      return;

    final SignLoad signLoad = new SignLoad();
    this.infiniteShops.setObject(SignLoad.class, signLoad);

    final SignShopDisposal signShopDisposal = new SignShopDisposal();
    this.infiniteShops.setObject(SignShopDisposal.class, signShopDisposal);

    this.signListener = new SignListener(this.infiniteShops);
    this.infiniteShops.loadListener(this.signListener);

    this.signInteractListener = new SignInteractListener(this.infiniteShops);
    this.infiniteShops.loadListener(this.signInteractListener);

    // The subcommand instance is not stored; unloadFeature removes it by the literal name "sign".
    this.infiniteShops.getShopsCommand().registerSubCommand(new SignSubCommand(this.infiniteShops));

    // Runs last, after SignShopDisposal has been registered on the plugin.
    SQLiteHandler.loadDisposalInventories();
  }

  @Override
  public void unloadFeature ()
  {
    if (this.feature.getValue())
      return;

    // Saving happens before the registered objects and listeners are cleared.
    SQLiteHandler.saveDisposalInventories();

    this.infiniteShops.setObject(SignLoad.class, null);
    this.infiniteShops.setObject(SignShopDisposal.class, null);
    this.infiniteShops.unloadListener(this.signListener);
    this.infiniteShops.unloadListener(this.signInteractListener);

    this.infiniteShops.getShopsCommand().unregisterSubCommand("sign");
  }

  @Override
  public void toggleFeature ()
  {
    // A plain inversion with no prerequisite check, followed by load or unload according to the
    // new value.
    this.feature.setValue(!this.feature.getValue());
    if (this.feature.getValue())
      loadFeature();
    else
      unloadFeature();
  }

  @Override
  public void requiredPluginEnabled (Consumer<Boolean> consumer)
  {
    // Always reports true, synchronously.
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
    // Writes the value as text through setConfigValue; this does not call loadFeature or
    // unloadFeature.
    this.feature.setConfigValue(String.valueOf(val));
  }
}
