package app.core;

import kotlin.KotlinVersion;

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
    public static final KotlinVersion createDefaults() {
        // Each call builds a new Version of 1, 7, 10; nothing is cached.
        return new KotlinVersion(1, 7, 10);
    }

    private DefaultConfig() {
        super();
    }
}
