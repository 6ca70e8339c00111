/*
 * Abstract base with a static instance slot that starts out null.
 */
package app.download;

public abstract class ConfigBase {
    public static ConfigBase instance = null;
}
