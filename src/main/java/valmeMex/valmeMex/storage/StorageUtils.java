package valmeMex.valmeMex.storage;

import java.io.Closeable;
import java.io.IOException;

public class StorageUtils {
    private StorageUtils() {}

    /**
     * A null stream is ignored, and close failures are swallowed.
     */
    public static void tryCloseStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // nothing left to do with a stream that does not close
        }
    }
}
