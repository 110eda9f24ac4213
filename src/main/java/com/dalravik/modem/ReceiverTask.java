/*
 * Runs the receiver's capture loop on a low-priority thread until stopped is set, sleeping 10 ms
 * per pass while not listening. While listening it reads up to 640 bytes from the recorder, joins
 * each byte pair into a 16-bit sample and takes the mean absolute level of the frame. Quiet frames
 * reset the decoder, and loud ones go to processSamples. All state is shared through the
 * receiver's package fields.
 */
package com.dalravik.modem;

/** Provides asynchronous audio recording. */
/* package */ final class ReceiverTask implements Runnable {
    final ToneReceiver receiver;

    /* package */ ReceiverTask(final ToneReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        int i = 0;
        double fVal = 0.0;
        double ampSum = 0.0;
        double[] signal = null;

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        while (!receiver.stopped) {
            if (!receiver.isListening()) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            while (receiver.listening) {
                i = receiver.recorder.read(receiver.buffer, 0, 640);

                // The read blocks, so listening may have been cleared meanwhile; that frame is
                // dropped.
                if (!receiver.listening) {
                    break;
                }

                // A failed read returns a negative error code and no data; it is dropped too.
                if (i < 0) {
                    continue;
                }

                if ((i % 2) != 0) {
                    throw new RuntimeException("N is not a power of 2");
                }

                ampSum = 0;
                signal = new double[i / 2];

                int k = 0;
                for (int j = 0; j < i - 2 + 1; j = j + 2) {
                    fVal = 0;

                    // little-endian 16-bit sample: low byte unsigned, high byte signed
                    for (int c = 0; c < 2; c++) {
                        int sample = receiver.buffer[j + c];
                        if (c <= 0) {
                            sample = sample & 0xff;
                        }

                        // Bytes 0x30 then 0x88 give 48 + (-120 << 8) = -30672.
                        fVal += sample << (c * 8);
                    }

                    signal[k++] = fVal;
                    ampSum += Math.abs(fVal);
                }

                // 电平
                double amp = ampSum / (i / 2);

                // Nothing is decoded until one frame reaches the level; the flag stays set until
                // reset(2).
                if (amp >= 2252.0 && (!receiver.loudDetected)) {
                    receiver.loudDetected = true;
                }

                if (receiver.loudDetected) {
                    if (amp < 2252.0) {
                        receiver.reset(1);
                        receiver.activeFrames = 0;
                        receiver.idleFrames++;

                        // After success, the fourth quiet frame in a row ends listening.
                        if (receiver.event == ReceiveEvent.EV_STATE_SUCCESS &&
                                receiver.idleFrames > 3) {
                            receiver.listening = false;
                        }
                    } else {
                        receiver.idleFrames = 0;
                        receiver.processSamples(signal);
                    }

                    // A quiet frame zeroes activeFrames and this step makes it 1, so
                    // processSamples sees activeFrames > 0 on the next loud frame.
                    ++receiver.activeFrames;
                }
            }
        }
    }
}
