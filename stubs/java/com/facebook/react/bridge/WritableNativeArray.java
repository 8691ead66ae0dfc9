// Stand-in for React Native's WritableNativeArray (native-backed in React Native): holds what is pushed.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {

    private final List<WritableMap> mValues = new ArrayList<>();

    @Override
    public void pushMap(WritableMap map) {
        mValues.add(map);
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public WritableMap getMap(int index) {
        return mValues.get(index);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
