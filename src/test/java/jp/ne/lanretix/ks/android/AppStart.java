/*
 * Drives sign-in end to end: it fills the login form from system properties, clicks login and
 * starts the activity the login screen requested. It then lays the home screen out at 480x800,
 * prints its visible texts and saves a PNG of it. The server runs only during run and is stopped
 * in finally, even when a step throws. main runs the same test through JUnitCore so it can be
 * started as a program.
 */
package jp.ne.lanretix.ks.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start command: runs the app in its host, Robolectric, against the stand-in server. It
 * launches the launcher activity, signs in as a seeded user, and prints what the home screen
 * shows (and writes target/home.png). Run: see README "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        StandInServer server = StandIn.start(RuntimeEnvironment.getApplication());
        try {
            // setup takes the activity through create, start and resume.
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            // settle follows each step that starts work, before that step's result is read.
            StandIn.settle();
            ((EditText) login.findViewById(R.id.login_id)).setText(System.getProperty("user", "yamada"));
            ((EditText) login.findViewById(R.id.login_pw)).setText(System.getProperty("password", "yamada123"));
            login.findViewById(R.id.login_button).performClick();
            StandIn.settle();
            // The login screen starts a next screen only on success. With no started intent, the
            // error text is printed and the run ends without failing.
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next == null) {
                System.out.println("sign-in failed: " + ((TextView) login.findViewById(R.id.login_error_msg)).getText());
                return;
            }
            // Built from the intent the login screen started, so the home screen receives what
            // login put in it.
            Activity home = Robolectric.buildActivity(CommonHome.class, next).setup().get();
            StandIn.settle();
            System.out.println("== " + home.getClass().getSimpleName());
            View root = home.getWindow().getDecorView();
            // The window is given an exact 480x800 size here, so the bitmap of the same size is
            // drawn from a laid-out tree.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/home.png");
        } finally {
            StandIn.stop(server);
        }
    }

    private static void print(View view) {
        // GONE and INVISIBLE views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code is 0 only when the test passed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
