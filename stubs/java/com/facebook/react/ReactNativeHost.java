// Stand-in for React Native's ReactNativeHost: holds the app's list of packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    // React Native builds its instance manager from the application; nothing here needs it.
    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();
}
