package com.minoto.tripr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minoto.tripr.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.BackendServer;

/**
 * Starts the program in its host: the backend stand-in, then the app's launcher (TriprApplication,
 * then MainActivity) in Robolectric. It shows what the login screen holds, signs in as the user
 * whose Facebook token is given (system property start.token, else fb-alice of the bundled data), and
 * shows the screen that follows. Each screen's visible texts are printed and its picture is saved
 * under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static BackendServer server;

    /** Before the app starts, since Backend reads its URL setting once. */
    @BeforeClass
    public static void startBackend() throws Exception {
        server = BackendServer.start(Integer.getInteger("start.port", 0), System.getProperty("start.data"));
        server.pointAppHere(System.getProperty("start.token", "fb-alice"));
    }

    @Test
    public void start() throws Exception {
        try {
            Activity login = Robolectric.buildActivity(MainActivity.class).setup().get();
            show("login", login);
            View loginButton = login.findViewById(R.id.logInButton);
            loginButton.performClick();
            Activity next = waitForNextActivity(login);
            show("after-login", next == null ? login : next);
        } finally {
            server.stop();
        }
    }

    /** Lets the backend answer, then returns the activity the app started, or null. */
    private Activity waitForNextActivity(Activity from) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.content.Intent started = shadowOf(from).peekNextStartedActivity();
            if (started != null) {
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity next = Robolectric.buildActivity(screen, started).setup().get();
                for (int j = 0; j < 30; j++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("=== " + name + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file.getAbsolutePath() + ")");
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
