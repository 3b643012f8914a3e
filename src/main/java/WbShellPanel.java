/*
 * Hosts the shell inside a web-start content view as an AWT panel with a card layout. init creates
 * the boot environment and shows a progress card; makeWbShellAsync asks that environment to create
 * the shell; mountShellPeer adds the shell's component as a second card; and shellStarted switches
 * to that card and notifies the parent view. Parameters are looked up in the panel's own map first
 * and then in the application-wide instance. The width and height attributes are parsed into
 * pixels, with -1 for anything not given as a fixed size, for the layout that places this panel.
 */
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * The panel that contains and controls the Wb Shell.
 * 
 * 
 */
public class WbShellPanel
  extends Panel
  implements ShellPanel, RemoteWbBootHost
{
  private final static long serialVersionUID = 3810100001L;
  
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

/**
 * Constructor
 */
  WbShellPanel(WbWebStartContentView parentView, HashMap<String, String> parameters, String widthAttrib, String heightAttrib)
  {
    // The parent view's page location serves as the document base.
    this.parentView = parentView;
    this.parameters = parameters;
    this.docBase = parentView.getPageLocation();
    cards = new CardLayout();

    // A null attribute leaves that size at -1.
    if (widthAttrib != null)
    {
      parseAppletWidthAttributePx(widthAttrib);
    }

    if (heightAttrib != null)
    {
      parseAppletHeightAttributePx(heightAttrib);
    }

    setBackground(Color.white);
    setLayout(cards);
  }

////////////////////////////////////////////////////////////////
// Applet Lifecycle
////////////////////////////////////////////////////////////////

  public void showStatus(String s)
  {
    parentView.updateStatusText(s);
  }

  /**
   * Parameters given to this panel override the application-wide ones; a missing key falls back to
   * those.
   */
  public String getParameter(String s)
  {
    String val = parameters.get(s);
    if (val != null)
      return val;

    return WbWebStartApp.instance().getParameter(s);
  }

  public URL getCodeBase()
  {
    return WbWebStartApp.instance().getCodeBase();
  }

  public URL getDocumentBase()
  {
    return docBase;
  }

  public void showDocument(URL url)
  {
    showDocument(url, "_self");
  }
  
  public void showDocument(URL url, String target)
  {
    parentView.showDocument(url, target);
  }

  public boolean isApplet()
  {
    return false;
  }
  
  public boolean isWebStart()
  {
    return true;
  }
  
  public void log(String msg)
  {
    WbWebStartApp.instance().log(msg);
  }

  public void log(String msg, Throwable err)
  {
    WbWebStartApp.instance().log(msg, err);
  }


  public Component getRootComponent()
  {
    return parentView.getTopLevelAncestor();
  }

  public void onJceFilesConfigured()
  {
    WbWebStartApp.instance().onJceFilesConfigured();
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().createImage(url);
  }
  
  /**
   * makeWbShellAsync needs bootEnv, so init must run first. The progress card stays visible until
   * shellStarted switches cards.
   */
  public void init()
  {
  // create boot environment, but don't load or call
  // any Niagara specific code yet

    bootEnv = new RemoteWbBootEnv(this);
    bootEnv.init();

    progress = new ProgressIndicator(bootEnv);
    add(progress, PROGRESS_CARD_NAME);
    cards.show(this, PROGRESS_CARD_NAME);

    active = true;
  }

  public boolean isActive()
  {
    return this.active;
  }

  public void stop()
  {
  // catch exceptions here so they don't propagate
  // when we clean up stuff
    try
    {
      // The finally block always clears bootEnv and shell, even if stopping throws. The shell is
      // stopped once it was mounted; the boot environment is disposed either way.
      active = false;
      // If bootEnv is already null, the shell is not stopped, but the panel's components are still
      // removed.
      if (shell != null)
      {
        if (bootEnv != null)
        {
          bootEnv.stopShell(shell);
          bootEnv.dispose();
        }
        removeAll();
      }
      else if (bootEnv != null)
      {
        bootEnv.dispose();
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      bootEnv = null;
      shell = null;
    }
  }

////////////////////////////////////////////////////////////////
// RemoteWbBootHost
////////////////////////////////////////////////////////////////

  public void mountShellPeer(Object target, Component c)
  {
    // shell is set at once on the calling thread, while the component is added on the Swing event
    // thread; shell is volatile so that other threads see the new value.
    this.shell = target;
    SwingUtilities.invokeLater(new Runnable()
    {
        public void run()
        {
          add(c, WB_SHELL_CARD_NAME);
          revalidate();
    }});
  }
  
  public Component getProgressComponent()
  {
    return progress;
  }

  public void shellStarted()
  {
    // Both steps run on the event thread. Because invokeLater runs tasks in order, a card queued
    // earlier by mountShellPeer is added before this switch.
    SwingUtilities.invokeLater(new Runnable()
    {
        public void run()
        {
          cards.show(WbShellPanel.this, WB_SHELL_CARD_NAME);
          parentView.shellStarted();
    }});
  }
  /**
   * Initialize the remote Wb Shell -- an AWT panel which contains
   * the Wb shell. This method occurs in the background so as not to
   * block the UI event thread.
   */
  void makeWbShellAsync()
  {
    String shell = getParameter("shell");
    if (shell == null)
      shell = "workbench:NiagaraWbWebStartShell";
    
    // The shell is created in the caller's thread group and arrives later through mountShellPeer.
    bootEnv.createShellAsync(this, shell, Thread.currentThread().getThreadGroup());
  }

  /**
   * Ask the Wb Shell Profile if it wants the address bar showing.
   */
  boolean shellProfileHasAddressBar()
  {
    // Calls hasWebStartAddressBar by reflection because the shell is held only as Object. Returns
    // false before the shell is mounted or if the call fails for any reason.
    try
    {
      if (shell == null)
        return false;
      
      Method m = shell.getClass().getMethod("hasWebStartAddressBar");
      return ((Boolean)m.invoke(shell)).booleanValue();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Ask the Wb Shell Profile if it wants the status bar showing.
   */
  boolean shellProfileHasStatusBar()
  {
    try
    {
      if (shell == null)
        return false;
      
      Method m = shell.getClass().getMethod("hasWebStartStatusBar");
      return ((Boolean)m.invoke(shell)).booleanValue();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  // handle zero applet
  boolean isZeroSized()
  {
    // Both width and height must be 0; a 0 with the other size at -1 does not count.
    return appletHeightPx==0 && appletWidthPx==0;
  }
  
  int getAppletHeightPixels()
  {
    return appletHeightPx;
  }
  
  int getAppletWidthPixels()
  {
    return appletWidthPx;
  }
  
  private void parseAppletWidthAttributePx(String attrValue)
  {
    appletWidthPx = parseSizeAttributePx(attrValue);
  }
  
  private void parseAppletHeightAttributePx(String attrValue)
  {
    appletHeightPx = parseSizeAttributePx(attrValue);
  }
  
  /**
   * Accepts a number with optional units and spaces around it; anything else gives -1. Zero is
   * returned whatever the unit, a percentage gives -1, and any other unit text is taken as pixels.
   * For example, " 300px " gives 300, "100%" gives -1 and "0%" gives 0.
   */
  private int parseSizeAttributePx(String attrValue)
  {
    try
    {
      Matcher m = APPLET_SIZE_ATTR_PATTERN.matcher(attrValue);
      if (!m.matches())
      {
        return -1;
      }
      
      int px = Integer.parseInt(m.group(1));
      String units = m.group(2).toLowerCase();
      if (px==0)
      {
        return px;
      }

      if (units.equals("%"))
      {
        return -1;
      }
      
      return px;
    }
    catch(NumberFormatException e)
    {
      // A run of digits too long for an int fails parseInt and also gives -1.
      System.err.println("ERROR: Could not parse number from applet size attribute - \""+attrValue+"\"");
      e.printStackTrace();
      return -1;
    }
  }
  
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
  
  private boolean active;
  private URL docBase;
  private volatile CardLayout cards;
  private volatile Object shell;
  private ProgressIndicator progress;
  private RemoteWbBootEnv bootEnv;
  private HashMap<String, String> parameters;
  private WbWebStartContentView parentView;
  /**
   * -1 means no fixed pixel size was given.
   */
  private int appletWidthPx = -1;
  private int appletHeightPx = -1;

  
  private static final String PROGRESS_CARD_NAME = "progress";
  private static final String WB_SHELL_CARD_NAME = "shell";
  private static final Pattern APPLET_SIZE_ATTR_PATTERN = Pattern.compile("\\s*(\\d+)\\s*(\\S*)\\s*");

}
