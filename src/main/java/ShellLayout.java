import java.awt.Container;

import javafx.embed.swing.JFXPanel;

/**
 * A ShellLayout provides a container for the browser and shell panels.
 *
 */
interface ShellLayout
{
  /**
   * Create and return the container for the shell and browser.
   *
   * @param panel this will be the centered component of the container
   * @return the container component.
   */
  Container makeContainer(JFXPanel panel);

  /**
   * Add the Wb Shell to the container.
   */
  void addShell(WbShellPanel shell);

  /**
   * Remove the Wb Shell from the container. return the web browser to the
   * fill the container.
   */
  void removeShell(WbShellPanel shell);

  /**
   * Collapses the shell to zero and gives the browser the whole container, keeping the shell
   * added.
   */
  void hideShell();

  /**
   * Place the shell at the bottom in grid-bag layout.
   */
  void setShellOrientationBottom();

  /**
   * LayoutManager for shell full-client in grid-bag layout.
   */
  void setShellOrientationFullClient();

  /**
   * Fixes the browser panel's height, in pixels.
   */
  void fixBrowserDimension(int height);

  /**
   * Fixes the shell panel's height, in pixels.
   */
  void fixAppletDimension(int height);

}
