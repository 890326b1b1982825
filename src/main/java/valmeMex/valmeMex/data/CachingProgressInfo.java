package valmeMex.valmeMex.data;

import java.util.Locale;

/**
 * How far caching the app for offline use has got, as the page's offlineProgressChanged reads it.
 */
public class CachingProgressInfo {
    private final int totalCount;
    private final int completedCount;
    private final int failedCount;

    public CachingProgressInfo(int totalCount, int completedCount, int failedCount) {
        this.totalCount = totalCount;
        this.completedCount = completedCount;
        this.failedCount = failedCount;
    }

    public String toJSON() {
        // Locale.US keeps the digits ASCII whatever the device locale is; (10, 7, 1) gives
        // {"total":10,"completed":7,"failed":1}.
        return String.format(Locale.US, "{\"total\":%d,\"completed\":%d,\"failed\":%d}", totalCount, completedCount, failedCount);
    }
}
