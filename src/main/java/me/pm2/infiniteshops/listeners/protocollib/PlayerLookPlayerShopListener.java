/*
 * Builds a floating text hologram for a player's item-frame shop when someone looks at it, and
 * removes it when they look away. On look, the frame's shop data is read through NBTUtils and the
 * linked block is checked for being a container that holds the sold item type. Each configured
 * hologram line is then filled with sell and buy prices, currency names and one line per click
 * action, and config placeholders are resolved. Blank first and last lines are trimmed, and the
 * plugin's look-entity spawns the result for that player; on unlook the same entity destroys it.
 */
package me.pm2.infiniteshops.listeners.protocollib;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.Settings;
import me.pm2.infiniteshops.events.PlayerLookPlayerShopEvent;
import me.pm2.infiniteshops.events.PlayerUnlookPlayerShopEvent;
import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.enums.ClickAction;
import me.pm2.infiniteshops.shops.enums.GUIActions;
import me.pm2.infiniteshops.shops.frame.PlayerItemFrameManager;
import me.pm2.infiniteshops.shops.gui.PlayerShopItemFrame;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.Nullable;

public class PlayerLookPlayerShopListener implements Listener {

  /**
   * Plugin instance that both handlers use for settings, NBT access, the frame manager and the
   * hologram entity.
   */
  private final InfiniteShops infiniteShops;

  public PlayerLookPlayerShopListener(InfiniteShops infiniteShops) {
    this.infiniteShops = infiniteShops;
  }

  @EventHandler
  public void onPlayerLook(PlayerLookPlayerShopEvent event) {
    Settings shopSettings = infiniteShops.getSettings();
    NBTUtils nbtUtils = infiniteShops.getNbtUtils();


    ItemFrame itemFrame = event.getItemFrame();
    // requireNonNull makes a frame with no readable shop data fail here with a
    // NullPointerException instead of part way through building lines.
    PlayerShopItemFrame playerShopItemFrame = Objects.requireNonNull(
        nbtUtils.getPlayerShopItemFrame(itemFrame)
    );

    List<String> hologram = new ArrayList<>();
    // Atomic holders instead of plain booleans because the lambdas below read these flags, and
    // lambdas can only capture effectively final locals.
    AtomicBoolean isContainer = new AtomicBoolean(false);
    AtomicBoolean contains = new AtomicBoolean(false);

    // A shop with no linked location stays non-container, so its hologram gets only the
    // no-container message and skips the template.
    if (playerShopItemFrame.getLocation() != null) {
      Block block = playerShopItemFrame.getLocation().getWorld()
          .getBlockAt(playerShopItemFrame.getLocation());
      BlockState blockState = block.getState();

      if (blockState instanceof Container) {
        isContainer.set(true);
        // Inventory.contains(Material) is true when any stack of the frame item's material is
        // present; amount and item metadata are not compared.
        if (playerShopItemFrame.getItemStack() != null &&
            ((Container) blockState).getInventory().contains(playerShopItemFrame
                .getItemStack().getType())) contains.set(true);
      }
    }

    if (!isContainer.get()) {
      hologram.add(ColorUtils.format(Message.NO_CONTAINER.getMsg()));
    }

    boolean shouldContinue = true;

    // Template lines are rendered only for a container-backed shop whose configured
    // player_item_frame_shop.shop_hologram list is non-empty.
    if (isContainer.get() &&
        !((List<?>) shopSettings.getConfigValue("player_item_frame_shop.shop_hologram",
        List.class)).isEmpty()
        && shopSettings.getConfigValue("player_item_frame_shop.shop_hologram",
        List.class) instanceof List
    ) {
      ShopCategory.Prices prices = playerShopItemFrame.getPrices();

      EcoType ecoType = null;
      if (prices != null) ecoType = prices.getEcoType();
      // ecoType is null whenever prices is null, so prices is only dereferenced here when it
      // exists; an item-priced shop with no payment material shows just a warning line.
      if (ecoType == EcoType.ITEM && prices.getMaterial() == null) {
        shouldContinue = false;
        hologram.add(ColorUtils.format(Message.MATERIAL_PRICE_NOT_SET_FRAME.getMsg()));
      }

      if (shouldContinue) {
        // Copied into an effectively final local so the forEach lambda can read it.
        EcoType finalEcoType = ecoType;
        ((List<String>) shopSettings.getConfigValue("player_item_frame_shop.shop_hologram",
            List.class))
            .forEach(m -> {
              // return inside forEach skips only the current template line, so a %sellPrice% line
              // disappears when there is no sell price or currency type.
              if (m.contains("%sellPrice%")) {
                if (prices == null || prices.getSellPrice() == null) return;
                if (finalEcoType == null) return;

                switch (finalEcoType) {
                  // Vault prices keep the Double's default text (12.5 stays "12.5"), while the
                  // other currencies are rounded to whole numbers by %.0f (12.6 becomes "13").
                  case VAULT:
                    m = m.replace("%sellPrice%", "" + prices.getSellPrice());
                    break;
                  case ITEM:
                  case CUSTOM:
                  case PLAYERPOINTS:
                  case TOKENENCHANT:
                    m = m.replace("%sellPrice%",
                        String.format("%.0f", prices.getSellPrice()));
                    // The material name is lowercased with underscores turned into spaces and put
                    // before a kept %ecoType% token, so GOLD_INGOT gives "gold ingot%ecoType%" for
                    // later parsing.
                    if (m.contains("%ecoType%")) {
                      m = m.replace("%ecoType%",
                          (prices.getMaterial() != null ?
                              prices.getMaterial().toString().toLowerCase().replaceAll("_", " ")
                              + "%ecoType%" : "%ecoType%"));
                    }
                    break;
                  case EXP:
                    // For EXP the token gets a %L% or %P% suffix depending on whether the shop
                    // prices in levels, left for Parser.parseEcoType and parsePlaceholders to
                    // resolve.
                    if (m.contains("%ecoType%")) {
                      m = m.replace("%ecoType%",
                          "%ecoType%" + (playerShopItemFrame.isLevel() ? "%L%" : "%P%"));
                    }
                    m = m.replace("%sellPrice%",
                        String.format("%.0f", prices.getSellPrice()));
                    break;
                }

                m = Parser.parseEcoType(finalEcoType, m);
              }
              if (m.contains("%buyPrice%")) {
                if (prices == null || prices.getBuyPrice() == null) return;
                if (finalEcoType == null) return;

                // When the container lacks the item, the buy line is replaced by the NO_CONTAINS
                // message, with %item% set to the frame item's material name, and the template
                // line is dropped.
                if (!contains.get() && prices.getBuyPrice() != null) {
                  String str = Message.NO_CONTAINS.getMsg();

                  if (str.contains("%item%") && playerShopItemFrame.getItemStack() != null) {
                    str = str.replace("%item%",
                        playerShopItemFrame.getItemStack().getType().toString().toLowerCase()
                        .replaceAll("_", " "));
                  }
                  hologram.add(ColorUtils.format(str));
                  return;
                }

                switch (finalEcoType) {
                  case VAULT:
                    m = m.replace("%buyPrice%", "" + prices.getBuyPrice());
                    break;
                  case ITEM:
                  case CUSTOM:
                  case PLAYERPOINTS:
                  case TOKENENCHANT:
                    m = m.replace("%buyPrice%",
                        String.format("%.0f", prices.getBuyPrice()));
                    if (m.contains("%ecoType%")) {
                      m = m.replace("%ecoType%",
                          (prices.getMaterial() != null ?
                              prices.getMaterial().toString().toLowerCase().replaceAll("_", " ")
                              + "%ecoType%" : "%ecoType%"));
                    }
                    break;
                  case EXP:
                    if (m.contains("%ecoType%")) {
                      m = m.replace("%ecoType%",
                          "%ecoType%" + (playerShopItemFrame.isLevel() ? "%L%" : "%P%"));
                    }
                    m = m.replace("%buyPrice%",
                        String.format("%.0f", prices.getBuyPrice()));
                    break;
                }

                m = Parser.parseEcoType(finalEcoType, m);
              }

              // A %actions% line expands into one line per click action listed by
              // PlayerItemFrameManager, formatted from player_item_frame_shop.actions; the
              // template line itself is never added.
              if (m.contains("%actions%")) {
                @Nullable ShopCategory.Prices price = playerShopItemFrame.getPrices();
                @Nullable EcoType eco = (price != null && price.getEcoType() != null ?
                    price.getEcoType() : null);

                // Same missing-material rule as above; price is non-null whenever eco equals ITEM,
                // so this cannot dereference null.
                if (eco == EcoType.ITEM && price.getMaterial() == null) return;

                List<ClickAction> clickActions = infiniteShops.getManager(
                    PlayerItemFrameManager.class).getClickActions();
                clickActions.forEach(c -> {

                  PlayerItemFrameManager.PlayerItemFrameShopActionWrapper actionWrapper = infiniteShops.getManager(
                      PlayerItemFrameManager.class).getPlayerItemFrameShopActionWrapper(
                      c);
                  GUIActions guiActions = actionWrapper.guiActions();
                  // Buy actions are hidden while the container has none of the sold item.
                  if (guiActions == GUIActions.BUY && !contains.get()) return;

                  // An empty actions format gives null, which suppresses every action line.
                  String string = (!shopSettings
                      .getConfigValue("player_item_frame_shop.actions", String.class)
                      .toString().equalsIgnoreCase("") ?
                      String.valueOf(shopSettings
                          .getConfigValue("player_item_frame_shop.actions", String.class))
                      : null);

                  if (string != null) {
                    if (string.contains("%action%") && actionWrapper.identifier() != null) {
                      string = string.replace("%action%", actionWrapper.identifier());
                    }
                    if (string.contains("%description%") && actionWrapper.description() != null) {
                      string = string.replace("%description%", actionWrapper.description());
                    }
                    if (string.contains("%amount%")) {
                      string = string.replace("%amount%",
                          "" + (playerShopItemFrame.getItemStack() != null ?
                              playerShopItemFrame.getItemStack().getAmount() : ""));
                    }

                    if (string.contains("%price%")) {
                      // Adds an %ecoType% token after the price token so the currency name is
                      // later inserted right after the number.
                      string = string.replace("%price%", "%price%%ecoType%");
                    }

                    // Actions whose side has no price are skipped, such as a sell action on a shop
                    // that only has a buy price.
                    if (guiActions == GUIActions.SELL && price != null &&
                        price.getSellPrice() == null) return;
                    if (guiActions == GUIActions.BUY && price != null &&
                        price.getBuyPrice() == null) return;

                    // p stays null for actions other than BUY and SELL, and then no line is added
                    // for them.
                    @Nullable Double p = null;
                    if (price != null && guiActions == GUIActions.SELL) {
                      p = price.getSellPrice();
                    } else if (price != null && guiActions == GUIActions.BUY) {
                      p = price.getBuyPrice();
                    }

                    if (eco != null) {
                      if (p != null) {
                        switch (eco) {
                          case VAULT:
                            string = string.replace("%price%", "" + p);
                            break;
                          case ITEM:
                          case CUSTOM:
                          case PLAYERPOINTS:
                          case TOKENENCHANT:
                            // The material name is appended straight after the number with no
                            // space between them, so 5 and DIAMOND give "5diamond".
                            string = string.replace("%price%", String.format("%.0f", p)
                                + (price.getMaterial() != null ?
                                price.getMaterial().toString().toLowerCase().replaceAll("_", " ")
                                : ""));
                            break;
                          case EXP:
                            string = string.replace("%price%", String.format("%.0f", p)
                                + (playerShopItemFrame.isLevel() ? "%L%" : "%P%"));
                            break;
                        }

                        // Config placeholders are substituted first, and then parseEcoType runs on
                        // the result.
                        hologram.add(
                            ColorUtils.format(Parser.parseEcoType(finalEcoType,
                                parsePlaceholders(string)))
                        );
                      }
                    }
                  }
                });
                // Ends this template line so the general case below does not also add it.
                return;
              }
              // Plain template lines, and price lines that were filled in above, are added here
              // after placeholder substitution.
              hologram.add(ColorUtils.format(parsePlaceholders(m)));
            });
      }
    }

    if (!hologram.isEmpty()) {

      // Drops one padding line at the top when it is an empty string or a single space.
      if (hologram.get(0).contains("§") && hologram.get(0).matches("[abc]+")
          || hologram.get(0).equalsIgnoreCase("")
          || hologram.get(0).equalsIgnoreCase(" ")) hologram.remove(0);

      // Same check on the last line; the size guard covers a list that the first removal emptied.
      if (!hologram.isEmpty() && (hologram.get(hologram.size() - 1).contains("§")
          && hologram.get(hologram.size() - 1).matches("[abc]+")
          || hologram.get(hologram.size() - 1).equalsIgnoreCase("") ||
          hologram.get(hologram.size() - 1).equalsIgnoreCase(" "))) hologram
          .remove(hologram.size() - 1);

      if (hologram.size() == 1 && hologram.get(0).matches("[abc]+")) {
        hologram.clear();
      }
    }

    // Nothing is spawned for an empty list, for example a container shop whose template holds only
    // price lines and no prices are set.
    if (!hologram.isEmpty()) infiniteShops.getPlayerLookEntity()
        .spawnHologram(event.getPlayer(), event.getItemFrame(), hologram);
  }

  /**
   * Replaces each %token% with no spaces or % inside it by the config string at
   * shop.placeholders.%token%, percent signs kept in the key, or by nothing when that value is
   * empty; "%L%" looks up shop.placeholders.%L%.
   */
  private String parsePlaceholders(String string) {
    Settings shopSettings = infiniteShops.getSettings();

    String regex = "%[^%\\s]+%";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(string);

    // The matcher scans the original text while replace changes every copy in the working string,
    // so a repeated token is settled on its first match.
    while (matcher.find()) {
      if (!shopSettings.getConfigValueWithNullType(
          "shop.placeholders." + matcher.group(), String.class)
          .toString().equalsIgnoreCase("")) {
        string = string.replace(matcher.group(), String.valueOf(shopSettings.getConfigValue(
            "shop.placeholders." + matcher.group(), String.class)));
      } else string = string.replace(matcher.group(), "");
    }

    return string;
  }

  @EventHandler
  public void onPlayerUnlook(PlayerUnlookPlayerShopEvent event) {
    // Clears whatever hologram this player currently has, whichever frame it belongs to.
    infiniteShops.getPlayerLookEntity().destroyHologram(event.getPlayer());
  }
}
