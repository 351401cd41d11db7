package project.radua.lastwork;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Gets an installed app's icon and turns an icon into a bitmap for an ImageView.
 */
public class IconUtils {

    /**
     * A package that is not installed gets the system's default activity icon instead of an
     * exception.
     */
    public Drawable getAppIcon(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is no longer installed gets the system's default icon.
            return packageManager.getDefaultActivityIcon();
        }
    }

    /** Draws the drawable at its intrinsic size: launcher icons are often not BitmapDrawables. */
    public Bitmap toBitmap(Drawable drawable) {
        // The drawable needs a positive intrinsic width and height, because createBitmap rejects a
        // size of zero or less.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before drawing, or the drawable paints nothing onto the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
