import java.awt.BorderLayout;
import java.net.URL;
import java.util.HashMap;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Web Start program's window content: an address bar, the browser with a WbShellPanel where
 * a page holds an applet, and a status bar.
 */
public class WbWebStartContentView
  extends JPanel
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  WbWebStartContentView()
  {
    super(new BorderLayout());
    JFXPanel browser = new JFXPanel();
    address.addActionListener(e -> load(address.getText().trim()));
    add(address, BorderLayout.NORTH);
    add(layout.makeContainer(browser), BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);

    // JavaFX's node classes are initialized here first: initialized on the JavaFX thread (the
    // browser) and on this one (showing the JFXPanel) at once, they can deadlock.
    new Group();
    Platform.runLater(() ->
    {
      WebView webView = new WebView();
      engine = webView.getEngine();
      engine.locationProperty().addListener((o, old, location) ->
        SwingUtilities.invokeLater(() -> address.setText(location)));
      engine.getLoadWorker().stateProperty().addListener((o, old, state) -> loadStateChanged(state));
      browser.setScene(new Scene(webView));
    });
  }

////////////////////////////////////////////////////////////////
// Browser
////////////////////////////////////////////////////////////////

  void load(String location)
  {
    Platform.runLater(() -> engine.load(location));
  }

  /**
   * The program has one window, so every target loads there.
   */
  void showDocument(URL url, String target)
  {
    load(url.toExternalForm());
  }

  URL getPageLocation()
  {
    return pageLocation;
  }

  void updateStatusText(String text)
  {
    SwingUtilities.invokeLater(() -> status.setText(text));
  }

  /**
   * On the JavaFX thread: the shell shown is hidden while another page loads, and the page
   * loaded gets its shell.
   */
  private void loadStateChanged(Worker.State state)
  {
    if (state == Worker.State.RUNNING)
    {
      SwingUtilities.invokeLater(() ->
      {
        if (shell != null)
          layout.hideShell();
      });
    }
    else if (state == Worker.State.SUCCEEDED)
    {
      // The applet's place depends on the page's width: a page that loaded while a full client
      // shell held the browser at no size is read once the browser has its width back.
      new AnimationTimer()
      {
        public void handle(long now)
        {
          if (((Number)engine.executeScript("window.innerWidth")).intValue() > 1)
          {
            stop();
            pageLoaded();
          }
        }
      }.start();
    }
  }

  /**
   * On the JavaFX thread: reads the page's first applet, its params, size and place.
   */
  private void pageLoaded()
  {
    String location = engine.getLocation();
    Document doc = engine.getDocument();
    NodeList applets = (doc == null ? null : doc.getElementsByTagName("applet"));
    if (applets == null || applets.getLength() == 0)
    {
      SwingUtilities.invokeLater(() -> showPage(location, null, null, null, 0));
      return;
    }

    Element applet = (Element)applets.item(0);
    HashMap<String, String> params = new HashMap<>();
    NodeList list = applet.getElementsByTagName("param");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element param = (Element)list.item(i);
      params.put(param.getAttribute("name"), param.getAttribute("value"));
    }
    String width = applet.getAttribute("width");
    String height = applet.getAttribute("height");
    int top = ((Number)((JSObject)applet).getMember("offsetTop")).intValue();
    SwingUtilities.invokeLater(() -> showPage(location, params, width, height, top));
  }

////////////////////////////////////////////////////////////////
// Shell
////////////////////////////////////////////////////////////////

  /**
   * Stops and removes the shell of the page before, then gives an applet page its shell.
   */
  private void showPage(String location, HashMap<String, String> params, String width, String height, int appletTop)
  {
    try
    {
      pageLocation = new URL(location);
    }
    catch (Exception e)
    {
      pageLocation = null;
    }

    if (shell != null)
    {
      stopShell();
      layout.removeShell(shell);
      shell = null;
      address.setVisible(true);
      status.setVisible(true);
    }
    if (params == null)
      return;

    shell = new WbShellPanel(this, params, width, height);
    if (shell.getAppletHeightPixels() > 0)
    {
      layout.setShellOrientationBottom();
      layout.addShell(shell);
      layout.fixBrowserDimension(appletTop);
      layout.fixAppletDimension(shell.getAppletHeightPixels());
    }
    else
    {
      layout.setShellOrientationFullClient();
      layout.addShell(shell);
    }
    shell.init();
    shell.makeWbShellAsync();
  }

  void stopShell()
  {
    if (shell != null)
      shell.stop();
  }

  /**
   * The shell's profile says whether the address bar and the status bar show.
   */
  void shellStarted()
  {
    if (shell == null)
      return;
    address.setVisible(shell.shellProfileHasAddressBar());
    status.setVisible(shell.shellProfileHasStatusBar());
    revalidate();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  JTextField address = new JTextField();
  JLabel status = new JLabel(" ");
  private ShellLayout layout = new GridBagShellLayout();
  WebEngine engine;
  volatile WbShellPanel shell;
  private volatile URL pageLocation;

}
