/*
 * Starts the Web Start program once for the class through WbWebStartApp.main, on a page under
 * /tunnel/t1/ of a local station server in host caching mode, with extra name=value parameters.
 * The tests then load pages in its browser and inspect the shell each page gets. They share one
 * view, server and captured output, so each works from an output mark and from the shell that was
 * current before it. open waits for a new shell to show, and newRun clears the system properties
 * that remember booted runtimes, so the next boot starts afresh. The failure test breaks the
 * station folder or the server for a while and restores it in finally blocks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The Web Start program, started on a page under a tunnel of the station stand-in: the shells of
 * applet pages, their layout, what they ask of their container, and the boot behind them.
 */
class WbShellPanelTest
{
  @TempDir
  static Path home;
  static File station;
  static HttpServer server;
  static int port;
  static String base;
  static StringBuffer out;
  static WbWebStartContentView view;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("user.home", home.toString());
    out = TestSupport.captureOut();
    station = TestSupport.copyStation(home);
    server = StationStandIn.start(0, station, "host");
    port = server.getAddress().getPort();
    base = "http://127.0.0.1:" + port + "/tunnel/t1/";
    // args[0] is the start page, and its folder /tunnel/t1/ becomes the code base. The rest become
    // program parameters, which a shell reads when its page does not set them.
    WbWebStartApp.main(new String[] { base + "plain.html", "niagara_session=fromApp", "appOnly=fromApp",
      "httpConnectTimeout=4321", "defaultReadTimeout=8765" });
    view = WbWebStartApp.instance().view;
    // main returns once the window is open, but the page loads asynchronously; the page location
    // is set only when the first page has been handled.
    TestSupport.waitFor("the start page", () -> view.getPageLocation() != null);
  }

  /**
   * Loads a page and waits until its shell shows; returns it.
   */
  static WbShellPanel open(String page) throws Exception
  {
    // The shell from before the load is kept so that the wait can tell a new shell from the old
    // one still in place.
    WbShellPanel old = view.shell;
    view.load(base + page);
    TestSupport.waitFor(page + "'s shell", () -> view.shell != old && view.shell != null
      && TestSupport.find(view.shell, "shell").isShowing());
    // Validating on the event thread lays out the new shell, so the heights that callers read are
    // current.
    SwingUtilities.invokeAndWait(view::validate);
    return view.shell;
  }

  /**
   * Forgets the runtimes loaded, as a new run of the program would.
   */
  static void newRun()
  {
    // Removing the env id's entry, its .modules entry and envId.list leaves the next boot with no
    // loaded runtime to reuse.
    String envId = "wb(" + base + ")";
    System.getProperties().remove(envId);
    System.getProperties().remove(envId + ".modules");
    System.getProperties().remove("envId.list");
  }

  @Test
  void appletPageGetsItsShell() throws Exception
  {
    WbShellPanel shell = open("index.html");
    // The page's own niagara_session param wins over the one given to the program.
    assertEquals("session-full", shell.getParameter("niagara_session"));
    assertEquals("Shell: workbench:NiagaraWbApplet", TestSupport.label(shell, "Shell: "));
    assertTrue(view.address.isVisible());
    // The index page's shell profile shows the address bar and hides the status bar; the profile
    // of bottom.html shows the status bar.
    assertFalse(view.status.isVisible());

    shell = open("bottom.html");
    assertEquals("Shell: default shell type", TestSupport.label(shell, "Shell: "));
    assertTrue(view.status.isVisible());
    ProgressIndicator progress = (ProgressIndicator)shell.getProgressComponent();
    // Once the shell is up the bar stands full, with progress equal to total.
    assertEquals(progress.manager.getLoadingTotal(), progress.manager.getLoadingProgress());
  }

  @Test
  void layoutFollowsTheAppletsSize() throws Exception
  {
    WbShellPanel shell = open("bottom.html");
    Container container = shell.getParent();
    Component browser = container.getComponent(0);
    // The browser is fixed at the applet's offsetTop, read here on the JavaFX thread, and the
    // shell at the page's 250 pixel height.
    int top = ((Number)TestSupport.onFx(() ->
      view.engine.executeScript("document.getElementsByTagName('applet')[0].offsetTop"))).intValue();
    assertEquals(top, browser.getHeight());
    assertEquals(250, shell.getHeight());

    shell = open("zero.html");
    // A zero-sized applet gets no height, and the browser keeps the whole container.
    assertEquals(0, shell.getHeight());
    assertEquals(container.getHeight(), browser.getHeight());

    shell = open("index.html");
    // A full-client shell squeezes the browser to at most 1 pixel and takes the rest of the
    // height.
    assertTrue(browser.getHeight() <= 1);
    assertEquals(container.getHeight() - browser.getHeight(), shell.getHeight());

    WbShellPanel old = shell;
    int mark = out.length();
    view.load(base + "plain.html");
    // Loading a page first hides the old shell, at height 0, while the page loads. It is then
    // stopped and removed once the plain page, which has no applet, has been handled.
    TestSupport.waitFor("the old shell hidden", () -> old.getHeight() == 0);
    TestSupport.waitFor("the old shell removed", () -> old.getParent() == null && view.shell == null);
    assertTrue(out.indexOf("Shell stopped: workbench:NiagaraWbApplet", mark) >= 0);
    SwingUtilities.invokeAndWait(() -> container.validate());
    assertEquals(container.getHeight(), browser.getHeight());

    // A shell left before it mounted still has its boot environment disposed.
    WbShellPanel left = new WbShellPanel(view, new HashMap<>(), "100%", "100%");
    left.init();
    // The boot env is reached as the progress indicator's manager. It is stopped right after init,
    // before makeWbShellAsync, and its env id must then read null.
    RemoteWbBootEnv env = (RemoteWbBootEnv)((ProgressIndicator)left.getProgressComponent()).manager;
    left.stop();
    assertNull(env.getBootEnvId());
  }

  @Test
  void shellTalksToItsContainer() throws Exception
  {
    WbShellPanel shell = open("bottom.html");
    // The shell's start is reported in the view's status bar, which the profile of bottom.html
    // shows.
    TestSupport.waitFor("the shell's status", () -> "Shell started: default shell type".equals(view.status.getText()));
    assertEquals("session-bottom", shell.getParameter("niagara_session"));
    // appOnly is given only to the program, so the shell falls back to the program's parameters.
    assertEquals("fromApp", shell.getParameter("appOnly"));

    SwingUtilities.invokeAndWait(() ->
    {
      ((JTextField)TestSupport.find(shell, "address")).setText(base + "plain.html");
      ((JTextField)TestSupport.find(shell, "target")).setText("_blank");
      ((JButton)TestSupport.find(shell, "open")).doClick();
    });
    URL plain = new URL(base + "plain.html");
    // A _blank target still loads in the single window, and since the plain page has no applet,
    // the shell goes away.
    TestSupport.waitFor("the document shown", () -> plain.equals(view.getPageLocation()) && view.shell == null);
  }

  @Test
  void bootCachesModulesAndReusesRuntimes() throws Exception
  {
    newRun();
    int mark = out.length();
    open("index.html");
    String firstRun = out.substring(mark);
    // An earlier test may already have cached the jar, so it is either downloaded or found in the
    // host cache; either way it is stored under the folder named for the host and port.
    assertTrue(firstRun.contains("DOWNLOAD [lexicon_fr-1.jar]") || firstRun.contains("cached (host) [lexicon_fr-1.jar]"));
    assertTrue(new File(home.toFile(), "niagara/wbapplet/127.0.0.1_" + port + "/modules/lexicon_fr-1.jar").exists());

    // A modification time ten minutes ahead makes the station's workbench jar newer than the
    // cached copy. The next run downloads it again, while baja and timezones stay cached.
    new File(station, "modules/workbench.jar").setLastModified(System.currentTimeMillis() + 600000);
    newRun();
    mark = out.length();
    open("bottom.html");
    String secondRun = out.substring(mark);
    assertTrue(secondRun.contains("cached (host) [baja-1.jar]"));
    assertTrue(secondRun.contains("cached [timezones-2026a.jar]"));
    assertTrue(secondRun.contains("DOWNLOAD [workbench-1.jar]"));

    mark = out.length();
    open("zero.html");
    // With no newRun before it, the runtime booted for bottom.html is reused.
    assertTrue(out.indexOf("nre already booted", mark) >= 0);

    // Another code base whose module list matches one of those running: here an applet's.
    System.setProperty("envId.list", "wb(other)|" + System.getProperty("envId.list"));
    System.setProperty("wb(other).modules", "baja;2");
    AppletHost host = new AppletHost(new URL("http://localhost:" + port + "/tunnel/t1/"), new URL(base + "bottom.html"));
    WbApplet applet = new WbApplet();
    mark = out.length();
    // The host is started on the event thread, and the boot carries on after this returns.
    SwingUtilities.invokeAndWait(() -> host.start(applet));
    TestSupport.waitFor("the applet's shell", () -> applet.getShell() != null);
    assertTrue(out.indexOf("Found match.  Using previously loaded NRE for wb(" + base + ")", mark) >= 0);
  }

  @Test
  void bootServesTheRuntime() throws Exception
  {
    WbShellPanel shell = open("bottom.html");
    String booted = TestSupport.label(shell, "Booted: ");
    // The label reports what the booted runtime saw: remote mode, a home under the host and port
    // folder, the time zones, the station name and the ext jar.
    assertTrue(booted.contains("remote=true, home=" + new File(home.toFile(), "niagara/wbapplet/127.0.0.1_" + port)));
    assertTrue(booted.contains("time zones=UTC Europe/Paris America/New_York"));
    assertTrue(booted.contains("station=standin"));
    assertTrue(booted.contains("ext=ext jar of the station stand-in"));
  }

  @Test
  void tunnelCarriesFetchesAndLogo() throws Exception
  {
    newRun();
    int mark = out.length();
    WbShellPanel shell = open("index.html");
    // Station fetches go through the code base, which keeps the tunnel prefix.
    assertTrue(out.indexOf("read(" + base + "wb/modulelist)", mark) >= 0);

    // The logo, fetched through the tunnel, shows on the progress indicator.
    ProgressIndicator progress = (ProgressIndicator)shell.getProgressComponent();
    BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    // The indicator is given a size and painted into an off-screen image until the logo, which
    // loads asynchronously, has arrived. The pixel checked is centred above the message, where the
    // logo is drawn.
    progress.setSize(400, 300);
    TestSupport.waitFor("the logo painted", () ->
    {
      progress.paint(image.getGraphics());
      return image.getRGB(200, 100) == 0xFF1E5AC8;
    });
    assertTrue(out.indexOf("station: /tunnel/t1/logo.png", mark) >= 0);
  }

  @Test
  void failedBootsAreLoggedAndShown() throws Exception
  {
    File baja = new File(station, "modules/baja.jar");
    File saved = new File(station, "baja.saved");
    // Moving baja.jar away makes the boot fail, and the restore in finally keeps the later tests
    // working.
    Files.move(baja.toPath(), saved.toPath());
    try
    {
      assertFailsToStart("Cannot invoke \"java.io.File.toURI()\"");

      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      // A jar whose version climbs out of its folder must be refused with a path error.
      manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "../../../x");
      new JarOutputStream(new FileOutputStream(baja), manifest).close();
      assertFailsToStart("Path outside of");
      // The timeouts passed as program parameters are expected in the JDK's networking system
      // properties.
      assertEquals("4321", System.getProperty("sun.net.client.defaultConnectTimeout"));
      assertEquals("8765", System.getProperty("sun.net.client.defaultReadTimeout"));
    }
    finally
    {
      Files.move(saved.toPath(), baja.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // A module download broken off fails the boot with its error, whether or not a jar is cached.
    baja.setLastModified(System.currentTimeMillis() + 1200000);
    // The jar is made newer so the boot must fetch it. Requests ending in /module then get headers
    // and 100 bytes before the handler throws, cutting the download, while other paths under this
    // context go to the normal handler.
    server.createContext("/tunnel/t1/wb/module", exchange ->
    {
      if (!exchange.getRequestURI().getPath().endsWith("/module"))
      {
        StationStandIn.serve(exchange, station, "host");
        return;
      }
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write(new byte[100]);
      exchange.getResponseBody().flush();
      throw new IOException("broken off");
    });
    try
    {
      assertFailsToStart("Cannot start" + System.lineSeparator() + "java.io.IOException");
    }
    finally
    {
      // Removing the context brings back the normal handler for the tests that follow.
      server.removeContext("/tunnel/t1/wb/module");
    }
  }

  private static void assertFailsToStart(String cause) throws Exception
  {
    // Each check starts with no remembered runtime, so the boot really runs.
    newRun();
    int mark = out.length();
    WbShellPanel old = view.shell;
    view.load(base + "bottom.html");
    TestSupport.waitFor("the boot to fail", () -> out.indexOf(cause, mark) >= 0);
    assertTrue(out.indexOf("Cannot start", mark) >= 0);
    ProgressIndicator progress = (ProgressIndicator)view.shell.getProgressComponent();
    // A new shell was made but its boot failed: the indicator still shows with a message, and no
    // shell component appeared.
    assertTrue(view.shell != old && progress.isShowing());
    assertNotNull(progress.manager.getMessage());
    assertNull(TestSupport.find(view.shell, "shell"));
  }
}
