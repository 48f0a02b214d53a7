/*
 * Holds one editing session's pending menu changes: filler and category edits appended in call
 * order, plus a GeneratorUtils that hands out distinct random letters. The session's UUID comes
 * from the player, or is random when no player is given, so getUuid returns a value in both cases.
 * The getters return the live lists, so changes made through them affect the session directly.
 */
package me.pm2.infiniteshops.shops.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class PlayerMenuEditor {

    @Nullable
    private final Player player;
    @Nullable
    private final UUID uuid;
    private final List<FillerEditor> fillerEditor;
    private final List<CategoryEditor> categoryEditor;
    private final GeneratorUtils generatorUtils;

    public PlayerMenuEditor(@Nullable Player player) {
        this.player = player;

        // A null player still gets a unique id, so sessions without a player can be told apart.
        this.uuid = player != null ? player.getUniqueId() : UUID.randomUUID();

        this.fillerEditor = new ArrayList<>();
        this.categoryEditor = new ArrayList<>();

        this.generatorUtils = new GeneratorUtils();
    }

    public void addChanges(FillerEditor fillerEditor) {
        this.fillerEditor.add(fillerEditor);
    }

    public void addChanges(CategoryEditor categoryEditor) {
        this.categoryEditor.add(categoryEditor);
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    @Nullable
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<FillerEditor> getFillerChanges() {
        return fillerEditor;
    }

    public List<CategoryEditor> getCategoryChanges() {
        return categoryEditor;
    }

    public GeneratorUtils getGeneratorUtils() {
        return generatorUtils;
    }


    public enum Actions {
        DEFAULT,
        ADD,
        REMOVE;
    }

    /**
     * Draws from the 52 letters a-z and A-Z without repeats: each returned letter is removed from
     * the pool and recorded as used. After 52 calls the pool is empty, and the next call makes
     * nextInt(0) throw IllegalArgumentException.
     */
    public static class GeneratorUtils {

        private final List<Character> pool;
        private final Random random;
        private final List<Character> used;

        public GeneratorUtils() {
            this.pool = new ArrayList<>();
            this.random = new Random();
            this.used = new ArrayList<>();

            loadChars();
        }

        private void loadChars() {
            for (char c = 'a'; c <= 'z'; c++) {
                pool.add(c);
            }

            for (char c = 'A'; c <= 'Z'; c++) {
                pool.add(c);
            }
        }

        public char getRandomChar() {
            final Character character = pool.get(this.random.nextInt(pool.size()));
            if (used.contains(character)) {
                return getRandomChar();
            }
            this.used.add(character);
            // Passing a Character selects remove(Object), so the letter's value is removed rather
            // than the element at that index.
            this.pool.remove(character);
            return character;
        }
    }


}
