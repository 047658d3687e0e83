/*
 * Runs the app from system properties as a single Robolectric test and prints a text report after
 * each stage. run() builds the Intent from extra.* properties, starts the chosen activity out of
 * touch mode and steps the clock until the homepage is ready. It then sends each listed key
 * through the window, advances the clock, and can save the window as a PNG. report() prints the
 * startup cover, the current page, the custom dialog layer, shown Android dialogs and any toasts
 * not yet printed. mToasts keeps the count already printed between calls, so each toast appears
 * once.
 */
package org.chromium.caster_receiver_apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import cn.tvapp88888888.ximalayafm.R;

/**
 * Starts the app the way its host would, under Robolectric (see README): an Intent from -D options,
 * the main looper run, remote-control keys delivered, and a print of what the screen shows.
 * Options: -Dapp=CustomApp|CustomLauncher, -Dextra.NAME=VALUE (Intent extras, e.g.
 * -Dextra.homepage.url=..., -Dextra.seldanix.start_from=...), -Dkeys=BACK,DPAD_CENTER,
 * -Dwait=MS (clock advanced after the keys), -Dpng=FILE (the window as a PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class AppLauncher {
    private final Looper mLooper = Looper.getMainLooper();
    private int mToasts = 0;

    @Test
    public void run() throws Exception {
        // Any value of app other than CustomLauncher, no value included, picks the CustomApp
        // activity.
        Class<? extends TvMainActivity> cls = "CustomLauncher".equals(System.getProperty("app"))
                ? org.chromium.caster_receiver_apk.CustomLauncher.TvMainActivityCustom.class
                : org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (!name.startsWith("extra.")) continue;
            String value = System.getProperty(name);
            // Only exactly "true" or "false" become boolean extras; every other value, numbers
            // included, stays a string, so -Dextra.x=1 gives the string "1".
            if ("true".equals(value) || "false".equals(value)) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(name, value);
            }
        }
        // A TV has no touch screen: the window starts out of touch mode, so focus follows the remote.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        // setup() takes the activity through create, start and resume before the readiness loop.
        TvMainActivity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The homepage is ready when the startup cover has closed; at most 30 s on the clock.
        for (int ms = 0; ms < 30000 && !activity.isActivityReadyToUse(); ms += 100) {
            shadowOf(mLooper).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        report(activity, "started" + (activity.isActivityReadyToUse() ? "" : " (homepage NOT ready after 30 s)"));

        // Keys go in as a device delivers them: through the window (focus moves on arrows), which has focus.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        String keys = System.getProperty("keys", "");
        for (String key : keys.split(",")) {
            if (key.trim().isEmpty()) continue;
            // The key name is looked up as a KeyEvent field, so DPAD_CENTER becomes
            // KEYCODE_DPAD_CENTER. An unknown name throws NoSuchFieldException and ends the run.
            int code = KeyEvent.class.getField("KEYCODE_" + key.trim()).getInt(null);
            root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            // The looper runs after both the down and the up, so whatever each half posted has run
            // before the report.
            shadowOf(mLooper).idle();
            root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(mLooper).idle();
            report(activity, "key " + key.trim());
        }

        // The clock moves in steps of at most 1 s and stops once the app is exiting: it ends its
        // process 1.5 s after an exit is confirmed.
        long wait = Long.parseLong(System.getProperty("wait", "0")), waited = 0;
        while (waited < wait && !activity.isFinishing()) {
            // For example, wait=2500 steps 1000, 1000, then 500. If the activity starts finishing,
            // the loop stops early and waited shows how far the clock got.
            long step = Math.min(1000, wait - waited);
            shadowOf(mLooper).idleFor(Duration.ofMillis(step));
            waited += step;
        }
        if (wait > 0) report(activity, "after " + waited + " ms");

        String png = System.getProperty("png");
        if (png != null) {
            View window = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size, and native graphics mode lets draw produce real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window saved to " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }
    }

    private void report(TvMainActivity activity, String step) {
        StringBuilder sb = new StringBuilder("== " + step + "\n");
        if (activity.isFinishing()) sb.append("activity: finishing (app exits)\n");
        View cover = activity.findViewById(R.id.startup_screen);
        sb.append("startup cover: ").append(cover != null && cover.isShown() ? "shown" : "gone").append('\n');
        String url = null;
        // Any runtime exception while reading the URL is printed in parentheses in place of the
        // page, so the report still completes.
        try {
            url = activity.getRuntimeProxy().getNavigation().getCurrentUrl();
        } catch (RuntimeException e) {
            url = "(" + e + ")";
        }
        sb.append("page: ").append(url).append('\n');
        ViewGroup layer = activity.findViewById(cn.seldanix.base.R.id.custom_dialog_layer);
        // Prints only shown children, and nothing at all when the layer is missing or hidden.
        for (int i = 0; layer != null && layer.isShown() && i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i).isShown()) sb.append("dialog:").append(texts(layer.getChildAt(i))).append('\n');
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are printed.
            if (!d.isShowing()) continue;
            sb.append("android dialog:");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                // An empty or missing title is left out. The message is always printed, and a null
                // one prints as null.
                if (s.getTitle() != null && s.getTitle().length() > 0) sb.append(" \"").append(s.getTitle()).append('"');
                sb.append(" \"").append(s.getMessage()).append('"');
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.isShown()) sb.append(" [").append(b.getText()).append(']');
                }
            } else {
                sb.append(texts(d.getWindow().getDecorView()));
            }
            sb.append('\n');
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            // The toast text is read by reflection from the shadow's private text field.
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text");
            sb.append("toast: \"").append(text).append("\"\n");
        }
        System.out.print(sb);
    }

    /** The visible texts under a view: buttons as [text], the focused one marked with *. */
    private static String texts(View v) {
        // A hidden view adds nothing, and neither do its descendants.
        if (!v.isShown()) return "";
        // Button is tested before TextView, because a Button is also a TextView and would
        // otherwise print as a quoted text.
        if (v instanceof Button) return " [" + ((Button) v).getText() + (v.isFocused() ? "*" : "") + "]";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are dropped; any other text is quoted with a leading space.
            return t.length() == 0 ? "" : " \"" + t + "\"";
        }
        String s = "";
        // A view that is not a group ends the loop at once and gives an empty string. A group
        // joins its children's texts in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }
}
