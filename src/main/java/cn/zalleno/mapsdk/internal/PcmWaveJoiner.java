/*
 * Reads each clip with PcmAudioData.read and checks it against the first clip's rate and channel
 * count. It then appends the samples back to back with no gap and rewraps them under one header.
 */
package cn.zalleno.mapsdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/** Joins 16-bit WAVE clips of one sample rate and channel count into one WAVE file. */
final class PcmWaveJoiner {
    private PcmWaveJoiner() {}

    static byte[] join(List<byte[]> waves) throws IOException {
        // Rejecting an empty list here guarantees that first is set once the loop ends.
        if (waves.isEmpty()) throw new IOException("No audio clips");
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        PcmAudioData first = null;
        for (byte[] wave : waves) {
            PcmAudioData data = PcmAudioData.read(wave);
            if (first == null) first = data;
            else if (data.rate != first.rate || data.channels != first.channels) {
                throw new IOException("Audio clips differ in format");
            }
            pcm.write(data.pcm);
        }
        return PcmAudioData.wave(pcm.toByteArray(), first.rate, first.channels);
    }
}
