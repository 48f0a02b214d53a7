package me.pm2.infiniteshops.utils.builder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns items and locations into text for the {field|_:_|value} records and back. Base64 and the
 * location form below never hold '}', so a value cannot end a record early.
 */
public class Encrypt {

    private Encrypt() { }

    /**
     * Writes the item through the Bukkit object stream and returns the bytes as Base64. A failure
     * to write is rethrown unchecked.
     */
    public static String itemStackToBase64(ItemStack itemStack) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(itemStack);
            // Closing first flushes the object stream's buffer, so toByteArray holds every byte
            // written.
            dataOutput.close();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to save item stack.", e);
        }
    }

    /**
     * Reverses itemStackToBase64. Text that is not Base64 throws IllegalArgumentException; bytes
     * that do not hold an item throw IOException.
     */
    public static ItemStack itemStackFromBase64(String data) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
        try (BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {
            // A stored object that is not an ItemStack throws ClassCastException, which is not
            // turned into IOException.
            return (ItemStack) dataInput.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unable to decode class type.", e);
        }
    }

    /**
     * Writes the array length first and then each slot, so null slots keep their place.
     */
    public static String itemStackArrayToBase64(ItemStack[] items) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeInt(items.length);
            for (ItemStack item : items) {
                dataOutput.writeObject(item);
            }
            dataOutput.close();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to save item stacks.", e);
        }
    }

    /**
     * Reverses itemStackArrayToBase64, giving an array of the stored length.
     */
    public static ItemStack[] itemStackArrayFromBase64(String data) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
        try (BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {
            // The length comes from the data, so a negative one throws NegativeArraySizeException,
            // and data that ends early throws EOFException.
            ItemStack[] items = new ItemStack[dataInput.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) dataInput.readObject();
            }
            return items;
        } catch (ClassNotFoundException e) {
            throw new IOException("Unable to decode class type.", e);
        }
    }

    /**
     * Reads the text written by deserializeLocation, "world;x;y;z;yaw;pitch", into a Location. An
     * unknown world name gives a Location with a null world.
     */
    public static Location serializeLocation(String text) {
        // Fewer than six parts throws ArrayIndexOutOfBoundsException, and a part that is not a
        // number throws NumberFormatException. Extra parts are ignored.
        String[] split = text.split(";");
        return new Location(Bukkit.getWorld(split[0]), Double.parseDouble(split[1]),
                Double.parseDouble(split[2]), Double.parseDouble(split[3]),
                Float.parseFloat(split[4]), Float.parseFloat(split[5]));
    }

    /**
     * Writes a Location as "world;x;y;z;yaw;pitch" with exact coordinates, e.g.
     * "world;10.5;64.0;-3.5;90.0;0.0".
     */
    public static String deserializeLocation(Location location) {
        // A Location without a world throws NullPointerException here. Doubles and floats print in
        // full, so reading the text back gives the same values.
        return location.getWorld().getName() + ";" + location.getX() + ";" + location.getY() + ";"
                + location.getZ() + ";" + location.getYaw() + ";" + location.getPitch();
    }
}
