/*
 * Checks how RalvevexSdk turns location fixes, mock locations, network state, developer options
 * and the device integrity result into its enabled flag, status banner and capture controls, and
 * where a tap on the banner leads. setUp resets the static verification inputs, sets release-keys
 * build tags and adds the SdkLaunch cameras; start launches standard mode with a 300 m threshold.
 * Helpers then feed fixes, swap the active network and read views back. Time moves only through
 * idle, which advances the main looper clock, so the tests control the fix rate limit and the
 * banner's timed slides. One test runs DeviceIntegrityMonitor on a plain activity to see its
 * answers for debug and test-keys builds.
 */
package com.ralvevex.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvevex.sdk.security.DeviceIntegrityMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location, network, developer options and device integrity decide the status banner. */
@RunWith(RobolectricTestRunner.class)
public class VerificationStatusTest {

    private RalvevexSdk mSdk;

    @Before
    public void setUp() {
        // RalvevexSdk keeps the verification inputs in statics that outlive earlier tests.
        for (String field : new String[] {"sLocationEnabled", "sLocMocked", "sIntegrityPassed", "sAllowRootedUploads"}) {
            ReflectionHelpers.setStaticField(RalvevexSdk.class, field, false);
        }
        ReflectionHelpers.setStaticField(RalvevexSdk.class, "sAccuracy", 0);
        // Each test starts from release-keys tags; test-keys makes DeviceIntegrityMonitor report
        // failure, as integrityMonitorReportsTheAttestedFields shows.
        ShadowBuild.setTags("release-keys");
        SdkLaunch.addCameras();
    }

    @Test
    public void accurateFixEnablesThenPoorFixDisables() {
        // Capture is not allowed while unverified, so the later poor fix also dims the controls
        // and unhooks their taps.
        start(false);
        // 20 m is within the 300 m threshold that start sets.
        fix(20, 0, false);

        assertTrue(RalvevexSdk.isRalvevexEnabled(mSdk));
        assertBanner(R.string.notification_title_enabled, R.string.notification_msg_enabled_standard, R.drawable.camera_icon);
        assertEquals(R.drawable.verification_enabled, imageRes(R.id.text_verification_status));
        assertEquals(color(R.color.colorPrimary), ((ColorDrawable) mSdk.findViewById(R.id.notificationTextBackground).getBackground()).getColor());
        assertEquals(1.0f, mSdk.findViewById(R.id.button_capture).getAlpha(), 0f);
        assertEquals(1.0f, mSdk.findViewById(R.id.button_frontfacing).getAlpha(), 0f);
        assertTrue(mSdk.findViewById(R.id.button_frontfacing).hasOnClickListeners());

        // 500 m is over the 300 m threshold, so verification is lost.
        fix(500, 0, false);

        assertFalse(RalvevexSdk.isRalvevexEnabled(mSdk));
        assertBanner(R.string.notification_title_disabled_poorGps, R.string.notification_msg_disabled_poorGps_standard, R.drawable.alert_icon_poorgps);
        assertEquals(new PorterDuffColorFilter(color(R.color.colorVerificationYellow), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) mSdk.findViewById(R.id.verificationBullet)).getColorFilter());
        assertEquals(R.drawable.verification_disabled, imageRes(R.id.text_verification_status));
        // Without PreferenceDisabledCapture the controls are dimmed and stop answering taps.
        assertEquals(RalvevexSdk.ALPHA_DISABLED, mSdk.findViewById(R.id.button_capture).getAlpha(), 0f);
        assertEquals(RalvevexSdk.ALPHA_DISABLED, mSdk.findViewById(R.id.button_frontfacing).getAlpha(), 0f);
        assertFalse(mSdk.findViewById(R.id.button_frontfacing).hasOnClickListeners());
        // With poor GPS the banner leads to the location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, tapBanner());
    }

    @Test
    public void eachFailingConditionShowsItsStateAndItsSettingsScreen() {
        start(true);
        fix(20, 0, false);
        // While verification is enabled, tapping the banner opens no screen.
        assertNull(tapBanner());

        // A fix older than 5 s is dropped: the poor accuracy it reports changes nothing.
        fix(500, 7000, false);
        assertBanner(R.string.notification_title_enabled, R.string.notification_msg_enabled_standard, R.drawable.camera_icon);

        // A mock fix disables verification despite its good accuracy.
        fix(20, 0, true);
        assertDisabled(R.string.notification_title_disabled_mockLoc, R.drawable.alert_icon_mockloc,
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        assertEquals(color(R.color.colorRalvevexDisabledBackground),
                ((ColorDrawable) mSdk.findViewById(R.id.notificationTextBackground).getBackground()).getColor());

        // Developer options turn verification off even with a good real fix; they are reset
        // afterwards so the next condition stands alone.
        Settings.Global.putInt(mSdk.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        fix(20, 0, false);
        assertDisabled(R.string.notification_title_disabled_devMode, R.drawable.alert_icon_devmode,
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        Settings.Global.putInt(mSdk.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

        // Saved so that the same connected network can be restored.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        setNetwork(null);
        assertDisabled(R.string.notification_title_disabled_noNetwork, R.drawable.alert_icon_nonetwork,
                Settings.ACTION_WIRELESS_SETTINGS);
        setNetwork(network);
        // Restoring the network alone re-enables verification, with no new fix.
        assertTrue(RalvevexSdk.isRalvevexEnabled(mSdk));

        LocationManager lm = (LocationManager) mSdk.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // No fix follows; idling lets the SDK act on both providers being off.
        idle(500);
        assertDisabled(R.string.notification_title_disabled_noGps, R.drawable.alert_icon_nogps,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    @Test
    public void bannerSlidesOnDropdownAndCloseAndClosesItselfOnlyWhenEnabled() {
        start(true);
        fix(20, 0, false);
        // The arrow's rotation shows the banner's state: 180 when open, 0 when closed.
        assertEquals(0f, dropdownRotation(), 0f);

        mSdk.findViewById(R.id.dropdownMenuParent).performClick();
        // After a tap the banner is still open at 5.5 s; one more second later it has closed
        // itself, since verification is enabled.
        idle(5500);
        assertEquals(180f, dropdownRotation(), 0f);
        idle(1000);
        assertEquals(0f, dropdownRotation(), 0f);

        mSdk.findViewById(R.id.dropdownMenuParent).performClick();
        idle(500);
        // The close button shuts it at once, without waiting for the timer.
        mSdk.findViewById(R.id.closeNotifBtn).performClick();
        assertEquals(0f, dropdownRotation(), 0f);

        // Losing verification opens the banner, and then it stays open.
        fix(500, 0, false);
        // 7 s is past the time an enabled banner closes itself, yet this one stays open.
        idle(7000);
        assertEquals(180f, dropdownRotation(), 0f);
    }

    @Test
    public void integrityMonitorReportsTheAttestedFields() {
        // A plain activity is enough, so the monitor is checked apart from RalvevexSdk.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> results = new ArrayList<>();
        DeviceIntegrityMonitor.DeviceIntegrityListener listener = new DeviceIntegrityMonitor.DeviceIntegrityListener() {
            @Override
            public void onIntegrityCheckComplete(boolean basicIntegrity, boolean ctsProfileMatch) {
                results.add(basicIntegrity + " " + ctsProfileMatch);
            }

            @Override
            public void onIntegrityCheckFailed(String errMsg) {
                results.add(errMsg);
            }
        };

        // A debug build passes basic integrity but matches no certified profile.
        ShadowBuild.setType("userdebug");
        new DeviceIntegrityMonitor(activity, listener).checkDeviceIntegrity();
        // The listener is called only once the main looper runs, which idle(100) lets happen.
        idle(100);
        // test-keys tags on top of the debug type make basic integrity fail too.
        ShadowBuild.setTags("test-keys");
        new DeviceIntegrityMonitor(activity, listener).checkDeviceIntegrity();
        idle(100);

        // Both checks' results, in call order.
        assertEquals("[true false, false false]", results.toString());
    }

    @Test
    public void failedAttestationLeavesTheDeviceUnverified() {
        ShadowLog.clear();
        // No network at launch makes the attestation fail; the network comes back only after the
        // launch, leaving integrity as the only failing condition.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start(true);
        setNetwork(network);
        fix(20, 0, false);

        // The failure is logged under the SDK's tag with the monitor's error text.
        assertTrue(ShadowLog.getLogsForTag(RalvevexSdk.TAG).stream()
                .anyMatch(log -> log.msg.equals("onIntegrityCheckFailed: NETWORK_ERROR: No network connection")));
        // No settings screen applies to integrity, so tapping the banner starts nothing.
        assertDisabled(R.string.notification_title_disabled_integrity, R.drawable.alert_icon_rooted, null);
        assertEquals(mSdk.getString(R.string.notification_msg_disabled_rooted_standard), text(R.id.notifMsg));
    }

    private void start(boolean allowDisabledCapture) {
        Intent intent = SdkLaunch.moduleIntent(RalvevexSdk.SDK_MODE_STANDARD)
                .putExtra(RalvevexSdk.EXTRA_ALLOW_DISABLED_CAPTURE, allowDisabledCapture)
                .putExtra(RalvevexSdk.EXTRA_ACCURACY_THRESHOLD_METERS, 300);
        mSdk = SdkLaunch.start(intent).get();
        // First layout, the attestation answer and the banner's opening slide.
        idle(500);
    }

    /** Sends a GPS fix taken ageMs ago; the listener takes at most one fix a second. */
    private void fix(float accuracy, long ageMs, boolean mock) {
        // One second between fixes keeps this one clear of the listener's rate limit.
        idle(1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        location.setAccuracy(accuracy);
        // Age is applied only to the wall-clock time; 7000 ms is past the 5 s freshness limit.
        location.setTime(System.currentTimeMillis() - ageMs);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        shadowOf((LocationManager) mSdk.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(500);
    }

    /** Sets the active network (null: none) and lets the activity's receiver hear of it. */
    private void setNetwork(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // The new active network is reported to the activity only through this broadcast.
        mSdk.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(500);
    }

    private void assertDisabled(int title, int icon, String settingsAction) {
        assertFalse(RalvevexSdk.isRalvevexEnabled(mSdk));
        assertEquals(mSdk.getString(title), text(R.id.notifTitle));
        assertEquals(icon, imageRes(R.id.notifPhotoIcon));
        // null when the tap should open no screen.
        assertEquals(settingsAction, tapBanner());
    }

    private void assertBanner(int title, int msg, int icon) {
        assertEquals(mSdk.getString(title), text(R.id.notifTitle));
        assertEquals(mSdk.getString(msg), text(R.id.notifMsg));
        assertEquals(icon, imageRes(R.id.notifPhotoIcon));
    }

    /** Taps the banner and returns the action of the screen it opened, if any. */
    private String tapBanner() {
        mSdk.findViewById(R.id.notification_container).performClick();
        // Each call takes the next started activity, so one tap's intent is never read by a later
        // check.
        Intent started = shadowOf(mSdk).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private String text(int id) {
        return ((TextView) mSdk.findViewById(id)).getText().toString();
    }

    private int imageRes(int id) {
        // The shadow records the resource id the drawable was created from, so icons are compared
        // by id.
        return shadowOf(((ImageView) mSdk.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int color(int id) {
        // The resolved color value, compared with the view's ColorDrawable or color filter.
        return mSdk.getResources().getColor(id);
    }

    private float dropdownRotation() {
        return mSdk.findViewById(R.id.dropdownMenu).getRotation();
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms, running whatever falls due, including delayed
        // banner slides.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
