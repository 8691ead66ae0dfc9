// Stand-in for React Native's WritableMap: a JavaScript object built by native code.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    String getString(String key);

    HashMap<String, Object> toHashMap();
}
