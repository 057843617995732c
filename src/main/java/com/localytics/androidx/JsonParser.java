package com.localytics.androidx;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JsonParser reads a JSON document from an {@link InputStreamReader}. The token stream is walked
 * via {@link #nextToken()}, and the value of the current token is read via {@link #readValue()}.
 * Objects are read into a {@link Map} and arrays into a {@link List}; a value that cannot be
 * parsed is returned as {@link #UNPARSED}.
 */
final class JsonParser {
    /**
     * forChar maps only the six structural characters and returns null for anything else, so
     * nextToken checks structuralChars before calling it.
     */
    enum JsonToken {
        NULL, TRUE, FALSE, STRING, NUMBER, START_ARRAY, END_ARRAY, START_OBJECT, END_OBJECT, COLON, COMMA;
        static JsonToken forChar(char ch) {
            switch (ch) {
                case '{':
                    return START_OBJECT;
                case '}':
                    return END_OBJECT;
                case '[':
                    return START_ARRAY;
                case ']':
                    return END_ARRAY;
                case ':':
                    return COLON;
                case ',':
                    return COMMA;
            }
            return null;
        }
    }

    /**
     * Marks a failed read. It is kept apart from null because a JSON null value is returned as
     * null.
     */
    static final Object UNPARSED = new Object();

    private final InputStreamReader reader;
    /**
     * The current character sits in buffer[0]. Five slots fit the longest literal, "false", which
     * is read into positions 0 to 4.
     */
    private final char[] buffer = new char[5];
    private final StringBuilder builder = new StringBuilder();
    private JsonToken token;
    private Object tokenValue;
    /**
     * Character.MAX_VALUE means no character is pending. readNumber sets this to the character
     * that ended the number.
     */
    private char peekedChar = Character.MAX_VALUE;

    // helpers for identifying characters and sequences of characters associated with fundamental json types.
    private final Set<Character> structuralChars;
    private final Set<Character> numberChars;
    private final Set<Character> numberSymbols;

    JsonParser(InputStreamReader reader) {
        this.reader = reader;
        this.structuralChars = new HashSet<>(Arrays.asList('{', '}', '[', ']', ':', ','));
        // Digits and '-' may start a number, while '.', 'e' and 'E' may only continue one, as
        // numberSymbols enforces in nextToken.
        this.numberChars = new HashSet<>(Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-',
                '.', 'e', 'E'));
        this.numberSymbols = new HashSet<>(Arrays.asList('.', 'e', 'E'));
    }

    /**
     * Called with the first digit or '-' in buffer[0]. The character that ends the number is kept
     * in peekedChar because it may be a token such as ',' or ']'. Every number comes back as a
     * double, e.g. "42," yields 42.0 and leaves ',' pending; text that is no number, such as "-",
     * gives UNPARSED.
     */
    private Object readNumber() throws IOException  {
        builder.append(buffer[0]);

        while (reader.read(buffer, 0, 1) != -1) {
            char ch = buffer[0];
            if (!numberChars.contains(ch)) {
                // We need to store this unread character.
                peekedChar = ch;
                break;
            }

            builder.append(ch);
        }

        try {
            return Double.parseDouble(builder.toString());
        } catch (NumberFormatException e) {
            return UNPARSED;
        } finally {
            // Clear builder for further use.
            builder.setLength(0);
        }
    }

    /**
     * Called after the opening quote. Escapes are not decoded: a quote after a backslash is kept
     * along with the backslash. Returns null if the stream ends before the closing quote.
     */
    private String readString() throws IOException {
        char last = '"';
        while (reader.read(buffer, 0, 1) != -1) {
            char ch = buffer[0];
            if (ch == '"' && last != '\\') {
                String s = builder.toString();

                // Clear builder for further use.
                builder.setLength(0);

                return s;
            }

            // An escaped character escapes nothing, so "\\" before the quote does not escape it.
            last = last == '\\' ? '"' : ch;
            builder.append(ch);
        }

        return null;
    }


    boolean isComma() {
        return hasToken(JsonParser.JsonToken.COMMA);
    }

    /**
     * Called with START_ARRAY current and reads through the matching ']'. Returns null when the
     * input is malformed. An empty array gives an empty list, and a ']' right after a comma also
     * ends the list, so [1,] reads as [1.0].
     */
    List<Object> readArray() throws IOException {
        List<Object> list = new ArrayList<>();
        Object entry = null;
        boolean success = true, gotComma = true;

        while (gotComma) {
            success = success && nextToken();
            if (!success) {
                break;
            }
            if (hasToken(JsonToken.END_ARRAY)) {
                break;
            }

            success = success && (entry = readValue()) != UNPARSED;
            if (!success) {
                break;
            }

            list.add(entry);

            // peek next token looking to either find another list entry or the end of the list, anything else is malformed
            boolean gotNext = success && nextToken();
            // After each entry the next token must be ',' or ']'. Anything else fails the whole
            // array.
            gotComma = isComma();
            success = gotNext && (gotComma || hasToken(JsonToken.END_ARRAY));
        }

        return success ? list : null;
    }

    /**
     * Called with START_OBJECT current. Each key must be a string followed by ':'. A repeated key
     * keeps its last value, and a JSON null is stored as a null entry. Returns null when the input
     * is malformed.
     */
    Map<String, Object> readObject() throws IOException {
        boolean gotComma = true;
        String lastKey = null;
        Map<String, Object> map = new HashMap<>();
        boolean success = true;

        while (gotComma && success) {
            success = success && nextToken();
            if (hasToken(JsonParser.JsonToken.STRING)) {
                lastKey = (String) tokenValue;
            } else {
                if (hasToken(JsonToken.END_OBJECT)) {
                    break;
                }
                success = false;
            }

            // get the value
            Object value = UNPARSED;
            success = success && nextToken() && hasToken(JsonParser.JsonToken.COLON) && nextToken()
                    && (value = readValue()) != UNPARSED;
            if (success) {
                map.put(lastKey, value);

                // peek next token looking for either another entry or the end of the object
                boolean gotNext = success && nextToken();
                gotComma = isComma();
                success = gotNext && (gotComma || hasToken(JsonToken.END_OBJECT));
            }
        }

        return success ? map : null;
    }

    /**
     * Uses a pending peekedChar before reading the stream. Returns false at end of stream.
     * Characters that start no token are skipped.
     */
    boolean nextToken() throws IOException {
        char ch;
        boolean found = false;

        while (peekedChar != Character.MAX_VALUE || reader.read(buffer, 0, 1) != -1) {
            // The last number parse left a character unread that we should process.
            // Need to use this instead of buffer[0].
            ch = peekedChar != Character.MAX_VALUE ? peekedChar : buffer[0];

            // Reset peekedChar if necessary.
            if (peekedChar != Character.MAX_VALUE) {
                peekedChar = Character.MAX_VALUE;
            }

            // Ignore spaces.
            if (Character.isWhitespace(ch)) {
                continue;
            }

            // Structural characters map directly to a token.
            if (structuralChars.contains(ch)) {
                token = JsonToken.forChar(ch);
                tokenValue = null;
                found = true;
                break;
            } else if (ch == '"') {
                token = JsonToken.STRING;
                tokenValue = readString();
                found = true;
                break;
            } else if (numberChars.contains(ch) && !numberSymbols.contains(ch)) {
                token = JsonToken.NUMBER;
                tokenValue = readNumber();
                found = true;
                break;
            } else if (reader.read(buffer, 1, 3) != -1) {
                String str = new String(buffer, 0, 4);
                if ("null".equals(str)) {
                    token = JsonToken.NULL;
                    tokenValue = null;
                    found = true;
                    break;
                } else if ("true".equals(str)) {
                    token = JsonToken.TRUE;
                    tokenValue = true;
                    found = true;
                    break;
                } else {
                    if (reader.read(buffer, 4, 1) != -1) {
                        if ("false".equals(new String(buffer))) {
                            token = JsonToken.FALSE;
                            tokenValue = false;
                            found = true;
                            break;
                        }
                    }
                }
            }
            // Anything else is skipped.
        }
        return found;
    }

    /**
     * The value's first token must already be current. Any other token gives UNPARSED, and a null
     * from a nested array or object is turned into UNPARSED.
     */
    Object readValue() throws IOException {
        Object result = UNPARSED;
        switch(token) {
            case START_ARRAY:
                result = readArray();
                if (result == null) {
                    result = UNPARSED;
                }
                break;
            case START_OBJECT:
                result = readObject();
                if (result == null) {
                    result = UNPARSED;
                }
                break;
            case NULL:
            case TRUE:
            case FALSE:
            case STRING:
            case NUMBER:
                result = tokenValue;
                break;
        }

        return result;
    }

    boolean hasToken(JsonToken which) {
        return token == which;
    }

    /**
     * Only String arguments are compared by content; for other non-null arguments only the token
     * kind is checked. If exactly one of what and the token value is null, the result is false.
     */
    boolean hasTokenValue(JsonToken which, Object what) {
        boolean result = false;

        if (what == null && tokenValue == null) {
            result = token == which;
        } else if (what != null && tokenValue != null) {
            if (what instanceof String) {
                result = token == which && tokenValue.equals(what);
            } else {
                result = token == which;
            }
        }

        return result;
    }
}
