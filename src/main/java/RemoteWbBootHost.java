import java.awt.Component;
import java.awt.Image;
import java.net.URL;

/**
 * The host of a RemoteWbBootEnv: the applet or the Web Start shell panel that it boots for.
 */
public interface RemoteWbBootHost
{
  /**
   * The URL that the station's /wb paths are fetched from.
   */
  URL getCodeBase();

  /**
   * The URL of the page that holds the host.
   */
  URL getDocumentBase();

  String getParameter(String name);

  Image getImage(URL url);

  /**
   * The component that the boot's dialogs and image loading belong to.
   */
  Component getRootComponent();

  void showStatus(String status);

  void log(String msg, Throwable err);

  /**
   * Callback once the unlimited strength policy files are configured.
   */
  void onJceFilesConfigured();

  boolean isApplet();

}
