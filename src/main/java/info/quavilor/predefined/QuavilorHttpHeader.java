package info.quavilor.predefined;

/**
 * Headers of the REST API beyond the standard ones; toString gives the header name.
 */
public enum QuavilorHttpHeader {
    AUTHORIZATION_TOKEN("Quavilor-Authorization-Token"),
    FILE_READ_ALLOW("Quavilor-File-Read-Allow"),
    FILE_READ_DENY("Quavilor-File-Read-Deny"),
    FILE_WRITE_ALLOW("Quavilor-File-Write-Allow"),
    FILE_WRITE_DENY("Quavilor-File-Write-Deny");

    private final String name;

    QuavilorHttpHeader(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
