/*
 * Holds string settings, sorted by key, with the revision they were read at. set changes a value
 * in place and returns this, so an update can be built from a loaded configuration and still carry
 * its revision.
 */
package info.quavilor.config;

import info.quavilor.common.typesystem.Version;

import java.util.Map;
import java.util.TreeMap;

/**
 * The server's settings at a revision. An update must name the revision it was read at.
 */
public class RuntimeConfiguration {

    private final Version revision;
    private final Map<String, String> values = new TreeMap<>();

    public RuntimeConfiguration(Version revision) {
        this.revision = revision;
    }

    public RuntimeConfiguration(Version revision, Map<String, String> values) {
        this(revision);
        // Copies the caller's map, so later changes to that map don't show here.
        this.values.putAll(values);
    }

    public Version getRevision() {
        return revision;
    }

    public String get(String key) {
        return values.get(key);
    }

    public RuntimeConfiguration set(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
