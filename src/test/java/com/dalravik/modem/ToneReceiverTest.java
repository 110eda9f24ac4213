/*
 * Plays tone waveforms into the Microphone shadow and checks what ToneReceiver reports for each. A
 * reply with one malformed bit gives a bad-data event, the silence after it gives a timeout, and
 * so does a recorder whose reads fail. Once the saved recorder is put back, a clean reply still
 * decodes.
 */
package com.dalravik.modem;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalvenia.reader.stub.Microphone;
import com.jalvenia.reader.stub.TagReader;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToneReceiverTest {
    @Test
    public void garbledReplyAndSilenceAreReportedAndTheNextReplyStillDecodes() {
        ByteArrayOutputStream garbled = new ByteArrayOutputStream();
        garbled.writeBytes(TagReader.tones("\0\0\0\0\nV1"));
        // one bit of 40 samples, neither a 0 nor a 1
        for (int i = 0; i < 40; i++) {
            // Twenty negative then twenty positive samples. TagReader.tones uses 10 samples for a
            // 0 bit and 22 for a 1, so 40 matches neither.
            int amp = i < 20 ? -30768 : 30767;
            // Little-endian 16-bit sample, written once for each stereo channel.
            garbled.write(new byte[] {(byte) amp, (byte) (amp >> 8), (byte) amp, (byte) (amp >> 8)}, 0, 4);
        }
        garbled.writeBytes(TagReader.tones(".05\r\n\0\0\0\0"));

        ToneReceiver receiver = new ToneReceiver();
        receiver.startListening();
        try {
            Microphone.play(garbled.toByteArray());
            assertEquals("EV_BAD_VALUE_DATA", receiver.readMessage());
            assertEquals("EV_STATE_TIMEOUT", receiver.readMessage());
            AudioRecord microphone = receiver.recorder;
            // 3528 bytes is 20 ms at 44100 Hz in 4-byte frames (882 × 4), the same minimum buffer
            // the Microphone shadow reports.
            receiver.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 3528);
            receiver.recorder.release(); // its reads now fail with ERROR_INVALID_OPERATION
            assertEquals("EV_STATE_TIMEOUT", receiver.readMessage());
            // The saved recorder is put back so that the last reply is heard through the
            // Microphone shadow.
            receiver.recorder = microphone;
            Microphone.play(TagReader.tones("\0\0\0\0\nV1.05\r\n\0\0\0\0"));
            assertEquals("V1.05", receiver.readMessage());
        } finally {
            // In finally so that the receiver is stopped even when an assertion fails.
            receiver.stopListening();
        }
    }
}
