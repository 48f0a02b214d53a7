/*
 * Enables transaction logging by storing a TransactionLogger on the plugin and binding the
 * "transactionlog" command to a TransactionLogCommand executor and tab completer. Disabling clears
 * the logger and unregisters the command through CommandUtils. The TRANSACTION_LOGGING flag gates
 * both methods, so toggleFeature flips it before choosing one.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.Objects;
import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.commands.TransactionLogCommand;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;
import me.pm2.infiniteshops.utils.logging.TransactionLogger;
import me.pm2.infiniteshops.utils.managers.CommandUtils;

import org.jetbrains.annotations.Nullable;

public class TransactionLoggingFeature implements FeatureInterface
{
  private final InfiniteShops infiniteShops;
  private final String name;

  @Nullable
  private final Features requiredFeature;
  @Nullable
  private final String   requiredPlugin;

  private final Features feature;

  public TransactionLoggingFeature (final InfiniteShops infiniteShops, final String name)
  {
    this.infiniteShops = infiniteShops;
    this.name = name;

    this.requiredFeature = null;
    this.requiredPlugin = null;

    this.feature = Features.TRANSACTION_LOGGING;
  }

  @Override
  public String featureName ()
  {
    return this.name;
  }

  @Override
  public Features feature ()
  {
    return this.feature;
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
    // Does nothing while the flag is off.
    if (!this.feature.getValue())
      return;

    // The logger is stored before the command is bound.
    final TransactionLogger transactionLogger = new TransactionLogger(this.infiniteShops);
    this.infiniteShops.setObject(TransactionLogger.class, transactionLogger);

    // getCommand returns null for a command this plugin has not declared, so requireNonNull turns
    // that case into a NullPointerException here.
    Objects.requireNonNull(this.infiniteShops.getCommand("transactionlog"))
           .setExecutor(new TransactionLogCommand(this.infiniteShops));

    // A second, separate TransactionLogCommand instance serves as the tab completer.
    Objects.requireNonNull(this.infiniteShops.getCommand("transactionlog"))
           .setTabCompleter(new TransactionLogCommand(this.infiniteShops));
  }

  @Override
  public void unloadFeature ()
  {
    // Only proceeds once the flag is off.
    if (this.feature.getValue())
      return;

    this.infiniteShops.setObject(TransactionLogger.class, null);
    // Unregisters by the same name that loadFeature looked up.
    CommandUtils.unregisterCommand("transactionlog");
  }

  @Override
  public void toggleFeature ()
  {
    // A plain inversion with no prerequisite; the new value picks load or unload.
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
  public void setFeature (boolean val)
  {
    // Writes the config value as text only.
    this.feature.setConfigValue(String.valueOf(val));
  }
}
