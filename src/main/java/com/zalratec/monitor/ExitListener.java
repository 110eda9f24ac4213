/*
 * Callback that a ReaderMonitor client sets to learn that leaving the program was chosen.
 */
package com.zalratec.monitor;

public interface ExitListener{
    void onExit();
}
