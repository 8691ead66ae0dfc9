/*
 * A single method follows the app's startup the way a device would. It resolves the launcher
 * activity through the package manager, builds it with the launch intent, then calls the camera
 * module's show, getGallery and deleteGallery, printing what each produced instead of asserting.
 * getGallery and deleteGallery finish through the main looper, so each call is followed by a loop
 * that sleeps and idles until a result appears or about five seconds pass.
 */
package com.ralvevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.WritableArray;
import com.privenex.ralvevex.RalvevexCameraModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host here, through the manifest's launcher activity and
 * Application, then plays the JavaScript side. Not part of the test suite; run it with
 * mvn -B -o -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is known only at run time, so it is loaded by name and narrowed to
        // Activity; the cast to ReactActivity below throws ClassCastException if the launcher is
        // not one.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ReactActivity activity = (ReactActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Application " + app.getClass().getName() + " opened " + launcher.getName());
        System.out.println("Screen: " + ((TextView) content.getChildAt(0)).getText());

        // The JavaScript side: NativeModules.RalvevexCamera
        RalvevexCameraModule camera = (RalvevexCameraModule) activity.getNativeModule("RalvevexCamera");

        camera.show(0, "demo", "demo-user");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("show(0, \"demo\", \"demo-user\") started " + started.intent.getComponent().getClassName()
                + " for request " + started.requestCode + " with extras:");
        Bundle extras = started.intent.getExtras();
        // Every extra is printed, including the ones that the caller did not pass.
        for (String key : extras.keySet()) {
            System.out.println("  " + key + " = " + extras.get(key));
        }

        WritableArray[] gallery = new WritableArray[1];
        // The error callback only prints, so a failure does not stop the run; gallery[0] stays
        // null and the loop runs to its limit.
        camera.getGallery(args -> System.out.println("getGallery error: " + args[0]),
                args -> gallery[0] = (WritableArray) args[0]);
        // Up to 500 rounds of a 10 ms sleep plus a looper idle, about 5 s in all, ending as soon
        // as the success callback fills gallery[0]. No executor is overridden here, so the task's
        // background part may run on another thread, which is why the loop sleeps between idles.
        for (int i = 0; i < 500 && gallery[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("getGallery success callback got: " + gallery[0]);

        camera.deleteGallery("", "");
        String deleted = null;
        for (int i = 0; i < 500 && deleted == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // The whole log for the tag is scanned each round, and the last matching line wins.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RalvevexCameraModule")) {
                if (item.msg.startsWith("delete completed")) {
                    deleted = item.msg;
                }
            }
        }
        // null here means no "delete completed" line appeared within the time limit.
        System.out.println("deleteGallery(\"\", \"\") logged: " + deleted);
    }
}
