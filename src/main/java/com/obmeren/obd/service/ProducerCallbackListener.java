/*
 * A single callback whose boolean carries the running state.
 */
package com.obmeren.obd.service;

/**
 * Tells a screen whether its command producer is running.
 */
public interface ProducerCallbackListener {
    void isProgress(boolean isProgress);
}
