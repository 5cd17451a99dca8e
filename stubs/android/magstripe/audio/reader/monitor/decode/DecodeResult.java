package magstripe.audio.reader.monitor.decode;

/** Stand-in for the audio-jack card reader SDK: the decoded track, sentinels included, or null. */
public class DecodeResult {
    public final String data;

    DecodeResult(String data) {
        this.data = data;
    }

    public boolean isFailed() {
        return data == null;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
