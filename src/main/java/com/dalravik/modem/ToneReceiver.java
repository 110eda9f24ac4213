package com.dalravik.modem;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * ToneReceiver: use to receive a string
 * provide 3 simple api(startListening/stopListening/readMessage)
 *
 * sample:
 *
 * {@link ToneReceiver ToneReceiver} receiver = new {@link ToneReceiver ToneReceiver}();
 *
 * <pre>protected void onPause()</pre>
 * {
 *    super.onPause();
 *
 *    receiver.stopListening();
 * }
 *
 * <pre>protected void onResume()</pre>
 * {
 *    super.onResume();
 *
 *    receiver.startListening();
 * }
 *
 * <pre>View.OnClickListener startReceivingListener = new View.OnClickListener()</pre>
 * {
 *     public void onClick(View v)
 *     {
 *        String result = receiver.readMessage();
 *        result = result + " ";
 *
 *        TextView receivedMesssageText = (TextView) findViewById(R.id.ReceivedMessage);
 *        receivedMesssageText.setText(result);
 *     }
 * };
 *
 */
public final class ToneReceiver {

    /** Characters being received. */
    private char[] charBuffer = new char[256];
    /** Buffer for decoded string characters. */
    private char[] decodedText = null;
    /** Buffer for pulse lengths measurement. */
    private int[] intervals = new int[16];
    /** Index of the character being received. */
    private int charIndex = 0;
    /** Bit count of current character. */
    private int bitCount = 0;
    /** Audio recorder buffer size. */
    private int bufferSize = 0;
    /** Length of current pulse in samples. */
    private int sampleCount = 0;
    /** Idle state accumulator. */
    /* package */ int idleFrames = 0;
    /** Reception state accumulator. */
    /* package */ int activeFrames = 0;
    /** 平滑处理缓存 **/
    private double[] prevSamples = new double[4];
    
    /** 平滑处理缓存 **/
    private double[] averaged = new double[7];
    /** 平滑处理缓存 **/
    private double[] smoothed = new double[12];
    /** 平滑处理缓存 **/
    private double[] tailSamples = new double[7];
    /** Recording started flag. */
    private boolean started = false;
    /** Stop flag. */
    /* package */ boolean stopped = true;
    /** Set once the signal level reaches the threshold. */
    /* package */ boolean loudDetected = false;
    /** Audio recorder. */
    /* package */ AudioRecord recorder;
    /** Audio recorder buffer. */
    /* package */ byte[] buffer;
    /** Audio processing thread. */
    private Thread worker;
    /** 是否处于监听状态 */
    /* package */ boolean listening = false;
    /** 计算斜率下标 **/
    private int sampleIndex = 0;
    /** Accumulated length of an undefined pulse. **/
    private int undefSampleCount = 0;
    /** Set after an undefined pulse. **/
    private boolean undefSampleFlag = false;
    /** Audio recorder thread task. */
    private Runnable loopTask = new ReceiverTask(this);
    /** Last detected polarity. **/
    private Polarity polarity = Polarity.PLUS;
    /** Last slope value. */
    private Slope slope = Slope.SLOPE_UNKNOWN;
    /** Receiver last slope. */
    private Slope lastSlope = Slope.SLOPE_UNKNOWN;
    /** Current receiving state. */
    private ReceiveState state = ReceiveState.NULL;
    /** Receiver event stored for exit scope. */
    /* package */ ReceiveEvent event = ReceiveEvent.EV_STATE_INITIALIZED;
    
    /* package */ void reset(int mode) {
        if (mode >= 0) {
            this.sampleCount = 0;
            charIndex = 0;
            bitCount = 0;
            Arrays.fill(charBuffer, 0, charBuffer.length, '\0');
        }

        if (mode > 0) {
            state = ReceiveState.NULL;
            slope = Slope.SLOPE_UNKNOWN;
            lastSlope = Slope.SLOPE_UNKNOWN;
            undefSampleCount = 0;
            undefSampleFlag = false;
            Arrays.fill(intervals, 0, intervals.length, 0);
        }

        if (mode >= 2) {
            idleFrames = 0;
            activeFrames = 0;
            loudDetected = false;
            event = ReceiveEvent.EV_STATE_INITIALIZED;
        }
    }
    
    /* package */ void processSamples(double[] signal) {
        double sumN = 0;
        double sumP = 0;
        double sum = 0;

        double[] channelSamples = new double[signal.length / 2];
        double[] shortAverage = new double[signal.length / 2];
        double[] longAverage = new double[signal.length / 2];
        
        double[] nextSmoothed = new double[12];
        double[] nextTail = new double[7];
        
        if (shortAverage.length >= 7) {
            for (int n = 0; n < channelSamples.length; ++n) {
                channelSamples[n] = signal[2 * n];
            }

            for (int n = 0; n < channelSamples.length; ++n) {
                sumP = 0;
                sumN = 0;
                sum = 0;

                if (activeFrames > 0) {
                    if (n < 4) {
                        if (n < 2) {
                            for (int k = 0; k < 4 - n; ++k) {
                                sumN = sumN + prevSamples[k];
                            }

                            for (int k = 0; k <= n; ++k) {
                                sumP = sumP + channelSamples[k];
                            }

                            sum = sumP + sumN;
                            smoothed[n + 10] = sum / 5;
                        } else {
                            for (int k = 0; k < 4 - n; ++k) {
                                sumN = sumN + prevSamples[k];
                            }

                            for (int k = 0; k <= n; ++k) {
                                sumP = sumP + channelSamples[k];
                            }

                            sum = sumP + sumN;
                            shortAverage[n - 2] = sum / 5;
                        }
                    } else if ((n >= 4) && (n < channelSamples.length)) {
                        for (int k = 0; k < 5; ++k) {
                            sumN = sumN + channelSamples[n - 4 + k];
                        }
                        shortAverage[n - 2] = sumN / 5;
                    }

                    if (n == channelSamples.length - 1) {
                        for (int k = 0; k < 4; ++k) {
                            prevSamples[k] = channelSamples[n - k];
                        }

                        for (int k = 0; k < 10; ++k) {
                            nextSmoothed[k] = shortAverage[n - 11 + k];
                        }
                        break;
                    }
                } else {
                    if (n >= 2 && n < channelSamples.length - 2) {
                        for (int k = 0; k < 5; ++k) {
                            sumN = sumN + channelSamples[n - 2 + k];
                        }
                        shortAverage[n] = sumN / 5;
                    }

                    if (n == channelSamples.length - 2) {
                        for (int k = 0; k < 4; ++k) {
                            prevSamples[k] = channelSamples[n + 1 - k];
                        }

                        for (int k = 0; k < 10; ++k) {
                            smoothed[k] = shortAverage[n - 10 + k];
                        }
                        break;
                    }
                }
            }

            for (int n = 0; n < shortAverage.length; n++) {
                sumP = 0;
                sumN = 0;
                sum = 0;

                if (activeFrames > 0) {
                    if (n <= 11) {
                        if (n < 2) {
                            for (int k = n; k < n + 11; ++k) {
                                sumN = sumN + smoothed[k];
                            }
                            averaged[n] = sumN / 11;
                        } else if (n < 7) {
                            for (int k = n; k <= 11; ++k) {
                                sumN = sumN + smoothed[k];
                            }
                            for (int k = 0; k <= n - 2; ++k) {
                                sumP = sumP + shortAverage[k];
                            }
                            averaged[n] = (sumN + sumP) / 11;
                        } else {
                            for (int k = n; k <= 11; ++k) {
                                sumN = sumN + smoothed[k];
                            }
                            for (int k = 0; k <= n - 2; ++k) {
                                sumP = sumP + shortAverage[k];
                            }
                            longAverage[(n - 5) - 2] = (sumP + sumN) / 11;
                        }
                    } else if (n < shortAverage.length) {
                        for (int k = 0; k <= 10; ++k) {
                            sumN = sumN + shortAverage[n - 12 + k];
                        }
                        longAverage[(n - 5) - 2] = sumN / 11;
                    }

                    if (n == shortAverage.length - 1) {
                        for (int k = 0; k < 7; ++k) {
                            nextTail[k] = channelSamples[n - 6 + k];
                        }
                        break;
                    }
                } else {
                    if (n < 5) {
                        for (int k = 0; k <= 2 * n; ++k) {
                            sumN = sumN + (shortAverage[k] / (2 * n + 1));
                        }
                        longAverage[n] = sumN;
                    } else if (n >= 5 && n < (shortAverage.length - 5 - 2)) {
                        for (int k = n - 5; k <= n + 5; ++k) {
                            sumN = sumN + (shortAverage[k] / 11);
                        }

                        longAverage[n] = sumN;
                    }

                    if (n == shortAverage.length - 5 - 2) {
                        for (int k = 0; k < 7; ++k) {
                            tailSamples[k] = channelSamples[n + k];
                        }
                        break;
                    }
                }
            }

            sampleIndex = 0;
            for (int i = 0; i < shortAverage.length; ++i) {
                if (activeFrames > 0) {
                    if (i == shortAverage.length - 5 - 2) {

                        for (int k = 0; k < 10; k++) {
                            smoothed[k] = nextSmoothed[k];
                        }

                        for (int k = 0; k < 7; k++) {
                            tailSamples[k] = nextTail[k];
                        }
                        break;
                    } else {
                        if (sampleIndex < 7) {
                            slope = (smoothed[sampleIndex + 5] >= averaged[sampleIndex]) ? Slope.SLOPE_RISING
                                    : Slope.SLOPE_FALLING;
                            ++sampleIndex;

                            if (sampleIndex == 7) {
                                i = 0;
                            }
                        } else {
                            slope = (shortAverage[i] >= longAverage[i]) ? Slope.SLOPE_RISING
                                    : Slope.SLOPE_FALLING;
                        }
                    }
                } else {
                    if (i == (shortAverage.length - 5 - 2)) {
                        break;
                    }

                    slope = (shortAverage[i] >= longAverage[i]) ? Slope.SLOPE_RISING
                            : Slope.SLOPE_FALLING;
                }

                switch(state) {
                    case NULL:
                    case LF: {
                        if (slope != lastSlope) {
                            lastSlope = slope;

                            for (int k = 0; k < intervals.length - 1; k++) {
                                intervals[k] = intervals[k + 1];
                            }

                            intervals[intervals.length - 1] = sampleCount;

                            int val = 0;
                            byte result = 0;
                            int k;
                            for (k = 0; k < intervals.length - 1; k ++) {
                                val <<= 1;

                                if ((intervals[k] + intervals[k + 1]) > 26) {
                                    // 不是0和1
                                    result = -1;
                                    break;
                                } else if ((intervals[k] + intervals[k + 1]) > 18) {
                                    val |= 1;
                                } else if ((intervals[k] + intervals[k + 1]) > 14) {
                                    result = -1;
                                    break;
                                } else if ((intervals[k] + intervals[k + 1]) >= 9) {
                                    val &= 0xFE;
                                }
                                k++;
                            }

                            if (k >= intervals.length - 1) {
                                result = (byte) val;
                            }

                            if ((result & 0x0F) == 0x0A) {
                                polarity = (slope == Slope.SLOPE_RISING) ? Polarity.PLUS : Polarity.MINUS;
                                state = ReceiveState.DATA;
                            }

                            sampleCount = 0;
                        }
                        sampleCount++;
                        break;
                    }
                    case DATA:
                    case CR: {
                        if (slope != lastSlope) {
                            lastSlope = slope;

                            if (polarity == Polarity.PLUS && slope == Slope.SLOPE_RISING || polarity == Polarity.MINUS && slope == Slope.SLOPE_FALLING) {
                                if (undefSampleFlag) {
                                    // 累加未定义的波长
                                    sampleCount += undefSampleCount;
                                    undefSampleCount = 0;
                                }

                                // 计算单双波长还是不定波长 (1, 0, or -1 when undefined)
                                int bit = -1;
                                if (sampleCount <= 26) {
                                    if (sampleCount > 18) {
                                        bit = 1;
                                    } else if (sampleCount > 14 || sampleCount < 9) {
                                        bit = -1;
                                    } else {
                                        bit = 0;
                                    }
                                }

                                if (bit == -1) {
                                    if (undefSampleFlag) {
                                        event = ReceiveEvent.EV_BAD_VALUE_DATA;
                                        reset(1);
                                    } else {
                                        undefSampleFlag = true;
                                        undefSampleCount += sampleCount;
                                    }
                                } else {
                                    undefSampleFlag = false;
                                    charBuffer[charIndex] <<= 1;
                                    if (bit == 1) {
                                        charBuffer[charIndex] |= 1;
                                    }
                                    ++bitCount;

                                    if (bitCount == 7 && state == ReceiveState.CR) {
                                        if (charBuffer[charIndex] == '\u0005') {
                                            state = ReceiveState.END;

                                            decodedText = new char[charIndex - 1];
                                            System.arraycopy(charBuffer, 0, decodedText, 0, decodedText.length);

                                            event = ReceiveEvent.EV_STATE_SUCCESS;
                                            listening = false;
                                        } else {
                                            reset(1);
                                        }
                                    }

                                    if (bitCount == 8) {
                                        if (charBuffer[charIndex] == '\r') {
                                            state = ReceiveState.CR;
                                        }
                                        charIndex++;
                                        bitCount = 0;

                                        if (charIndex >= charBuffer.length) {
                                            event = ReceiveEvent.EV_BAD_VALUE_DATA;
                                            reset(1);
                                        }
                                    }
                                }
                                // 清零波长缓存
                                sampleCount = 0;
                            }
                        }
                        sampleCount++;
                        break;
                    }
                    case END: {
                        state = ReceiveState.STOP;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }

        recorder = null;
        buffer = null;
    }
    
    public final boolean isListening() {
        return listening;
    }
    
    /**
     * Start receiver
     * this api normally call this in onResume()
     */
    public final void startListening() {
        if (!started) {
            stopped = false;

            releaseRecorder();

            bufferSize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            if (bufferSize <= 640) {
                bufferSize *= 5;
            }

            buffer = new byte[bufferSize];

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    44100,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buffer.length);

            recorder.startRecording();

            // 开始音频采样线程
            worker = new Thread(loopTask);
            worker.start();

            started = true;
        }
    }
    
    /**
     * Stop receiver
     * this api normally call this in onPause()
     */
    public final void stopListening() {
        if (!stopped) {
            stopped = true;

            try {
                worker.join();
                releaseRecorder();
                started = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Wait message to receive
     * this api waits about 1.6s for data (longer while a message is still arriving), if state is failed,you need to call this api again
     * @return result  success:the string it received; failed:ReceiveEvent name e.g. "EV_STATE_TIMEOUT"
     */
    public final String readMessage() {
        listening = true;

        for (int tick = 0; tick < 161 &&
                 listening; ++tick) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (tick >= 160) {
                if (state == ReceiveState.DATA || state == ReceiveState.CR) {
                    tick -= 10;
                    continue;
                }
                if (event != ReceiveEvent.EV_BAD_VALUE_DATA && event != ReceiveEvent.EV_STATE_SUCCESS) {
                    event = ReceiveEvent.EV_STATE_TIMEOUT;
                }
            }
        }

        listening = false;

        String result = "";

        switch (event) {
            case EV_STATE_INITIALIZED:
                result = "EV_STATE_INITIALIZED";
                break;
            case EV_STATE_TIMEOUT:
                result = "EV_STATE_TIMEOUT";
                break;
            case EV_STATE_NO_SAMPLE:
                result = "EV_STATE_NO_SAMPLE";
                break;
            case EV_STATE_SUCCESS:
                result = new String(decodedText);
                decodedText = null;
                break;
            case EV_BAD_VALUE_LF:
                result = "EV_BAD_VALUE_LF";
                break;
            case EV_BAD_VALUE_DATA:
                result = "EV_BAD_VALUE_DATA";
                break;
            default:
                result = "other...";
                break;
        }

        reset(2);

        return result;
    }
}
