/*
 * Tests installing the bundled qemu tree from the start-up dialog and from the setup and SD
 * buttons. Each test builds a phone with Launch.start; with a card present the install dialog
 * comes up at once, so tests that use the buttons first tap cancel on it. Launch.tap waits for the
 * app's background threads, so the asserts see the copied files and the dialog shown afterwards.
 */
package com.cydalio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installing from the start dialog, and the data-partition and SD buttons. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /**
     * Where the SD install puts the emulator binary; its presence on the card is how these tests
     * tell that an install landed there.
     */
    private static File sdBin() {
        return new File(Environment.getExternalStorageDirectory(), "APQ/bin/qemu-system-i386");
    }

    /**
     * The same binary under the app's private files directory, which is where the data-partition
     * install writes it.
     */
    private static File dataBin(MainActivity activity) {
        return new File(activity.getFilesDir(), "APQ/bin/qemu-system-i386");
    }

    @Test
    public void startDialogInstallsToTheDataPartition() {
        // A card and free space bring up the install dialog, and its positive button picks the
        // data partition.
        MainActivity activity = Launch.start(true, true);
        Launch.tap(activity, "ok");
        assertTrue(dataBin(activity).canRead());
        assertTrue(Launch.console(activity).contains("复制APQ/bin/qemu-system-i386成功。"));
        // Launch.dialog joins title and message with ": ", so this prefix checks the title, the
        // message and the target directory together.
        assertTrue(Launch.dialog().startsWith("提示: \nAPQ安装到" + activity.getFilesDir() + "成功。"));
    }

    @Test
    public void startDialogInstallsToTheSdCardOrCancels() {
        MainActivity activity = Launch.start(true, true);
        Launch.tap(activity, "cancel");
        // Cancelling copies nothing, so neither install location may hold the binary.
        assertFalse(sdBin().exists() || dataBin(activity).exists());
        // A new activity is needed because the first dialog was cancelled; its neutral button
        // installs to the card.
        activity = Launch.start(true, true);
        Launch.tap(activity, "neutral");
        assertTrue(sdBin().canRead());
        assertTrue(Launch.dialog().contains("成功"));
    }

    @Test
    public void dataButtonInstallsThenUninstalls() {
        MainActivity activity = Launch.start(true, true);
        Launch.tap(activity, "cancel");
        // Before an install, the setup button asks to confirm installing.
        Launch.tap(activity, "setup");
        assertTrue(Launch.dialog().startsWith("确认安装:"));
        Launch.tap(activity, "ok");
        assertTrue(dataBin(activity).canRead());
        // Once installed, the same button offers to uninstall instead, so one button toggles by
        // install state.
        Launch.tap(activity, "setup");
        assertTrue(Launch.dialog().startsWith("确认卸载:"));
        Launch.tap(activity, "ok");
        // Uninstalling deletes the whole APQ tree on the data partition, not just the binary.
        assertFalse(new File(activity.getFilesDir(), "APQ").exists());
        assertTrue(Launch.console(activity).endsWith("卸载成功！\n"));
    }

    @Test
    public void sdButtonInstallsThenUninstallsKeepingTheConfigs() {
        MainActivity activity = Launch.start(true, true);
        Launch.tap(activity, "cancel");
        Launch.tap(activity, "SD");
        Launch.tap(activity, "ok");
        assertTrue(sdBin().canRead());
        Launch.tap(activity, "SD");
        assertTrue(Launch.dialog().startsWith("确认卸载:"));
        Launch.tap(activity, "ok");
        // Only the installed files go; the card's APQ folder also holds the VM configs copied at
        // start, and kolibri.conf must survive.
        assertFalse(sdBin().getParentFile().exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "APQ/kolibri.conf").exists());
        assertTrue(Launch.console(activity).endsWith("卸载成功！\n"));
    }

    @Test
    public void buttonsRefuseToInstallWithoutSpace() {
        // With space false no free-space stats are registered, so both buttons see too little
        // room.
        MainActivity activity = Launch.start(true, false);
        Launch.tap(activity, "cancel");
        Launch.tap(activity, "setup");
        assertTrue(Launch.dialog().startsWith("空间不足:"));
        Launch.tap(activity, "SD");
        assertTrue(Launch.dialog().startsWith("SD卡空间不足:"));
        // Neither refusal may have copied anything.
        assertFalse(sdBin().exists() || dataBin(activity).exists());
    }

    @Test
    public void sdButtonWithoutSdCardAsksForOne() {
        MainActivity activity = Launch.start(false, true);
        // Without a card, cancelling the install dialog raises a continue-without-card question,
        // and ok keeps the app open.
        Launch.tap(activity, "cancel");
        Launch.tap(activity, "ok");
        Launch.tap(activity, "SD");
        assertTrue(Launch.dialog().startsWith("SD卡不存在: 请插入SD卡！"));
    }
}
