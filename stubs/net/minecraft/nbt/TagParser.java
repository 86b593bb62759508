// Stand-in for Minecraft's TagParser: reads the text form that Tag.toString writes.
package net.minecraft.nbt;

import java.io.ByteArrayOutputStream;

public final class TagParser {
    private final String text;
    private int at;

    private TagParser(String text) {
        this.text = text;
    }

    /**
     * Only what Tag.toString writes is read: keys and strings need double quotes, and bare words,
     * true or false, single quotes and int or long arrays throw, though Minecraft's TagParser
     * accepts them all.
     */
    public static CompoundTag parseCompoundFully(String text) {
        TagParser parser = new TagParser(text);
        Tag tag = parser.value();
        parser.skip();
        if (parser.at != text.length() || !(tag instanceof CompoundTag compound))
            throw new IllegalArgumentException("Not a single compound tag at " + parser.at);
        return compound;
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private char peek() {
        skip();
        if (at >= text.length()) throw new IllegalArgumentException("Unexpected end of tag text");
        return text.charAt(at);
    }

    private void expect(char c) {
        if (peek() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + at);
        at++;
    }

    private Tag value() {
        char c = peek();
        if (c == '{') {
            at++;
            CompoundTag tag = new CompoundTag();
            while (peek() != '}') {
                String key = string();
                expect(':');
                tag.put(key, value());
                if (peek() == ',') at++;
            }
            at++;
            return tag;
        }
        if (c == '[' && text.startsWith("[B;", at)) {
            at += 3;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (peek() != ']') {
                if (!(value() instanceof ByteTag b)) throw new IllegalArgumentException("Expected a byte at " + at);
                bytes.write(b.value());
                if (peek() == ',') at++;
            }
            at++;
            return new ByteArrayTag(bytes.toByteArray());
        }
        if (c == '[') {
            at++;
            ListTag tag = new ListTag();
            while (peek() != ']') {
                tag.add(value());
                if (peek() == ',') at++;
            }
            at++;
            return tag;
        }
        if (c == '"') return StringTag.valueOf(string());
        int start = at;
        while (at < text.length() && "-+.0123456789eEbBLlfFdD".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        if (number.isEmpty()) throw new IllegalArgumentException("Bad tag value at " + start);
        char suffix = Character.toLowerCase(number.charAt(number.length() - 1));
        String digits = number.substring(0, number.length() - 1);
        // No short suffix is read here, unlike Minecraft.
        return switch (suffix) {
            case 'b' -> ByteTag.valueOf(Byte.parseByte(digits));
            case 'l' -> LongTag.valueOf(Long.parseLong(digits));
            case 'f' -> FloatTag.valueOf(Float.parseFloat(digits));
            case 'd' -> DoubleTag.valueOf(Double.parseDouble(digits));
            default -> IntTag.valueOf(Integer.parseInt(number));
        };
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (text.charAt(at) != '"') {
            char c = text.charAt(at++);
            if (c == '\\') {
                char e = text.charAt(at++);
                out.append(e == 'n' ? '\n' : e);
            } else {
                out.append(c);
            }
        }
        at++;
        return out.toString();
    }
}
