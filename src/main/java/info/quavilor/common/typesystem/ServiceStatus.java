package info.quavilor.common.typesystem;

/**
 * The state the server reports of itself.
 */
public enum ServiceStatus {
    OK
}
