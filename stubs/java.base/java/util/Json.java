/*
 * Stand-in for the controller OS's JSON object, which the program imports from java.util. It is
 * patched into java.base (--patch-module java.base=target/patch) at compile, test and start.
 * Values are Strings, numbers, Booleans, nested Json objects and arrays; an array of strings
 * parses to a String[].
 */
package java.util;

import java.lang.reflect.Array;

public class Json {

    private final LinkedHashMap<String, Object> _values = new LinkedHashMap<>();

    public Json() {
    }

    /**
     * Parses the text of a JSON object.
     */
    public Json(String text) {
        Parser parser = new Parser(text);
        _values.putAll(parser.parseObject()._values);
        parser.expectEnd();
    }

    public Json put(String key, Object value) {
        _values.put(key, value);
        return this;
    }

    public Object get(String key) {
        return _values.get(key);
    }

    public String getString(String key) {
        Object value = _values.get(key);
        return (null == value) ? null : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : _values.entrySet()) {
            if (1 < sb.length()) {
                sb.append(',');
            }
            appendString(sb, entry.getKey());
            sb.append(':');
            appendValue(sb, entry.getValue());
        }
        return sb.append('}').toString();
    }

    private static void appendValue(StringBuilder sb, Object value) {
        if (null == value || value instanceof Number || value instanceof Boolean || value instanceof Json) {
            sb.append(value);
        } else if (value.getClass().isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (0 < i) {
                    sb.append(',');
                }
                appendValue(sb, Array.get(value, i));
            }
            sb.append(']');
        } else {
            appendString(sb, value.toString());
        }
    }

    private static void appendString(StringBuilder sb, String string) {
        sb.append('"');
        for (char ch : string.toCharArray()) {
            if ('"' == ch || '\\' == ch) {
                sb.append('\\').append(ch);
            } else if (0x20 > ch) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        sb.append('"');
    }

    private static class Parser {

        private final String _text;
        private int _pos;

        Parser(String text) {
            _text = text;
        }

        Json parseObject() {
            Json json = new Json();
            expect('{');
            if (!consume('}')) {
                do {
                    skipWhitespace();
                    String key = parseString();
                    expect(':');
                    json._values.put(key, parseValue());
                } while (consume(','));
                expect('}');
            }
            return json;
        }

        void expectEnd() {
            skipWhitespace();
            if (_pos < _text.length()) {
                throw error("text after the object");
            }
        }

        private Object parseValue() {
            skipWhitespace();
            char ch = peek();
            if ('{' == ch) {
                return parseObject();
            } else if ('[' == ch) {
                return parseArray();
            } else if ('"' == ch) {
                return parseString();
            } else if (_text.startsWith("true", _pos)) {
                _pos += 4;
                return Boolean.TRUE;
            } else if (_text.startsWith("false", _pos)) {
                _pos += 5;
                return Boolean.FALSE;
            } else if (_text.startsWith("null", _pos)) {
                _pos += 4;
                return null;
            }
            return parseNumber();
        }

        private Object parseArray() {
            ArrayList<Object> items = new ArrayList<>();
            expect('[');
            if (!consume(']')) {
                do {
                    items.add(parseValue());
                } while (consume(','));
                expect(']');
            }
            for (Object item : items) {
                if (!(item instanceof String)) {
                    return items.toArray();
                }
            }
            return items.toArray(new String[0]);
        }

        private String parseString() {
            if ('"' != peek()) {
                throw error("a string");
            }
            _pos++;
            StringBuilder sb = new StringBuilder();
            char ch;
            while ('"' != (ch = next())) {
                if ('\\' == ch) {
                    ch = next();
                    switch (ch) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
                        _pos += 4;
                        break;
                    default: sb.append(ch);
                    }
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }

        private Number parseNumber() {
            int start = _pos;
            while (_pos < _text.length() && 0 <= "+-0123456789.eE".indexOf(_text.charAt(_pos))) {
                _pos++;
            }
            String number = _text.substring(start, _pos);
            try {
                if (number.matches("-?\\d+")) {
                    return Long.valueOf(number);
                }
                return Double.valueOf(number);
            } catch (NumberFormatException ex) {
                _pos = start;
                throw error("a value");
            }
        }

        private void expect(char ch) {
            skipWhitespace();
            if (ch != next()) {
                _pos--;
                throw error("'" + ch + "'");
            }
        }

        private boolean consume(char ch) {
            skipWhitespace();
            if (_pos < _text.length() && ch == _text.charAt(_pos)) {
                _pos++;
                return true;
            }
            return false;
        }

        private void skipWhitespace() {
            while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
                _pos++;
            }
        }

        private char peek() {
            if (_pos >= _text.length()) {
                throw error("more text");
            }
            return _text.charAt(_pos);
        }

        private char next() {
            char ch = peek();
            _pos++;
            return ch;
        }

        private IllegalArgumentException error(String expected) {
            return new IllegalArgumentException("JSON: expected " + expected + " at " + _pos + " in " + _text);
        }
    }
}
