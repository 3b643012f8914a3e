/*
 * Runs WbApplet inside an AppletHost against a local station server. The server is started once
 * for the class on a free port, with a copy of the built station folder and the user caching mode,
 * and user.home points to a temp folder. One test follows the full life cycle: start from a
 * separate thread group, wait for the shell to replace the progress indicator, drive its address,
 * target and open controls, then stop. The other points at a closed port and checks that the boot
 * fails with the indicator still shown. Output is captured, and each check searches it from a mark
 * taken just before its step.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WbApplet hosted by the applet host example, against the station stand-in in user caching mode.
 */
class WbAppletTest
{
  @TempDir
  static Path home;
  static StringBuffer out;
  static String base;

  @BeforeAll
  static void start() throws Exception
  {
    // Set before anything reads it, so the boot's cache folders are made inside the temp folder.
    System.setProperty("user.home", home.toString());
    out = TestSupport.captureOut();
    // Port 0 lets the server pick a free port, and the real port is read back to build the base
    // URL.
    base = "http://127.0.0.1:" + StationStandIn.start(0, TestSupport.copyStation(home), "user").getAddress().getPort() + "/";
  }

  @Test
  void appletLifecycleBootsAndStopsItsShell() throws Exception
  {
    AtomicReference<String> bootGroup = new AtomicReference<>();
    AppletHost host = new AppletHost(new URL(base), new URL(base + "index.html"))
    {
      public void showStatus(String status)
      {
        super.showStatus(status);
        // The thread group is read on the thread that reports the shell started, which tells the
        // assertion below where the boot ran.
        if (status.startsWith("Shell started"))
          bootGroup.set(Thread.currentThread().getThreadGroup().getName());
      }
    };
    host.parameters.put("shell", "workbench:NiagaraWbWebStartShell");
    WbApplet applet = new WbApplet();

    // A plug-in starts the applet from a thread group of its own, below "main".
    Thread appletThread = new Thread(new ThreadGroup("applet"), () -> host.start(applet));
    appletThread.start();
    // Joining only waits for start to return; the boot keeps going in the background, hence the
    // polling that follows.
    appletThread.join();
    ProgressIndicator progress = (ProgressIndicator)applet.getProgressComponent();
    assertNotNull(progress);
    // The shell has shown once a component named shell exists and the progress indicator has been
    // taken off the applet.
    TestSupport.waitFor("the shell", () -> TestSupport.find(applet, "shell") != null && progress.getParent() == null);
    TestSupport.waitFor("the shell started", () -> bootGroup.get() != null);
    // The boot ran in the main group, not in the applet group the host was started from.
    assertEquals("main", bootGroup.get());
    assertNotNull(TestSupport.label(applet, "Shell: workbench:NiagaraWbWebStartShell"));
    assertTrue(new File(home.toFile(), "niagara/wbapplet/.sharedModuleCache/baja-1.jar").exists());

    SwingUtilities.invokeAndWait(() ->
    {
      ((JTextField)TestSupport.find(applet, "address")).setText(base + "plain.html");
      ((JButton)TestSupport.find(applet, "open")).doClick();
      ((JTextField)TestSupport.find(applet, "target")).setText("frame1");
      ((JButton)TestSupport.find(applet, "open")).doClick();
    });
    // With no target the host logs the one-argument form, and with frame1 the two-argument form.
    assertTrue(out.indexOf("showDocument(" + base + "plain.html)") >= 0);
    assertTrue(out.indexOf("showDocument(" + base + "plain.html, frame1)") >= 0);

    // Searching from this mark ignores earlier output. Stop must log the shell stopped before the
    // old boot env is destroyed, and it must leave the applet empty.
    int mark = out.length();
    host.stop(applet);
    int stopped = out.indexOf("Shell stopped: workbench:NiagaraWbWebStartShell", mark);
    assertTrue(stopped >= 0 && out.indexOf("destroying old boot env", mark) > stopped);
    assertEquals(0, applet.getComponentCount());
  }

  @Test
  void stationDownFailsToStart() throws Exception
  {
    int port;
    // Binding port 0 and then closing the socket gives a port that is very likely closed, so the
    // boot's first fetch fails.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    URL down = new URL("http://127.0.0.1:" + port + "/");
    WbApplet applet = new WbApplet();
    int mark = out.length();
    new AppletHost(down, down).start(applet);
    TestSupport.waitFor("the boot to fail", () -> out.indexOf("Cannot start", mark) >= 0);
    ProgressIndicator progress = (ProgressIndicator)applet.getProgressComponent();
    // After the failure the indicator is still on the applet with its first message, and no shell
    // was made.
    assertEquals(applet, progress.getParent());
    assertEquals("Initializing", progress.manager.getMessage());
    assertNull(applet.getShell());
  }
}
