// Stand-in for React Native's WritableNativeMap (native-backed in React Native): holds what is put.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {

    private final Map<String, Object> mValues = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public String getString(String key) {
        // A missing key gives null here; React Native throws NoSuchKeyException.
        return (String) mValues.get(key);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(mValues);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
