/*
 * Runs as a JUnit test on Robolectric. The @Before method starts the stub server, and start()
 * finds the launcher activity through the package manager, takes it to resumed and idles the main
 * looper. It then draws the decor view into a bitmap saved as a PNG and walks the view tree,
 * printing the visible text. @After stops the server even when start() throws.
 */
package com.mivorio.dev451595.app411771;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mivorio.dev451595.app411771.stubserver.StubServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, the app's host here: the activity that the manifest marks
 * MAIN/LAUNCHER is taken to resumed, its window is written to target/start.png and the texts it
 * shows are printed. The local stub server (feeds, audio files, the station) runs meanwhile on the
 * port of the stubserver.port setting. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        System.out.println("Stub server on " + server.url("/"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolving the MAIN/LAUNCHER intent reads the manifest, so the test follows whichever
        // activity is marked there rather than a fixed class.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, so the activity is attached
        // to a window.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Work posted to the main looper during setup runs now, before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // createBitmap needs a width and height above zero, so this relies on setup having laid
        // out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + launcher.getName() + "; screenshot: " + out.getPath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and texts print in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
