/*
 * Applet host example: does the part of a browser's applet plug-in, which no longer runs here, and
 * no more. It loads WbApplet from the program's jar through a class loader of its own, gives it a
 * stub and a context, shows it in a window and runs its lifecycle: init and start, and on closing
 * the window stop and destroy. The context prints what it is asked to show.
 *
 * Usage: java stubs/applet-host/AppletHost.java <jar> <codeBase> <documentBase> [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletHost
  implements AppletStub, AppletContext
{
  public static void main(String[] args) throws Exception
  {
    ClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
      ClassLoader.getPlatformClassLoader());
    Applet applet = (Applet)loader.loadClass("WbApplet").getDeclaredConstructor().newInstance();
    AppletHost host = new AppletHost(new URL(args[1]), new URL(args[2]));
    for (int i = 3; i < args.length; i++)
    {
      String[] pair = args[i].split("=", 2);
      host.parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
    }
    host.start(applet).addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        host.stop(applet);
        System.exit(0);
      }
    });
  }

  public AppletHost(URL codeBase, URL documentBase)
  {
    this.codeBase = codeBase;
    this.documentBase = documentBase;
  }

  /**
   * Shows the applet in a window, then inits and starts it.
   */
  public Frame start(Applet applet)
  {
    applet.setStub(this);
    Frame frame = new Frame("Applet host: " + documentBase);
    frame.add(applet);
    frame.setSize(800, 600);
    frame.setVisible(true);
    applet.init();
    frame.validate();
    active = true;
    applet.start();
    return frame;
  }

  public void stop(Applet applet)
  {
    active = false;
    applet.stop();
    applet.destroy();
  }

////////////////////////////////////////////////////////////////
// AppletStub
////////////////////////////////////////////////////////////////

  public boolean isActive()
  {
    return active;
  }

  public URL getDocumentBase()
  {
    return documentBase;
  }

  public URL getCodeBase()
  {
    return codeBase;
  }

  public String getParameter(String name)
  {
    return parameters.get(name);
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(int width, int height)
  {
  }

////////////////////////////////////////////////////////////////
// AppletContext
////////////////////////////////////////////////////////////////

  public AudioClip getAudioClip(URL url)
  {
    return null;
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name)
  {
    return null;
  }

  public Enumeration<Applet> getApplets()
  {
    return Collections.emptyEnumeration();
  }

  public void showDocument(URL url)
  {
    System.out.println("showDocument(" + url + ")");
  }

  public void showDocument(URL url, String target)
  {
    System.out.println("showDocument(" + url + ", " + target + ")");
  }

  public void showStatus(String status)
  {
    System.out.println("showStatus(" + status + ")");
  }

  public void setStream(String key, InputStream stream)
  {
  }

  public InputStream getStream(String key)
  {
    return null;
  }

  public Iterator<String> getStreamKeys()
  {
    return Collections.emptyIterator();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final HashMap<String, String> parameters = new HashMap<>();
  private final URL codeBase;
  private final URL documentBase;
  private volatile boolean active;
}
