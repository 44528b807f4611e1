// Stand-in for the maker's utils library class PresentableBox, written from its callers in this project.
package org.talend.utils.format;

import java.util.ArrayList;
import java.util.List;

/**
 * A title and a text framed in a box of the given total width, for the console:
 *
 * <pre>
 * +--------------+
 * |    Title     |
 * +--------------+
 * | text wrapped |
 * | to the width |
 * +--------------+
 * </pre>
 *
 * Lines are wrapped at spaces; a word longer than a line is cut. An empty text gives no text part.
 */
public class PresentableBox {

    private static final int MIN_WIDTH = 5;

    private final String title;

    private final String text;

    private final int width;

    public PresentableBox(String title, String text, int width) {
        this.title = title == null ? "" : title;
        this.text = text == null ? "" : text;
        this.width = Math.max(width, MIN_WIDTH);
    }

    /**
     * @return the box, its lines separated by '\n'; it starts with a '\n' so that a log prefix does not shift
     * its first line
     */
    public String getFullBox() {
        int inner = width - 4;
        String border = "+" + "-".repeat(width - 2) + "+";
        StringBuilder sb = new StringBuilder("\n").append(border);
        for (String line : wrap(title, inner)) {
            int left = (inner - line.length()) / 2;
            sb.append("\n| ").append(pad(" ".repeat(left) + line, inner)).append(" |");
        }
        sb.append('\n').append(border);
        if (!text.isEmpty()) {
            for (String line : wrap(text, inner)) {
                sb.append("\n| ").append(pad(line, inner)).append(" |");
            }
            sb.append('\n').append(border);
        }
        return sb.toString();
    }

    private static String pad(String line, int size) {
        return line + " ".repeat(size - line.length());
    }

    private static List<String> wrap(String value, int size) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : value.split("\r?\n", -1)) {
            int before = lines.size();
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                while (word.length() > size) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, size));
                    word = word.substring(size);
                }
                if (word.isEmpty()) {
                    continue;
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > size) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            if (line.length() > 0 || lines.size() == before) {
                lines.add(line.toString());
            }
        }
        return lines;
    }
}
