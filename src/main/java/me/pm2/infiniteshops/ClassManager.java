/*
 * Keeps one shared instance of each plugin manager in private fields that other code stores and
 * fetches by type through reflection, so adding a manager only needs a new field of its class. At
 * construction it probes the server's Player interface and version, and creates the recipe and NBT
 * helpers only where the server lacks newer built-in support. Manager fields stay null until
 * setObject assigns them, so getManager returns null for any manager read before it is registered.
 */
package me.pm2.infiniteshops;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.pm2.infiniteshops.blackmarket.BlackMarketManager;
import me.pm2.infiniteshops.currency.CurrencyLoad;
import me.pm2.infiniteshops.dailyshop.DailyShopManager;
import me.pm2.infiniteshops.discount.DynamicPricing;
import me.pm2.infiniteshops.discount.ItemDiscount;
import me.pm2.infiniteshops.discount.StackDiscount;
import me.pm2.infiniteshops.handlers.CurrencyHandler;
import me.pm2.infiniteshops.interfaces.externalhooks.RealisticSeasonsIntegration;
import me.pm2.infiniteshops.multipliers.Multipliers;
import me.pm2.infiniteshops.shopper_rank.ShopperRankLoad;
import me.pm2.infiniteshops.shops.frame.PlayerItemFrameManager;
import me.pm2.infiniteshops.shops.frame.ShopItemFrameManager;
import me.pm2.infiniteshops.shops.gamble.GambleLoad;
import me.pm2.infiniteshops.shops.gui.GambleManager;
import me.pm2.infiniteshops.shops.gui.NPCInventory;
import me.pm2.infiniteshops.shops.gui.SignShopDisposal;
import me.pm2.infiniteshops.shops.npc.NPCClickManager;
import me.pm2.infiniteshops.shops.sign.SignLoad;
import me.pm2.infiniteshops.shops.tax.TaxManager;
import me.pm2.infiniteshops.utils.RecipesUtils;
import me.pm2.infiniteshops.utils.logging.TransactionLogger;
import me.pm2.infiniteshops.utils.managers.NBTUtilsFile;
import me.pm2.infiniteshops.utils.nbtapi.utils.MinecraftVersion;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;

public class ClassManager {
    private RecipesUtils recipesUtils;
    private NBTUtilsFile nbtUtilsFile;
    /**
     * Field initializers run before the constructor body, so both flags are already set when the
     * constructor tests them.
     */
    private final boolean hasMethod = this.hasPlayerMethod("getDiscoveredRecipes");
    private final boolean hasDiscover = this.hasPlayerMethod("discoverRecipe", NamespacedKey.class);

    /**
     * These fields have no getters and are filled and read only through setObject and getManager,
     * matched by their exact declared type.
     */
    private BlackMarketManager blackMarketManager;
    private CurrencyHandler currencyHandler;
    private CurrencyLoad currencyLoad;
    private DailyShopManager dailyShopManager;
    private DynamicPricing dynamicPricing;
    private ShopItemFrameManager shopItemFrameManager;
    private ItemDiscount itemDiscount;
    private GambleLoad gambleLoad;
    private GambleManager gambleManager;
    private Multipliers multipliers;
    private NPCInventory npcInventory;
    private NPCClickManager npcClickManager;
    private PlayerItemFrameManager playerItemFrameManager;
    private RealisticSeasonsIntegration realisticSeasonsIntegration;
    private SignLoad signConfigurations;
    private SignShopDisposal signShopDisposal;
    private ShopperRankLoad shopperRankLoad;
    private StackDiscount stackDiscount;
    private TaxManager taxManager;
    private TransactionLogger transactionLogger;

    public ClassManager() {
        // The recipe helper is built when either Player method is missing, e.g. a server with
        // getDiscoveredRecipes but no discoverRecipe(NamespacedKey) still gets it.
        if (!this.hasMethod || !this.hasDiscover)
            recipesUtils = new RecipesUtils(InfiniteShops.getInstance());
        // The NBT file helper is only created below 1.14; on newer servers its field and getter
        // stay null.
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1))
            nbtUtilsFile = new NBTUtilsFile(InfiniteShops.getInstance());
    }

    /**
     * getMethod finds only public methods, including inherited ones, and the parameter types must
     * match exactly.
     */
    private boolean hasPlayerMethod(String name, Class<?>... params) {
        try {
            Player.class.getMethod(name, params);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    // Assigns the value to every declared field whose type matches the given class
    public void setObject(Class<?> searchedClass, Object setValue){
        try {
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Uses equals rather than isAssignableFrom, so passing a superclass or interface
                // of a field's type matches nothing and sets no field.
                if (field.getType().equals(searchedClass)) {
                    field.setAccessible(true);
                    field.set(this, setValue);
                }
            }
        } catch (Exception err){
            // Any reflection failure, such as a value not assignable to the field, is rethrown
            // unchecked with the stack trace flattened into the message.
            throw new RuntimeException("Failed to set " + searchedClass.getName() + " value: " + Arrays.toString(err.getStackTrace()));
        }
    }

    /**
     * Returns null when no field has exactly this type or when the field was never assigned; the
     * result is cast to the requested type, so the caller needs no cast.
     */
    public <T> T getManager(Class<T> typeClass){
        Object getObject = null;
        try {
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getType().equals(typeClass)){
                    field.setAccessible(true);
                    // If several fields share the type, the value from the last one found wins.
                    getObject = field.get(this);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return typeClass.cast(getObject);
    }

    public RecipesUtils getRecipesUtils() {
        return recipesUtils;
    }

    public NBTUtilsFile getNbtUtilsFile() {
        return nbtUtilsFile;
    }

    public boolean hasMethod() {
        return hasMethod;
    }

    public boolean hasDiscover() {
        return hasDiscover;
    }
}
