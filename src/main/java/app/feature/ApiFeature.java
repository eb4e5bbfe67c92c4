package app.feature;

/**
 * A named, versioned feature of a remote API, as a client declares the features it needs.
 */
public final class ApiFeature {
    public final String name;
    public final long version;

    public ApiFeature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
