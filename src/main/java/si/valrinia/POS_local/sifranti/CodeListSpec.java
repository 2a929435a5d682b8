package si.valrinia.POS_local.sifranti;

import java.util.Arrays;
import java.util.List;

/**
 * What a code-list row shows: the title column, an optional value on the right, and detail lines
 * made of column segments. Columns are named by the start of their header caption.
 */
public class CodeListSpec {

    /** A column's value with the text put before and after it; an empty value drops both. */
    public static class Segment {
        final String column;
        final String suffix;
        final String prefix;

        /** A column shown after a " · " separator (the separator is left out at a line's start). */
        public Segment(String column) {
            this(column, "", " · ");
        }

        public Segment(String column, String suffix, String prefix) {
            this.column = column;
            this.suffix = suffix;
            this.prefix = prefix;
        }
    }

    final String titleColumn;
    final Segment right;
    final List<List<Segment>> lines;

    public CodeListSpec(String titleColumn, Segment right, List<List<Segment>> lines) {
        this.titleColumn = titleColumn;
        this.right = right;
        this.lines = lines;
    }

    @SafeVarargs
    public static List<List<Segment>> lines(List<Segment>... lines) {
        return Arrays.asList(lines);
    }

    public static List<Segment> line(Segment... segments) {
        return Arrays.asList(segments);
    }
}
