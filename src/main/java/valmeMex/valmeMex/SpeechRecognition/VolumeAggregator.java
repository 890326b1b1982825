/*
 * Averages bursts of volume readings into about one update every 50 ms. Each call to
 * onNewVolReceived first discards the stored batch if its newest reading is over a second old. If
 * the oldest stored reading is more than 50 ms old, it then reports the batch average and empties
 * the list. Finally it stores the new reading, so that reading counts toward the next window. No
 * locks are held.
 */
package valmeMex.valmeMex.SpeechRecognition;

import java.util.ArrayList;

public class VolumeAggregator {
    private static final int UPDATE_INTERVAL_MS = 50;

    public interface VolumeAggregatorListener {
        void onVolumeAggregatedUpdate(float vol);
    }

    private static class VolumeReading {
        float volume;
        long timeStamp;

        public VolumeReading(float volume, long timeStamp) {
            this.volume = volume;
            this.timeStamp = timeStamp;
        }
    }

    private final ArrayList<VolumeReading> storedVolumes;
    private final VolumeAggregatorListener listener;

    public VolumeAggregator(VolumeAggregatorListener listener) {
        this.storedVolumes = new ArrayList<>();
        this.listener = listener;
    }

    public void onNewVolReceived(float vol) {
        long now = System.currentTimeMillis();
        if(isStoredVolumeStale(now)) {
            storedVolumes.clear();
        }
        if (shouldNotify(now)) {
            listener.onVolumeAggregatedUpdate(getAverageVol());
            storedVolumes.clear();
        }
        storedVolumes.add(new VolumeReading(vol, now));
    }

    /**
     * For example, with readings at 0, 20 and 40 ms and a call at 60 ms, 60 > 0 + 50, so the three
     * are averaged and the 60 ms reading starts the next window.
     */
    private boolean shouldNotify(long now) {
        if(storedVolumes.isEmpty()) {
            return false;
        }
        return now > storedVolumes.get(0).timeStamp + UPDATE_INTERVAL_MS;
    }

    /**
     * Called only after shouldNotify found the list non-empty, so the size is never zero here.
     */
    private float getAverageVol() {
        double sumVol = 0;
        for (VolumeReading vol : storedVolumes) {
            sumVol += vol.volume;
        }

        return (float) (sumVol / storedVolumes.size());
    }

    /**
     * Checked before shouldNotify, so a batch left from an earlier burst is dropped without being
     * reported or mixed into the fresh readings.
     */
    private boolean isStoredVolumeStale(long now) {
        if(storedVolumes.isEmpty()) {
            return false;
        }
        return now > storedVolumes.get(storedVolumes.size() - 1).timeStamp + 1000;
    }
}
