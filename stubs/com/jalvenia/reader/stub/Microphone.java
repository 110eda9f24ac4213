/*
 * Stand-in for the phone's microphone, part of the RFID reader stand-in: a Robolectric shadow of
 * AudioRecord (registered in robolectric.properties) that hears what TagReader plays.
 */
package com.jalvenia.reader.stub;

import android.media.AudioRecord;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Replaces Robolectric's AudioRecord shadow whole: a frame-aligned minimum buffer, and reads that
 * deliver the reader's reply (16-bit stereo at 44100 Hz) at the real rate, silence otherwise.
 */
@Implements(AudioRecord.class)
public class Microphone {
    /** Bytes of one stereo 16-bit frame. */
    private static final int FRAME = 4;
    /** The sound the reader is playing, and how much of it has been heard. */
    private static byte[] playing = new byte[0];
    private static int heard;
    /** When the next read may return, so that reads keep the real rate. */
    private long nextReadNanos;

    /** The reader plays a new sound; what was left of the last one has passed. */
    public static synchronized void play(byte[] sound) {
        playing = sound;
        heard = 0;
    }

    private static synchronized void hear(byte[] data, int offset, int size) {
        int n = Math.min(size, playing.length - heard);
        System.arraycopy(playing, heard, data, offset, n);
        Arrays.fill(data, offset + n, offset + size, (byte) 0);
        heard += n;
    }

    @Resetter
    public static synchronized void reset() {
        play(new byte[0]);
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return 3528; // 20 ms of 16-bit stereo
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes,
            boolean isBlocking) {
        int size = sizeInBytes - sizeInBytes % FRAME;
        long now = System.nanoTime();
        if (nextReadNanos < now) {
            nextReadNanos = now;
        }
        nextReadNanos += size / FRAME * 1_000_000_000L / 44100;
        LockSupport.parkNanos(nextReadNanos - now);
        hear(audioData, offsetInBytes, size);
        return size;
    }
}
