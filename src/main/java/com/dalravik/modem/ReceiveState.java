package com.dalravik.modem;

/** Receive protocol state. */
enum ReceiveState {
    /**
     * LF shares NULL's sync search; END turns into STOP on the next sample.
     */
    NULL,
    LF,
    DATA,
    CR,
    END,
    STOP
}
