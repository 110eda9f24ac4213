/*
 * Runs the sender's writer loop on a low-priority thread, sleeping 10 ms at a time until
 * stopRequested is set.
 */
package com.dalravik.modem;

/** Provides asynchronous audio playing/writing. */
/* package */ final class SenderTask implements Runnable {
    final ToneSender sender;

    /* package */ SenderTask(final ToneSender sender) {
        this.sender = sender;
    }

    @Override
    public final void run() {
        byte[] buffer = null;

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        while (!sender.stopRequested) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // Writing happens only on an interrupt, which send raises after queuing its
                // buffer.
                if (!sender.pendingFrames.isEmpty()) {
                    buffer = sender.pendingFrames.poll();
                    sender.track.write(buffer, 0, buffer.length);
                }
            }
        }
    }
}
