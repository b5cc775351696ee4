/*
 * Tests starting qemu with the run button, the one-step run that also opens a viewer app, and the
 * tap-network scripts, plus the errors a run reports. installed() installs to the data partition
 * and then writes kolibri.conf on the card. Each config passes -pidfile so qemu records its
 * process id in a file that qemuRuns checks and endQemu uses after every test to stop the real
 * host process.
 */
package com.cydalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Run, one-step run and the tap network, with the errors a run reports. */
@RunWith(RobolectricTestRunner.class)
public class RunTest {

    /**
     * The card's APQ folder holds the VM configs even when the binaries sit on the data partition.
     */
    private final File home = new File(Environment.getExternalStorageDirectory(), "APQ");
    /**
     * Handed to qemu through -pidfile, so only a run that actually started qemu creates it.
     */
    private final File pid = new File(home, "qemu.pid");

    /** Started, with the bundled tree installed to the data partition and kolibri.conf holding these lines. */
    private MainActivity installed(String... conf) throws Exception {
        MainActivity activity = Launch.start(true, true);
        Launch.tap(activity, "ok");
        // Overwrites the config copied at start; each argument becomes one line of the file.
        Files.write(new File(home, "kolibri.conf").toPath(), List.of(conf));
        return activity;
    }

    /** Ends the qemu a test started, by its process id. */
    @After
    public void endQemu() throws Exception {
        // The process is destroyed and then awaited for up to 10 s; if it outlives that, orTimeout
        // makes join throw and the test fails rather than leaving qemu behind for the next one.
        if (pid.exists()) {
            long id = Long.parseLong(Files.readString(pid.toPath()).trim());
            ProcessHandle.of(id).ifPresent(p -> {
                p.destroy();
                p.onExit().orTimeout(10, TimeUnit.SECONDS).join();
            });
        }
    }

    private boolean qemuRuns() throws Exception {
        // A pid file left over from a process that has ended gives false, since ProcessHandle.of
        // finds no live process.
        return pid.exists() && ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).isPresent();
    }

    @Test
    public void runStartsQemuWithTheImagePathMadeAbsoluteAndRefusesASecondRun() throws Exception {
        // The first line carries a trailing # comment, and the run is still expected to succeed
        // with it.
        MainActivity activity = installed("-m 32 # 内存", "-vnc 127.0.0.1:1", "-pidfile " + pid, "-fda kolibri.img");
        Launch.tap(activity, "brun");
        // The relative image name is resolved against the card's APQ folder, and each argument is
        // single-quoted in the logged command.
        assertTrue(Launch.console(activity).contains("'-fda' '" + home + "/kolibri.img'"));
        assertTrue(qemuRuns());
        assertTrue(Launch.dialog().startsWith("已运行:"));
        // While the first qemu is still alive, a second run is refused.
        Launch.tap(activity, "brun");
        assertTrue(Launch.dialog().startsWith("已经在运行:"));
    }

    @Test
    public void runWithoutVncTakesSdlAndFailsWithoutAnXServer() throws Exception {
        // With no -vnc line the run takes the SDL display.
        MainActivity activity = installed("-m 32", "-fda kolibri.img", "-display sdl", "-pidfile " + pid);
        Launch.tap(activity, "brun");
        // The logged command exports DISPLAY=:0 before starting the binary; no X server exists
        // here, so qemu fails and no process is left.
        assertTrue(Launch.console(activity).contains("; export DISPLAY=:0; ./'qemu-system-i386' '-m' '32'"));
        assertTrue(Launch.dialog().startsWith("运行出错:"));
        assertFalse(qemuRuns());
    }

    @Test
    public void runReportsConfigErrors() throws Exception {
        MainActivity activity = Launch.start(true, true);
        // Cancelling the install dialog leaves no APQ on either partition, which is the first
        // error a run reports.
        Launch.tap(activity, "cancel");
        Launch.tap(activity, "brun");
        assertTrue(Launch.dialog().startsWith("错误: data分区和SD卡中都不存在APQ"));

        activity = installed("-fda missing.img", "-vnc :1");
        Launch.tap(activity, "brun");
        // Each following case changes the config on the card and runs again; the message names the
        // faulty file or line.
        assertTrue(Launch.dialog().startsWith("错误: \n错误：镜像文件missing.img不存在！"));
        Files.write(new File(home, "kolibri.conf").toPath(), List.of("-hda a:b:c:kolibri.img"));
        Launch.tap(activity, "brun");
        assertTrue(Launch.dialog().startsWith("错误: \n错误：语法错误：-hda a:b:c:kolibri.img"));
        new File(home, "kolibri.conf").delete();
        Launch.tap(activity, "brun");
        assertTrue(Launch.dialog().startsWith("错误: \n错误：配置文件kolibri.conf不存在！"));
        // None of these errors got as far as launching, since the quoted binary name never appears
        // on the console.
        assertFalse(Launch.console(activity).contains("qemu-system-i386'"));

        // a file named APQ on the card leaves the app no config to list
        new ProcessBuilder("rm", "-rf", home.toString()).start().waitFor();
        assertTrue(home.createNewFile());
        // Built directly rather than through Launch.start, so no install dialog is opened and the
        // buttons can be clicked at once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.brun).performClick();
        // The run button reports this through the same path as other config errors, hence the
        // extra newlines that the edit button's message lacks.
        assertEquals("错误: \n错误：未选择虚拟机！\n\n", Launch.dialog());
        activity.findViewById(R.id.editvm).performClick();
        assertEquals("错误: 未选择虚拟机！", Launch.dialog());
        // Restores a folder with an empty config, and settle waits for the background threads this
        // activity started.
        assertTrue(home.delete() && home.mkdir() && new File(home, "kolibri.conf").createNewFile());
        Launch.settle();
    }

    @Test
    public void aConfigWithoutSysRunsTheDefaultQemuAfterOneWithSys() throws Exception {
        // -sys asks for a qemu binary that the bundled tree does not contain, so nothing runs.
        MainActivity activity = installed("-sys x86_64", "-m 32", "-fda kolibri.img", "-vnc 127.0.0.1:1");
        Launch.tap(activity, "brun");
        assertTrue(Launch.console(activity).contains("不存在可运行的APQ！"));
        // Without -sys the run falls back to the default i386 binary, even after a config that
        // asked for another.
        Files.write(new File(home, "kolibri.conf").toPath(), List.of("-m 32", "-fda kolibri.img", "-vnc 127.0.0.1:1",
                "-pidfile " + pid));
        Launch.tap(activity, "brun");
        assertTrue(qemuRuns());
    }

    @Test
    public void oneStepRunOpensTheVncViewer() throws Exception {
        MainActivity activity = installed("-m 32", "-fda kolibri.img", "-vnc 127.0.0.1:1", "-pidfile " + pid);
        // Under Robolectric the viewer activity is only recorded as started, so the console
        // reports that no connection was made.
        Launch.tap(activity, "grun");
        assertTrue(qemuRuns());
        assertEquals(new ComponentName("com.realvnc.viewer.android",
                "com.realvnc.viewer.android.ConnectionChooserActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(Launch.console(activity).endsWith("但未能使用VNC Viewer连接。请安装VNC客户端或使用其它客户端连接。\n\n"));
    }

    @Test
    public void oneStepSdlRunOpensXsdlAndCancelsWhenItDoesNotRun() throws Exception {
        // With no -vnc the one-step run opens the X server app first; finding it not running, it
        // cancels, so qemu never writes its pid file.
        MainActivity activity = installed("-m 32", "-fda kolibri.img", "-pidfile " + pid);
        Launch.tap(activity, "grun");
        assertEquals(new ComponentName("x.org.server", "x.org.server.MainActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(Launch.console(activity).endsWith("XServer XSDL未在运行，取消虚拟机启动！请安装并先打开XServer XSDL，或更改虚拟机配置使用VNC！\n"));
        assertFalse(pid.exists());
    }

    @Test
    public void tapNetworkScriptsRunBeforeQemu() throws Exception {
        // A tap network makes the run execute two scripts, each logged under its own label.
        MainActivity activity = installed("-m 32", "-fda kolibri.img", "-vnc 127.0.0.1:1", "-net nic -net tap",
                "-pidfile " + pid);
        Launch.tap(activity, "brun");
        String console = Launch.console(activity);
        int creatap = console.indexOf("creatap：");
        int tapup = console.indexOf("tapup：");
        // Requires creatap after the start of the console, tapup after it, and the qemu command
        // last.
        assertTrue(creatap > 0 && tapup > creatap && console.indexOf("./'qemu-system-i386'") > tapup);
    }
}
