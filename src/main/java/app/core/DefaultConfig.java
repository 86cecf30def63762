package app.core;

/**
 * Default version instance factory.
 */
final class DefaultConfig {
    /**
     * The singleton instance of the defaults.
     */
    public static final DefaultConfig INSTANCE = new DefaultConfig();

    /**
     * Create the default version instance.
     *
     * @return the default version
     */
    public static final Version createDefaults() {
        // Each call builds a new Version of 1, 7, 10; nothing is cached.
        return new Version(1, 7, 10);
    }

    private DefaultConfig() {
        super();
    }
}
