/*
 * Controls stack discounts by storing a StackDiscount object on the plugin when the STACK_DISCOUNT
 * flag is on and storing null in its place when the flag is off. The feature has no prerequisite
 * feature or plugin. Both loadFeature and unloadFeature check the flag, so toggleFeature flips it
 * first and then calls one of them.
 */
package me.pm2.infiniteshops.utils.feature.features;

import java.util.function.Consumer;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.discount.StackDiscount;
import me.pm2.infiniteshops.utils.feature.FeatureInterface;
import me.pm2.infiniteshops.utils.feature.Features;

import org.jetbrains.annotations.Nullable;

public class StackDiscountFeature implements FeatureInterface
{
  private final InfiniteShops infiniteShops;
  private final String name;

  @Nullable
  private final Features requiredFeature;
  @Nullable
  private final String   requiredPlugin;

  private final Features feature;

  public StackDiscountFeature (final InfiniteShops infiniteShops, final String name)
  {
    this.infiniteShops = infiniteShops;
    this.name = name;

    this.requiredFeature = null;
    this.requiredPlugin = null;

    this.feature = Features.STACK_DISCOUNT;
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
    // Returns unless the flag is on.
    if (!this.feature.getValue())
      return;

    this.infiniteShops.setObject(StackDiscount.class, new StackDiscount());
  }

  @Override
  public void unloadFeature ()
  {
    // Only acts once the flag is off.
    if (this.feature.getValue())
      return;

    // Stores null under StackDiscount.class in place of the object.
    this.infiniteShops.setObject(StackDiscount.class, null);
  }

  @Override
  public void toggleFeature ()
  {
    // For example, a flag that was true becomes false, and the else branch runs unloadFeature.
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
    // Only writes the config value.
    this.feature.setConfigValue(String.valueOf(val));
  }
}
