/*
 * Picks a random one-character string not in the exclusion list, choosing among the 52 ASCII
 * letters. When all letters are excluded, it returns the first unexcluded digit, and 'a' when all
 * 62 are excluded. A null list excludes nothing.
 */
package me.pm2.infiniteshops.utils.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LetterGenerator {

    private static final List<Character> LETTERS = new ArrayList<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            LETTERS.add(c);
            LETTERS.add(Character.toUpperCase(c));
        }
    }

    public static String getRandom(List<Character> chars) {
        List<Character> available = new ArrayList<>(LETTERS);

        if (chars != null) available.removeAll(chars);

        Collections.shuffle(available);

        if (!available.isEmpty()) {
            return String.valueOf(available.get(0));
        }

        for (char c = '0'; c <= '9'; c++) {
            if (chars == null || !chars.contains(c)) return String.valueOf(c);
        }

        return String.valueOf(LETTERS.get(0));
    }

}
