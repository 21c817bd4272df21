package top.oply.opuslib;

import android.os.SystemClock;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for opuslib's native Opus player, which is not served: it plays no sound. It reads the
 * duration from the Ogg Opus file itself (the last page's granule position, at 48 kHz) and counts
 * as playing from play() until stop() or until that duration has passed.
 */
public class OpusPlayer {

    private static OpusPlayer instance;
    private int duration;
    private long endsAt;

    public static OpusPlayer getInstance() {
        if (instance == null) {
            instance = new OpusPlayer();
        }
        return instance;
    }

    public void play(String path) {
        duration = readDuration(path);
        endsAt = SystemClock.uptimeMillis() + duration * 1000L;
    }

    public void stop() {
        endsAt = 0;
    }

    public boolean isWorking() {
        return SystemClock.uptimeMillis() < endsAt;
    }

    /** Duration of the last file played, in seconds. */
    public int getDuration() {
        return duration;
    }

    private static int readDuration(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            // The last page starts at the last "OggS"; its granule position is bytes 6 to 13.
            for (int i = data.length - 27; i >= 0; i--) {
                if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') {
                    long granule = 0;
                    for (int b = 13; b >= 6; b--) {
                        granule = (granule << 8) | (data[i + b] & 0xFF);
                    }
                    return (int) (granule / 48000);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
