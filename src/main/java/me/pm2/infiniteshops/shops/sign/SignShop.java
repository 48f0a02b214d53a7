/*
 * Holds the settings of one shop sign and converts them to and from a flat text made of
 * "{fieldName|_:_|value}" entries. Both directions walk the class's declared fields by reflection,
 * so a field's Java name is its key in the text and each value is converted according to the
 * field's type. toString writes only non-null fields, and the String constructor sets only the
 * fields it finds, leaving the rest null. Getters turn nulls into defaults, and merge combines two
 * shops field by field.
 */
package me.pm2.infiniteshops.shops.sign;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.utils.builder.Encrypt;
import me.pm2.infiniteshops.utils.enchant.EnchantParser;
import me.pm2.infiniteshops.utils.managers.LocationUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class SignShop {

    private @Nullable Material material;
    /**
     * Primitive, so it is never null and toString always writes it; the no-arg constructor starts
     * it at 1, while the String constructor leaves it at 0 unless the data names it.
     */
    private int amount;
    private @Nullable EcoType ecoType;
    private @Nullable Double sellPrice;
    private @Nullable Double buyPrice;
    /**
     * Read through isLevel, which treats null as false.
     */
    private @Nullable Boolean level;
    private @Nullable List<String> commands;
    private @Nullable String commandExecutor;
    private @Nullable String displayLine;
    private @Nullable Integer rows;
    private @Nullable ItemStack itemStack;
    private @Nullable Enchantment enchantment;
    private @Nullable Integer enchantmentLevel;
    private @Nullable Boolean allow_enchant_illegal_itemstack;
    private @Nullable UUID owner;
    private @Nullable Location container_location;
    /**
     * String form of container_location, set together with it by setContainerLocation.
     */
    private @Nullable String container_id;
    private @Nullable Material cage_item;
    private @Nullable Boolean isChest;

    public SignShop() {
        this.material = null;
        this.ecoType = null;
        this.sellPrice = null;
        this.buyPrice = null;
        this.level = null;
        this.amount = 1;
    }

    /**
     * Example: "{amount|_:_|5}{level|_:_|true}" sets amount to 5 and level to true, and every
     * field not named stays unset. A name that matches no declared field throws a RuntimeException
     * wrapping NoSuchFieldException, and a value that does not parse for its field's type throws
     * from the parse call.
     */
    public SignShop(String data) {

        // The name stops at the first "|_:_|"; the value stops at the first "}" that is followed by
        // the next field or the end of the data, so a value may itself contain "}".
        String regexField = "\\{(.*?)\\|_:_\\|(.*?)}(?=\\{[\\w$]+\\|_:_\\||$)";
        Pattern fieldPattern = Pattern.compile(regexField);

        Matcher fieldMatcher = fieldPattern.matcher(data);
        // Each match is one field; any text outside a match is skipped.
        while (fieldMatcher.find()) {

            String fieldName = fieldMatcher.group(1);
            String fieldValue = fieldMatcher.group(2);

            try {
                Field field = SignShop.class.getDeclaredField(fieldName);
                // Needed because every field is private.
                field.setAccessible(true);

                // The branches pick a conversion by declared type; the int field amount is caught
                // by the int.class test, and any type not listed, such as the String fields, falls
                // through to the last branch, which stores the text unchanged.
                if (Material.class.isAssignableFrom(field.getType())) {
                    field.set(this, Material.valueOf(fieldValue));

                } else if (EcoType.class.isAssignableFrom(field.getType())) {
                    field.set(this, EcoType.valueOf(fieldValue));

                } else if (Double.class.isAssignableFrom(field.getType()) || double.class.isAssignableFrom(field.getType())) {
                    field.set(this, Double.parseDouble(fieldValue));

                } else if (Boolean.class.isAssignableFrom(field.getType()) || boolean.class.isAssignableFrom(field.getType())) {
                    field.set(this, Boolean.parseBoolean(fieldValue));

                } else if (Integer.class.isAssignableFrom(field.getType()) || int.class.isAssignableFrom(field.getType())) {
                    field.set(this, Integer.parseInt(fieldValue));

                } else if (List.class.isAssignableFrom(field.getType())) {
                    // Accepts three shapes: "|;;|"-separated entries as toString writes them, e.g.
                    // "say a|;;|say b" gives two commands; a bracketed "[a, b]" list split on ",
                    // "; or one single command. An empty value yields an empty list, not null.
                    List<String> list = new ArrayList<>();

                    if (!fieldValue.isEmpty()) {
                        if (fieldValue.contains("|;;|")) {
                            list.addAll(Arrays.asList(fieldValue.split("\\|;;\\|")));
                        } else if (fieldValue.startsWith("[") && fieldValue.endsWith("]")) {
                            String inner = fieldValue.substring(1, fieldValue.length() - 1);
                            if (!inner.isEmpty()) {
                                list.addAll(Arrays.asList(inner.split(", ")));
                            }
                        } else {
                            list.add(fieldValue);
                        }
                    }

                    field.set(this, list);

                } else if (ItemStack.class.isAssignableFrom(field.getType())) {
                    // Reverse of the Base64 encoding toString writes; its IOException is wrapped
                    // like the reflection errors.
                    field.set(this, Encrypt.itemStackFromBase64(fieldValue));

                } else if (Enchantment.class.isAssignableFrom(field.getType())) {
                    field.set(this, EnchantParser.getEnchant(fieldValue));

                } else if (UUID.class.isAssignableFrom(field.getType())) {
                    field.set(this, UUID.fromString(fieldValue));

                } else if (Location.class.isAssignableFrom(field.getType())) {
                    field.set(this, LocationUtils.stringToLoc(fieldValue));

                } else {
                    field.set(this, String.valueOf(fieldValue));

                }

            } catch (NoSuchFieldException | IllegalAccessException | IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    public void setMaterial(@Nullable Material material) {
        this.material = material;
    }

    public @Nullable Material getMaterial() {
        return material;
    }

    public void setEcoType(@Nullable EcoType ecoType) {
        this.ecoType = ecoType;
    }

    public @Nullable EcoType getEcoType() {
        return ecoType;
    }

    public void setSellPrice(@Nullable Double sellPrice) {
        this.sellPrice = sellPrice;
    }

    public void setBuyPrice(@Nullable Double buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setIsLevel(@Nullable Boolean level) {
        this.level = level;
    }

    public @Nullable Double getBuyPrice() {
        return this.buyPrice;
    }

    public @Nullable Double getSellPrice() {
        return this.sellPrice;
    }

    public @Nullable List<String> getCommands() {
        return commands;
    }

    public @Nullable String getCommandExecutor() {
        return commandExecutor;
    }

    public @Nullable String getDisplayLine() {
        return displayLine;
    }

    public boolean isLevel() {
        if (this.level == null) return false;
        return this.level;
    }

    public void addCommand(String command) {
        if (commands == null) commands = new ArrayList<>();
        this.commands.add(command);
    }

    /**
     * Returns a two-element array: {true, removedCommand} on success, or {false, reason} with
     * "null" when there are no commands and "index_greater" when index is past the end, e.g. index
     * 2 with two commands. A negative index throws from commands.get.
     */
    public Object[] removeCommand(int index) {
        if (commands == null) return new Object[]{false, "null"};
        if (commands.size() <= index) return new Object[]{false, "index_greater"};
        String command = commands.get(index);
        commands.remove(index);
        // Resetting an emptied list to null keeps toString from writing a commands entry.
        if (commands.isEmpty()) this.commands = null;
        return new Object[]{true, command};
    }

    public void setCommandExecutor(@Nullable String commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    public void setDisplayLine(@Nullable String displayLine) {
        this.displayLine = displayLine;
    }

    /**
     * Null keeps the current amount, 0 becomes 1, and any other value, negative included, is
     * stored as given.
     */
    public void setAmount(@Nullable Integer amount) {
        if (amount == null) return;
        if (amount == 0) amount = 1;
        this.amount = amount;
    }

    public void setRows(@Nullable Integer rows) {
        this.rows = rows;
    }

    public void setItemStack(@Nullable ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public void setEnchantment(@Nullable Enchantment enchantment) {
        this.enchantment = enchantment;
    }

    public void setEnchantmentLevel(@Nullable Integer enchantmentLevel) {
        this.enchantmentLevel = enchantmentLevel;
    }

    public void setAllowEnchantIllegalItemstack(@Nullable Boolean allow_enchant_illegal_itemstack) {
        this.allow_enchant_illegal_itemstack = allow_enchant_illegal_itemstack;
    }

    public @Nullable Enchantment getEnchantment() {
        return enchantment;
    }

    public @Nullable Integer getEnchantmentLevel() {
        return enchantmentLevel;
    }

    public boolean allowEnchantIllegalItemStack() {
        return allow_enchant_illegal_itemstack != null && allow_enchant_illegal_itemstack;
    }

    public @Nullable ItemStack getItemStack() {
        return itemStack;
    }

    /**
     * Defaults to 3 when unset and caps at 6, e.g. 9 gives 6; smaller values are returned
     * unchanged.
     */
    public int getRows() {
        if (rows == null) return 3;
        return Math.min(rows, 6);
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Only the player's UUID is kept, so player must not be null.
     */
    public void setOwner(Player player) {
        this.owner = player.getUniqueId();
    }

    public @Nullable UUID getOwner() {
        return owner;
    }

    /**
     * A null location clears container_location but leaves the previous container_id in place.
     */
    public void setContainerLocation(@Nullable Location location) {
        this.container_location = location;
        if (location == null) return;
        this.container_id = LocationUtils.locToString(location);
    }

    public @Nullable Location getContainerLocation() {
        return container_location;
    }

    public @Nullable String getContainerId() {
        return container_id;
    }

    public @Nullable Material getCageItem() {
        return cage_item;
    }

    public void setCageItem(@Nullable Material cage_item) {
        this.cage_item = cage_item;
    }

    public void setIsChest(@Nullable Boolean isChest) {
        this.isChest = isChest;
    }

    public boolean isChest() {
        if (this.isChest == null) return false;
        return this.isChest;
    }

    /**
     * Produces the text the String constructor parses, omitting null fields. Field order follows
     * getDeclaredFields, which reflection does not guarantee, but the parser does not depend on
     * order.
     */
    public String toString() {
        StringBuilder data = new StringBuilder();
        for (Field f : SignShop.class.getDeclaredFields()) {
            f.setAccessible(true);
            // Skipped so this name never appears in the data.
            if (f.getName().equalsIgnoreCase("$assertionsDisabled")) continue;
            try {
                if (f.get(this) == null) continue;

                // Commands are joined with "|;;|", e.g. ["a", "b"] becomes
                // "{commands|_:_|a|;;|b}".
                if (List.class.isAssignableFrom(f.getType())) {
                    List<?> commands = (List<?>) f.get(this);
                    data.append("{")
                            .append(f.getName())
                            .append("|_:_|")
                            .append(commands.stream().map(String::valueOf).collect(Collectors.joining("|;;|")))
                            .append("}");
                } else if (ItemStack.class.isAssignableFrom(f.getType())) {
                    data.append("{").append(f.getName()).append("|_:_|")
                            .append(Encrypt.itemStackToBase64((ItemStack) f.get(this))).append("}");
                } else if (Enchantment.class.isAssignableFrom(f.getType())) {
                    // Written as its namespaced key and read back through EnchantParser.
                    data.append("{").append(f.getName()).append("|_:_|")
                            .append(((Enchantment) f.get(this)).getKey()).append("}");
                } else if (Location.class.isAssignableFrom(f.getType())) {
                    data.append("{").append(f.getName()).append("|_:_|")
                            .append(LocationUtils.locToString((Location) f.get(this))).append("}");
                } else {
                    // Remaining values use their own string form, which the constructor's valueOf
                    // and parse calls read back.
                    data.append("{").append(f.getName()).append("|_:_|").append(f.get(this)).append("}");
                }

            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return data.toString();
    }

    /**
     * Starts from the no-arg constructor and sets each declared field to the current shop's value,
     * or to the old one when current is null. When both are non-null, integers take the larger,
     * e.g. old rows 3 and current rows 5 give 5, and amount does too because reflection boxes it
     * as Integer; an enchantment keeps the old value. Lists and item stacks are shared with the
     * inputs, not copied.
     */
    public static SignShop merge(SignShop oldShop, SignShop currentShop) {
        SignShop result = new SignShop();

        for (Field f : SignShop.class.getDeclaredFields()) {
            f.setAccessible(true);
            try {
                Object currentValue = f.get(currentShop);
                Object oldValue = f.get(oldShop);

                if (currentValue != null && oldValue != null) {
                    if (Integer.class.isAssignableFrom(currentValue.getClass()) &&
                            Integer.class.isAssignableFrom(oldValue.getClass())) {
                        f.set(result, Math.max((int) currentValue, (int) oldValue));
                        continue;
                    }

                    if (Enchantment.class.isAssignableFrom(currentValue.getClass()) &&
                            Enchantment.class.isAssignableFrom(oldValue.getClass())) {
                        f.set(result, oldValue);
                        continue;
                    }
                }
                f.set(result, currentValue != null ? currentValue : oldValue);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }
}
