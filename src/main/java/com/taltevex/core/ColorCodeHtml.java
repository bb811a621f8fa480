package com.taltevex.core;

/**
 * Converts Minecraft {@code §} / {@code &}-style colour and formatting codes into HTML spans.
 */
public class ColorCodeHtml {

    private static final char SECTION_SIGN = '§';

    private ColorCodeHtml() {
    }

    /**
     * Converts all colour and formatting codes in {@code text} to the corresponding HTML span
     * markup. Returns the input unchanged for {@code null} / empty strings.
     */
    public static String toHtml(String text) {
        if (text == null || text.isEmpty()) return text;

        StringBuilder out = new StringBuilder();
        // An '&' before a colour or format code becomes a code marker. For example, "a&b" reads
        // "&b" as a colour code and produces no "&b" text, while "a & b" keeps its text.
        String s = text.replace('&', SECTION_SIGN);
        FormatState state = new FormatState();

        for (int i = 0; i < s.length(); i++) {
            // A marker at the very end has no code character after it, so it is written out as
            // plain text.
            if (!isColorCodeAt(s, i) || text.charAt(i) == '&' && "0123456789abcdefklmnor"
                    .indexOf(Character.toLowerCase(s.charAt(i + 1))) < 0) {
                appendEscaped(out, text.charAt(i));
                continue;
            }
            // Lowercased so that upper-case codes such as "&A" match too.
            char code = Character.toLowerCase(s.charAt(i + 1));
            i++; // skip the code character

            // Every code, colour or format, first closes the open span, so spans never nest.
            // A format code reopens the span in the current colour with its flag added.
            closeSpan(out, state);

            String colorHex = colorHex(code);
            if (colorHex != null) {
                openSpan(out, state, colorHex);
            } else {
                // Flags carry over across colour changes until "r" clears them.
                applyFormatCode(state, code);
                if (state.color != null) openSpan(out, state, state.color);
            }
        }

        // close any remaining open span
        closeSpan(out, state);
        // The closeSpan above ensures the output never ends with an unclosed span.
        return out.toString();
    }

    /** Appends a plain text character, escaping HTML markup characters. */
    private static void appendEscaped(StringBuilder out, char c) {
        switch (c) {
            case '<' -> out.append("&lt;");
            case '>' -> out.append("&gt;");
            case '"' -> out.append("&quot;");
            case '\'' -> out.append("&#39;");
            default -> out.append(c);
        }
    }

    private static boolean isColorCodeAt(String s, int i) {
        return s.charAt(i) == SECTION_SIGN && i + 1 < s.length();
    }

    private static void closeSpan(StringBuilder out, FormatState state) {
        if (!state.open) return;
        out.append("</span>");
        state.open = false;
    }

    private static void openSpan(StringBuilder out, FormatState state, String colorHex) {
        // colorHex only returns fixed literals, so the value placed in the style attribute needs
        // no escaping.
        StringBuilder style = new StringBuilder().append("color: ").append(colorHex).append(";");
        if (state.bold) style.append(" font-weight: bold;");
        if (state.italic) style.append(" font-style: italic;");
        // Underline and strikethrough share one text-decoration declaration.
        if (state.underline || state.strikethrough) {
            style.append(" text-decoration:").append(state.underline ? " underline" : "")
                    .append(state.strikethrough ? " line-through" : "").append(";");
        }
        out.append("<span style=\"").append(style).append("\">");
        state.open = true;
        state.color = colorHex;
    }

    private static void applyFormatCode(FormatState state, char code) {
        switch (code) {
            case 'l' -> state.bold = true;
            case 'o' -> state.italic = true;
            case 'n' -> state.underline = true;
            case 'm' -> state.strikethrough = true;
            case 'r' -> {
                state.color = null;
                state.bold = false;
                state.italic = false;
                state.underline = false;
                state.strikethrough = false;
            }
            // Other codes ("k" included) only reopen the span above and produce no output.
            default -> { /* magical / unknown code — ignored */ }
        }
    }

    /** Hex colour for a single-character Minecraft colour code, or {@code null} if unknown. */
    private static String colorHex(char code) {
        return switch (code) {
            case '0' -> "#000000";
            case '1' -> "#0000AA";
            case '2' -> "#00AA00";
            case '3' -> "#00AAAA";
            case '4' -> "#AA0000";
            case '5' -> "#AA00AA";
            case '6' -> "#FFAA00";
            case '7' -> "#AAAAAA";
            case '8' -> "#555555";
            case '9' -> "#5555FF";
            case 'a' -> "#55FF55";
            case 'b' -> "#55FFFF";
            case 'c' -> "#FF5555";
            case 'd' -> "#FF55FF";
            case 'e' -> "#FFFF55";
            case 'f' -> "#FFFFFF";
            default -> null;
        };
    }

    /**
     * Mutable formatting state while converting; {@code open} tracks whether a span is open and
     * {@code color} the colour of the last one, until "r".
     */
    static final class FormatState {
        boolean open;
        String color;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strikethrough;
    }
}
