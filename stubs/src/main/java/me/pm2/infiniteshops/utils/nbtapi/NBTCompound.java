// Stand-in for the NBT library (relocated NBT-API): only the members this plug-in calls.
package me.pm2.infiniteshops.utils.nbtapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.pm2.infiniteshops.utils.nbtapi.iface.ReadWriteItemNBT;
import me.pm2.infiniteshops.utils.nbtapi.iface.ReadableNBT;

/**
 * An in-memory NBT compound: typed values (Byte, Short, Integer, Long, Float, Double, String, byte[], int[],
 * long[], List, NBTCompound) by key. Missing keys read as the NBT defaults (0, "", null compound).
 */
public class NBTCompound implements ReadWriteItemNBT {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public NBTCompound() {
    }

    /** A deep copy. */
    public NBTCompound copy() {
        NBTCompound copy = new NBTCompound();
        tags.forEach((k, v) -> copy.tags.put(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof NBTCompound) return ((NBTCompound) v).copy();
        if (v instanceof byte[]) return ((byte[]) v).clone();
        if (v instanceof int[]) return ((int[]) v).clone();
        if (v instanceof long[]) return ((long[]) v).clone();
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) list.add(copyValue(o));
            return list;
        }
        return v;
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** The raw value stored under key, or null. */
    public Object get(String key) {
        return tags.get(key);
    }

    /** Stores a raw NBT value (see NBTType.of); null removes the key. */
    public void set(String key, Object value) {
        if (value == null) {
            tags.remove(key);
        } else {
            NBTType.of(value);
            tags.put(key, value);
        }
    }

    @Override
    public Set<String> getKeys() {
        return new LinkedHashSet<>(tags.keySet());
    }

    @Override
    public boolean hasTag(String key) {
        return tags.containsKey(key);
    }

    @Override
    public NBTType getType(String key) {
        return NBTType.of(tags.get(key));
    }

    private Number number(String key) {
        Object v = tags.get(key);
        return v instanceof Number ? (Number) v : 0;
    }

    @Override
    public Byte getByte(String key) {
        return number(key).byteValue();
    }

    @Override
    public Short getShort(String key) {
        return number(key).shortValue();
    }

    @Override
    public Integer getInteger(String key) {
        return number(key).intValue();
    }

    @Override
    public Long getLong(String key) {
        return number(key).longValue();
    }

    @Override
    public Float getFloat(String key) {
        return number(key).floatValue();
    }

    @Override
    public Double getDouble(String key) {
        return number(key).doubleValue();
    }

    @Override
    public String getString(String key) {
        Object v = tags.get(key);
        if (v == null) return "";
        return v instanceof String ? (String) v : toSnbt(v);
    }

    @Override
    public byte[] getByteArray(String key) {
        Object v = tags.get(key);
        return v instanceof byte[] ? (byte[]) v : new byte[0];
    }

    @Override
    public int[] getIntArray(String key) {
        Object v = tags.get(key);
        return v instanceof int[] ? (int[]) v : new int[0];
    }

    @Override
    public long[] getLongArray(String key) {
        Object v = tags.get(key);
        return v instanceof long[] ? (long[]) v : new long[0];
    }

    @Override
    public NBTCompound getCompound(String key) {
        Object v = tags.get(key);
        return v instanceof NBTCompound ? (NBTCompound) v : null;
    }

    @Override
    public NBTCompound getOrCreateCompound(String key) {
        NBTCompound compound = getCompound(key);
        if (compound == null) {
            compound = new NBTCompound();
            tags.put(key, compound);
        }
        return compound;
    }

    @Override
    public void setByte(String key, Byte value) {
        set(key, value);
    }

    @Override
    public void setShort(String key, Short value) {
        set(key, value);
    }

    @Override
    public void setInteger(String key, Integer value) {
        set(key, value);
    }

    @Override
    public void setLong(String key, Long value) {
        set(key, value);
    }

    @Override
    public void setFloat(String key, Float value) {
        set(key, value);
    }

    @Override
    public void setDouble(String key, Double value) {
        set(key, value);
    }

    @Override
    public void setString(String key, String value) {
        set(key, value);
    }

    @Override
    public void setByteArray(String key, byte[] value) {
        set(key, value);
    }

    @Override
    public void setIntArray(String key, int[] value) {
        set(key, value);
    }

    @Override
    public void setLongArray(String key, long[] value) {
        set(key, value);
    }

    @Override
    public void removeKey(String key) {
        tags.remove(key);
    }

    /** Copies every tag of other into this compound; nested compounds are merged, other values replaced. */
    @Override
    public void mergeCompound(ReadableNBT other) {
        NBTCompound source = (NBTCompound) other;
        source.tags.forEach((k, v) -> {
            if (v instanceof NBTCompound && tags.get(k) instanceof NBTCompound) {
                ((NBTCompound) tags.get(k)).mergeCompound((NBTCompound) v);
            } else {
                tags.put(k, copyValue(v));
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NBTCompound)) return false;
        // Equality compares SNBT text, so the same tags stored in a different order are unequal
        // here, unlike NBT-API, which compares key sets and values.
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** The compound as SNBT text, e.g. {a:1b,name:"x",list:[1,2]}. */
    @Override
    public String toString() {
        return toSnbt(this);
    }

    private static String toSnbt(Object v) {
        if (v instanceof NBTCompound) {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String, Object> e : ((NBTCompound) v).tags.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                String k = e.getKey();
                sb.append(k.matches("[A-Za-z0-9._+\\-]+") ? k : quote(k)).append(':').append(toSnbt(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Byte) return v + "b";
        if (v instanceof Short) return v + "s";
        if (v instanceof Long) return v + "L";
        if (v instanceof Float) return v + "f";
        if (v instanceof Double) return v + "d";
        if (v instanceof Integer) return v.toString();
        if (v instanceof String) return quote((String) v);
        if (v instanceof byte[]) {
            StringBuilder sb = new StringBuilder("[B;");
            byte[] a = (byte[]) v;
            for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]).append('b');
            return sb.append(']').toString();
        }
        if (v instanceof int[]) {
            return "[I;" + String.join(",", Arrays.stream((int[]) v).mapToObj(String::valueOf).toArray(String[]::new)) + "]";
        }
        if (v instanceof long[]) {
            return "[L;" + String.join(",", Arrays.stream((long[]) v).mapToObj(l -> l + "L").toArray(String[]::new)) + "]";
        }
        List<String> parts = new ArrayList<>();
        for (Object o : (List<?>) v) parts.add(toSnbt(o));
        return "[" + String.join(",", parts) + "]";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Parses SNBT text into a compound; malformed text throws NbtApiException. */
    public static NBTCompound parse(String snbt) {
        Parser parser = new Parser(snbt);
        parser.skip();
        Object value = parser.value();
        parser.skip();
        if (!(value instanceof NBTCompound) || parser.pos != snbt.length()) {
            throw new NbtApiException("Malformed SNBT: " + snbt);
        }
        return (NBTCompound) value;
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        char peek() {
            if (pos >= s.length()) throw new NbtApiException("Unexpected end of SNBT: " + s);
            return s.charAt(pos);
        }

        void expect(char c) {
            skip();
            if (peek() != c) throw new NbtApiException("Expected '" + c + "' at " + pos + " in " + s);
            pos++;
        }

        Object value() {
            skip();
            char c = peek();
            if (c == '{') {
                pos++;
                NBTCompound compound = new NBTCompound();
                skip();
                if (peek() == '}') {
                    pos++;
                    return compound;
                }
                while (true) {
                    skip();
                    String key = peek() == '"' || peek() == '\'' ? quoted() : bare();
                    expect(':');
                    compound.tags.put(key, value());
                    skip();
                    if (peek() == ',') {
                        pos++;
                        continue;
                    }
                    expect('}');
                    return compound;
                }
            }
            if (c == '[') {
                pos++;
                skip();
                if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
                    char kind = peek();
                    pos += 2;
                    List<Object> items = items();
                    if (kind == 'B') {
                        byte[] a = new byte[items.size()];
                        for (int i = 0; i < a.length; i++) a[i] = ((Number) items.get(i)).byteValue();
                        return a;
                    }
                    if (kind == 'I') return items.stream().mapToInt(o -> ((Number) o).intValue()).toArray();
                    return items.stream().mapToLong(o -> ((Number) o).longValue()).toArray();
                }
                return items();
            }
            if (c == '"' || c == '\'') return quoted();
            return literal(bare());
        }

        List<Object> items() {
            List<Object> list = new ArrayList<>();
            skip();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                skip();
                if (peek() == ',') {
                    pos++;
                    continue;
                }
                expect(']');
                return list;
            }
        }

        String quoted() {
            char q = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (peek() != q) {
                char c = s.charAt(pos++);
                if (c == '\\') c = s.charAt(pos++);
                sb.append(c);
            }
            pos++;
            return sb.toString();
        }

        String bare() {
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._+-".indexOf(s.charAt(pos)) >= 0)) pos++;
            if (start == pos) throw new NbtApiException("Expected a value at " + pos + " in " + s);
            return s.substring(start, pos);
        }

        static Object literal(String t) {
            if (t.equals("true")) return (byte) 1;
            if (t.equals("false")) return (byte) 0;
            try {
                char last = Character.toLowerCase(t.charAt(t.length() - 1));
                String body = t.substring(0, t.length() - 1);
                switch (last) {
                    case 'b': return Byte.parseByte(body);
                    case 's': return Short.parseShort(body);
                    case 'l': return Long.parseLong(body);
                    case 'f': return Float.parseFloat(body);
                    case 'd': return Double.parseDouble(body);
                    default:
                        if (t.matches("[-+]?\\d+")) return Integer.parseInt(t);
                        if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return Double.parseDouble(t);
                }
            } catch (NumberFormatException ignored) {
                // not a number: a bare string
            }
            return t;
        }
    }

}
