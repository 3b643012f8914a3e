import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Web Start program: a window whose browser shows station pages and the shell of a page
 * that holds an applet.
 */
public class WbWebStartApp
{

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  /**
   * args[0] is the station page to open, the other arguments are name=value parameters.
   */
  public static void main(String[] args) throws Exception
  {
    URL.setURLStreamHandlerFactory(protocol ->
      ResourceUrlStreamHandler.PROTOCOL.equals(protocol) ? new ResourceUrlStreamHandler() : null);

    app = new WbWebStartApp(new URL(args[0]));
    for (int i = 1; i < args.length; i++)
    {
      String[] pair = args[i].split("=", 2);
      if (pair.length == 2)
        app.parameters.put(pair[0], pair[1]);
    }
    SwingUtilities.invokeAndWait(() -> app.open(args[0]));
  }

  static WbWebStartApp instance()
  {
    return app;
  }

  private WbWebStartApp(URL startPage) throws Exception
  {
    // The folder of the start page keeps its path, so a /tunnel/... prefix stays in it.
    this.codeBase = new URL(startPage, "./");
  }

  private void open(String page)
  {
    view = new WbWebStartContentView();
    JFrame frame = new JFrame("Wb Web Start");
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        view.stopShell();
        System.exit(0);
      }
    });
    frame.add(view);
    frame.setSize(1024, 768);
    frame.setVisible(true);
    view.load(page);
  }

////////////////////////////////////////////////////////////////
// Host services
////////////////////////////////////////////////////////////////

  String getParameter(String name)
  {
    return parameters.get(name);
  }

  URL getCodeBase()
  {
    return codeBase;
  }

  void log(String msg)
  {
    log(msg, null);
  }

  void log(String msg, Throwable err)
  {
    System.out.println(msg);
    if (err != null)
      err.printStackTrace();
  }

  /**
   * The policy files are in place once the application restarts.
   */
  void onJceFilesConfigured()
  {
    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(view,
      "Please restart the application to load with the new policy files.",
      RemoteWbBootEnv.UNLIMITED_STRENGTH_TITLE, JOptionPane.INFORMATION_MESSAGE));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static WbWebStartApp app;

  private URL codeBase;
  private HashMap<String, String> parameters = new HashMap<>();
  WbWebStartContentView view;

}
