package com.norriren.usbhostlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the tests read off the screen, and how they drive it. */
final class Screens {

    private Screens() {
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return started;
    }

    /** Lets the list poll once more. */
    static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The text of every label (a TextView but no Button) that a user sees below root, a line each. */
    static String shownText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && !(view instanceof Button)) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The messages of the dialogs shown since the test began that are still open. */
    static List<String> openDialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                messages.add(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    /** Makes an app installed that opens intent, as a browser opens a link. */
    static void installViewerFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "com.example.browser.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
