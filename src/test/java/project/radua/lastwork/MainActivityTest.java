/*
 * Drives MainActivity under Robolectric: checks the two buttons' labels, that the permission
 * button opens one settings screen per missing permission (usage access, then overlay) and shows
 * its toasts, and that the start button starts the lastworklist service only when the activity
 * manager does not already list it as running. Each test sets up the permissions or
 * running-services list through shadows before clicking, then reads what the activity started from
 * its shadow.
 */
package project.radua.lastwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity,
     * already created, started and resumed by setup().
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The shadow records each activity and service the activity starts, which the tests pop with
     * getNextStartedActivity and getNextStartedService.
     */
    private final ShadowActivity shadowActivity = shadowOf(activity);

    @Test
    public void showsBothLabelledButtons() {
        assertEquals("打开权限", ((Button) activity.findViewById(R.id.button)).getText().toString());
        assertEquals("启动悬浮窗", ((Button) activity.findViewById(R.id.button2)).getText().toString());
    }

    /**
     * Sets the usage-stats app op for this app's own uid and package, and the overlay flag, before
     * the click, so the activity's checks see exactly these two grants.
     */
    private void pressPermissionsButton(int usageMode, boolean canDrawOverlays) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                activity.getPackageName(), usageMode);
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        activity.findViewById(R.id.button).performClick();
    }

    @Test
    public void permissionsButtonOpensSettingsForWhatIsMissing() {
        // MODE_IGNORED together with no overlay permission means both permissions are missing, so
        // two settings screens are expected.
        pressPermissionsButton(AppOpsManager.MODE_IGNORED, false);
        // Robolectric hands back the started activities newest first.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowActivity.getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowActivity.getNextStartedActivity().getAction());
        // showedToast checks the whole toast history, so the order of the two toasts does not
        // matter.
        assertTrue(ShadowToast.showedToast("请打开应用统计权限"));
        assertTrue(ShadowToast.showedToast("需要取得权限以使用悬浮窗"));
    }

    @Test
    public void permissionsButtonOnlyToastsWhenBothAreGranted() {
        pressPermissionsButton(AppOpsManager.MODE_ALLOWED, true);
        // Null means the click started no settings screen at all.
        assertNull(shadowActivity.getNextStartedActivity());
        assertTrue(ShadowToast.showedToast("应用统计权限已打开"));
        assertTrue(ShadowToast.showedToast("悬浮窗权限已打开"));
    }

    @Test
    public void startButtonStartsTheServiceUnlessItIsRunning() {
        activity.findViewById(R.id.button2).performClick();
        // With no running services listed, the first click starts an intent whose component is
        // lastworklist.
        assertEquals(lastworklist.class.getName(), shadowActivity.getNextStartedService().getComponent().getClassName());

        // Fakes the activity manager's running-services list with one entry for lastworklist, on
        // the application context's manager.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, lastworklist.class);
        ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        activity.findViewById(R.id.button2).performClick();
        // Once the service is listed as running, the second click starts nothing.
        assertNull(shadowActivity.getNextStartedService());
    }
}
