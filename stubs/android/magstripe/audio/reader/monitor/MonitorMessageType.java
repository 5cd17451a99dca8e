package magstripe.audio.reader.monitor;

/** Stand-in for the audio-jack card reader SDK: Message.what is one of these ordinals. */
public enum MonitorMessageType {
    DATA_PRESENT, DATA, RECORDING_ERROR
}
