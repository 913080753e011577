/*
 * Runs the program as a child JVM started from a private copy of the compiled classes, so jobs
 * that call System.exit or end processes take down only the child. The tests check those jobs
 * through the child's HTTP API on port 8088. The child's web traffic goes through the cloud stub
 * set as its proxy, and its output goes to out.log in its folder. Each test starts its own child,
 * and stopProgram kills it afterward. Two tests use no child: one runs the launcher against a fake
 * bundled JDK, and one opens the update window in this JVM.
 */
package com.sydara;

import static com.sydara.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydara.core.StartUtil;
import com.sydara.core.Startup;
import com.sydara.utils.CoursewareCheckUpdate;
import com.sydara.utils.ImageViewer;
import com.sydara.utils.KillServerUtil;
import com.sydara.utils.NetUtil;
import com.sydara.utils.Settings;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.graphics.Point;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that end the program's process, on the program started in a child JVM; and the window. */
public class ChildProcessTest {

    /**
     * The parent of every test's temporary folders, created once for the class.
     */
    static File tmp;
    File app;
    Process program;
    /**
     * The PATH given to each child. A test can change it before the next start.
     */
    String path = System.getenv("PATH");

    // the child's main: Startup, with the heartbeat timeout given
    public static void main(String[] args) {
        // Set before Startup.main runs, so the child's code reads the value passed in args[0].
        Settings.HEARTBEAT_TIMEOUT = Long.parseLong(args[0]);
        Startup.main(args);
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        tmp = Files.createTempDirectory("sydara").toFile();
        Fixture.startCloud();
    }

    // the program in a child JVM, from a copy of its classes: the copy's folder is the program's folder
    void startProgram(long heartbeatTimeout) throws Exception {
        // Each start gets a new folder, so databases and res files from earlier starts are not
        // shared.
        app = Files.createTempDirectory(tmp.toPath(), "app").toFile();
        new File(app, Settings.RES_PATH).mkdirs();
        File classes = new File("target/classes").getAbsoluteFile();
        Fixture.copy(classes.toPath(), new File(app, "classes").toPath());
        // Swapping target/classes for the copy keeps every library entry, while the program's
        // classes load from app/classes.
        String classPath = System.getProperty("java.class.path").replace(classes.getPath(), new File(app, "classes").getPath());
        // The proxy flags point the child at the cloud stub, in the same way Fixture.startCloud
        // points this JVM.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + Fixture.cloudPort, ChildProcessTest.class.getName(), String.valueOf(heartbeatTimeout));
        // builder.environment starts as a copy of this JVM's environment, and only PATH is
        // replaced.
        builder.environment().put("PATH", path);
        program = builder.redirectErrorStream(true).redirectOutput(new File(app, "out.log")).start();
        // Waits until something accepts connections on 8088, for up to Fixture.await's 20 seconds.
        await("the program", () -> NetUtil.isLocalPortUsing(8088));
    }

    @After
    public void stopProgram() throws Exception {
        if (program != null) {
            // Waiting for the exit means the next start cannot find the old child still holding
            // 8088.
            program.destroyForcibly().waitFor();
        }
    }

    @Test
    public void theWatchdogPushesTheLogsToTheCollector() throws Exception {
        startProgram(Settings.HEARTBEAT_TIMEOUT);
        Fixture.api("addonLineTimeRecord", "type", "5", "menuId", "300", "uid", "u11");
        await("the pushed log", () -> Fixture.cloud.clientLogs.toString().contains("\"uid\":\"u11\""));
        // Points this JVM's PROJECT_PATH at the child's folder, so Fixture.rows reads the child's
        // log.db.
        Settings.PROJECT_PATH = app.getPath();
        // Done once the pushed row is gone from the child's log table.
        await("the log's removal", () -> Fixture.rows("log.db", "SELECT data FROM user_record_log").isEmpty());
    }

    @Test
    public void theWatchdogCleansUpAndEndsTheProgramWhenTheHeartbeatsStop() throws Exception {
        // A 2-second heartbeat timeout keeps the wait for the exit short.
        startProgram(2000);
        Files.copy(new File(Fixture.cloudData, "packages/1-3/2-3-1-1.zip").toPath(), new File(app, "res/2-3-1-1.zip").toPath());
        // The first read of a part's data unpacks its package into a folder of the same name.
        Fixture.api("getFlashData", "bookId", "1", "levelId", "3", "lessonId", "1", "partId", "1", "dataName", "wordList");
        assertTrue(new File(app, "res/2-3-1-1").isDirectory());
        // The watchdog acts only after LAST_HEARTBEAT_TIME is set. With no call after this one,
        // the child is expected to exit once 2 seconds pass.
        Fixture.api("testWindowStatus");
        assertTrue(program.waitFor(20, TimeUnit.SECONDS));
        // The unpacked folder was listed for deletion at exit and is gone, while the downloaded
        // zip is kept.
        assertFalse(new File(app, "res/2-3-1-1").exists());
        assertTrue(new File(app, "res/2-3-1-1.zip").exists());
    }

    @Test
    public void isInstallEndsTheServer() throws Exception {
        startProgram(Settings.HEARTBEAT_TIMEOUT);
        // Status 0 is answered before the child's process ends.
        assertEquals(0, Fixture.api("isInstall").getInt("status"));
        assertTrue(program.waitFor(20, TimeUnit.SECONDS));
    }

    @Test
    public void killServerUtilFreesThePortAndSparesItsOwnProcess() throws Exception {
        startProgram(Settings.HEARTBEAT_TIMEOUT);
        // Holding a connection from this JVM puts it among the processes using 8088. Its own pid
        // is passed as the one to leave alone, and this JVM has to survive the call.
        try (Socket own = new Socket("127.0.0.1", 8088)) {
            // RuntimeMXBean's name has the form pid@host, for example 12345@box.
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            KillServerUtil.killPort(new String[] { "8088" }, pid);
            assertTrue(program.waitFor(20, TimeUnit.SECONDS));
        }
        // a second start frees the port through Debian's own lsof, whose DEVICE column is a number
        startProgram(Settings.HEARTBEAT_TIMEOUT);
        // Since 8088 is already held, the next startProgram's wait passes at once. The assertion
        // after it is what shows the new child ended this one.
        Process first = program;
        // Without stubs/bin on PATH, the next child finds its commands in the system folders.
        path = path.replace(new File("stubs/bin").getAbsolutePath() + ":", "");
        try {
            startProgram(Settings.HEARTBEAT_TIMEOUT);
            assertTrue(first.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // The first child is killed even when the assertion fails, because stopProgram ends
            // only the latest one.
            first.destroyForcibly().waitFor();
        }
    }

    @Test
    public void startUtilStartsStartJarWithTheBundledJdk() throws Exception {
        // Lays out an app bundle: the launcher's classes under Contents/Java/classes, a fake java
        // under Contents/PlugIns, and start.jar expected at Contents.
        File contents = new File(Files.createTempDirectory(tmp.toPath(), "bundle").toFile(), "X.app/Contents");
        File classes = new File(contents, "Java/classes");
        Fixture.copy(new File("target/classes/com/sydara/core").toPath(), new File(classes, "com/sydara/core").toPath());
        // the bundled JDK's java: a script writing the arguments it was given
        File java = new File(contents, "PlugIns/jdk1.8.0_122.jdk/Contents/Home/jre/bin/java");
        File args = new File(contents, "args");
        java.getParentFile().mkdirs();
        // The script writes to a .tmp file and renames it, so await never reads a half-written
        // args file.
        Files.writeString(java.toPath(), "#!/bin/sh\necho \"$@\" > " + args.getPath() + ".tmp && mv " + args.getPath() + ".tmp " + args.getPath() + "\n");
        java.setExecutable(true);
        // Only com/sydara/core is on this class path, so StartUtil has to run with those classes
        // alone.
        Process launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes.getPath(),
                StartUtil.class.getName()).start();
        assertTrue(launcher.waitFor(20, TimeUnit.SECONDS));
        await("the bundled JDK's java", args::exists);
        // The script echoes its arguments on one line: -jar, -XstartOnFirstThread, then
        // start.jar's path.
        String[] given = Files.readString(args.toPath()).trim().split(" ");
        assertEquals(List.of("-jar", "-XstartOnFirstThread"), List.of(given[0], given[1]));
        assertEquals(new File(contents, "start.jar"), new File(given[2]));
    }

    @Test
    public void checkUpdateWindowShowsTheLoadingPicture() throws Exception {
        // Restores the folder computed from the class location, which
        // theWatchdogPushesTheLogsToTheCollector changes in this JVM.
        Settings.PROJECT_PATH = Startup.getFilePath();
        // The window is built on the ui thread, which keeps running until closeUpdateView, as the
        // join below checks.
        Thread ui = new Thread(CoursewareCheckUpdate::new);
        ui.start();
        await("the window", () -> CoursewareCheckUpdate.shell != null);
        Point[] size = new Point[1];
        await("the picture", () -> {
            // Widgets may be read only on the display's thread, so the size is fetched through
            // syncExec into a one-element array.
            CoursewareCheckUpdate.display.syncExec(() -> size[0] = CoursewareCheckUpdate.shell.isVisible()
                    ? ((ImageViewer) CoursewareCheckUpdate.shell.getChildren()[0]).getSize() : null);
            return size[0] != null;
        });
        assertEquals(List.of(300, 201), List.of(size[0].x, size[0].y));
        CoursewareCheckUpdate.closeUpdateView(false);
        ui.join(10000);
        assertFalse(ui.isAlive());
    }
}
