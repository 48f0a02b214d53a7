// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit;

import standin.Registries;

/** Sounds by key; the constants are the ones the plug-in and its default files name, plus common ones. */
public interface Sound extends Keyed {
    /**
     * Only these sounds are defined in this stub, whereas the real Sound has a constant for every
     * game sound.
     */
    Sound AMBIENT_CAVE = Registries.sound("AMBIENT_CAVE", "ambient.cave");
    Sound BLOCK_ANVIL_LAND = Registries.sound("BLOCK_ANVIL_LAND", "block.anvil.land");
    Sound BLOCK_ANVIL_USE = Registries.sound("BLOCK_ANVIL_USE", "block.anvil.use");
    Sound BLOCK_BARREL_OPEN = Registries.sound("BLOCK_BARREL_OPEN", "block.barrel.open");
    Sound BLOCK_BEACON_ACTIVATE = Registries.sound("BLOCK_BEACON_ACTIVATE", "block.beacon.activate");
    Sound BLOCK_CHEST_CLOSE = Registries.sound("BLOCK_CHEST_CLOSE", "block.chest.close");
    Sound BLOCK_CHEST_OPEN = Registries.sound("BLOCK_CHEST_OPEN", "block.chest.open");
    Sound BLOCK_ENCHANTMENT_TABLE_USE = Registries.sound("BLOCK_ENCHANTMENT_TABLE_USE", "block.enchantment_table.use");
    Sound BLOCK_ENDER_CHEST_OPEN = Registries.sound("BLOCK_ENDER_CHEST_OPEN", "block.ender_chest.open");
    Sound BLOCK_GLASS_BREAK = Registries.sound("BLOCK_GLASS_BREAK", "block.glass.break");
    Sound BLOCK_LEVER_CLICK = Registries.sound("BLOCK_LEVER_CLICK", "block.lever.click");
    Sound BLOCK_NOTE_BLOCK_BASS = Registries.sound("BLOCK_NOTE_BLOCK_BASS", "block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_BELL = Registries.sound("BLOCK_NOTE_BLOCK_BELL", "block.note_block.bell");
    Sound BLOCK_NOTE_BLOCK_CHIME = Registries.sound("BLOCK_NOTE_BLOCK_CHIME", "block.note_block.chime");
    Sound BLOCK_NOTE_BLOCK_HARP = Registries.sound("BLOCK_NOTE_BLOCK_HARP", "block.note_block.harp");
    Sound BLOCK_NOTE_BLOCK_HAT = Registries.sound("BLOCK_NOTE_BLOCK_HAT", "block.note_block.hat");
    Sound BLOCK_NOTE_BLOCK_PLING = Registries.sound("BLOCK_NOTE_BLOCK_PLING", "block.note_block.pling");
    Sound BLOCK_NOTE_BLOCK_SNARE = Registries.sound("BLOCK_NOTE_BLOCK_SNARE", "block.note_block.snare");
    Sound BLOCK_STONE_BUTTON_CLICK_ON = Registries.sound("BLOCK_STONE_BUTTON_CLICK_ON", "block.stone_button.click_on");
    Sound BLOCK_WOODEN_BUTTON_CLICK_ON = Registries.sound("BLOCK_WOODEN_BUTTON_CLICK_ON", "block.wooden_button.click_on");
    Sound ENTITY_BLAZE_SHOOT = Registries.sound("ENTITY_BLAZE_SHOOT", "entity.blaze.shoot");
    Sound ENTITY_CHICKEN_EGG = Registries.sound("ENTITY_CHICKEN_EGG", "entity.chicken.egg");
    Sound ENTITY_ENDERMAN_TELEPORT = Registries.sound("ENTITY_ENDERMAN_TELEPORT", "entity.enderman.teleport");
    Sound ENTITY_ENDER_DRAGON_GROWL = Registries.sound("ENTITY_ENDER_DRAGON_GROWL", "entity.ender_dragon.growl");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = Registries.sound("ENTITY_EXPERIENCE_ORB_PICKUP", "entity.experience_orb.pickup");
    Sound ENTITY_FIREWORK_ROCKET_BLAST = Registries.sound("ENTITY_FIREWORK_ROCKET_BLAST", "entity.firework_rocket.blast");
    Sound ENTITY_FIREWORK_ROCKET_LAUNCH = Registries.sound("ENTITY_FIREWORK_ROCKET_LAUNCH", "entity.firework_rocket.launch");
    Sound ENTITY_FIREWORK_ROCKET_TWINKLE = Registries.sound("ENTITY_FIREWORK_ROCKET_TWINKLE", "entity.firework_rocket.twinkle");
    Sound ENTITY_GENERIC_EXPLODE = Registries.sound("ENTITY_GENERIC_EXPLODE", "entity.generic.explode");
    Sound ENTITY_ITEM_BREAK = Registries.sound("ENTITY_ITEM_BREAK", "entity.item.break");
    Sound ENTITY_ITEM_PICKUP = Registries.sound("ENTITY_ITEM_PICKUP", "entity.item.pickup");
    Sound ENTITY_PLAYER_LEVELUP = Registries.sound("ENTITY_PLAYER_LEVELUP", "entity.player.levelup");
    Sound ENTITY_VILLAGER_NO = Registries.sound("ENTITY_VILLAGER_NO", "entity.villager.no");
    Sound ENTITY_VILLAGER_TRADE = Registries.sound("ENTITY_VILLAGER_TRADE", "entity.villager.trade");
    Sound ENTITY_VILLAGER_YES = Registries.sound("ENTITY_VILLAGER_YES", "entity.villager.yes");
    Sound ENTITY_WITHER_SPAWN = Registries.sound("ENTITY_WITHER_SPAWN", "entity.wither.spawn");
    Sound ITEM_ARMOR_EQUIP_GENERIC = Registries.sound("ITEM_ARMOR_EQUIP_GENERIC", "item.armor.equip_generic");
    Sound ITEM_BOOK_PAGE_TURN = Registries.sound("ITEM_BOOK_PAGE_TURN", "item.book.page_turn");
    Sound ITEM_TOTEM_USE = Registries.sound("ITEM_TOTEM_USE", "item.totem.use");
    Sound UI_BUTTON_CLICK = Registries.sound("UI_BUTTON_CLICK", "ui.button.click");
    Sound UI_TOAST_CHALLENGE_COMPLETE = Registries.sound("UI_TOAST_CHALLENGE_COMPLETE", "ui.toast.challenge_complete");
    Sound UI_TOAST_IN = Registries.sound("UI_TOAST_IN", "ui.toast.in");

    /** The sound whose constant name is given, e.g. "ENTITY_PLAYER_LEVELUP"; unknown names throw IllegalArgumentException. */
    static Sound valueOf(String name) {
        return Registries.byName(Sound.class, name);
    }
}
