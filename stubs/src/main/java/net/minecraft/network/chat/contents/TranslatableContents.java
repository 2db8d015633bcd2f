// Stand-in for the host (Minecraft): translation key with arguments, resolved through a language map.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Map;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

public final class TranslatableContents implements ComponentContents {
    private static volatile Map<String, String> language = Map.of();

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    // The language table (key -> pattern) that resolves every translatable text.
    public static void setLanguage(Map<String, String> map) { language = Map.copyOf(map); }

    public String getKey() { return key; }

    @Override
    public void appendText(StringBuilder out) {
        String pattern = language.get(key);
        if (pattern == null) pattern = fallback != null ? fallback : key;
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A stray '%', or one not starting %%, %s or %N$s, is copied as is; Minecraft shows
            // the whole raw pattern instead.
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            if (d == 's') { appendArg(out, next++); i++; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                appendArg(out, Integer.parseInt(pattern.substring(i + 1, j)) - 1);
                i = j + 1;
            } else out.append(c);
        }
    }

    private void appendArg(StringBuilder out, int index) {
        // An out-of-range index adds nothing here; Minecraft shows the raw pattern.
        if (index < 0 || index >= args.length) return;
        Object arg = args[index];
        out.append(arg instanceof FormattedText t ? t.getString() : String.valueOf(arg));
    }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
