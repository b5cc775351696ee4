/*
 * Tests the VM list built from the .conf files in the card's APQ folder, choosing and editing a
 * VM, running shell commands through exec, and the options menu. Launch.start and Launch.tap drive
 * the activity and wait for its background threads; started intents and toasts are read back from
 * Robolectric's shadows.
 */
package com.cydalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The VM list, choosing and editing a VM, exec and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class VmTest {

    @Test
    public void listChooseAndEditVms() throws Exception {
        MainActivity activity = Launch.start(true, true);
        Launch.tap(activity, "cancel");
        File home = new File(Environment.getExternalStorageDirectory(), "APQ");
        // An empty .conf file is enough for a VM to appear; the vm tap rebuilds the list, and the
        // names show without the extension.
        assertTrue(new File(home, "two.conf").createNewFile());
        Launch.tap(activity, "vm");
        Spinner sp = activity.findViewById(R.id.sp);
        Set<Object> names = new HashSet<>();
        for (int i = 0; i < sp.getCount(); i++) {
            names.add(sp.getItemAtPosition(i));
        }
        assertEquals(Set.of("kolibri", "two"), names);

        // The set comparison leaves the list order open, so the position of two is looked up
        // before selecting it.
        sp.setSelection(sp.getItemAtPosition(0).equals("two") ? 0 : 1);
        // Settling lets the selection listener run and show its toast.
        Launch.settle();
        assertEquals("您选择了虚拟机“two”", ShadowToast.getTextOfLatestToast());

        Launch.tap(activity, "editvm");
        // Editing opens the selected config as plain text in whatever app handles viewing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(home, "two.conf")), intent.getData());
        assertEquals("text/plain", intent.getType());
    }

    @Test
    public void execShowsTheCommandItsOutputAndItsErrors() {
        MainActivity activity = Launch.start(true, true);
        ((EditText) activity.findViewById(R.id.et_exec)).setText("echo one; echo two; ls /nonexistent");
        Launch.tap(activity, "exec");
        // The console echoes the command after #, then its output, and prefixes each error-stream
        // line with a marker.
        assertTrue(Launch.console(activity).endsWith("#echo one; echo two; ls /nonexistent\none\ntwo\n[错误：] ls: "
                + "cannot access '/nonexistent': No such file or directory\n"));
        ((EditText) activity.findViewById(R.id.et_exec)).setText("timeout 5 seq 1 20000");
        Launch.tap(activity, "exec");
        // The 20000 lines of output must arrive in full and in order, with the console ending on
        // the last line; timeout bounds the command to 5 seconds.
        assertTrue(Launch.console(activity).endsWith("\n19999\n20000\n"));
    }

    @Test
    public void menuShowsAboutOpensTheLinksAndExits() {
        MainActivity activity = Launch.start(true, true);
        Launch.tap(activity, "about");
        assertTrue(Launch.dialog().startsWith("关于APQ:"));
        assertTrue(Launch.dialog().contains("版本：1.0"));
        for (String link : List.of("tieba", "community", "service")) {
            // Each link tap starts a view intent.
            Launch.tap(activity, link);
        }
        for (String url : List.of("http://apq-site.example/apq/fwdt", "http://bbs.apq-site.example",
                "http://tieba.baidu.com/f?kw=%E7%8E%A9%E5%AE%89%E5%8D%93")) {
            // getNextStartedActivity takes the most recently started intent, so the expected
            // addresses are listed in the reverse of the tap order.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // The exit menu item finishes the activity.
        Launch.tap(activity, "exit");
        assertTrue(activity.isFinishing());
    }
}
