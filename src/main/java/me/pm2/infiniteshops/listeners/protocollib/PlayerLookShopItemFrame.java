/*
 * Shows a hologram made from a shop item's lore when a player looks at a shop item frame, and
 * clears it when the frame-destroy event fires for that player. The key stored on the frame is
 * resolved to a ShopItemWrapper, its lore is built by Parser.getLore, and one blank first and last
 * line are trimmed before spawning.
 */
package me.pm2.infiniteshops.listeners.protocollib;

import java.util.List;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.events.PlayerDestroyShopItemFrameEvent;
import me.pm2.infiniteshops.events.PlayerLookAtShopItemFrameEvent;
import me.pm2.infiniteshops.shops.gui.ShopCategory;
import me.pm2.infiniteshops.utils.builder.Parser;
import me.pm2.infiniteshops.utils.managers.NBTUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PlayerLookShopItemFrame implements Listener {

  @EventHandler
  public void onLook(PlayerLookAtShopItemFrameEvent event) {

    InfiniteShops infiniteShops = InfiniteShops
        .getInstance();
    NBTUtils nbtUtils = infiniteShops.getNbtUtils();
    String item = nbtUtils.getItemShop(event.getItemFrame());
    Player player = event.getPlayer();

    ShopCategory.ShopItemWrapper itemWrapper;

    // A key like "tools%.%pickaxe" splits into category "tools" and item "pickaxe"; a key without
    // the separator builds a wrapper straight from the string.
    if (item.contains("%.%")) {
      String[] s = item.split("%.%");

      // A key with no part after the separator, an unknown category or an unknown item shows no
      // hologram.
      if (s.length < 2) return;

      ShopCategory category = infiniteShops.getShopInventory().getShopCategory(s[0]);

      if (category == null) return;

      itemWrapper = category.getByName(s[1]);

    } else {
      itemWrapper = new ShopCategory.ShopItemWrapper(item);
    }

    if (itemWrapper == null) return;

    List<String> lore = Parser.getLore(itemWrapper, player);

    // Trims the lore like the player shop listener does, but an empty lore is still passed to
    // spawnHologram.
    if (!lore.isEmpty()) {

      if (lore.get(0).contains("§") && lore.get(0).matches("[abc]+")
          || lore.get(0).equalsIgnoreCase("")
          || lore.get(0).equalsIgnoreCase(" ")
      ) lore.remove(0);

      if (!lore.isEmpty() && (lore.get(lore.size() - 1).contains("§") &&
          lore.get(lore.size() - 1).matches("[abc]+")
          || lore.get(lore.size() - 1).equalsIgnoreCase("")
          || lore.get(lore.size() - 1).equalsIgnoreCase(" ")
      )) lore.remove(lore.size() - 1);

    }

    infiniteShops.getPlayerLookEntity()
        .spawnHologram(event.getPlayer(), event.getItemFrame(), lore);
  }

  @EventHandler
  public void onUnLook(PlayerDestroyShopItemFrameEvent event) {
    InfiniteShops
        .getInstance().getPlayerLookEntity().destroyHologram(event.getPlayer());
  }
}
