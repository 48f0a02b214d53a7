// Stand-in server (standin): a merchant (trading menu): its title, trades and current trader.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class StandinMerchant implements Merchant {
    private final String title;
    private List<MerchantRecipe> recipes = new ArrayList<>();
    private HumanEntity trader;

    public StandinMerchant(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    void setTrader(HumanEntity trader) {
        this.trader = trader;
    }

    @Override
    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }

    boolean isTrading() {
        return trader != null;
    }
}
