/*
 * Callback whose single method, OnComplete, takes no arguments and returns nothing.
 */
package com.ralvevex.sdk.interfaces;

public interface TapFocusListener {
    void OnComplete();
}
