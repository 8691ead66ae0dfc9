// Stand-in for React Native's ReactContextBaseJavaModule: base of native modules.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    // The modules here keep the context themselves.
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    // The values exported to the JavaScript side as the module's constants; none by default.
    public Map<String, Object> getConstants() {
        return null;
    }
}
