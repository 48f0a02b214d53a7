/*
 * Holds one player shop frame's state (an id, a UUID, an item, a location, a level flag and
 * optional Prices) and turns it to and from a flat text record. toString walks the declared fields
 * by reflection and writes each non-null one as {name|_:_|value}, putting the fields of Prices at
 * the same level instead of nesting them. The String constructor reverses this: it scans those
 * blocks, looks each name up first on this class and then on Prices, and converts the text by the
 * field's type. Both sides must treat each type the same way for a record to read back into an
 * equal frame.
 */
package me.pm2.infiniteshops.shops.gui;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pm2.infiniteshops.interfaces.igc.currencymenus.EcoType;
import me.pm2.infiniteshops.shops.gui.ShopCategory.Prices;
import me.pm2.infiniteshops.utils.builder.Encrypt;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class PlayerShopItemFrame {

    /**
     * Random UUID text, set by the UUID constructor; the String constructor leaves it null unless
     * the record has an id block.
     */
    private String id;
    private UUID uuid;
    private ItemStack itemStack;
    private Location location;

    /**
     * Primitive, so it is never skipped as null and toString always writes it as true or false.
     */
    private boolean level;

    // null prices are skipped when serializing
    @Nullable
    private Prices prices;

    /**
     * A new frame starts with a fresh random id, the given UUID and level off; item, location and
     * prices stay null until set.
     */
    public PlayerShopItemFrame(UUID uuid) {
        this.id = UUID.randomUUID().toString();

        this.uuid = uuid;
        this.level = false;
    }

    /**
     * Each block found sets one field, blocks may come in any order, and fields with no block keep
     * their defaults, so a record holding only {level|_:_|true} gives a frame with null id and
     * UUID.
     */
    public PlayerShopItemFrame(String data) {
        // Pattern to match fields in the format {fieldname|_:_|value}
        String regexField = "\\{(.*?)\\|_:_\\|(.*?)}";
        Pattern fieldPattern = Pattern.compile(regexField);
        Matcher fieldMatcher = fieldPattern.matcher(data);
        while (fieldMatcher.find()) {
            String fieldName = fieldMatcher.group(1); // Extract field name
            String fieldValue = fieldMatcher.group(2); // Extract field value

            try {
                // Use reflection to find the field within the class or Prices
                Field field;
                boolean isPricesField = false;

                // This class is searched first, so a Prices field sharing a name with a field here
                // would be set on the frame, not on prices.
                try {
                    // Attempt to find the field in the current class
                    field = PlayerShopItemFrame.class.getDeclaredField(fieldName);
                } catch (NoSuchFieldException e) {
                    // If not found in this class, check in Prices
                    try {
                        field = Prices.class.getDeclaredField(fieldName);
                        isPricesField = true;
                    } catch (NoSuchFieldException e2) {
                        // An unknown name aborts the whole parse through the catch below rather
                        // than being skipped.
                        throw new NoSuchFieldException("Field " + fieldName + " not found in ShopItemWrapper or Prices");
                    }
                }

                // Make the field accessible for setting values
                field.setAccessible(true);

                if (isPricesField) {
                    // Prices is built only when the first price block arrives, so a record with no
                    // price blocks leaves prices null, matching toString, which writes nothing for
                    // null prices.
                    if (prices == null) prices = new Prices();

                    // Access field within Prices
                    Field pricesField = Prices.class.getDeclaredField(fieldName);
                    pricesField.setAccessible(true); // Make accessible for setting values

                    // Convert the value according to the Prices field type
                    if (pricesField.getType() == Double.class || pricesField.getType() == double.class) {
                        pricesField.set(prices, Double.valueOf(fieldValue));
                    } else if (pricesField.getType() == Integer.class || pricesField.getType() == int.class) {
                        pricesField.set(prices, Integer.valueOf(fieldValue));
                    } else if (EcoType.class.isAssignableFrom(pricesField.getType())) {
                        pricesField.set(prices, EcoType.valueOf(fieldValue));
                    } else if (Material.class.isAssignableFrom(pricesField.getType())) {
                        pricesField.set(prices, Material.valueOf(fieldValue));
                    } else {
                        // Any other Prices type is stored as the raw string, and the literal text
                        // null becomes a null reference.
                        pricesField.set(prices, fieldValue.equals("null") ? null : fieldValue);
                    }
                } else {
                    // Directly handle fields of this class
                    if (ItemStack.class.isAssignableFrom(field.getType())) {
                        // Deserialize ItemStack
                        try {
                            // The value is the Base64 text written by Encrypt.itemStackToBase64 in
                            // toString; any failure is rethrown unchecked with its cause.
                            field.set(this, Encrypt.itemStackFromBase64(fieldValue));
                        } catch (Exception e) {
                            throw new RuntimeException("Failed to deserialize ItemStack", e);
                        }
                    } else if (boolean.class.isAssignableFrom(field.getType()) ||
                            Boolean.class.isAssignableFrom(field.getType())) {
                        // Handle boolean fields
                        field.set(this, Boolean.valueOf(fieldValue));
                    } else if (Material.class.isAssignableFrom(field.getType())) {
                        // Handle Material fields
                        field.set(this, Material.valueOf(fieldValue));
                    } else if (Integer.class.isAssignableFrom(field.getType()) ||
                            int.class.isAssignableFrom(field.getType())) {
                        // Handle Integer or int fields
                        field.set(this, Integer.parseInt(fieldValue));
                    } else if (Location.class.isAssignableFrom(field.getType())) {
                        // Serialize location
                        field.set(this, Encrypt.serializeLocation(fieldValue));
                    } else if (UUID.class.isAssignableFrom(field.getType())) {
                        // Handle UUID fields
                        field.set(this, UUID.fromString(fieldValue));
                    } else {
                        // General case for other types (e.g., String)
                        field.set(this, fieldValue.equals("null") ? null : fieldValue);
                    }
                }


            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Lookup and access failures are logged with the field name before being rethrown
                // unchecked, so one bad block makes the whole constructor fail.
                Bukkit.getLogger().severe("Error deserializing field: " + fieldName);
                throw new RuntimeException("Failed to deserialize field: " + fieldName, e);
            }
        }
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Nullable
    public ItemStack getItemStack() {
        return itemStack;
    }

    @Nullable
    public Location getLocation() {
        return location;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isLevel() {
        return level;
    }

    public void setIsLevel(boolean level) {
        this.level = level;
    }

    /**
     * Null when no price has been set or parsed.
     */
    @Nullable
    public Prices getPrices() {
        return prices;
    }

    public void setPrices(@Nullable Prices prices) {
        this.prices = prices;
    }

    /**
     * Block order follows getDeclaredFields, which Java does not fix, so readers must not depend
     * on order; the String constructor does not.
     */
    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();

        // Serialize main class fields
        for (Field f : PlayerShopItemFrame.class.getDeclaredFields()) {
            f.setAccessible(true);
            // Skips the synthetic assertion-status field that getDeclaredFields can list, so only
            // real state is written.
            if (f.getName().equalsIgnoreCase("$assertionsDisabled")) continue;

            // Null fields get no block, so after parsing they stay at their default of null.
            try {
                // Skip null values
                if (f.get(this) == null) continue;

                // Handle specific types
                if (UUID.class.isAssignableFrom(f.getType())) {
                    // UUIDs are written in their standard text form, which UUID.fromString reads
                    // back.
                    data.append("{")
                            .append(f.getName())
                            .append("|_:_|")
                            .append(f.get(this).toString())
                            .append("}");
                } else if (ItemStack.class.isAssignableFrom(f.getType())) {
                    data.append("{")
                            .append(f.getName())
                            .append("|_:_|")
                            .append(Encrypt.itemStackToBase64((ItemStack) f.get(this)))
                            .append("}");
                } else if (Location.class.isAssignableFrom(f.getType())) {
                    // Locations go out through Encrypt.deserializeLocation and come back in
                    // through Encrypt.serializeLocation in the String constructor, so the two must
                    // stay paired.
                    data.append("{")
                            .append(f.getName())
                            .append("|_:_|")
                            .append(Encrypt.deserializeLocation((Location) f.get(this)))
                            .append("}");
                } else if (Prices.class.isAssignableFrom(f.getType())) {
                    // Handle Prices object (which contains nested fields) manually
                    for (Field priceFields : Prices.class.getDeclaredFields()) {
                        // Price fields are written flat under their own names with no nesting
                        // marker; the String constructor relies on those names not existing on
                        // this class to route them back into Prices.
                        priceFields.setAccessible(true);
                        // Null price values are left out; primitive ones come back boxed from get
                        // and are never null, so they are always written.
                        if (priceFields.get(prices) == null) continue; // Skip nulls
                        // Append nested Prices fields
                            if (Material.class.isAssignableFrom(priceFields.getType())) {
                                // Material is written by constant name, which Material.valueOf
                                // reads back.
                                data.append("{")
                                    .append(priceFields.getName())
                                    .append("|_:_|")
                                    .append(priceFields.get(prices).toString())
                                    .append("}");
                            } else if (EcoType.class.isAssignableFrom(priceFields.getType())) {
                                // EcoType is read back with EcoType.valueOf, so its toString must
                                // yield the constant name.
                                data.append("{")
                                        .append(priceFields.getName())
                                        .append("|_:_|")
                                        .append(priceFields.get(prices).toString())
                                        .append("}");
                            } else {
                            data.append("{")
                                    .append(priceFields.getName())
                                    .append("|_:_|")
                                    .append(priceFields.get(prices))
                                    .append("}");
                        }
                    }
                } else {
                    // Remaining fields, here id and level, go through String.valueOf; a String
                    // whose text is null would read back as a null reference.
                    data.append("{")
                            .append(f.getName())
                            .append("|_:_|")
                            .append(f.get(this))
                            .append("}");
                }

            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return data.toString();
    }

    public String getId() {
        return id;
    }
}
