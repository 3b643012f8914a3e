/*
 * Arranges a JavaFX browser panel and an optional shell panel in one white GridBagLayout
 * container. The browser sits in cell (1,1), the shell always goes in the row below at (1,2), and
 * filler glue may be added at (1,3). makeContainer must run first because it creates the container
 * and the layout that every other method uses. addShell sizes the shell from its pixel width and
 * height, shrinks the browser's preferred size to zero and changes the browser's constraints to
 * suit the current orientation; removeShell and hideShell give the browser the full cell weights
 * again. The fix methods act only in BOTTOM orientation.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javafx.embed.swing.JFXPanel;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * The ShellLayout that uses a GridBagLayout.
 * The grid-bag layout has the browser on the center of the container. The Wb Shell
 * panel is added cell grid y=2 (south).
 *
 */
class GridBagShellLayout implements ShellLayout
{

  /**
   * Must be called before any other method. The browser gets weights of 1 and fills both ways, so
   * with no shell it takes the whole container.
   */
  public Container makeContainer(JFXPanel webViewPanel)
  {
    this.webViewPanel = webViewPanel;
    layout = new GridBagLayout();
    container = new JPanel();
    container.setBackground(Color.white);
    container.setLayout(layout);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    container.add(webViewPanel, gbc);

    return container;
  }

  /**
   * Reads the orientation, so the orientation setter must be called first. A width or height of -1
   * means no pixel size was given; width and height both 0 make the shell zero-sized, and then the
   * browser's constraints stay untouched.
   */
  public void addShell(WbShellPanel shellPanel)
  {
    this.shellPanel = shellPanel;
    GridBagConstraints gbc = new GridBagConstraints();
    setGridCoordinatesForShell(gbc);
    gbc.weightx = 1;
    gbc.weighty = 1;

    if (!shellPanel.isZeroSized())
    {
      int heightPixels = shellPanel.getAppletHeightPixels();
      int widthPixels = shellPanel.getAppletWidthPixels();
      // Runs when at least one dimension is in pixels. A given value pins max, min and preferred
      // to it; a missing one ranges from 0 to Integer.MAX_VALUE and prefers the screen size. For
      // example, width 400 and height -1 gives max (400, MAX_VALUE), min (400, 0) and preferred
      // (400, screen height).
      if ((heightPixels > -1) || (widthPixels > -1))
      {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        {
          int max_x = (widthPixels > -1 ? widthPixels : Integer.MAX_VALUE);
          int max_y = (heightPixels > -1 ? heightPixels : Integer.MAX_VALUE);
          int min_x = (widthPixels > -1 ? widthPixels : 0);
          int min_y = (heightPixels > -1 ? heightPixels : 0);
          int pref_x = (widthPixels > -1 ? widthPixels : screenSize.width);
          int pref_y = (heightPixels > -1 ? heightPixels : screenSize.height);
          shellPanel.setMaximumSize(new Dimension(max_x, max_y));
          shellPanel.setMinimumSize(new Dimension(min_x, min_y));
          shellPanel.setPreferredSize(new Dimension(pref_x, pref_y));

          // Both fixed: no stretching. Only height fixed (width -1): stretch across. Only width
          // fixed: stretch vertically.
          if ((heightPixels > -1) && (widthPixels > -1))
            gbc.fill = GridBagConstraints.NONE;
          else if (widthPixels == -1)
            gbc.fill = GridBagConstraints.HORIZONTAL;
          else if (heightPixels == -1)
            gbc.fill = GridBagConstraints.VERTICAL;

          // A fixed height drops the shell's vertical weight, so the glue row below takes the
          // extra height instead of the shell's cell.
          if (heightPixels > -1)
          {
            gbc.weighty = 0;
            addVerticalGlue();
          }
        }
      }
      else
      {
        gbc.fill = GridBagConstraints.BOTH;
      }


      container.add(shellPanel, gbc);
      // With the browser's preferred and maximum sizes at zero, the shell's sizes drive the
      // layout.
      webViewPanel.setPreferredSize(new Dimension(0, 0));
      webViewPanel.setMaximumSize(new Dimension(0, 0));

      adjustBrowserConstraintsForShell();
    }
    else  // handle zero applet
    {
      // Zero-sized shell: it gets no weight and no preferred size, so it takes no room.
      shellPanel.setPreferredSize(new Dimension(0, 0));
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbc.weighty = 0;

      container.add(shellPanel, gbc);
    }

    container.revalidate();
    container.repaint();
  }

  /**
   * Restores the browser's computed sizes (null) and full-cell constraints. Any glue added earlier
   * is removed, so the browser fills the container again.
   */
  public void removeShell(WbShellPanel panel)
  {
    container.remove(panel);
    shellPanel = null;
    // getComponents returns an array, so removing fillers inside the loop does not disturb the
    // iteration; this drops every glue added by addShell and the fix methods.
    for (Component c : container.getComponents())
      if (c instanceof Box.Filler)
        container.remove(c);

    webViewPanel.setVisible(true);
    webViewPanel.setPreferredSize(null);
    webViewPanel.setMaximumSize(null);
    webViewPanel.setMinimumSize(null);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    layout.setConstraints(webViewPanel, gbc);
    container.revalidate();
    container.repaint();

  }

  /**
   * Requires addShell to have run, since shellPanel is used directly. GridBagLayout.getConstraints
   * returns a copy, so each edit takes effect only when written back with setConstraints.
   */
  public void hideShell()
  {
    webViewPanel.setVisible(true);

    webViewPanel.setPreferredSize(null);
    shellPanel.setPreferredSize(new Dimension(0, 0));

    GridBagConstraints gbc = layout.getConstraints(shellPanel);
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.weighty = 0;
    layout.setConstraints(shellPanel, gbc);
    webViewPanel.setPreferredSize(null);

    gbc = layout.getConstraints(webViewPanel);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    layout.setConstraints(webViewPanel, gbc);

    container.revalidate();
    container.repaint();
  }

  /**
   * Adds a new filler with weight 1 in row 3, below the shell, to absorb leftover height. Each
   * call adds another one, and removeShell removes them all.
   */
  private void addVerticalGlue()
  {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.gridx = 1;
    gbc.gridy = 3;
    container.add(Box.createVerticalGlue(), gbc);
  }


  /**
   * Set the height for the web browser and adjust the parent container size
   * as needed.
   *
   * @param height height in pixels
   */
  public void fixBrowserDimension(int height)
  {
    //only applies when orientation is bottom: fix the panel height
    if (orientation==ShellOrientation.BOTTOM)
    {
      // The screen width only sets the preferred width; minimum and maximum heights are both
      // pinned to the given height.
      int canvasWidth = Toolkit.getDefaultToolkit ().getScreenSize().width;

      webViewPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
      webViewPanel.setMinimumSize(new Dimension(0, height));
      webViewPanel.setPreferredSize(new Dimension(canvasWidth, height));
      // addShell sets the shell's maximum size only when it got a pixel width or height; glue then
      // takes the height left under the two fixed rows.
      if (shellPanel!=null && shellPanel.isMaximumSizeSet())
        addVerticalGlue();

      container.revalidate();
      container.repaint();
    }
  }

  public void fixAppletDimension(int height)
  {
    //only applies when orientation is bottom: fix the panel height
    if (orientation==ShellOrientation.BOTTOM)
    {
      int canvasWidth = Toolkit.getDefaultToolkit ().getScreenSize().width;
      GridBagConstraints gbc = layout.getConstraints(shellPanel);
      switch(orientation)
      {
        // The shell keeps the given height and stretches only across, with no vertical weight.
        case BOTTOM:
          shellPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
          shellPanel.setMinimumSize(new Dimension(0, height));
          shellPanel.setPreferredSize(new Dimension(canvasWidth, height));
          gbc.fill = GridBagConstraints.HORIZONTAL;
          gbc.weightx = 1;
          gbc.weighty = 0;
          break;
        default:
          shellPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
          shellPanel.setMinimumSize(new Dimension(0, height));
          shellPanel.setPreferredSize(new Dimension(canvasWidth, height));
          gbc.fill = GridBagConstraints.NONE;
          gbc.weightx = 0;
          gbc.weighty = 0;
          break;
      }

      layout.setConstraints(shellPanel, gbc);
      // Glue is added only once the browser has a maximum size, as set by addShell or
      // fixBrowserDimension.
      if (webViewPanel.isMaximumSizeSet())
        addVerticalGlue();

      container.revalidate();
      container.repaint();
    }
  }

  /**
   * Both orientations put the shell at column 1, row 2, directly under the browser.
   */
  private void setGridCoordinatesForShell(GridBagConstraints gbc)
  {
    switch(orientation)
    {
      case BOTTOM:
        gbc.gridx = 1;
        gbc.gridy = 2;
        break;
      default: // FULL_CLIENT
        gbc.gridx = 1;
        gbc.gridy = 2;
        break;
    }
  }

  /**
   * In BOTTOM the browser stretches across but has no vertical weight, so its height comes from
   * its preferred size (zero after addShell until fixBrowserDimension sets one). Otherwise it gets
   * no weight and no fill, leaving the space to the shell.
   */
  private void adjustBrowserConstraintsForShell()
  {
    GridBagConstraints gbc = layout.getConstraints(webViewPanel);
    switch(orientation)
    {
      case BOTTOM:
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 0;
        break;
      default:
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        break;
    }
    layout.setConstraints(webViewPanel, gbc);
  }

  public void setShellOrientationBottom()
  {
    orientation = ShellOrientation.BOTTOM;
  }

  public void setShellOrientationFullClient()
  {
    orientation = ShellOrientation.FULL_CLIENT;
  }

  private enum ShellOrientation
  {
    FULL_CLIENT,
    BOTTOM,
  }

////////////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////////////

  private JFXPanel webViewPanel;
  private Container container;
  private GridBagLayout layout;
  /**
   * Null until addShell and again after removeShell.
   */
  private WbShellPanel shellPanel;
  /**
   * Defaults to FULL_CLIENT. addShell and the fix methods read it, so set it before adding the
   * shell.
   */
  private ShellOrientation orientation = ShellOrientation.FULL_CLIENT;

}
