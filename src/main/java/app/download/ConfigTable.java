/*
 * Holds a static table with a single Options entry built from constants.
 */
package app.download;

public class ConfigTable extends ConfigBase {
    public static final Options[] entries = {new Options(true, 76, 9596152L)};
}
