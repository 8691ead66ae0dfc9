// Stand-in for React Native's ReactActivity: the host side of the app. It creates the native modules
// of the packages the app's ReactNativeHost lists, lets calls from the JavaScript side reach them by
// getName(), and shows a plain screen naming the main component instead of running JavaScript.
package com.facebook.react;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ReactActivity extends AppCompatActivity {

    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private ReactApplicationContext mReactContext;

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReactContext = new ReactApplicationContext(this);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                mModules.put(module.getName(), module);
            }
        }
        TextView screen = new TextView(this);
        screen.setText(getMainComponentName() + "\nNative modules: " + mModules.keySet());
        setContentView(screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReactContext.onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        mReactContext.onHostDestroy();
        super.onDestroy();
    }

    // What NativeModules.<name> resolves to on the JavaScript side; null when no package registered it.
    public NativeModule getNativeModule(String name) {
        return mModules.get(name);
    }
}
