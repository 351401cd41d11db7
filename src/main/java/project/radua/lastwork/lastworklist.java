/*
 * Runs a floating overlay that lets the user jump back to the previously used app. onCreate
 * prepares one shared LayoutParams (overlay window type, 120x160, near the right edge), and
 * onStartCommand adds a draggable button with it. Clicking the button enlarges those same params,
 * adds an inflated card and removes the button. Tapping the card's image reads the last minute of
 * usage stats, orders them newest first, launches the second entry and shows the newest entry's
 * icon. DragTouchListener moves its view by editing the shared params within screen bounds.
 */
package project.radua.lastwork;

import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

public class lastworklist extends Service {
    WindowManager windowManager;
    /**
     * Shared by the floating button, the card and the drag listener, so a change made for one view
     * carries over to the next view added with it.
     */
    WindowManager.LayoutParams layoutParams;
    ConstraintLayout cardLayout;

    public static boolean running;
    Button floatButton;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = 120;
        layoutParams.height = 160;
        int displayWidth = windowManager.getDefaultDisplay().getWidth();
        // x is measured from the left edge because gravity is LEFT; on a 1080-pixel-wide display x
        // is 1020, so the 120-wide button extends 60 pixels past the right edge.
        layoutParams.x = displayWidth - 60;
        layoutParams.gravity = Gravity.LEFT;
        // NOT_TOUCH_MODAL and NOT_FOCUSABLE let touches outside the overlay and key input reach
        // the window underneath; LAYOUT_NO_LIMITS lets the window extend past the screen edge.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below M the overlay permission is granted at install; from M on, without it nothing is
        // added and the service stays idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(lastworklist.this)) {
            // Each start command creates and adds a new button and replaces the floatButton
            // reference.
            floatButton = new Button(getApplicationContext());
            floatButton.setBackgroundColor(1);
            Drawable drawable = getResources().getDrawable(R.drawable.floatin);
            floatButton.setBackground(drawable);

            windowManager.addView(floatButton, layoutParams);
            floatButton.setOnTouchListener(new DragTouchListener());

            floatButton.setOnClickListener(view -> {
                Toast.makeText(getApplicationContext(), "锚点已经选定", Toast.LENGTH_SHORT).show();
                // The card uses the same params as the button, so it opens at the button's
                // position shifted 200 pixels left; for example x 1020 becomes 820, at a size of
                // 350x390.
                layoutParams.width = 350;
                layoutParams.x -= 200;
                layoutParams.height = 390;
                // Inflating with a null parent leaves the root's own layout attributes unapplied,
                // so the size comes only from layoutParams.
                cardLayout = (ConstraintLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.cardfloatlayout, null);
                windowManager.addView(cardLayout, layoutParams);
                View imageView = cardLayout.findViewById(R.id.imageView);
                // The card gets no drag listener, so it stays where it opened.
                windowManager.removeView(floatButton);
                imageView.setOnClickListener(view1 -> {
                    final Context context = getApplicationContext();
                    List<UsageStats> usageStatsList = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final UsageStatsManager usageStatsManager =
                                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                        if (usageStatsManager != null) {
                            long now = System.currentTimeMillis();
                            // Only the last 60 000 ms are covered, so apps not used in that minute
                            // are absent; without usage access the list comes back empty.
                            usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 60 * 1000, now);
                            UsageStats temp;
                            // Sort by last use, most recent first, dropping launcher entries
                            for (int i = 0; i < usageStatsList.size(); i++) {
                                for (int j = 0; j < usageStatsList.size(); j++) {
                                    // The j + 1 bound stops the pair check at the last index; a
                                    // pair is swapped when the earlier entry was used less
                                    // recently, e.g. last-used times 5, 9 become 9, 5.
                                    if (j + 1 < usageStatsList.size() && usageStatsList.get(j).getLastTimeUsed() < usageStatsList.get(j + 1).getLastTimeUsed()) {
                                        temp = usageStatsList.get(j);
                                        usageStatsList.set(j, usageStatsList.get(j + 1));
                                        usageStatsList.set(j + 1, temp);
                                    }
                                    // Removal shifts the following entries down one index within
                                    // the same pass.
                                    if (usageStatsList.get(j).getPackageName().contains("launcher")) {
                                        usageStatsList.remove(j);
                                    }
                                }
                            }
                        }
                    }

                    // Index 1 is the second most recent app, taken as the one used before the
                    // current one; with fewer than two entries there is none to open.
                    if (usageStatsList == null || usageStatsList.size() < 2) return;
                    String previousPackage = usageStatsList.get(1).getPackageName();
                    Drawable previousIcon = new IconUtils().getAppIcon(previousPackage, getApplicationContext());
                    new IconUtils().toBitmap(previousIcon);
                    ImageView iv = cardLayout.findViewById(R.id.imageView);
                    // One full turn over 600 ms around the pivot point 180, 40 in the view's own
                    // pixel coordinates.
                    RotateAnimation mAnimation = new RotateAnimation(0, 360, 180, 40);
                    mAnimation.setDuration(600);
                    iv.startAnimation(mAnimation);

                    // getLaunchIntentForPackage returns null for a package without a launcher
                    // entry; then nothing is started, but the card icon is still updated.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(previousPackage);
                    if (launchIntent != null) {
                        context.startActivity(launchIntent);
                    }

                    // Index 0 is the app used most recently at query time; its icon replaces the
                    // card image after the launch.
                    String newestPackage = usageStatsList.get(0).getPackageName();
                    Drawable newestIcon = new IconUtils().getAppIcon(newestPackage, getApplicationContext());
                    iv.setImageBitmap(new IconUtils().toBitmap(newestIcon));
                });

            });
        }

        // Returns the default start mode from Service, under which the system may recreate a
        // killed service and call this method again.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // startService.
        return null;
    }


    /**
     * Moves a view by adding the change in raw screen coordinates between successive events to the
     * shared layoutParams; lastX and lastY hold the previous pointer position.
     */
    final class DragTouchListener implements View.OnTouchListener {

        private int lastX;
        private int lastY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    // Pulls x back inside the horizontal range before a drag starts; below -50 it
                    // is set to -40 rather than to the limit itself.
                    if (layoutParams.x < -50) layoutParams.x = -40;
                    int displayWidth = windowManager.getDefaultDisplay().getWidth();
                    if (layoutParams.x > displayWidth - 60) layoutParams.x = displayWidth - 60;
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // The delta is taken from the previous event rather than from the DOWN, e.g.
                    // raw x 300 then 312 gives dx 12.
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    // The bound is tested on x before this event's dx is added, and zeroing dx
                    // keeps a position already past a limit from being pushed further.
                    if (layoutParams.x < -50) {
                        layoutParams.x = -40;
                        dx = 0;
                    }
                    int displayWidth = windowManager.getDefaultDisplay().getWidth();
                    if (layoutParams.x > displayWidth - 60) {
                        layoutParams.x = displayWidth - 60;
                        dx = 0;
                    }
                    // y is treated as an offset from the screen centre: on a 1920-pixel display, y
                    // below -930 is reset to -950 and y above 960 to 960, before dy is added.
                    int displayHeight = windowManager.getDefaultDisplay().getHeight();
                    if (layoutParams.y < -displayHeight / 2 + 30) {
                        layoutParams.y = -displayHeight / 2 + 10;
                    }
                    if (layoutParams.y > displayHeight / 2) {
                        layoutParams.y = displayHeight / 2;
                    }

                    layoutParams.x += dx;
                    layoutParams.y += dy;

                    windowManager.updateViewLayout(view, layoutParams);
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the button's click handling still
            // receives it and its click listener can fire.
            return false;
        }
    }
}
