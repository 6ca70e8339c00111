/*
 * The constructor accepts a flag, an int and a long, and has an empty body.
 */
package app.download;

public class Options {
    public Options(boolean mainFile, int versionCode, long fileSize) {
    }
}
