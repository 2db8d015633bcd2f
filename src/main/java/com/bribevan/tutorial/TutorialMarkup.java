package com.bribevan.tutorial;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for the tutorial pages' Markdown subset.
 *
 * Supported Markdown: {@code # } heading, {@code ## } subheading, {@code - } bullet (2-space
 * indent continues the bullet's line), blank-line-separated paragraphs (soft line breaks join),
 * {@code **bold**}. Supported inline elements:
 * <ul>
 *   <li>{@code [item:<namespace>:<path>]} — an item reference</li>
 *   <li>{@code [key:<name>]} — a key reference</li>
 * </ul>
 */
public final class TutorialMarkup {

    /** Kinds of block: the two heading levels, paragraphs and bullets. */
    public enum BlockType {
        HEADING,
        SUBHEADING,
        PARAGRAPH,
        BULLET
    }

    /** One run of inline content. {@code TEXT} values have {@code **} stripped and carry the
     *  bold flag; everything else keeps the raw value for the rendering layer. */
    public record Span(Span.Kind kind, String value, boolean bold) {
        public enum Kind {
            TEXT,
            ITEM,
            KEY
        }
    }

    /** A parsed block: its type and inline spans, in reading order. */
    public record Block(BlockType type, List<Span> spans) {

        /** Plain-text version of the block: only the text spans, trimmed. */
        public String plainText() {
            StringBuilder out = new StringBuilder();
            for (Span span : spans) {
                if (span.kind() == Span.Kind.TEXT) {
                    out.append(span.value());
                }
            }
            return out.toString().trim();
        }
    }

    /** A parsed page: its title (from the first heading), blocks in order, every distinct item id
     *  it mentions, and any diagnostics (empty on a clean parse). */
    public record Page(String title, List<Block> blocks, List<String> items, List<String> errors) {}

    /**
     * Any lowercase tag name matches, so unknown tags are reported instead of shown as text. A
     * value containing whitespace or ']' doesn't match and stays literal, e.g. "[item:a b]".
     */
    private static final Pattern TAG = Pattern.compile("\\[([a-z_]+):([^\\]\\s]*)\\]");
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    private static final Pattern KEY_NAME = Pattern.compile("[a-z0-9_.]+");

    private TutorialMarkup() {}

    /** Parses one page. Problems are reported in {@link Page#errors} instead of thrown; malformed
     *  tags are left out of the output. */
    public static Page parse(String source) {
        List<Block> blocks = new ArrayList<>();
        List<String> items = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        String title = "";
        StringBuilder paragraph = null;
        BlockType paragraphType = BlockType.PARAGRAPH;

        // Dropping '\r' handles CRLF files. The -1 limit keeps trailing empty lines, so
        // lines.length is the last line's number when the text has no final newline.
        String[] lines = source.replace("\r", "").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // Only trailing whitespace is removed, so raw keeps the indent the continuation check
            // needs.
            String raw = stripTrailing(lines[i]);
            String line = raw.trim();
            // Bullet continuation: a 2-space indented line extends the open bullet; any other line
            // ends the bullet.
            boolean continuation =
                    paragraph != null && paragraphType == BlockType.BULLET
                    && raw.startsWith("  ") && !line.isEmpty()
                    && !line.startsWith("- ");
            // Any line that is not a continuation ends an open bullet. A plain line after a bullet
            // therefore starts a new paragraph.
            boolean flush = line.isEmpty() || line.startsWith("#") || line.startsWith("- ")
                    || (paragraph != null && paragraphType == BlockType.BULLET && !continuation);
            if (flush && paragraph != null) {
                // i is the 0-based index of the current line, which equals the 1-based number of
                // the block's last line.
                blocks.add(new Block(paragraphType, spans(paragraph.toString(), i, items, errors)));
                paragraph = null;
            }
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("## ")) {
                blocks.add(new Block(BlockType.SUBHEADING, spans(line.substring(3).trim(), i + 1, items, errors)));
            } else if (line.startsWith("# ")) {
                Block heading = new Block(BlockType.HEADING, spans(line.substring(2).trim(), i + 1, items, errors));
                // Only the first "# " heading sets the title. "## " never does, and a page without
                // one keeps "".
                if (title.isEmpty()) {
                    title = heading.plainText();
                }
                blocks.add(heading);
            } else if (line.startsWith("#")) {
                // Covers "###" and "#text". The line is reported and dropped.
                errors.add("line " + (i + 1) + ": heading needs '# ' or '## '");
            } else if (line.startsWith("- ")) {
                paragraph = new StringBuilder(line.substring(2).trim());
                paragraphType = BlockType.BULLET;
            } else if (paragraph == null) {
                paragraph = new StringBuilder(line);
                paragraphType = BlockType.PARAGRAPH;
            } else {
                // Soft line breaks join with a single space.
                paragraph.append(' ').append(line);
            }
        }
        if (paragraph != null) {
            // Flushes a block that runs to the end of the file without a trailing blank line.
            blocks.add(new Block(paragraphType, spans(paragraph.toString(), lines.length, items, errors)));
        }
        return new Page(title, List.copyOf(blocks), List.copyOf(items), List.copyOf(errors));
    }

    /** Tokenizes {@code **bold**} marks and inline tags inside one block's text. */
    private static List<Span> spans(String text, int line, List<String> items, List<String> errors) {
        List<Span> out = new ArrayList<>();
        boolean bold = false;
        StringBuilder buffer = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            // Each "**" toggles bold, so "***" toggles once and leaves one literal '*'.
            if (text.startsWith("**", i)) {
                flush(out, buffer, bold);
                bold = !bold;
                i += 2;
                continue;
            }
            if (text.charAt(i) == '[') {
                Matcher m = TAG.matcher(text);
                // The region plus lookingAt anchors the match at i. A '[' that doesn't start a tag
                // is kept as literal text.
                m.region(i, text.length());
                if (m.lookingAt()) {
                    flush(out, buffer, bold);
                    String tag = m.group(1);
                    String value = m.group(2);
                    switch (tag) {
                        case "item" -> {
                            if (!ITEM_ID.matcher(value).matches()) {
                                errors.add("line " + line + ": bad item id '" + value + "'");
                                // break leaves the switch only. i still advances to m.end(), so
                                // the malformed tag is dropped from the output.
                                break;
                            }
                            out.add(new Span(Span.Kind.ITEM, value, bold));
                            // Deduplicated in first-mention order across the whole page, since
                            // items is shared by every block.
                            if (!items.contains(value)) {
                                items.add(value);
                            }
                        }
                        case "key" -> {
                            if (!KEY_NAME.matcher(value).matches()) {
                                errors.add("line " + line + ": bad key name '" + value + "'");
                                break;
                            }
                            out.add(new Span(Span.Kind.KEY, value, bold));
                        }
                        default -> errors.add("line " + line + ": unknown tag '" + tag + "'");
                    }
                    // Reached for valid, malformed and unknown tags alike, so a tag never appears
                    // as raw text.
                    i = m.end();
                    continue;
                }
            }
            buffer.append(text.charAt(i));
            i++;
        }
        flush(out, buffer, bold);
        // The text after an unmatched "**" stays bold and is still emitted. Only a diagnostic is
        // added.
        if (bold) {
            errors.add("line " + line + ": unclosed '**'");
        }
        return List.copyOf(out);
    }

    private static void flush(List<Span> out, StringBuilder buffer, boolean bold) {
        // Never emits empty spans, e.g. for "****" or text that starts with a tag.
        if (!buffer.isEmpty()) {
            out.add(new Span(Span.Kind.TEXT, buffer.toString(), bold));
            buffer.setLength(0);
        }
    }

    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }
}
