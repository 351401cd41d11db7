/*
 * Shows two buttons. The first checks usage-stats access and, from M on, overlay permission, and
 * opens the matching system settings screen for whichever is missing; otherwise it shows a toast
 * saying access is on. The second scans up to 30 running services for the lastworklist class name
 * and starts that service only when no match is found. Neither handler keeps state, so each click
 * queries the system again and reflects any change the user made in settings.
 */
package project.radua.lastwork;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button button = findViewById(R.id.button);
        Button controlButton = findViewById(R.id.button2);

        button.setOnClickListener(v -> {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int mode;
                AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                // checkOpNoThrow is only called above KITKAT; on KITKAT itself mode is forced to
                // MODE_ALLOWED, so access counts as granted there.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                            MainActivity.this.getPackageName());
                } else {
                    mode = AppOpsManager.MODE_ALLOWED;
                }
                // Any mode other than MODE_ALLOWED, such as MODE_IGNORED or MODE_DEFAULT, counts
                // as not granted and sends the user to the usage access screen.
                boolean granted = mode == AppOpsManager.MODE_ALLOWED;

                if (!granted) {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    Toast.makeText(this, "请打开应用统计权限", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "应用统计权限已打开", Toast.LENGTH_SHORT).show();
                }
            }

            // This check runs in the same click after the usage check, so on M and above both
            // settings screens can be launched one after the other.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(MainActivity.this)) {
                    Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    Toast.makeText(this, "需要取得权限以使用悬浮窗", Toast.LENGTH_SHORT).show();
                    startActivity(overlayIntent);
                } else {
                    Toast.makeText(this, "悬浮窗权限已打开", Toast.LENGTH_SHORT).show();

                }
            }
        });

        controlButton.setOnClickListener(v -> {
            // Must equal the service's fully qualified class name, or the scan below never matches
            // and a start is sent on every click.
            final String className = "project.radua.lastwork.lastworklist";
            boolean isSeviceRunning = false;
            if (!TextUtils.isEmpty(className)) {
                ActivityManager am = (ActivityManager) getApplicationContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // Only the first 30 running services are returned; a service outside that slice is
                // treated as not running.
                List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(30);
                for (int i = 0; i < serviceList.size(); i++) {
                    if (serviceList.get(i).service.getClassName()
                            .equals(className)) {
                        isSeviceRunning = true;
                        break;
                    }
                }
            }

            if (!isSeviceRunning) {
                // A start reaches the service's onStartCommand, which is where the overlay is
                // added.
                this.startService(new Intent(MainActivity.this, lastworklist.class));
            }
        });
    }
}
