package jp.co.brivonor.groovecoasterzero;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads what the engine stand-in appended to the file named by TUNE_LOG since a mark.
 */
public class EngineLog {
    private long start;

    public EngineLog() {
        // The mark is the file's length at construction. Only bytes appended after it are
        // returned.
        start = new java.io.File(System.getenv("TUNE_LOG")).length();
    }

    public String since() throws IOException {
        // The file is reopened on each call, so repeated calls return everything since the same
        // mark.
        try (RandomAccessFile file = new RandomAccessFile(System.getenv("TUNE_LOG"), "r")) {
            byte[] bytes = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
