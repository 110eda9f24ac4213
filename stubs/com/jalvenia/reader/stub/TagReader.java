/*
 * Stand-in for the RFID reader in the headset jack (a device, not rebuilt here). It hears every
 * frame that ToneSender writes, answers from one tag held in memory and plays the answer back
 * into the Microphone stand-in, in the tones that ToneReceiver decodes.
 */
package com.jalvenia.reader.stub;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

import org.robolectric.shadows.ShadowAudioTrack;

public final class TagReader implements ShadowAudioTrack.OnAudioDataWrittenListener {
    public static final String VERSION = "1.05";
    public static final String SERIAL = "RD0000717";

    /** The tag's memory in 16-bit words: Reserved, EPC (CRC, PC, EPC), TID and USER banks. */
    final int[][] banks = {
        {0x0000, 0x0000, 0x0000, 0x0000},
        {0x5A3C, 0x3000, 0xE200, 0x1A2B, 0x3C4D, 0x5E6F, 0x7081, 0x92A3},
        {0xE280, 0x1160, 0x2000, 0x0C41},
        new int[16],
    };

    /** The phone sends a headset-plug broadcast when the jack is used. */
    public static void plug(Context context, boolean in) {
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
    }

    /** Switches the reader on: from now on it hears what the phone plays. */
    public void connect() {
        ShadowAudioTrack.addAudioDataListener(this);
    }

    /** Switches the reader off: it stays silent. */
    public void disconnect() {
        ShadowAudioTrack.removeAudioDataListener(this);
    }

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
        String command = listen(audioData);
        if (command != null) {
            Microphone.play(tones("\0\0\0\0\n" + answer(command) + "\r\n\0\0\0\0"));
        }
    }

    /** Carries out one command; "E" for anything it cannot. */
    synchronized String answer(String command) {
        try {
            String[] f = command.substring(1).split(",", -1);
            switch (command.charAt(0)) {
            case 'V':
                return "V" + VERSION;
            case 'S':
                return "S" + SERIAL;
            case 'Q':
                return "Q" + words(1, 2, 6);
            case 'R':
                if (f.length == 3) {
                    return "R" + words(Integer.parseInt(f[0]), hex(f[1]), hex(f[2]));
                }
                break;
            case 'W':
                int bank = Integer.parseInt(f[0]), addr = hex(f[1]), len = hex(f[2]);
                if (f.length == 4 && f[3].length() == 4 * len) {
                    words(bank, addr, len); // the whole range must exist before a word is stored
                    for (int i = 0; i < len; i++) {
                        banks[bank][addr + i] = hex(f[3].substring(4 * i, 4 * i + 4));
                    }
                    return "W" + words(bank, addr, len);
                }
                break;
            }
        } catch (RuntimeException outsideMemoryOrNotHex) {
            // answered with "E" below
        }
        return "E";
    }

    private String words(int bank, int addr, int len) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < len; i++) {
            hex.append(String.format("%04X", banks[bank][addr + i]));
        }
        return hex.toString();
    }

    private static int hex(String field) {
        return Integer.parseInt(field, 16);
    }

    /**
     * The text between LF and CR of one frame. Each bit, most significant first, is a negative then
     * a positive half-wave, 22 samples in all for 1 and 10 for 0; silence ends the frame.
     */
    static String listen(byte[] pcm) {
        StringBuilder text = null;
        int frame = 0, bits = 0, ch = 0;
        while (true) {
            int start = frame;
            while (frame < pcm.length / 4 && sample(pcm, frame) < 0) frame++;
            while (frame < pcm.length / 4 && sample(pcm, frame) > 0) frame++;
            if (frame == start) {
                return null;
            }
            ch = (ch << 1 | (frame - start > 15 ? 1 : 0)) & 0xFF;
            if (++bits < 8) {
                continue;
            }
            bits = 0;
            if (text == null) {
                text = ch == '\n' ? new StringBuilder() : null;
            } else if (ch == '\r') {
                return text.toString();
            } else {
                text.append((char) ch);
            }
        }
    }

    private static int sample(byte[] pcm, int frame) {
        return (short) ((pcm[4 * frame] & 0xFF) | pcm[4 * frame + 1] << 8);
    }

    /** The same waveform the other way: 16-bit stereo, both channels alike. */
    public static byte[] tones(String frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char ch : frame.toCharArray()) {
            for (int bit = 7; bit >= 0; bit--) {
                int half = (ch >> bit & 1) == 1 ? 11 : 5;
                for (int i = 0; i < 2 * half; i++) {
                    int amp = i < half ? -30768 : 30767;
                    byte[] both = {(byte) amp, (byte) (amp >> 8), (byte) amp, (byte) (amp >> 8)};
                    out.write(both, 0, 4);
                }
            }
        }
        return out.toByteArray();
    }
}
