/*
 * Numeric helpers for text input. scanNumber pulls the leading number out of a string and reports
 * the character that stopped it, eval computes arithmetic expressions, and naturalCompare orders
 * strings with embedded numbers by value. round fixes doubles to two decimal places and is used by
 * both scanNumber overloads for decimal results, while getInventorySize maps a row count to slots.
 * Every method is static and keeps no state between calls.
 */
package me.pm2.infiniteshops.utils.managers;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.Nullable;

public class Eval {

    /**
     * Returns {number, stop}, where stop is the first character that is not a digit, the first '.'
     * or the first '-'. It stays empty when the whole string was read. For "12.345k" this gives
     * {12.35, "k"}, or {12.345, "k"} when unparsedValue is true; a null value gives 0 for type
     * "int" and 0.0 otherwise.
     */
    public static Object[] scanNumber(@Nullable String value, String type, boolean unparsedValue) {

        StringBuilder formatNumber = new StringBuilder();
        boolean shouldReturn = false;
        String returningValue = "";

        if(value == null) {
            if(type.equalsIgnoreCase("int")) {
                return new Object[]{0, "null"};
            } else return new Object[]{0.0, "null"};
        } else {
            for(int i = 0; i < value.length(); i++) {
                if(!shouldReturn) {
                    char character = value.charAt(i);
                    if(String.valueOf(character).equalsIgnoreCase(".") && !formatNumber.toString().contains(".")) {
                        formatNumber.append(".");
                    } else if (String.valueOf(character).equalsIgnoreCase("-") && !formatNumber.toString().contains("-")) {
                        formatNumber.append("-");
                    } else {
                        try {
                            // A second '.' or '-' also lands here, because Integer.parseInt
                            // rejects it, so "1.2.3" yields 1.2 with stop ".".
                            int c = Integer.parseInt(String.valueOf(character));
                            formatNumber.append(c);
                        } catch (NumberFormatException e) {
                            returningValue = String.valueOf(character);
                            shouldReturn = true;
                        }
                    }
                }
            }
        }



        // Scans that read no digits, such as "abc", become 0 with stop "null", replacing the
        // character that stopped them.
        if(formatNumber.toString().isEmpty()) {
            formatNumber.append("0");
            returningValue = "null";
        }

        // A decimal point only counts when digits follow it; a trailing dot, as in "5.", drops to
        // the type-based branches below.
        if(formatNumber.toString().contains(".") && !String.valueOf(formatNumber.toString()
                .charAt(formatNumber.length() - 1)).equalsIgnoreCase(".") && !unparsedValue)
            return new Object[]{round(Double.parseDouble(formatNumber.toString())), returningValue};
        else if (formatNumber.toString().contains(".") && !String.valueOf(formatNumber.toString()
                .charAt(formatNumber.length() - 1)).equalsIgnoreCase(".") && unparsedValue) {
            return new Object[]{Double.parseDouble(formatNumber.toString()), returningValue};
        } else if(type.equalsIgnoreCase("double"))
            return new Object[]{Double.parseDouble(formatNumber.toString()), returningValue};
        else return new Object[]{Integer.parseInt(formatNumber.toString()), returningValue};
    }

    /**
     * Same scan without '-' support or unparsedValue: a '-' stops the scan, so "-5" gives 0 with
     * stop "null", and every decimal result is rounded.
     */
    public static Object[] scanNumber(@Nullable String value, String type) {

        StringBuilder formatNumber = new StringBuilder();
        boolean shouldReturn = false;
        String returningValue = "";

        if(value == null) {
            if(type.equalsIgnoreCase("int")) {
                return new Object[]{0, "null"};
            } else return new Object[]{0.0, "null"};
        } else {
            for(int i = 0; i < value.length(); i++) {
                if(!shouldReturn) {
                    char character = value.charAt(i);
                    if(String.valueOf(character).equalsIgnoreCase(".") && !formatNumber.toString().contains(".")) {
                        formatNumber.append(".");
                    } else {
                        try {
                            int c = Integer.parseInt(String.valueOf(character));
                            formatNumber.append(c);
                        } catch (NumberFormatException e) {
                            returningValue = String.valueOf(character);
                            shouldReturn = true;
                        }
                    }
                }
            }
        }



        if(formatNumber.toString().isEmpty()) {
            formatNumber.append("0");
            returningValue = "null";
        }

        if(formatNumber.toString().contains(".") && !String.valueOf(formatNumber.toString()
                .charAt(formatNumber.length() - 1)).equalsIgnoreCase("."))
            return new Object[]{round(Double.parseDouble(formatNumber.toString())), returningValue};
        else if(type.equalsIgnoreCase("double"))
            return new Object[]{Double.parseDouble(formatNumber.toString()), returningValue};
        else return new Object[]{Integer.parseInt(formatNumber.toString()), returningValue};
    }

    /**
     * Turns a row count into an inventory size in slots; null or non-integer text gives 9.
     */
    public static int getInventorySize(@Nullable String value) {

        if(value == null) return 9;

        int integerValue = 9;

        try {
            integerValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return integerValue;
        }

        // Values outside 1..6 fall back to 9; "3" gives 27.
        if(integerValue > 6 || integerValue < 1) return 9;
        return integerValue * 9;
    }

    /**
     * Recursive-descent evaluator. Expressions are terms joined by + and -, and terms are factors
     * joined by * and /. A factor is a signed factor, a parenthesised expression, a number, or a
     * lowercase function name followed by its argument, optionally raised with ^. Tracing
     * "2+3*4^2": 4^2 is 16, times 3 is 48, plus 2 gives 50.0.
     */
    public static double eval(final String expression) {
        return new Object() {
            // pos is the index of the current character ch, which becomes -1 once the input is
            // exhausted.
            int pos = -1, ch;

            void nextChar() {
                ch = (++pos < expression.length()) ? expression.charAt(pos) : -1;
            }

            // Skips spaces before matching, so spaces may sit between tokens but not inside a
            // number.
            boolean eat(int charToEat) {
                while (ch == ' ') nextChar();
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            double parse() {
                nextChar();
                double x = parseExpression();
                if (pos < expression.length()) throw new RuntimeException("Unexpected: " + (char) ch);
                return x;
            }

            double parseExpression() {
                double x = parseTerm();
                for (;;) {
                    if      (eat('+')) x += parseTerm(); // сложение
                    else if (eat('-')) x -= parseTerm(); // вычитание
                    else return x;
                }
            }

            double parseTerm() {
                double x = parseFactor();
                for (;;) {
                    if      (eat('*')) x *= parseFactor(); // умножение
                    else if (eat('/')) x /= parseFactor(); // деление
                    else return x;
                }
            }

            double parseFactor() {
                if (eat('+')) return parseFactor(); // +
                // Unary minus wraps the whole following factor, power included, so "-2^2"
                // evaluates to -4.
                if (eat('-')) return -parseFactor(); // -

                double x;
                int startPos = this.pos;
                if (eat('(')) { // скобки
                    x = parseExpression();
                    eat(')');
                } else if ((ch >= '0' && ch <= '9') || ch == '.') { // числа
                    while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
                    // The whole run of digits and dots is parsed at once, so "1.2.3" makes
                    // Double.parseDouble throw NumberFormatException.
                    x = Double.parseDouble(expression.substring(startPos, this.pos));
                } else if (ch >= 'a' && ch <= 'z') { // функции
                    while (ch >= 'a' && ch <= 'z') nextChar();
                    String func = expression.substring(startPos, this.pos);
                    // The argument is a full factor, so "sqrt16^2" takes the root of 256 and gives
                    // 16; the trig functions take degrees.
                    x = parseFactor();
                    switch (func) {
                        case "sqrt" -> x = Math.sqrt(x);
                        case "sin" -> x = Math.sin(Math.toRadians(x));
                        case "cos" -> x = Math.cos(Math.toRadians(x));
                        case "tan" -> x = Math.tan(Math.toRadians(x));
                        default -> throw new RuntimeException("Unknown function: " + func);
                    }
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }

                // ^ recurses into parseFactor, which makes it right-associative: 2^3^2 is 2^9 =
                // 512.
                if (eat('^')) x = Math.pow(x, parseFactor()); // возведение в степень

                return x;
            }
        }.parse();
    }

    /**
     * Compares runs of digits by numeric value and other characters case-insensitively, so "item2"
     * sorts before "item10". When either string runs out, the raw lengths decide, so "a01" sorts
     * after "a1". A digit run beyond int range makes Integer.parseInt throw.
     */
    public static int naturalCompare(String a, String b) {
        int i = 0, j = 0;
        int na = a.length(), nb = b.length();

        while (i < na && j < nb) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);

            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int startA = i;
                int startB = j;
                while (i < na && Character.isDigit(a.charAt(i))) i++;
                while (j < nb && Character.isDigit(b.charAt(j))) j++;
                int numA = Integer.parseInt(a.substring(startA, i));
                int numB = Integer.parseInt(b.substring(startB, j));
                int cmp = Integer.compare(numA, numB);
                if (cmp != 0) return cmp;
            } else {
                int cmp = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (cmp != 0) return cmp;
                i++;
                j++;
            }
        }

        return Integer.compare(na, nb);
    }

    /**
     * BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 rounds HALF_UP
     * to 2.68; null gives 0.0.
     */
    public static double round(@Nullable Double value) {
        if(value == null) return 0.0;
        return BigDecimal.valueOf(value)
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }

}
