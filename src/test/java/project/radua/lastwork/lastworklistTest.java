/*
 * Runs the lastworklist service under Robolectric and checks the views it adds to the window
 * manager. A floating button appears only with overlay permission, dragging moves it by the
 * finger's delta and clamps it to the right bound, a click replaces it with a card, and tapping
 * the card's image opens the app used before the current one. Fake apps are registered with
 * launcher intent filters, solid-colour icons and usage stats so the order the service picks can
 * be checked. Window state is read from the shadow window manager's list of added views.
 */
package project.radua.lastwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class lastworklistTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    /**
     * Default display width; each expected x position below is derived from it.
     */
    private final int width = windowManager.getDefaultDisplay().getWidth();

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
    }

    /**
     * Starts the service with flags 0 and start id 1 and returns the first added window, which is
     * the floating button.
     */
    private View startWithOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(lastworklist.class).create().startCommand(0, 1);
        return windows().get(0);
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void addsTheFloatingButtonOnlyWithOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(lastworklist.class).create().startCommand(0, 1);
        assertTrue(windows().isEmpty());

        // The window count is one after this second start, which shows the start without
        // permission added nothing.
        View button = startWithOverlayPermission();
        assertEquals(1, windows().size());
        assertTrue(button instanceof Button);
        // The button is 120 by 160 and starts 60 pixels left of the display width.
        assertEquals(120, params(button).width);
        assertEquals(160, params(button).height);
        assertEquals(width - 60, params(button).x);
        assertEquals(R.drawable.floatin, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void dragMovesTheWindowByTheFingersDeltaWithinBounds() {
        View button = startWithOverlayPermission();
        // Down at (100, 100) then move to (70, 125) is a delta of -30 and +25, so x goes from
        // width - 60 to width - 90 and y ends at 25.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, 70, 125);
        assertEquals(width - 90, params(button).x);
        assertEquals(25, params(button).y);

        // A move may carry the window past the right bound; the next move puts it back on the bound.
        touch(button, MotionEvent.ACTION_MOVE, 170, 125);
        // From width - 90, the move to x 170 adds 100 and gives width + 10; the move to 200 then
        // leaves x at width - 60.
        touch(button, MotionEvent.ACTION_MOVE, 200, 125);
        assertEquals(width - 60, params(button).x);
    }

    @Test
    public void clickTurnsTheButtonIntoTheCard() {
        View button = startWithOverlayPermission();
        // The click shows the toast and swaps the button for the card, so the window count stays
        // at one.
        button.performClick();
        assertEquals("锚点已经选定", ShadowToast.getTextOfLatestToast());
        assertEquals(1, windows().size());
        View card = windows().get(0);
        assertTrue(card instanceof ConstraintLayout);
        // The card is 350 by 390 and sits 260 pixels left of the display width.
        assertEquals(350, params(card).width);
        assertEquals(390, params(card).height);
        assertEquals(width - 260, params(card).x);
    }

    /**
     * Registers a launcher activity so the package counts as launchable, gives it a 4 by 4 icon
     * filled with one colour, and records one INTERVAL_BEST usage entry last used at lastTimeUsed,
     * starting a second earlier.
     */
    private void usedApp(String packageName, long lastTimeUsed, int iconColor) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(iconColor);
        packageManager.setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(lastTimeUsed - 1000)
                        .setLastTimeStamp(lastTimeUsed).setLastTimeUsed(lastTimeUsed).build());
    }

    @Test
    public void cardImageOpensTheAppUsedBeforeTheCurrentOne() {
        // By recency: current 5 s ago, launcher3 10 s, previous 20 s, older 40 s; the expected
        // result skips the launcher entry and opens previous.
        long now = System.currentTimeMillis();
        usedApp("com.example.older", now - 40000, Color.BLACK);
        usedApp("com.example.previous", now - 20000, Color.BLUE);
        usedApp("com.android.launcher3", now - 10000, Color.GREEN);
        usedApp("com.example.current", now - 5000, Color.RED);

        startWithOverlayPermission().performClick();
        ImageView image = windows().get(0).findViewById(R.id.imageView);
        image.performClick();

        // The activity is started through the application context, so the application's shadow
        // records it.
        assertEquals("com.example.previous", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Pixel (2, 2) lies inside the 4 by 4 icon, and red is the current app's colour, so the
        // image shows the current app's icon, not the opened one's.
        assertEquals(Color.RED, shown.getPixel(2, 2));
        assertTrue(image.getAnimation() != null);
    }

    @Test
    public void cardImageWithOnlyOneRecentAppOpensNothing() {
        usedApp("com.example.current", System.currentTimeMillis() - 5000, Color.RED);

        startWithOverlayPermission().performClick();
        windows().get(0).findViewById(R.id.imageView).performClick();

        // With only one recent app there is nothing before it, so no activity is started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
