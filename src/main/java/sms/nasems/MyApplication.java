/*
 * Tracks whether any of the app's activities is started, to tell moving between screens apart from
 * leaving or returning from the background. When the last activity stops, autoRefresh is set and a
 * deadline ten minutes ahead is stored in NasemsUtils.czechCalendar. On the next first start, if
 * the deadline has passed, busy is set and updateSyncState runs. Every activity start also starts
 * the background service when it is not running, and onCreate stores the app's version name in
 * NasemsUtils.aktver.
 */
package sms.nasems;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Calendar;

public class MyApplication extends Application  implements Application.ActivityLifecycleCallbacks {
    /**
     * Count of activities started but not yet stopped; 0 means no screen of the app is visible.
     */
    public int startedActivities = 0;

    /**
     * Override onCreate to add our lifecycleCallbacks
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registering this object makes the callbacks below fire for every activity of the app.
        registerActivityLifecycleCallbacks(this);
        try {
            NasemsUtils.aktver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // On failure the error is logged and aktver keeps its previous value.
            NasemsUtils.logDebug("versionName: " + e);
        }
    }

    /**
     * If no Activity of ours was running, we were probably just resumed from the
     * background. Otherwise, we were navigating between activities.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        NasemsUtils.logDebug("onActivityStarted");
        if (startedActivities == 0) {
            if (NasemsUtils.autoRefresh) {
                // Compares the current time with the deadline stored when the app went to the
                // background.
                if (NasemsUtils.getCzechCalendar().after(NasemsUtils.czechCalendar)) {
                    // coming back more than 10 minutes after going to the background
                    NasemsUtils.logDebug("now after paused activity");
                    NasemsUtils.busy = true;
                    NasemsUtils.updateSyncState();
                } else {
                    NasemsUtils.logDebug("now NOT after paused activity");
                }
            }
            // Cleared whether or not the deadline passed, so the check runs only once per return
            // from the background.
            NasemsUtils.autoRefresh = false;
        }
        startedActivities++;
        // Checked on every activity start, not only on return from the background.
        if (!NasemsUtils.isServiceRunning())
            NasemsUtils.startBackgroundService();
    }

    /**
     * If our last Activity was stopped, we have just moved to the background.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        NasemsUtils.logDebug("onActivityStopped");
        // Paired with the increment in onActivityStarted: going from screen A to B gives A started
        // (1), B started (2), A stopped (1), so the count never reaches 0 and no background state
        // is recorded.
        startedActivities--;
        if (startedActivities == 0) {
            NasemsUtils.autoRefresh = true;
            NasemsUtils.czechCalendar = NasemsUtils.getCzechCalendar();
            // The deadline is the time of going to the background plus 10 minutes.
            NasemsUtils.czechCalendar.add(Calendar.MINUTE, 10);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) { NasemsUtils.logDebug("onActivityPaused"); }

    @Override
    public void onActivityResumed(Activity activity) { NasemsUtils.logDebug("onActivityResumed"); }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) { NasemsUtils.logDebug("onActivityDestroyed"); }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { NasemsUtils.logDebug("onActivityCreated"); }
}
