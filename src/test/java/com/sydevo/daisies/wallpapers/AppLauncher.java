/*
 * Runs the app the way a launcher would. It finds the MAIN/LAUNCHER activity from the manifest,
 * waits for every visible thumbnail and saves index.png. Then it taps the first cell, builds the
 * activity that the tap asked for, waits for its photo and saves viewer.png. Native graphics mode
 * makes draw() render real pixels, and the qualifiers fix the screen at 720 × 1280 px.
 */
package com.sydevo.daisies.wallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, from the manifest's MAIN/LAUNCHER activity, and writes its
 * screens to target/screens/. Run it with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to this app's package, and the first match is taken.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> indexClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity index = Robolectric.buildActivity(indexClass, launcher).setup().get();

        RecyclerView recycler = index.findViewById(R.id.recycler);
        // Only children already laid out are checked, which means the cells on screen.
        Screens.waitFor(() -> {
            for (int i = 0; i < recycler.getChildCount(); i++) {
                if (((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        write(index, "index.png");

        recycler.getChildAt(0).performClick();
        // Robolectric records the intent instead of starting it, so the next screen is built here
        // from that same intent.
        Intent next = shadowOf(index).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Screens.waitFor(() -> ((ImageView) viewer.findViewById(R.id.photo)).getDrawable() != null);
        write(viewer, "viewer.png");
    }

    private static void write(Activity activity, String name) throws Exception {
        // Runs pending layout and drawing posts, so the decor has its final size and content.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project root.
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
