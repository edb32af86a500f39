/*
 * Base for the app's activities: applies the user's font-scale settings on create and again on
 * resume, and installs a back callback that hands the press back to the dispatcher. The three
 * settings fields cache the last values read, so onResume can tell whether they changed. handler
 * runs on the main thread and is emptied in onDestroy.
 */
package app.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;

import app.chatbot.MapUtils;
import app.settings.NavigationSettingsFragment;
import app.tasks.DelayedAction;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    public boolean overrideFontSize;
    public float fontScale;
    public boolean stayRelative;
    public final Handler handler;
    public final BackPressedHandler backCallback;

    public BaseActivity() {
        handler = new Handler(Looper.getMainLooper());
        backCallback = new BackPressedHandler(this, 0);
    }

    public final void dispatchBack() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    public final boolean isActivityGone() {
        return isFinishing() || isDestroyed();
    }

    /**
     * Works once: the callback is disabled before re-dispatching, so the press reaches the next
     * handler or the activity's default, and later calls do nothing while it stays disabled.
     */
    public void handleBack() {
        OnBackPressedCallback callback = backCallback;
        if (callback.isEnabled()) {
            callback.setEnabled(false);
            dispatchBack();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        overrideFontSize = NavigationSettingsFragment.isOverrideFontSize(this);
        fontScale = NavigationSettingsFragment.getFontScale(this);
        boolean stayRelative = this.stayRelative = NavigationSettingsFragment.isStayRelative(this);
        if (overrideFontSize) {
            MapUtils.applyFontScale(this, fontScale, stayRelative);
        }
        // Registered with this activity as lifecycle owner, so the dispatcher uses it only while
        // the activity is started and drops it on destroy.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending message and runnable, so delayed actions such as the
        // one from onResume never run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        boolean overrideFontSize = NavigationSettingsFragment.isOverrideFontSize(this);
        float fontScale = NavigationSettingsFragment.getFontScale(this);
        boolean stayRelative = NavigationSettingsFragment.isStayRelative(this);
        if (overrideFontSize) {
            // The delayed action is posted only if applying the scale returned false, a setting
            // differs from the cached value, and the activity is still alive; e.g. a cached scale
            // of 1.0 and a new one of 1.2 qualifies.
            if (!MapUtils.applyFontScale(this, fontScale, stayRelative)) {
                if ((!this.overrideFontSize || fontScale != this.fontScale || stayRelative != this.stayRelative)
                        && !isActivityGone()) {
                    handler.postDelayed(new DelayedAction(this, 2), 50L);
                }
            }
        }
        // Cached after the check, so the next resume compares against these values.
        this.overrideFontSize = overrideFontSize;
        this.fontScale = fontScale;
        this.stayRelative = stayRelative;
        super.onResume();
    }
}
