/*
 * Tests what start-up does with and without an SD card: copying the default VM config onto the
 * card and asking where to install, or asking whether to carry on without a card. Each test builds
 * the phone with Launch.start, which waits for background work, and answers dialogs with
 * Launch.tap.
 */
package com.cydalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start with and without an SD card. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithSdCardCopiesTheDefaultVmAndAsksWhereToInstall() {
        MainActivity activity = Launch.start(true, true);
        // The default VM and its hd folder are copied to the card before any install choice is
        // made.
        File home = new File(Environment.getExternalStorageDirectory(), "APQ");
        assertTrue(new File(home, "kolibri.conf").isFile());
        assertTrue(new File(home, "hd").isDirectory());
        assertEquals("kolibri", ((Spinner) activity.findViewById(R.id.sp)).getSelectedItem());
        assertTrue(Launch.dialog().startsWith("安装APQ:"));
    }

    @Test
    public void startWithoutSdCardTakesTheDataPartitionOnConfirm() {
        MainActivity activity = Launch.start(false, true);
        // Cancelling the install dialog leads to the question about carrying on without a card.
        Launch.tap(activity, "cancel");
        assertTrue(Launch.dialog().startsWith("SD卡不存在，是否继续？:"));
        Launch.tap(activity, "ok");
        // Confirming puts the VM config on the data partition, and the app stays open.
        assertTrue(new File(activity.getFilesDir(), "APQ/kolibri.conf").isFile());
        assertEquals("kolibri", ((Spinner) activity.findViewById(R.id.sp)).getSelectedItem());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startWithoutSdCardLeavesOnExit() {
        MainActivity activity = Launch.start(false, true);
        // Cancelling the install dialog and then the card question closes the app.
        Launch.tap(activity, "cancel");
        Launch.tap(activity, "cancel");
        assertTrue(activity.isFinishing());
    }
}
