package com.dalravik.modem;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * ToneSender tool class: use to send a string
 *
 *
 */
public final class ToneSender {
	
    /** Message queue. */
    /* package */ LinkedList<byte[]> pendingFrames = new LinkedList<>();
    /** Total array buffer. */
    private byte[] buffer;
    /** 写入数据的位置 **/
    private int writePos = 0;
    /** Audio play flag. */
    private boolean started = false;
    /** Audio stop flag. */
    /* package */ boolean stopRequested = true;
    /** Pause flag. */
    private boolean paused = false;
    /** Audio player/writer. */
    /* package */ AudioTrack track;
    /** Thread for audio writer. */
    private Thread writerThread;
    /** Writer thread runnable class. */
    private Runnable writerTask = new SenderTask(this);

    /**
     * Sends only the low 8 bits, most significant first. Each bit is a negative then a positive
     * half-wave: a 1 is 11+11 samples and a 0 is 5+5, inside the receiver's 19-26 and 9-14 ranges.
     */
    private void writeChar(char ch) {
        for (int i = 0; i < 8; ++i) {
            if ((ch & 128) == 128) {
                writeTone(0.00025, true);
                writeTone(0.00025, false);
            } else {
                writeTone(0.000125, true);
                writeTone(0.000125, false);
            }

            ch <<= 1;
        }
    }

    private void writeTone(double time, boolean pulse) {
        // The cast truncates: 0.00025 s gives 11 samples and 0.000125 s gives 5.
        int samples = (int) (time * 44100.0);

        if (pulse) {
            // Exact comparison holds because writeChar passes these same literals. Any other
            // duration writes nothing.
            if (time == 0.00025) {
                int amp = -30768;

                for (int idx = 0; idx < samples; ++idx) {
                    // One 16-bit little-endian sample per channel, so each frame takes 4 bytes.
                    buffer[writePos++] = (byte) amp;
                    buffer[writePos++] = (byte) (amp >>> 8);
                    buffer[writePos++] = (byte) amp;
                    buffer[writePos++] = (byte) (amp >>> 8);
                }
            } else if (time == 0.000125) {
                int amp = -30768;

                for (int idx = 0; idx < samples; ++idx) {
                    buffer[writePos++] = (byte) amp;
                    buffer[writePos++] = (byte) (amp >>> 8);
                    buffer[writePos++] = (byte) amp;
                    buffer[writePos++] = (byte) (amp >>> 8);
                }
            }
        } else {
            if (time == 0.00025) {
                int amp = 30767;
                for (int idx = 0; idx < samples; ++idx) {
                    buffer[writePos++] = (byte) amp;
                    buffer[writePos++] = (byte) (amp >>> 8);
                    buffer[writePos++] = (byte) amp;
                    buffer[writePos++] = (byte) (amp >>> 8);
                }
            } else if (time == 0.000125) {
                int amp = 30767;
                for (int idx = 0; idx < samples; ++idx) {
                    buffer[writePos++] = (byte) amp;
                    buffer[writePos++] = (byte) (amp >>> 8);
                    buffer[writePos++] = (byte) amp;
                    buffer[writePos++] = (byte) (amp >>> 8);
                }
            }
        }
    }

    /**
     * Start sender
     * this api normally call this in onResume()
     */
    public final void start() {
    	
        if (!started) {
        	
            stopRequested =  false;
            // This is 0.3 s of 16-bit stereo at 44100 Hz. After 4720 bytes of preamble, LF and CR,
            // 68 characters made of all one bits still fit; send gives a longer message a larger buffer.
            buffer = new byte[52920];

            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    44100,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buffer.length,
                    AudioTrack.MODE_STREAM);

            track.setStereoVolume(1.0f, 1.0f);
            track.play();

            writerThread = new Thread(writerTask);
            writerThread.start();

            started = true;
        }
    }

    /**
     * Send string
     * this api normally call this in onClick()
     * @param str 传入一个字符串
     */
    public final void send(final String str) {
        pendingFrames.clear();

        // track.write sends the whole array, so bytes left over from a longer previous frame must
        // be silenced.
        Arrays.fill(buffer, 0, writePos, (byte) 0);

        char[] chars=str.toCharArray();

        // 4720 bytes of preamble, LF and CR, and at most 704 (8 one bits) for each character.
        int longest = 4720 + chars.length * 704;
        if (longest > buffer.length) {
            buffer = new byte[longest];
        }

        writePos = 0;

        // LF's low nibble 1010 is the pattern the receiver's sync waits for; these zero characters
        // come before it.
        for (int k = 0; k < 12; ++k) {
            writeChar('\0');
        }

        writeChar('\n');

        for (char ch : chars) {
            writeChar(ch);
        }

        writeChar('\r');

        pendingFrames.add(buffer);

        // Wakes SenderTask from its sleep, which is the only point at which it writes a frame.
        writerThread.interrupt();
    }

    /**
     * Stop sender
     * this api normally call this in onPause()
     */
    public final void stop() {
        if (!stopRequested) {
            stopRequested = true;

            try {
                writerThread.join();

                track.stop();
                track.release();
                track = null;
                buffer = null;
                paused =  false;
                started = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
