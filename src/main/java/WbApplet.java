/*
 * Runs the shell as a browser applet. init builds a boot environment and shows a progress
 * indicator. start asks that environment to create the shell asynchronously in the main or
 * top-level thread group, and mountShellPeer later swaps the progress indicator for the shell's
 * component. stop stops the shell through the boot environment, and destroy disposes of it and
 * clears the held references. The host callbacks send status, logging, document navigation and
 * reflective calls to the applet context, standard output or the boot environment.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

public class WbApplet
  extends Applet
  implements ShellPanel, RemoteWbBootHost
{

////////////////////////////////////////////////////////////////
// Boot Env
////////////////////////////////////////////////////////////////

  /**
   * Boot environment to remote VM.
   */
  RemoteWbBootEnv bootEnv;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  ProgressIndicator progress;
  /**
   * Id from the boot environment, prefixed to each log line; the prefix is empty while the id is
   * null.
   */
  String envId;
  boolean active;
  Object shell;
  Component peer;
  Thread appletThread;

////////////////////////////////////////////////////////////////
// Applet Lifecycle
////////////////////////////////////////////////////////////////

  @Override
  public void init()
  {
    // The boot environment comes first because the progress indicator and the log prefix both come
    // from it.
    bootEnv = new RemoteWbBootEnv(this);
    bootEnv.init();

    envId = bootEnv.getBootEnvId();
    progress = new ProgressIndicator(bootEnv);
    setLayout(new BorderLayout());
    add(progress, BorderLayout.CENTER);
  }

  @Override
  public void start()
  {
    active = true;

    appletThread = Thread.currentThread();

    // The shell parameter names the shell to create; without it a default name is used.
    String shell = getParameter("shell");
    if (shell == null)
    {
      shell = "workbench:NiagaraWbApplet";
    }

    // Creation is asynchronous; the shell arrives later through mountShellPeer.
    bootEnv.createShellAsync(this, shell, WbApplet.findMainThreadGroup(appletThread.getThreadGroup()));
  }

  private static ThreadGroup findMainThreadGroup(ThreadGroup current)
  {
    /*
     * Note that the main thread group might not be the top-level thread group.
     */

    /**
     * Try search for a "main" thread group.
     */
    ThreadGroup result = null;
    // Walks up from the current group but stops before the root (the group whose parent is null),
    // so a root named main is never chosen.
    for (ThreadGroup ctx = current; ctx.getParent() != null; ctx = ctx.getParent())
    {
      if (ctx.getName().equals("main"))
      {
        result = ctx;
        break;
      }
    }

    if (result == null)
    {
      /**
       * Fallback, search for top-level thread group
       */
      result = current;
      // Ends on the last group below the root. If current is itself the root, the loop does not
      // run and current is returned.
      for (ThreadGroup ctx = current; ctx.getParent() != null; ctx = ctx.getParent())
      {
        result = ctx;
      }
    }

    return result;
  }

  @Override
  public void stop()
  {
    active = false;

    // Passes the mounted shell, which is still null if mountShellPeer has not run.
    bootEnv.stopShell(shell);
  }

  @Override
  public void destroy()
  {
    log("destroying old applet...");

    bootEnv.dispose();

    shell = null;
    peer = null;
    appletThread = null;
    progress = null;
    bootEnv = null;

    removeAll();
  }

////////////////////////////////////////////////////////////////
// RemoteWbBootHost
////////////////////////////////////////////////////////////////

  public void showStatus(String s)
  {
    try
    {
      // A failure from the applet context becomes a console line, so a status update never throws
      // to the caller.
      super.showStatus(s);
    }
    catch (Exception e)
    {
      System.out.println("ERROR showStatus(" + s + ")");
    }
  }

  public void log(String s)
  {
    log(s, null);
  }

  public void log(String s, Throwable err)
  {
    System.out.println((envId != null ? envId : "") + "> " + s);
    if (err != null)
    {
      err.printStackTrace();
    }
  }

  public Component getRootComponent()
  {
    return this;
  }

  public void onJceFilesConfigured()
  {
    URL u = getDocumentBase();
    // Shows the applet's own page again in the parent frame once the JCE files are set up.
    getAppletContext().showDocument(u, "_parent");
  }

  public boolean isApplet()
  {
    return true;
  }

  public boolean isWebStart()
  {
    return false;
  }
////////////////////////////////////////////////////////////////
// ShellPanel
////////////////////////////////////////////////////////////////

  public void showDocument(URL url)
  {
    getAppletContext().showDocument(url);
  }

  public void showDocument(URL url, String target)
  {
    getAppletContext().showDocument(url, target);
  }

  /**
   * Replaces the progress indicator with the shell component; validate after invalidate lays out
   * the new child right away.
   */
  public void mountShellPeer(Object target, Component c)
  {
    this.shell = target;
    this.peer = c;
    remove(progress);
    add(c, BorderLayout.CENTER);
    invalidate();
    validate();
    repaint();
  }

  public Component getProgressComponent()
  {
    return progress;
  }

  public void shellStarted()
  {
  }

////////////////////////////////////////////////////////////////
// Java Browser Misc
////////////////////////////////////////////////////////////////

  /**
   * Completely skip updates as we'll handle child painting internally
   */
  public void update(Graphics g)
  {
    paint(g);
  }

////////////////////////////////////////////////////////////////
// ClassLoader and Reflection
////////////////////////////////////////////////////////////////

  public Object invoke(Object target, String name) throws Exception
  {
    return bootEnv.invoke(target, name);
  }

  public Object invoke(Object target, String name, Class<?>[] params, Object[] arguments) throws Exception
  {
    return bootEnv.invoke(target, name, params, arguments);
  }

  /**
   * Return the remote shell, if it has been created
   *
   * @return the remote shell, or null
   */
  public Object getShell()
  {
    return shell;
  }

  public Thread getAppletThread()
  {
    return appletThread;
  }

}
