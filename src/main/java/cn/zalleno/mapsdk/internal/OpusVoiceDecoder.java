/*
 * Splits the Ogg asset into packets, decodes every audio packet at 16 kHz, and trims the PCM
 * before wrapping it with PcmAudioData.wave. packets() also returns the final granule position.
 * That position and the pre-skip from the first packet set which samples are kept at each end.
 */
package cn.zalleno.mapsdk.internal;

import android.content.res.AssetManager;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a bundled voice clip, the Ogg Opus asset voice/NAME.opus, into a 16 kHz 16-bit WAVE file.
 * Reads the Ogg pages itself and hands each Opus packet to the Concentus decoder.
 */
final class OpusVoiceDecoder {
    private static final int RATE = 16_000;
    /**
     * 120 ms at 16 kHz is 1920 samples per channel, the longest span one Opus packet can decode
     * to.
     */
    private static final int MAX_FRAME = RATE * 120 / 1000;
    private final AssetManager assets;

    OpusVoiceDecoder(AssetManager assets) {
        this.assets = assets;
    }

    byte[] decode(String name) throws IOException {
        byte[] ogg;
        try (InputStream input = assets.open("voice/" + name + ".opus")) {
            ogg = input.readAllBytes();
        }
        List<byte[]> packets = new ArrayList<>();
        long lastGranule = packets(ogg, packets);
        // In Ogg Opus the first packet is the OpusHead header and the second is the comment
        // header, so audio starts at index 2.
        if (packets.size() < 2 || !startsWith(packets.get(0), "OpusHead")) {
            throw new IOException("Not an Ogg Opus stream: " + name);
        }
        byte[] head = packets.get(0);
        int channels = head[9] & 0xff;
        // Pre-skip counts 48 kHz samples, so it is scaled down: 312 becomes 312 * 16000 / 48000 =
        // 104 frames.
        int preSkip = ((head[10] & 0xff) | (head[11] & 0xff) << 8) * RATE / 48_000;
        if (channels != 1 && channels != 2) throw new IOException("Unsupported Opus channel count");
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            OpusDecoder decoder = new OpusDecoder(RATE, channels);
            byte[] frame = new byte[MAX_FRAME * channels * 2];
            for (byte[] packet : packets.subList(2, packets.size())) {
                int samples = decoder.decode(packet, 0, packet.length, frame, 0, MAX_FRAME, false);
                pcm.write(frame, 0, samples * channels * 2);
            }
        } catch (OpusException error) {
            throw new IOException("Invalid Opus audio: " + name, error);
        }
        byte[] all = pcm.toByteArray();
        int frameBytes = channels * 2;
        // The granule also counts at 48 kHz, so a granule of 48000 ends at frame 16000. The
        // smaller of that and the decoded frame count wins, and -1 keeps everything decoded.
        long end = lastGranule < 0 ? all.length / frameBytes
                : Math.min(all.length / frameBytes, lastGranule * RATE / 48_000);
        // Capping the pre-skip at end keeps the copy length non-negative when a clip is shorter
        // than its pre-skip.
        int from = (int) Math.min(end, preSkip) * frameBytes;
        byte[] trimmed = new byte[(int) end * frameBytes - from];
        System.arraycopy(all, from, trimmed, 0, trimmed.length);
        return PcmAudioData.wave(trimmed, RATE, channels);
    }

    /** Splits Ogg pages into packets; returns the last page's granule position. */
    private static long packets(byte[] ogg, List<byte[]> out) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        // This buffer is shared across pages because a packet whose last lace is 255 continues on
        // the next page.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        long granule = -1;
        int position = 0;
        while (position < ogg.length) {
            if (position + 27 > ogg.length || in.getInt(position) != 0x5367674f) { // "OggS"
                throw new IOException("Invalid Ogg page");
            }
            granule = in.getLong(position + 6);
            int segments = ogg[position + 26] & 0xff;
            int body = position + 27 + segments;
            if (body > ogg.length) throw new IOException("Truncated Ogg page");
            for (int i = 0; i < segments; i++) {
                int lace = ogg[position + 27 + i] & 0xff;
                if (body + lace > ogg.length) throw new IOException("Truncated Ogg page");
                packet.write(ogg, body, lace);
                body += lace;
                // A lace below 255 ends the packet, so laces 255, 255, 10 make one 520-byte
                // packet.
                if (lace < 255) {
                    out.add(packet.toByteArray());
                    packet.reset();
                }
            }
            position = body;
        }
        return granule;
    }

    private static boolean startsWith(byte[] data, String magic) {
        // OpusHead is at least 19 bytes, so this length check also guarantees that decode can read
        // bytes 9 to 11.
        if (data.length < 19) return false;
        for (int i = 0; i < magic.length(); i++) if (data[i] != magic.charAt(i)) return false;
        return true;
    }
}
