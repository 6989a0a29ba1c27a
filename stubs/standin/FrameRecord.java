// Stand-in for the screen: keeps what one frame submitted (laser vertices, HUD strings, models) so it can be printed.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FrameRecord {
    private static int vertices;
    private static final Map<String, Integer> COLOURS = new LinkedHashMap<>();
    private static final List<String> STRINGS = new ArrayList<>();
    private static final List<String> MODELS = new ArrayList<>();

    private FrameRecord() {
    }

    public static void clear() {
        vertices = 0;
        COLOURS.clear();
        STRINGS.clear();
        MODELS.clear();
    }

    public static void addVertex(float x, float y, float z, float r, float g, float b, float a) {
        vertices++;
        COLOURS.merge(String.format(Locale.ROOT, "%.2f,%.2f,%.2f,%.2f", r, g, b, a), 1, Integer::sum);
    }

    public static void addString(String text) {
        STRINGS.add(text);
    }

    public static void addModel(String description) {
        MODELS.add(description);
    }

    public static int vertexCount() {
        return vertices;
    }

    public static Map<String, Integer> colourCounts() {
        return new LinkedHashMap<>(COLOURS);
    }

    public static List<String> strings() {
        return new ArrayList<>(STRINGS);
    }

    public static List<String> models() {
        return new ArrayList<>(MODELS);
    }

    public static void print(PrintStream out) {
        for (String s : STRINGS) {
            out.println("HUD: " + s);
        }
        out.println("laser vertices: " + vertices);
        if (!COLOURS.isEmpty()) {
            StringBuilder sb = new StringBuilder("colours:");
            COLOURS.forEach((colour, count) -> sb.append(' ').append(colour).append('×').append(count));
            out.println(sb);
        }
        for (String m : MODELS) {
            out.println("model: " + m);
        }
    }
}
