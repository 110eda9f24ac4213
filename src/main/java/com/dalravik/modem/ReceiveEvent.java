/*
 * Receive outcome, set by the decoder and reported by readMessage.
 */
package com.dalravik.modem;

public enum ReceiveEvent {
    EV_STATE_INITIALIZED,
    EV_STATE_TIMEOUT,
    EV_STATE_NO_SAMPLE,
    EV_STATE_LF,
    EV_STATE_DATA,
    EV_STATE_CRLF,
    EV_STATE_SUCCESS,
    EV_BAD_VALUE_LF,
    EV_BAD_VALUE_DATA
}
