package me.pm2.infiniteshops.shops.editor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.shops.enums.GambleShopType;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gamble.GambleShop;
import me.pm2.infiniteshops.shops.gamble.GambleShopAnimation;
import me.pm2.infiniteshops.shops.gamble.items.GambleItem;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class ShopEditor implements InventoryHolder {

    private final InfiniteShops infiniteShops;
    private final Map<UUID, Integer> materialPage;

    private Inventory inv;


    /**
     * Load gamble shop actions
     * @param player player to load gamble shop for
     */
    public void loadGambleInventorySettings(Player player){
        // The shop is looked up from the sign the player last used, through its NBT key. If no
        // shop is found, the item count in the lore below throws.
        GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop
                (infiniteShops.getNbtUtils().getGambleShop
                        (infiniteShops.getManager(GambleLoad.class).getGambleSign(player)));

        // Each loader puts a new inventory in the shared inv field, so this holder describes only
        // the screen built last.
        inv = getBaseInventory("&a&lGamble Shop Editor");


        ItemStack items = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjkxYzdiZDA0MTZmNjhkNmU5YjU4NmU3ODE4Mjg2M2E0ZmQwNGY5MDI5YzgwNWY5MjFhMTdjNzAzZDUyZWRlMSJ9fX0=")
                .withAction("gamble_items").withName("&aGamble Shop Items")
                .withLore(Arrays.asList("", "&fCurrent size: " + gambleShop.getItems().size(),""))
                .toItem();

        ItemStack animations = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODVlNDlhNmY4MjAxNmExN2Y3NzFjNDNhNzA1M2I4NTNlN2E1ZjRlMWRiMzE3OTA2OGUzNzQ1ZjExYjg2NTZkMyJ9fX0=")
                .withAction("gamble_animations").withName("&aSet gamble animation")
                .withLore((gambleShop.getGambleShopAnimation() != null ? Arrays.asList(
                        "", "&fCurrent type: &a" + gambleShop.getGambleShopAnimation()
                        .getAnimationEffect().toString(), "&fCurrent animation id: &a" +
                        gambleShop.getGambleShopAnimation().getAnimationId(), "") : null))
                .toItem();

        ItemStack price = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2NjZmU5NWQzMmEyMGI0ZGZlN2IyYTcyYmZjNWI3NWRkOGY4N2NmYmFlYWY3NWVmNmZkNGIxMmZiMWYxMTU2YiJ9fX0=")
                .withName("&aSet price")
                .withAction("gamble_set_price")
                .withLore((gambleShop.getBuyPrice() != 0) ? Arrays.asList("", "&fCurrent price: &a" + gambleShop.getBuyPrice(), "") : null)
                .toItem();

        ItemStack remove = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYWZkMjQwMDAwMmFkOWZiYmJkMDA2Njk0MWViNWIxYTM4NGFiOWIwZTQ4YTE3OGVlOTZlNGQxMjlhNTIwODY1NCJ9fX0=")
                .withName("&cRemove gamble shop")
                .withAction("remove_gamble_shop")
                .toItem();

        inv.setItem(30, animations);
        inv.setItem(32, items);
        inv.setItem(34, price);
        inv.setItem(8, remove);

        player.openInventory(inv);
    }

    /**
     * Load gamble shop items
     * @param player to load items for
     * @param page current page
     */
    public void loadGambleItems(Player player, int page) {
        GambleShop gambleShop = infiniteShops.getManager(GambleLoad.class).getGambleShop
                (infiniteShops.getNbtUtils().getGambleShop
                        (infiniteShops.getManager(GambleLoad.class).getGambleSign(player)));

        // The assert only runs when the JVM has assertions on. Without them, a missing shop fails
        // at getItems() below.
        assert gambleShop != null;
        List<GambleItem> items = gambleShop.getItems();
        List<Integer> slots = slots();

        inv = getBaseInventory("&a&lGamble shop items");
        // Page count is floor(size / slots) + 1, so an exact multiple gets an extra empty page:
        // with 28 slots, 28 items gives 2 pages and 27 gives 1.
        int maxPages = (int) ( 1.0 + Math.floor(items.size() / (double) slots.size()));

        // page starts at zero here, so start is the index of the first item on this page. end is
        // capped by the list size, so a page past the end leaves the grid empty.
        int start = page * slots.size();
        int end = Math.min(start + slots.size(), items.size());

        // Item i goes to slots[i - start], which assumes slots() returns one entry per grid cell,
        // ordered by position.
        for (int i = start; i < end; i++) {
            int slotIndex = i - start;
            int slot = slots.get(slotIndex);
            ItemStack item = new ItemBuilder(items.get(i).getItemStack())
                    .withAction("gamble_edit_item_" + i)
                    .withLore(Arrays.asList(
                            "",
                            "&fActions: ",
                            " &f- &aLeft click &fto edit",
                            " &f- &cRight click &fto delete"
                    ))
                    .toItem();
            inv.setItem(slot, item);

        }

        // From here page is one-based, and the stored value and both arrow checks below use that
        // number; with zero-based page 0 the map holds 1.
        page++;
        materialPage.put(player.getUniqueId(), page);

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD)
                .withName("&cBack")
                .withLore(Arrays.asList("", "&fClick to go back to &aGamble Editor", ""))
                .withAction("back_gamble")
                .toItem();

        ItemStack add = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGQ4YjcxNzNkODQxZjI1NjNlYzEwODg4OGIwZjc5NzkxN2VmYzE4YmUyNzg2MWYwYTY3NjFhYTNlZDkxY2UifX19")
                .withName("&aAdd items")
                .withAction("gamble_add_items")
                .toItem();

        ItemStack create = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNTRjZGZiODhjZjhjMzY1NjMwNDI1NGU0ZDY3YTBhYjAyZjZkMjdjNzlmMWIxZTQwNGRjM2E3Y2U0ZWIyZGUwMCJ9fX0=")
                .withName("&aCreate item")
                .withAction("gamble_create_item")
                .toItem();

        inv.setItem(8, back);

        // The next arrow shows only while the one-based page + 1 is below maxPages. With 28 slots
        // and 60 items, maxPages is 3, so the arrow shows on zero-based page 0 and is gone on page
        // 1.
        inv.setItem(6, maxPages > page+1 ? build("next_page", "&cNext page", "gamble_items_next_page") : null);
        // Because page is already one-based here, page > 1 means any page after the first. The
        // page - 1 <= maxPages part does not narrow that further for pages in range.
        inv.setItem(4, page-1

                <= maxPages &&

                page>1 ? build("previous_page", "&cPrevious page", "gamble_items_previous_page") : null);

        inv.setItem(27, add);
        inv.setItem(36, create);

        player.openInventory(inv);
    }

    /**
     * Add new items into gamble shop
     * @param player Player to add items for
     */
    public void addGambleItems(Player player){
        inv = getBaseInventory("&a&lGamble shop - add items");

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD)
                .withName("&cBack")
                .withAction("gamble_items")
                .toItem();

        inv.setItem(8, back);
        inv.setItem(7, build("delete", "&cClear", "gamble_clear_add_items", Arrays.asList("", "&fWill delete all items from current inventory","")));
        inv.setItem(6, build("save", "&aSave", "save_gamble_items", Arrays.asList("", "&fWill add all items to the gamble shop","")));
        player.openInventory(inv);
    }


    /**
     * Load gamble animation ids
     * @param player player to load animation ids for
     * @param gambleShopAnimation animation values
     * @param page current page
     */
    public void loadGambleShopAnimation(Player player, GambleShopAnimation gambleShopAnimation, int page){
        // A missing animation or effect sends the player to type selection instead, so the code
        // after this check can treat the type as present.
        if(gambleShopAnimation == null || gambleShopAnimation.getAnimationEffect() == null){
            loadGambleShopAnimationType(player, null);
            return;
        }
        // The map is first written with the zero-based page as passed in. If animations exist for
        // the effect, it is overwritten below with page + 1, so which value stays depends on that
        // lookup.
        materialPage.put(player.getUniqueId(), page);
        GambleShopType type = gambleShopAnimation.getAnimationEffect();

        ItemStack item = new ItemBuilder(infiniteShops.getManager(GambleLoad.class).getDisplay(type))
                .withName("&aChange gamble shop type")
                .withLore(Arrays.asList("", "&fCurrent value: &c" + type.toString().replace("_", " "),""))
                .withAction("gamble_shop_animation_set")
                .toItem();

        ItemStack noItems = new ItemBuilder(Material.PLAYER_HEAD)
                .asHead("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2VkMWFiYTczZjYzOWY0YmM0MmJkNDgxOTZjNzE1MTk3YmUyNzEyYzNiOTYyYzk3ZWJmOWU5ZWQ4ZWZhMDI1In19fQ==")
                .withName("&cNo items to display")
                .withLore((type == GambleShopType.RANDOM ? Arrays.asList("", "&fRANDOM type doesn't support animations","&fGives a random reward to the buyer!","") : Arrays.asList("", "&fPlease check gamble folders", "&fThis shouldn't happen","")))
                .toItem();

        ItemStack back = new ItemBuilder(Material.PRISMARINE_SHARD)
                .withName("&aBack")
                .withLore(Arrays.asList("", "&fGo back to Gamble Settings", ""))
                .withAction("back_gamble")
                .toItem();


        List<String> slot_machines = Arrays.asList(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTYwZjkxMmEyZjYwMGMyNTRkZjY5NjBhOGMwZWFlY2NiZjE4OTQ3ZDhkYzZjYzRmMTM0MWMxMzFhNGY2OTJiMSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjI2ZDNiM2FmYTA1OGJiMWEyYTdkNjE0NWYzNThkMWY1NGY3MDUyOWU3ZTA5Yjc5YmU1NzIzY2E4MTZmNmZlZCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDg5YzliZjFkNWVkY2NkY2ZhZmZkN2ZhODk0ZmMxMzI0MGUzZDJjN2E4Y2E4ZTUzMDAzN2U0MTNmYjExZDVhZCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2UyNDlhNDEwMDk0MTQ3NmRjYzcwNDY3NjBhNzY1ZWQ1N2JkZDY5N2ZmYzgyZjRlNWZjMTk5ZDdlOTExNDMwNiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGM3Yjk1MDQ4MjhmYmE5YWRjMTljOGZkNzViNzFlYWJlYzUzMzVkZGM1MWFjZGExNGU1OWEyZWQyZjcwZTRmMSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODQ0ODJmNGNhNmU2YTQ2MjUwNzVkMTY2NDcxNjg5MGQ0MmZkY2EwNTdkNjQ5NDE5ZDRlZjg3Y2I4ZGE3NDM4ZSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTc0YjhjYzcwYzQyMWQ4MDMzMTYxMDUwNDA0ZGM5ZTNjNjZhNTM5NjZiNzFlN2FkMjEyNWY3MTFkNmM1OTYwZCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjdmNDNjMzMwOWZkZmRkZGFjNDNiMmQ4ZjIyYWI1N2QyYjJmNmYyMGMyOGExMzI2MDQyZTJiMDYxMTVhYjAwYyJ9fX0="
        );

        List<String> mines = Arrays.asList(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjg4ZmI2YjJiM2VmYTZhYjI5OWY5ZjRlN2Q4YzFhMWQ3MzM4NzUzYmRmOGZlZjgxMDc1ZjIxNTU5NDNiYzY5In19fQ==",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmM5MmUzZjQ1YjQ5ZTQwNTY3MDIyNDg5MmY5M2ViYzg0ZmE3ZjhjOTZjMzZhYWIyNGE4ODU0ZjJjYmYwYjgifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzhkMjZjNDI5M2ZhYWQ3ZTBmZDFlOTFjNzFkYzU4YjRlYmMzOGM5MGRhYmFjOTE1NTU5NzY4ZDJkOWY0YWYifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMmI2YTk3YmEyNzkzZmUxZmM4M2ZkMjYxZTZkZThhYzMyOTlmOWY2NDZmMzIyYmI4ZDQwNTU0YmFhZWNmZiJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2U0MjdhZGZmMzU2ZjA5NDVlYmJhMzkxY2EwZWVmNDY1YWUxNzQ2MWVhN2M1M2FkMTczZmJiNmM3ZjM2YTgifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjc5YTIzNzUzNjNiZTg5MTM4MWQ0MmM0NWIzNzc1NTNjMmI2ZTBmYmRjMTZkZWY1ZmJjNmIzMmVkNWNhZDdhNyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNTk1YWNhNzJkY2NlMTI5ODQ3NTM5OGZiN2FkZmY4NDQ3YzlhNjcwZTZjZjY0ZGQzOTMzYmJjOTQ5MThlOTkifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDE5ZWYyNTQ2MDU2Zjk0OWI4NDMxY2RhMGQxMzg1ZmQzYmUyYjcxMWQ2YzQ1ZTQ0YmQ0OGNkZWE2OTBhN2RkIn19fQ=="
        );

        inv = getBaseInventory("&a&lSet gamble shop type id");
        // Slot 32 shows the placeholder head for RANDOM or when no animations load for the effect,
        // and is cleared otherwise. A RANDOM effect that does have loaded animations still gets
        // its animation heads in the grid below.
        inv.setItem(32, type == GambleShopType.RANDOM ? noItems : (infiniteShops.getManager(GambleLoad.class).getGambleAnimations(gambleShopAnimation.getAnimationEffect()) == null ? noItems : null));

        if(infiniteShops.getManager(GambleLoad.class).getGambleAnimations(gambleShopAnimation.getAnimationEffect()) != null){

            List<GambleShopAnimation> gambleAnimations = infiniteShops.getManager(GambleLoad.class).getGambleAnimations(gambleShopAnimation.getAnimationEffect());
            // Every effect except SLOT_MACHINE uses the mines textures.
            List<String> currList = (gambleShopAnimation.getAnimationEffect() == GambleShopType.SLOT_MACHINE ? slot_machines : mines);
            List<Integer> slots = slots();
            // Animation pages use ceil, unlike the floor + 1 used for gamble items, so an exact
            // multiple of the slot count adds no extra page here.
            int maxPages = (int) Math.ceil(gambleAnimations.size() / (double) slots.size());
            int start = page * slots.size();
            int end = Math.min(start + slots.size(), gambleAnimations.size());
            int current = 0;
            for (int i = start; i < end; i++) {
                // The head textures cycle through currList, so the page can hold more animations
                // than there are textures. The counter starts at 0 on every page, so the same
                // animation can get a different head on a different page.
                if(current >= currList.size())current = 0;
                GambleShopAnimation animation = gambleAnimations.get(i);
                ItemStack itemStack = new ItemBuilder(Material.PLAYER_HEAD)
                        .asHead(currList.get(current))
                        .withName("&aSet to " + animation.getAnimationId())
                        .withLore((gambleShopAnimation.getAnimationId() != null && gambleShopAnimation.getAnimationId().equalsIgnoreCase(animation.getAnimationId()) ? Arrays.asList("", "&fCurrent value: &cthis","") : null))
                        .withAction("gamble-set-animation-"+animation.getAnimationId())
                        .toItem();

                inv.setItem(slots.get(i - start), itemStack);
                current++;
            }
            inv.setItem(6, maxPages > page+1 ? build("next_page", "&aNext page", "gamble_set_animation_next_page") : null);
            inv.setItem(4, page-1

                    <= maxPages &&

                    page>1 ? build("previous_page", "&aPrevious page", "gamble_set_animation_previous_page") : null);

           // The saved value is page + 1, the same one-based form loadGambleItems saves, so
           // handlers reading materialPage see one convention after either screen.
           page++;
            materialPage.put(player.getUniqueId(), page);
        }
        inv.setItem(8, back);
        inv.setItem(27, item);
        player.openInventory(inv);
    }
}
