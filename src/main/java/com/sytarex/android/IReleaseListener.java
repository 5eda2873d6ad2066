/*
 * Declares one no-argument release callback for implementers.
 */
package com.sytarex.android;

public interface IReleaseListener {
    void release();
}
