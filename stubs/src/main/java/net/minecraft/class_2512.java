// Stand-in for Minecraft's NBT helper (class_2512): reads SNBT text into a compound.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class class_2512 {

    private static final Pattern INTEGER = Pattern.compile("[-+]?[0-9]+[bsl]?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DECIMAL =
            Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[fd]?", Pattern.CASE_INSENSITIVE);

    /** Parses the whole text as one compound: {key:value,...}, lists [a,b], quoted or unquoted strings,
     *  numbers with an optional b/s/l/f/d suffix, and true/false as bytes. */
    public static class_2487 method_32260(String snbt) throws CommandSyntaxException {
        Reader reader = new Reader(snbt);
        class_2487 compound = reader.compound();
        reader.skipWhitespace();
        if (reader.pos < snbt.length()) throw reader.error("Unexpected trailing data");
        return compound;
    }

    private static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) { this.text = text; }

        class_2520 value() throws CommandSyntaxException {
            skipWhitespace();
            if (pos >= text.length()) throw error("Expected value");
            char c = text.charAt(pos);
            if (c == '{') return compound();
            if (c == '[') return list();
            if (atQuote()) return new class_2520.StringTag(quoted());
            return literal(unquoted());
        }

        class_2487 compound() throws CommandSyntaxException {
            expect('{');
            var entries = new LinkedHashMap<String, class_2520>();
            if (!closes('}')) {
                do {
                    skipWhitespace();
                    String key = atQuote() ? quoted() : unquoted();
                    expect(':');
                    entries.put(key, value());
                } while (nextElement('}'));
            }
            return new class_2487(entries);
        }

        /**
         * A list here is always a plain list; Minecraft's SNBT reader also reads typed arrays such
         * as [I;1,2], which this stub rejects at the semicolon with Expected ']'.
         */
        class_2520 list() throws CommandSyntaxException {
            expect('[');
            List<class_2520> items = new ArrayList<>();
            if (!closes(']')) {
                do {
                    items.add(value());
                } while (nextElement(']'));
            }
            return new class_2520.ListTag(items);
        }

        boolean atQuote() {
            return pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'');
        }

        String quoted() throws CommandSyntaxException {
            char quote = text.charAt(pos++);
            StringBuilder out = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == quote) return out.toString();
                if (c == '\\') {
                    if (pos >= text.length()) break;
                    c = text.charAt(pos++);
                }
                out.append(c);
            }
            throw error("Unclosed quoted string");
        }

        String unquoted() throws CommandSyntaxException {
            int start = pos;
            while (pos < text.length() && isUnquotedChar(text.charAt(pos))) pos++;
            if (pos == start) throw error("Expected value");
            return text.substring(start, pos);
        }

        class_2520 literal(String token) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("false")) {
                return new class_2520.NumberTag((byte) (lower.equals("true") ? 1 : 0));
            }
            try {
                String digits = token.substring(0, token.length() - 1);
                if (INTEGER.matcher(token).matches()) {
                    return new class_2520.NumberTag(switch (lower.charAt(lower.length() - 1)) {
                        case 'b' -> Byte.parseByte(digits);
                        case 's' -> Short.parseShort(digits);
                        case 'l' -> Long.parseLong(digits);
                        default -> Integer.parseInt(token);
                    });
                }
                if (DECIMAL.matcher(token).matches()) {
                    return new class_2520.NumberTag(switch (lower.charAt(lower.length() - 1)) {
                        case 'f' -> Float.parseFloat(digits);
                        case 'd' -> Double.parseDouble(digits);
                        default -> Double.parseDouble(token);
                    });
                }
            } catch (NumberFormatException outOfRange) {
                // Read as a string, like any other unquoted word.
            }
            return new class_2520.StringTag(token);
        }

        /** Skips an opening bracket's whitespace; true, past the bracket, when the container is empty. */
        boolean closes(char close) {
            skipWhitespace();
            if (pos < text.length() && text.charAt(pos) == close) {
                pos++;
                return true;
            }
            return false;
        }

        /** After an element: true on a comma, false past the closing bracket. */
        boolean nextElement(char close) throws CommandSyntaxException {
            skipWhitespace();
            if (pos < text.length() && text.charAt(pos) == ',') {
                pos++;
                return true;
            }
            expect(close);
            return false;
        }

        void expect(char c) throws CommandSyntaxException {
            skipWhitespace();
            if (pos >= text.length() || text.charAt(pos) != c) throw error("Expected '" + c + "'");
            pos++;
        }

        void skipWhitespace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        CommandSyntaxException error(String message) {
            return new CommandSyntaxException(message + " at position " + pos + ": " + text);
        }

        private static boolean isUnquotedChar(char c) {
            return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                    || c == '_' || c == '-' || c == '.' || c == '+';
        }
    }

    private class_2512() {}
}
