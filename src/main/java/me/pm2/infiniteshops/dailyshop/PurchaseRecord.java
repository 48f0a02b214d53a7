package me.pm2.infiniteshops.dailyshop;

/**
 * One daily shop purchase in a player's history: the item id, the units bought, the total price
 * paid and the time of purchase in epoch milliseconds. It is stored in the data file as one line
 * of the form itemId;amount;price;timestamp.
 */
public class PurchaseRecord {

    private final String itemId;

    private final int amount;

    private final double price;

    private final long timestamp;

    public PurchaseRecord(String itemId, int amount, double price, long timestamp) {
        this.itemId = itemId;
        this.amount = amount;
        this.price = price;
        this.timestamp = timestamp;
    }

    /**
     * Reads a line written by toConfigString. The three numbers are taken from the right, so an
     * item id that itself holds a ';' still reads back whole. Returns null when the text is not a
     * record.
     */
    public static PurchaseRecord fromConfigString(String text) {
        if (text == null) return null;

        // Example: "ore;x;2;10.0;5" reads as item "ore;x", amount 2, price 10.0 and timestamp 5.
        int timestampSep = text.lastIndexOf(';');
        // A separator at index 0 leaves no room for the fields that must come before it.
        if (timestampSep <= 0) return null;
        int priceSep = text.lastIndexOf(';', timestampSep - 1);
        if (priceSep <= 0) return null;
        int amountSep = text.lastIndexOf(';', priceSep - 1);
        // amountSep may be 0, so a line starting with ';' gives an empty item id.
        if (amountSep < 0) return null;

        try {
            String itemId = text.substring(0, amountSep);
            int amount = Integer.parseInt(text.substring(amountSep + 1, priceSep));
            double price = Double.parseDouble(text.substring(priceSep + 1, timestampSep));
            long timestamp = Long.parseLong(text.substring(timestampSep + 1));
            return new PurchaseRecord(itemId, amount, price, timestamp);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Double.toString keeps every digit of the price, so fromConfigString gives back an equal
     * record.
     */
    public String toConfigString() {
        return itemId + ";" + amount + ";" + price + ";" + timestamp;
    }

    public String getItemId() {
        return itemId;
    }

    public int getAmount() {
        return amount;
    }

    public double getPrice() {
        return price;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
