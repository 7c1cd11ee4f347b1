/*
 * Runs the whole app on Robolectric for watching rather than asserting. start() points the app at
 * the stub server, starts the manifest's providers and the launcher activity, then steps through
 * the run one second at a time, following each newly started activity. The current activity is the
 * only state the loop carries. show prints it as "left" when a new one replaces it and as "now" at
 * the end, so each screen is shown as the loop leaves it.
 */
package com.belmemex.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dralarex.shadowsocks.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import apistub.ApiStubServer;

/**
 * The program's start, with Robolectric as its host: starts the replacement API server of stubs/
 * on the app's api_host setting, then does what Android does — the Application is created, the
 * launcher activity is resolved from the manifest and started, each activity the app starts is
 * started in turn, and the main looper runs (its delayed jumps included) — and prints what each
 * screen shows: the texts of its visible views, and a PNG of it under target/screens/.
 * Run by the README's start command; the seconds to run are -Dstart.seconds (default 40; each is a second of the clock and of the main looper).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the port of api_host is used: the stub listens on it, so the app's requests reach
        // the stub unchanged.
        URI host = URI.create(app.getString(R.string.api_host));
        ApiStubServer server = ApiStubServer.start(host.getPort());
        System.setProperty("sls.endpoint", server.slsEndpoint());
        System.setProperty("oss.endpoint", server.ossEndpoint());
        // Child processes are run from the stub binaries instead of the app's own executable
        // directory.
        Constants.Path.EXE = new File("stubs/bin").getAbsolutePath();
        // The finally block stops the stub server even when a start fails.
        try {
            startProviders(app);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The first launcher match is used. A manifest without one makes get(0) throw and ends
            // the run.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            launcher.setClassName(app, found.get(0).activityInfo.name);
            Activity current = start(launcher);
            int seconds = Integer.getInteger("start.seconds", 40);
            for (int s = 0; s < seconds; s++) {
                // Each step runs what falls due on the main looper within one second of its clock.
                // The real one-second sleep lets background threads keep pace with it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(1000);
                // Activities started through the application are checked first, then those started
                // by the current screen.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null && current != null) {
                    next = shadowOf(current).getNextStartedActivity();
                }
                // An intent without a component, such as a chooser, is not followed.
                if (next != null && next.getComponent() != null) {
                    show(current, "left");
                    current = start(next);
                }
            }
            show(current, "now");
        } finally {
            server.stop();
        }
    }

    /**
     * Android starts the manifest's content providers with the app; Robolectric leaves it to the
     * host.
     */
    @SuppressWarnings("unchecked")
    static void startProviders(Application app) throws Exception {
        // GET_PROVIDERS fills the providers array, which is null when the manifest declares none.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo provider : info.providers) {
            // Each provider is created and registered under its authority before any activity can
            // query it.
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component, so a started activity outside the app's
        // classes throws here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== start " + cls.getSimpleName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void show(Activity activity, String when) throws Exception {
        if (activity == null) {
            return;
        }
        System.out.println("== screen (" + when + ") " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " [finishing]" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root, "  ");
        // Only the most recently shown dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog " + dialog.getClass().getSimpleName());
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        // A root that was never laid out has no size and gets no picture. Each activity class
        // writes to one file named after it, so a later visit overwrites an earlier picture.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File png = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png.getPath());
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is not visible is skipped with all its children, so hidden texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
