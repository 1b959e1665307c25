/*
 * read walks the RIFF chunks to the format and data chunks, then builds an instance whose
 * constructor counts frames and scans for the largest absolute sample. normalizeWave uses that
 * peak to scale samples in place. wave writes a 44-byte header around any PCM and is also used by
 * the Opus decoder and the joiner.
 */
package cn.zalleno.mapsdk.internal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** 16-bit PCM samples read from a RIFF/WAVE file, with the frame count and the absolute peak. */
final class PcmAudioData {
    /** Quiet clips are raised until their peak reaches this level. */
    private static final int TARGET_PEAK = 26_000;

    final byte[] pcm;
    final int rate;
    final int channels;
    final long frames;
    final int peak;

    private PcmAudioData(byte[] pcm, int rate, int channels) {
        this.pcm = pcm;
        this.rate = rate;
        this.channels = channels;
        this.frames = pcm.length / (2L * channels);
        int max = 0;
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        while (samples.remaining() >= 2) max = Math.max(max, Math.abs((int) samples.getShort()));
        this.peak = max;
    }

    static PcmAudioData read(byte[] wav) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            throw new IOException("Not a WAVE file");
        }
        int rate = 0;
        int channels = 0;
        int position = 12;
        while (position + 8 <= wav.length) {
            int id = in.getInt(position);
            int size = in.getInt(position + 4);
            int body = position + 8;
            // A negative size is a chunk length above 2 GiB read as a signed int.
            if (size < 0 || body + size > wav.length) throw new IOException("Truncated WAVE chunk");
            if (id == 0x20746d66) { // "fmt "
                // Format code 1 means plain PCM, and offset 14 holds the bits per sample.
                if (size < 16 || in.getShort(body) != 1 || in.getShort(body + 14) != 16) {
                    throw new IOException("Only 16-bit PCM is supported");
                }
                channels = in.getShort(body + 2);
                rate = in.getInt(body + 4);
                if ((channels != 1 && channels != 2) || rate <= 0) throw new IOException("Unsupported WAVE format");
            } else if (id == 0x61746164) { // "data"
                if (channels == 0) throw new IOException("WAVE data before format");
                // The data is cut to whole frames, so 1001 stereo bytes keep 1001 - 1001 % 4 =
                // 1000.
                return new PcmAudioData(Arrays.copyOfRange(wav, body, body + size - size % (2 * channels)),
                        rate, channels);
            }
            // RIFF pads odd-sized chunks to an even length, so one extra byte is skipped.
            position = body + size + (size & 1);
        }
        throw new IOException("WAVE file has no data");
    }

    /** Raises a quiet clip toward the target peak; returns the same array when nothing changes. */
    static byte[] normalizeWave(byte[] wav) throws IOException {
        PcmAudioData data = read(wav);
        if (data.peak == 0 || data.peak >= TARGET_PEAK) return wav;
        // A peak of 13000 gives a gain of 2.0, so -12000 becomes -24000. No scaled sample exceeds
        // about 26000 in magnitude, so it fits in a short.
        double gain = (double) TARGET_PEAK / data.peak;
        ByteBuffer samples = ByteBuffer.wrap(data.pcm).order(ByteOrder.LITTLE_ENDIAN);
        // data.pcm is the copy made by read, so the caller's wav array is left untouched.
        for (int i = 0; i + 1 < data.pcm.length; i += 2) {
            samples.putShort(i, (short) Math.round(samples.getShort(i) * gain));
        }
        return wave(data.pcm, data.rate, data.channels);
    }

    /** A RIFF/WAVE file around 16-bit little-endian samples. */
    static byte[] wave(byte[] pcm, int rate, int channels) {
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, which is 36 plus the data. At 16
        // kHz mono the byte rate is 32000 and the block align is 2.
        out.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .putInt(0x61746164).putInt(pcm.length).put(pcm);
        return out.array();
    }
}
