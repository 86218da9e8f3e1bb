/*
 * A single Robolectric test walks the app from its launcher screen to the user list. It runs
 * against a stub server that serves a temporary copy of the sample data, so the run never changes
 * stubs/data. The server URLs and bound services are set before the first activity is built, since
 * the poster screen uses them at once. Each following screen is built from the intent the previous
 * one started. show prints a screen's title and renders its window into a 1280 by 800 PNG named
 * after the activity class.
 */
package com.ixdanex.finger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app as a user would: the manifest's launcher activity, then each screen it opens, until
 * the user list shows, with the servers' stand-in (stubs/stubserver) serving a copy of stubs/data. Prints each screen's title and leaves a PNG of it in target/screens.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Files.walk lists the root first and each folder before its contents, so every directory
        // is created by its copy before its files are copied in.
        Path sample = Paths.get("stubs/data"), data = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root maps onto the temporary folder itself, which already exists;
                // REPLACE_EXISTING lets that copy succeed because the folder is still empty.
                Files.copy(file, data.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The server is started before the URLs are written, since useStubServer reads each URL
        // from the running server.
        Host.useStubServer(new StubServer(data.toFile()).start(0));
        Host.bindServices();
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launch intent is handed to the poster activity, so it starts with the
        // same intent a user's tap would give.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity poster = Robolectric.buildActivity(StartupPosterActivity.class, intent).setup().get();
        show(poster);
        // The poster screen finishes itself once it has opened the next screen; waiting on that
        // also gives its background work time to end.
        Host.waitFor(poster::isFinishing);
        // The next started intent is the one the poster screen launched, so the list is built
        // exactly as it would open.
        Activity list = Robolectric.buildActivity(UserItemsActivity.class,
                shadowOf(poster).getNextStartedActivity()).setup().get();
        // Half a second of real time lets the list's background loads finish before idling runs
        // their results onto the screen.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        show(list);
    }

    private static void show(Activity activity) throws Exception {
        TextView title = activity.findViewById(R.id.head_title);
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + (title == null ? "" : " \"" + title.getText() + "\""));
        View root = activity.getWindow().getDecorView();
        // Exact measure specs force the window to the bitmap's 1280 by 800 size, since no real
        // display lays it out.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored, so a folder left by an earlier run is reused and its PNGs
        // are overwritten.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
