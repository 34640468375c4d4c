package com.dorroria.couplecare.util;

/**
 * Called when a background job such as an address lookup is finished.
 */
public interface Callback {
    void onJobFinished(Object arg);
}
