/*
 * Drives a dropdown status banner inside a host Activity that tells whether Ralvevex verification
 * is available and, if not, which condition blocks it. The constructor wires click handlers and
 * waits for the first layout pass to measure the banner and park it above the screen. Until then
 * toggleVisibility does nothing. updateVerificationStateAndUi picks the first failing condition,
 * sets icon, colors and text from it, and stores it in mState. onClick later reads mState to open
 * a matching system settings screen. toggleVisibility slides the banner and the top bar together
 * by the banner height and arms or cancels a delayed auto-close on a main-thread Handler.
 */
package com.ralvevex.sdk.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvevex.sdk.R;
import com.ralvevex.sdk.RalvevexSdk;
import com.ralvevex.sdk.analytics.MixpanelWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * The class is its own click listener, so one onClick serves both the close button and the banner
 * body, told apart by view id.
 */
public class VerificationNotification implements View.OnClickListener {

    /**
     * Delay after the banner opens before the auto-close runnable hides it again. Closing it
     * earlier cancels the pending run.
     */
    private static final int AUTO_CLOSE_TIMEOUT_MS = 6000;
    /**
     * Duration shared by both slide animators, so the top bar and the banner move in step.
     */
    private static final int ANIM_DURATION_MS = 350;

    /**
     * Every value except Enabled names the reason verification is off. onClick acts on only some
     * of them.
     */
    private enum VerificationState {
        Enabled, DisabledLocation, DisabledAccuracy, DisabledNetwork, DisabledInitializing, DisabledMockLocation, DisabledDevMode, DisabledUnknown, DisabledRooted
    }

    /**
     * Held weakly so this helper does not by itself keep the Activity alive.
     */
    private WeakReference<Activity> mContext;
    /**
     * Measured banner height in pixels. It is set once by the first layout pass and used as the
     * slide distance for both views.
     */
    private int mNotifHeight;
    /**
     * Flipped at the start of each accepted toggle, before any animation runs, so it reports the
     * target state rather than what is on screen.
     */
    private boolean mShowing;
    /**
     * Becomes true after the first layout. It guards toggleVisibility, because mNotifHeight is
     * still zero before then.
     */
    private boolean mInit;
    /**
     * Set by the top-bar animator's listener. While it is true, toggle requests are dropped rather
     * than queued.
     */
    private boolean mAnimating;
    /**
     * Chooses between the standard and the other message variants in getNotifMessage.
     */
    private int mSdkMode;
    /**
     * Starts as the default blue resource. It is painted onto the icon and bullet only in the
     * enabled state.
     */
    private int mBrandColor;
    /**
     * Last enabled flag passed to updateVerificationStateAndUi, read by the auto-close runnable.
     */
    private boolean mRalvevexEnabled;

    private Handler mHandler;
    private Runnable mAutoCloseAlertRunnable;
    /**
     * Starts as initializing, so a tap on the banner before the first update opens no settings
     * screen.
     */
    private VerificationState mState = VerificationState.DisabledInitializing;

    public VerificationNotification(Activity ctx, int sdkMode) {
        mAutoCloseAlertRunnable = new Runnable() {
            @Override
            public void run() {
                // Hides with animation but without tracking, so an auto-close logs no open/closed
                // event. It also does nothing if Ralvevex has since become disabled.
                if (mShowing && mRalvevexEnabled)
                    toggleVisibility(true, false);
            }
        };

        // The Activity's content view must already be set before construction, since the banner
        // views are looked up right away.
        mContext = new WeakReference<>(ctx);
        mContext.get().findViewById(R.id.closeNotifBtn).setOnClickListener(this);
        // Bound to the Activity's main looper, so the auto-close runs on the UI thread where the
        // views may be touched.
        mHandler = new Handler(mContext.get().getMainLooper());
        mSdkMode = sdkMode;
        mBrandColor = mContext.get().getResources().getColor(R.color.colorDefaultBlue);
        final RelativeLayout notifUi = mContext.get().findViewById(R.id.notification_container);
        notifUi.setOnClickListener(this);
        // The banner height is known only after measurement, so the banner is positioned from a
        // one-shot global layout listener.
        notifUi.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mNotifHeight = notifUi.getMeasuredHeight();
                // Moves the banner exactly its own height above its laid-out spot, then shows it.
                // For example, a 120 px banner gets translationY -120, so it becomes visible
                // already off screen and never appears in place.
                notifUi.setTranslationY(-mNotifHeight);
                notifUi.setVisibility(View.VISIBLE);
                // Removed after the first call, so later layouts do not reset the banner position
                // while it is open.
                notifUi.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mInit = true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeNotifBtn) {
            // The close button goes through the tracked path, unlike the auto-close.
            toggleVisibility(true, true);
        } else if (view.getId() == R.id.notification_container) {
            try {
                // Accuracy and location both open location source settings, and mock location and
                // developer mode both open developer options. Enabled, Initializing, Rooted and
                // Unknown have no case, so a tap in those states does nothing.
                switch (mState) {
                    case DisabledAccuracy:
                        mContext.get().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                    case DisabledNetwork:
                        mContext.get().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        break;
                    case DisabledLocation:
                        mContext.get().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                    case DisabledDevMode:
                        mContext.get().startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                        break;
                    case DisabledMockLocation:
                        mContext.get().startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                        break;
                }
            } catch (ActivityNotFoundException ex) {
                // A device may lack a handler for these actions. The failure is only logged, and
                // the banner stays as it is.
                Log.e(VerificationNotification.class.getSimpleName(),
                        "Failed to open your device settings, currently unavailable");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void toggleVisibility(boolean animate, boolean track) {
        // Ignored before the first layout, after the Activity is gone, or during a slide. No state
        // changes in those cases.
        if (!mInit || mContext == null || mContext.get() == null || mAnimating) {
            return;
        }
        // Flipped first, so the event name, the offsets and the arrow rotation below all describe
        // the new state.
        mShowing = !mShowing;
        if (track) {
            try {
                MixpanelWrapper mixpanel = new MixpanelWrapper(mContext.get());
                // The event name follows the new visibility, and the SDK's current enabled status
                // is sent with it. A JSON failure is only printed, and the slide still happens.
                mixpanel.trackEnabledEvent(mShowing ? "camera_status_open" : "camera_status_closed", RalvevexSdk.isRalvevexEnabled(mContext.get()));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        RelativeLayout notifUi = mContext.get().findViewById(R.id.notification_container);
        RelativeLayout topUi = mContext.get().findViewById(R.id.top_ui_container);
        // Both views move by the banner height relative to where they are now. Example: with a 120
        // px banner, top bar at 0 and banner at -120, opening sends the top bar to 120 and the
        // banner to 0, and closing takes each back by 120. This relies on opens and closes
        // alternating, which the mShowing flip and the mAnimating guard keep.
        float uiOffset = mShowing ? topUi.getTranslationY() + mNotifHeight : topUi.getTranslationY() - mNotifHeight;
        float notifOffset = mShowing ? (notifUi.getTranslationY() + mNotifHeight) : (notifUi.getTranslationY() - mNotifHeight);

        if (animate) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(topUi, "translationY", topUi.getTranslationY(), uiOffset);
            animator.setDuration(ANIM_DURATION_MS);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // Only this animator reports progress. The banner animator uses the same duration and
            // interpolator, so both finish together.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.start();
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(notifUi, "translationY", notifUi.getTranslationY(), notifOffset);
            animator2.setDuration(ANIM_DURATION_MS);
            animator2.setInterpolator(new AccelerateDecelerateInterpolator());
            animator2.start();
        } else {
            // Without animation, both views jump straight to their targets and mAnimating is never
            // set.
            topUi.setTranslationY(uiOffset);
            notifUi.setTranslationY(notifOffset);
        }

        // The dropdown arrow is turned 180 degrees while the banner is open and back to 0 while it
        // is closed.
        mContext.get().findViewById(R.id.dropdownMenu).setRotation(mShowing ? 180 : 0);
        // Opening arms a single auto-close after AUTO_CLOSE_TIMEOUT_MS. Closing by any route,
        // including the runnable itself, removes a pending one, so an early manual close does not
        // cause a second toggle later.
        if (mHandler != null && mAutoCloseAlertRunnable != null) {
            if (mShowing) {
                mHandler.postDelayed(mAutoCloseAlertRunnable, AUTO_CLOSE_TIMEOUT_MS);
            } else {
                mHandler.removeCallbacks(mAutoCloseAlertRunnable);
            }
        }
    }

    /**
     * The color is not applied right away. It is used at the next updateVerificationStateAndUi,
     * and only when Ralvevex is enabled.
     */
    public void setBrandColor(int color) {
        mBrandColor = color;
    }

    /**
     * Only the first matching condition applies, in this order: enabled, no location, poor
     * accuracy, no network, not initialized, mock location, developer mode, integrity failed.
     * Anything else counts as unknown. The icon, the colors and mState follow this order. The
     * title and message come from the helpers below.
     */
    public void updateVerificationStateAndUi(boolean ralvevexEnabled, boolean gpsAccuracyEnabled,
                                             boolean locationEnabled, boolean networkEnabled, boolean mockLocEnabled,
                                             boolean devModeEnabled, boolean init, boolean integrityPassed) {
        // Stored before the UI work, so the auto-close runnable sees the latest flag.
        mRalvevexEnabled = ralvevexEnabled;
        TextView notifTitle = mContext.get().findViewById(R.id.notifTitle);
        TextView notifMsg = mContext.get().findViewById(R.id.notifMsg);
        // Both helpers must keep the same test order as the branches below; otherwise the text
        // would describe a different condition than the icon and mState.
        notifTitle.setText(getNotifTitle(ralvevexEnabled, locationEnabled, gpsAccuracyEnabled, networkEnabled, mockLocEnabled, devModeEnabled, init, integrityPassed));
        notifMsg.setText(getNotifMessage(ralvevexEnabled, locationEnabled, gpsAccuracyEnabled, networkEnabled, mockLocEnabled, devModeEnabled, init, integrityPassed));
        ImageView notifImg = mContext.get().findViewById(R.id.notifPhotoIcon);
        ImageView verificationBullet = mContext.get().findViewById(R.id.verificationBullet);
        RelativeLayout notifBackground = mContext.get().findViewById(R.id.notificationTextBackground);
        Resources r = mContext.get().getResources();

        if (ralvevexEnabled) {
            // Ralvevex ready
            notifImg.setImageResource(R.drawable.camera_icon);
            // mBrandColor is read here, so a color passed earlier to setBrandColor takes effect at
            // this point.
            notifImg.setBackgroundColor(mBrandColor);
            verificationBullet.setColorFilter(mBrandColor);

            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexEnabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexEnabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorPrimary));

            mState = VerificationState.Enabled;
        } else if (!locationEnabled) {
            // Ralvevex unavailable due to location access
            notifImg.setImageResource(R.drawable.alert_icon_nogps);
            verificationBullet.setColorFilter(r.getColor(R.color.colorVerificationRed));
            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorRalvevexDisabledBackground));
            mState = VerificationState.DisabledLocation;
        } else if (!gpsAccuracyEnabled) {
            // Ralvevex unavailable due to poor GPS accuracy
            notifImg.setImageResource(R.drawable.alert_icon_poorgps);
            // Poor accuracy gets a yellow bullet together with the enabled-style text colors and
            // background, unlike the red states.
            verificationBullet.setColorFilter(r.getColor(R.color.colorVerificationYellow));
            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexEnabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexEnabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorPrimary));
            mState = VerificationState.DisabledAccuracy;
        } else if (!networkEnabled) {
            // Ralvevex unavailable due to network access
            notifImg.setImageResource(R.drawable.alert_icon_nonetwork);
            verificationBullet.setColorFilter(r.getColor(R.color.colorVerificationRed));
            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorRalvevexDisabledBackground));
            mState = VerificationState.DisabledNetwork;
        } else if (!init) {
            // Ralvevex APIs initializing
            notifImg.setImageResource(R.drawable.alert_icon_poorgps);
            // This branch swaps the bullet image instead of setting a color filter on it.
            verificationBullet.setImageResource(R.drawable.poor);
            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexEnabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexEnabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorPrimary));
            mState = VerificationState.DisabledInitializing;
        } else if (mockLocEnabled) {
            // Ralvevex unavailable due to mock location in use
            notifImg.setImageResource(R.drawable.alert_icon_mockloc);
            verificationBullet.setColorFilter(r.getColor(R.color.colorVerificationRed));
            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorRalvevexDisabledBackground));
            mState = VerificationState.DisabledMockLocation;
        } else if (devModeEnabled) {
            // Ralvevex unavailable due to developer mode in use
            notifImg.setImageResource(R.drawable.alert_icon_devmode);
            verificationBullet.setColorFilter(r.getColor(R.color.colorVerificationRed));
            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorRalvevexDisabledBackground));
            mState = VerificationState.DisabledDevMode;
        } else if (!integrityPassed) {
            // Ralvevex unavailable due to rooting
            notifImg.setImageResource(R.drawable.alert_icon_rooted);
            verificationBullet.setColorFilter(r.getColor(R.color.colorVerificationRed));
            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorRalvevexDisabledBackground));
            mState = VerificationState.DisabledRooted;
        } else {
            // Ralvevex unavailable but unclear why
            notifImg.setImageResource(R.drawable.alert_icon_devmode);
            verificationBullet.setColorFilter(r.getColor(R.color.colorVerificationRed));
            notifTitle.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifTitle));
            notifMsg.setTextColor(r.getColor(R.color.colorRalvevexDisabledNotifMsg));
            notifBackground.setBackgroundColor(r.getColor(R.color.colorRalvevexDisabledBackground));
            mState = VerificationState.DisabledUnknown;
        }
    }

    /**
     * Reports the target state of the last accepted toggle, which may still be animating.
     */
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Resolves the title from the first matching condition. Every branch reads strings through the
     * Activity, so a live Activity is needed.
     */
    private String getNotifTitle(boolean ralvevexEnabled, boolean locationEnabled, boolean accuracyEnabled,
                                 boolean networkEnabled, boolean mockLocEnabled, boolean devModeEnabled,
                                 boolean init, boolean integrityPassed) {
        if (ralvevexEnabled) {
            return mContext.get().getString(R.string.notification_title_enabled);
        } else if (!locationEnabled) {
            return mContext.get().getString(R.string.notification_title_disabled_noGps);
        } else if (!accuracyEnabled) {
            return mContext.get().getString(R.string.notification_title_disabled_poorGps);
        } else if (!networkEnabled) {
            return mContext.get().getString(R.string.notification_title_disabled_noNetwork);
        } else if (!init) {
            return mContext.get().getString(R.string.notification_title_disabled_init);
        } else if (mockLocEnabled) {
            return mContext.get().getString(R.string.notification_title_disabled_mockLoc);
        } else if (devModeEnabled) {
            return mContext.get().getString(R.string.notification_title_disabled_devMode);
        } else if (!integrityPassed) {
            return mContext.get().getString(R.string.notification_title_disabled_integrity);
        } else {
            return mContext.get().getString(R.string.notification_title_disabled);
        }
    }

    /**
     * Uses the same condition order as getNotifTitle, but most conditions have two message
     * variants, chosen by mSdkMode.
     */
    private String getNotifMessage(boolean ralvevexEnabled, boolean locationEnabled, boolean accuracyEnabled,
                                   boolean networkEnabled, boolean mockLocEnabled, boolean devModeEnabled,
                                   boolean init, boolean integrityPassed) {
        // mode 0 uses the "standard" message variants
        if (mSdkMode == RalvevexSdk.SDK_MODE_STANDARD) {
            if (ralvevexEnabled) {
                return mContext.get().getString(R.string.notification_msg_enabled_standard);
            } else if (!locationEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_noGps_standard);
            } else if (!accuracyEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_poorGps_standard);
            } else if (!networkEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_noNetwork_standard);
            } else if (!init) {
                // Initializing uses one message in both modes.
                return mContext.get().getString(R.string.notification_msg_disabled_init);
            } else if (mockLocEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_mockLoc_standard);
            } else if (devModeEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_devMode_standard);
            } else if (!integrityPassed) {
                return mContext.get().getString(R.string.notification_msg_disabled_rooted_standard);
            } else {
                return mContext.get().getString(R.string.notification_msg_disabled_standard);
            }
        } else {
            if (ralvevexEnabled) {
                return mContext.get().getString(R.string.notification_msg_enabled);
            } else if (!locationEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_noGps);
            } else if (!accuracyEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_poorGps);
            } else if (!networkEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_noNetwork);
            } else if (!init) {
                return mContext.get().getString(R.string.notification_msg_disabled_init);
            } else if (mockLocEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_mockLoc);
            } else if (devModeEnabled) {
                return mContext.get().getString(R.string.notification_msg_disabled_devMode);
            } else if (!integrityPassed) {
                return mContext.get().getString(R.string.notification_msg_disabled_rooted);
            } else {
                return mContext.get().getString(R.string.notification_msg_disabled);
            }
        }
    }
}
