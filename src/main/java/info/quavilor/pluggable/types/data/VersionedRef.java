package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Version;

/**
 * A ref with the version it points at, and the path of the resource relative to the base URL.
 */
public interface VersionedRef extends Ref {

    Version getVersion();

    String getAsPath();
}
