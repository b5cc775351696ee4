package com.cydalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, playing the phone and its user:
 * mvn -q test -Dtest=Launch [-Dtaps=a,b,...] [-Dcmd="..."]
 * A tap is the R.id name of a view on screen or of a menu item, or ok, neutral or cancel for a button of the
 * dialog on screen; -Dcmd is typed into et_exec before the exec button is tapped. The tests start the app here too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** A phone with or without its SD card, with ample free space on the data partition and the card or with none. */
    static MainActivity start(boolean sdCard, boolean space) {
        ShadowEnvironment.setExternalStorageState(sdCard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        if (space) {
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Waits until the app's own background threads have ended (at most 120 s), idling the main looper. */
    static void settle() {
        long end = System.currentTimeMillis() + 120_000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.isAlive() && thread.getClass().getName().startsWith("com.cydalio");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(MainActivity activity, String name) {
        int button = name.equals("ok") ? DialogInterface.BUTTON_POSITIVE
                : name.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL
                : name.equals("cancel") ? DialogInterface.BUTTON_NEGATIVE : 0;
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (button != 0) {
            top().getButton(button).performClick();
        } else if (activity.findViewById(id) != null) {
            activity.findViewById(id).performClick();
        } else if (id != 0) {
            shadowOf(activity).clickMenuItem(id);
        } else {
            throw new IllegalArgumentException("no view, menu item or dialog button named " + name);
        }
        settle();
    }

    static String console(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.sc)).getText().toString();
    }

    /** The dialog on top of the screen, or null. */
    static AlertDialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** The dialog on top of the screen as "title: message", or null. */
    static String dialog() {
        AlertDialog dialog = top();
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private static void show(MainActivity activity, String step) {
        System.out.println("===== " + step);
        System.out.println("console:\n" + console(activity));
        Spinner sp = activity.findViewById(R.id.sp);
        StringBuilder items = new StringBuilder();
        for (int i = 0; sp.getAdapter() != null && i < sp.getAdapter().getCount(); i++) {
            items.append(' ').append(sp.getAdapter().getItem(i));
        }
        System.out.println("spinner:" + items);
        System.out.println("dialog: " + dialog());
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        System.out.println("started intent: " + (intent == null ? null : intent.getAction() + " " + intent.getData()
                + " " + intent.getType() + " " + intent.getComponent()));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finishing: " + activity.isFinishing());
    }

    @Test
    public void launch() {
        MainActivity activity = start(true, true);
        show(activity, "start");
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            if (name.equals("exec")) {
                ((EditText) activity.findViewById(R.id.et_exec)).setText(System.getProperty("cmd", ""));
            }
            tap(activity, name);
            show(activity, name);
        }
    }
}
