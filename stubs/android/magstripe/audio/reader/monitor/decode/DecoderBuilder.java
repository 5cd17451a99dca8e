package magstripe.audio.reader.monitor.decode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the audio-jack card reader SDK, which no registry serves. Decodes F2F samples of a
 * track 2 (5-bit characters, low bit first, odd parity, ';' to '?' then LRC).
 */
public class DecoderBuilder {
    private int silenceLevel;
    private double smoothing;
    private double minLevelCoeff;

    public void setSilenceLevel(int silenceLevel) {
        this.silenceLevel = silenceLevel;
    }

    public void setSmoothing(double smoothing) {
        this.smoothing = smoothing;
    }

    public void setMinLevelCoeff(double minLevelCoeff) {
        this.minLevelCoeff = minLevelCoeff;
    }

    public DecodeResult decode(List<Integer> samples) {
        // Samples at or below the silence level count as 0; the rest are smoothed.
        double[] level = new double[samples.size()];
        double y = 0, peak = 0;
        for (int i = 0; i < level.length; i++) {
            int x = samples.get(i);
            y = smoothing * y + (1 - smoothing) * (Math.abs(x) > silenceLevel ? x : 0);
            level[i] = y;
            peak = Math.max(peak, Math.abs(y));
        }
        // Flux reversals: the polarity flips only past the threshold on the other side.
        double threshold = Math.max(silenceLevel, minLevelCoeff * peak);
        List<Integer> edges = new ArrayList<>();
        int polarity = 0;
        for (int i = 0; i < level.length; i++) {
            int p = level[i] > threshold ? 1 : level[i] < -threshold ? -1 : polarity;
            if (p != polarity) {
                edges.add(i);
                polarity = p;
            }
        }
        // A cell with a reversal in its middle is a 1; the leading zeros set the cell length.
        StringBuilder bits = new StringBuilder();
        double cell = 0;
        for (int k = 1; k < edges.size(); k++) {
            int d = edges.get(k) - edges.get(k - 1);
            boolean one = d < cell * 3 / 4;
            if (one) {
                if (++k == edges.size()) break;
                d += edges.get(k) - edges.get(k - 1);
            }
            bits.append(one ? '1' : '0');
            cell = cell == 0 ? d : (cell + d) / 2;
        }
        StringBuilder data = new StringBuilder();
        int lrc = 0;
        for (int i = bits.indexOf("1"); i >= 0 && i + 5 <= bits.length(); i += 5) {
            int v = 0, ones = 0;
            for (int j = 0; j < 5; j++) {
                int b = bits.charAt(i + j) - '0';
                ones += b;
                if (j < 4) v |= b << j;
            }
            if (ones % 2 == 0 || (data.length() == 0 && v != ';' - '0')) break;
            lrc ^= v;
            if (data.length() > 0 && data.charAt(data.length() - 1) == '?') {
                return new DecodeResult(lrc == 0 ? data.toString() : null);
            }
            data.append((char) ('0' + v));
        }
        return new DecodeResult(null);
    }
}
