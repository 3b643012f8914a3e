import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With AES limited to 128 bits, the applet's boot offers the unlimited strength policy files
 * that its jar holds instead of loading a shell.
 */
@SuppressWarnings("removal")
class PolicyFlowTest
{
  static
  {
    Security.setProperty("crypto.policy", "limited");
  }

  @TempDir
  Path home;

  @Test
  void limitedPolicyOffersReloadOrCancel() throws Exception
  {
    System.setProperty("user.home", home.toString());
    StringBuffer out = TestSupport.captureOut();

    // The program's jar, with policy files for this Java, loaded as a plug-in loads it.
    String policies = "jce/JCE" + System.getProperty("java.version").split("\\.")[1] + "/";
    File jar = home.resolve("wbapplet.jar").toFile();
    Path classes = Paths.get("target/classes");
    try (JarOutputStream zip = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes))
    {
      for (Path p : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator)
      {
        zip.putNextEntry(new JarEntry(classes.relativize(p).toString()));
        zip.write(Files.readAllBytes(p));
      }
      zip.putNextEntry(new JarEntry(policies + "local_policy.jar"));
      zip.write(new byte[] { 1, 2, 3 });
    }
    ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, ClassLoader.getPlatformClassLoader());
    URL page = new URL("http://127.0.0.1:1/index.html");

    Applet reloaded = (Applet)loader.loadClass("WbApplet").getDeclaredConstructor().newInstance();
    new AppletHost(page, page).start(reloaded);
    answer("Reload");
    TestSupport.waitFor("the page reloaded", () -> out.indexOf("showDocument(" + page + ", _parent)") >= 0);
    File bajaHome = new File(home.toFile(), "niagara/wbapplet/127.0.0.1_1");
    String security = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator;
    assertEquals(List.of("cp -f \"" + bajaHome + "/JCEs/local_policy.jar\" \"" + security + "\""),
      Files.readAllLines(new File(bajaHome, "PolicyCopier.sh").toPath()));

    // Cancelled, for the applet as the class path holds it.
    WbApplet cancelled = new WbApplet();
    new AppletHost(page, page).start(cancelled);
    answer("Cancel");
    TestSupport.waitFor("the cancelled message", () -> cancelled.bootEnv.getMessage()
      .startsWith("Unlimited strength policy files are not installed."));
    assertTrue(cancelled.bootEnv.isLoadFailed());
    assertNull(cancelled.getShell());
  }

  /**
   * Presses the button of that text in the policy dialog once it shows.
   */
  static void answer(String button) throws Exception
  {
    JDialog[] dialog = new JDialog[1];
    TestSupport.waitFor("the policy dialog", () ->
    {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().equals(RemoteWbBootEnv.UNLIMITED_STRENGTH_TITLE))
          dialog[0] = (JDialog)w;
      return dialog[0] != null;
    });
    // JOptionPane clears its value when the dialog's shown event comes, just after it shows.
    Thread.sleep(500);
    SwingUtilities.invokeAndWait(() -> ((JButton)TestSupport.find(dialog[0], button)).doClick());
    TestSupport.waitFor("the dialog closed", () -> !dialog[0].isShowing());
  }
}
