// Stand-in for React Native's ReactApplication: the Application that gives activities their host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
