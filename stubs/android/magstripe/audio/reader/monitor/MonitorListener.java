package magstripe.audio.reader.monitor;

/** Stand-in for the audio-jack card reader SDK, which no registry serves: reader plug events. */
public interface MonitorListener {
    void onReaderConnectionChanged(boolean connected);
}
