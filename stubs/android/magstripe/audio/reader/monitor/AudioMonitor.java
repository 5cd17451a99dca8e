package magstripe.audio.reader.monitor;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the audio-jack card reader SDK, which no registry serves (and Robolectric records
 * no audio). The line-in is {@link #swipe}: while recording, the monitor cuts the sound above its
 * silence level and posts DATA_PRESENT, then DATA with those samples, to its handler.
 */
public class AudioMonitor {
    private static final int AMPLITUDE = 16000;
    private static volatile AudioMonitor current;

    private final Handler handler;
    private volatile boolean recording;
    private int sampleRate = 44100;
    private int silenceLevel;

    public AudioMonitor(Handler handler) {
        this.handler = handler;
    }

    public boolean isRecording() {
        return recording;
    }

    /** A rate below 8000 Hz leaves under two samples per half bit, so it cannot be recorded. */
    public void startRecording() {
        if (sampleRate < 8000) {
            handler.sendEmptyMessage(MonitorMessageType.RECORDING_ERROR.ordinal());
            return;
        }
        recording = true;
        current = this;
    }

    public void stopRecording() {
        recording = false;
        if (current == this) current = null;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSilenceLevel(int silenceLevel) {
        this.silenceLevel = silenceLevel;
    }

    public int getSilenceLevel() {
        return silenceLevel;
    }

    /**
     * Swipes a card through the reader: track 2 as written on the stripe (';' to '?', the LRC is
     * added here) at about 2000 bits a second, or noise for a null track. Returns whether a
     * monitor was recording.
     */
    public static boolean swipe(String track) {
        AudioMonitor m = current;
        if (m == null || !m.recording) return false;
        int cell = m.sampleRate / 2000, gap = m.sampleRate / 100;
        List<Integer> audio = new ArrayList<>(Collections.nCopies(gap, 0));
        if (track == null) {
            Random random = new Random(1);
            for (int i = 0; i < 200 * cell; i++) audio.add(random.nextInt(2 * AMPLITUDE + 1) - AMPLITUDE);
        } else {
            StringBuilder bits = new StringBuilder("00000000000000000000");
            int lrc = 0;
            for (char c : track.toCharArray()) {
                if (c < '0' || c > '?') throw new IllegalArgumentException("not a track 2 character: " + c);
                appendCharacter(bits, c - '0');
                lrc ^= c - '0';
            }
            appendCharacter(bits, lrc);
            bits.append("00000000000000000000");
            int level = -AMPLITUDE;
            for (int i = 0; i < bits.length(); i++) {
                level = -level;
                audio.addAll(Collections.nCopies(cell / 2, level));
                if (bits.charAt(i) == '1') level = -level;
                audio.addAll(Collections.nCopies(cell - cell / 2, level));
            }
        }
        audio.addAll(Collections.nCopies(gap, 0));
        m.hear(audio, gap);
        return true;
    }

    private static void appendCharacter(StringBuilder bits, int value) {
        int ones = 0;
        for (int j = 0; j < 4; j++) {
            ones += value >> j & 1;
            bits.append(value >> j & 1);
        }
        bits.append(ones % 2 == 0 ? 1 : 0);
    }

    /** Data runs from the first loud sample until a silent gap. */
    private void hear(List<Integer> audio, int gap) {
        int start = 0;
        while (start < audio.size() && Math.abs(audio.get(start)) <= silenceLevel) start++;
        if (start == audio.size()) return;
        handler.sendEmptyMessage(MonitorMessageType.DATA_PRESENT.ordinal());
        int end = start;
        for (int i = start, quiet = 0; i < audio.size() && quiet < gap; i++) {
            if (Math.abs(audio.get(i)) > silenceLevel) {
                end = i + 1;
                quiet = 0;
            } else {
                quiet++;
            }
        }
        handler.obtainMessage(MonitorMessageType.DATA.ordinal(), new ArrayList<>(audio.subList(start, end))).sendToTarget();
    }
}
