/*
 * Resolves the launcher activity through the package manager with a MAIN/LAUNCHER intent limited
 * to the app's own package. It loads that class by name and sets it up with the same intent. After
 * idling the main looper, it draws the activity's decor view into one bitmap, then draws any
 * showing dialog centred on top of it. The native graphics mode is what gives the canvas real
 * pixels.
 */
package com.valvanix.scandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the manifest's launcher activity (its Application first),
 * then prints the title and any dialog, and writes target/launch.png.
 * Run: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Runs work posted during startup, so any dialog shown from it exists before it is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unmeasured window still gets a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            TextView title = decor.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = decor.findViewById(android.R.id.message);
            // Either view can be missing from the dialog, so each is null-checked and printed as
            // empty.
            System.out.println("Dialog: " + (title != null ? title.getText() : "") + "\n" + (message != null ? message.getText() : ""));
            // Shifts the canvas by half the size difference so the dialog is drawn centred over
            // the activity. For example, a 1080-wide bitmap and an 800-wide dialog give an offset
            // of 140.
            canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }
}
