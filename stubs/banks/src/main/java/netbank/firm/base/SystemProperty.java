/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): its settings, read from the JVM's system properties. */
package netbank.firm.base;

/** The SDK's settings (block size, start block, connect timeout, ...): a JVM system property, or the given default. */
public final class SystemProperty {

    private static final SystemProperty INSTANCE = new SystemProperty();

    private SystemProperty() {
    }

    public static SystemProperty getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
