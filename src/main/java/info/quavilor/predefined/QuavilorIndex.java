package info.quavilor.predefined;

import java.util.Arrays;
import java.util.List;

/**
 * An index over fields of a bucket. The same form creates it (drop false) or drops it (drop true).
 */
public class QuavilorIndex {

    private final List<String> keys;
    private final boolean drop;

    public QuavilorIndex(boolean drop, String... keys) {
        this.keys = Arrays.asList(keys);
        this.drop = drop;
    }

    public List<String> getKeys() {
        return keys;
    }

    public boolean isDrop() {
        return drop;
    }
}
