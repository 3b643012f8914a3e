/*
 * Checks the plain rules that the Web Start shell rests on, with no station running.
 * RemoteWbBootEnv.parseTunnelPath keeps the leading /tunnel/name pairs of a URL's path, and
 * WbShellPanel turns the applet's width and height attributes into pixels or -1.
 * GridBagShellLayout places the browser in row 1 and the shell in row 2, with constraints set by
 * orientation. The layout test takes one container through bottom, removal, full client, hiding
 * and zero size in that order, because each step starts from the state the step before leaves.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;
import java.util.HashMap;

import javafx.embed.swing.JFXPanel;

import org.junit.jupiter.api.Test;

/**
 * The rules that the Web Start shell rests on: the tunnel prefix, the applet's size attributes
 * and the shell layout's constraints per orientation.
 */
class ShellRulesTest
{
  /**
   * Building the content view also starts the JavaFX toolkit through its JFXPanel, and every shell
   * below is made with this view as its owner.
   */
  WbWebStartContentView view = new WbWebStartContentView();

  WbShellPanel shell(String width, String height)
  {
    return new WbShellPanel(view, new HashMap<>(), width, height);
  }

  @Test
  void tunnelPathTakesEveryLeadingTunnelSegment() throws Exception
  {
    // A null URL, or a path that does not start with /tunnel, gives an empty prefix. The segment
    // after /tunnel is kept whether a slash or a page follows, and pairs go on adding up as long
    // as they lead the path.
    assertEquals("", RemoteWbBootEnv.parseTunnelPath(null));
    assertEquals("", RemoteWbBootEnv.parseTunnelPath(new URL("http://h/ord/tunnel/a/")));
    assertEquals("/tunnel/a", RemoteWbBootEnv.parseTunnelPath(new URL("http://h/tunnel/a/page.html")));
    assertEquals("/tunnel/a", RemoteWbBootEnv.parseTunnelPath(new URL("http://h/tunnel/a")));
    assertEquals("/tunnel/a/tunnel/b", RemoteWbBootEnv.parseTunnelPath(new URL("http://h/tunnel/a/tunnel/b/x/")));
  }

  @Test
  void appletSizeAttributesGivePixelsOrUnset()
  {
    // Surrounding spaces and any unit after the digits are dropped, so 300px and 300em both read
    // 300. 0% reads 0, but 50%, auto, a number past int range and a missing attribute all read -1.
    assertEquals(300, shell(null, " 300px ").getAppletHeightPixels());
    assertEquals(300, shell(null, "300em").getAppletHeightPixels());
    assertEquals(0, shell(null, "0%").getAppletHeightPixels());
    assertEquals(-1, shell(null, "50%").getAppletHeightPixels());
    assertEquals(-1, shell(null, "auto").getAppletHeightPixels());
    assertEquals(-1, shell(null, "99999999999").getAppletHeightPixels());
    assertEquals(-1, shell(null, null).getAppletHeightPixels());
    assertEquals(640, shell("640", null).getAppletWidthPixels());
    // Zero-sized needs both attributes at 0; a missing width is not enough.
    assertTrue(shell("0", "0").isZeroSized());
    assertFalse(shell(null, "0").isZeroSized());
  }

  @Test
  void layoutConstraintsFollowTheOrientation()
  {
    GridBagShellLayout layout = new GridBagShellLayout();
    JFXPanel browser = new JFXPanel();
    Container container = layout.makeContainer(browser);
    GridBagLayout grid = (GridBagLayout)container.getLayout();

    // Bottom: the browser and the shell are fixed in height and stretch across.
    WbShellPanel bottom = shell("100%", "200");
    layout.setShellOrientationBottom();
    layout.addShell(bottom);
    // 120 plays the applet's offsetTop, which becomes the browser's fixed height, and 200 the
    // applet's pixel height; both come back as preferred heights.
    layout.fixBrowserDimension(120);
    layout.fixAppletDimension(200);
    // Both rows fill across with weighty 0, so neither takes extra height.
    assertConstraints(grid.getConstraints(bottom), 2, GridBagConstraints.HORIZONTAL, 0);
    assertConstraints(grid.getConstraints(browser), 1, GridBagConstraints.HORIZONTAL, 0);
    assertEquals(120, browser.getPreferredSize().height);
    assertEquals(200, bottom.getPreferredSize().height);

    // Removed: the browser fills the container alone again.
    layout.removeShell(bottom);
    assertEquals(1, container.getComponentCount());
    // After removal the browser fills both ways again and holds all the vertical weight.
    assertConstraints(grid.getConstraints(browser), 1, GridBagConstraints.BOTH, 1);

    // Full client: the shell fills the container, the browser gets nothing; hidden, the reverse.
    WbShellPanel full = shell("100%", "100%");
    layout.setShellOrientationFullClient();
    layout.addShell(full);
    assertConstraints(grid.getConstraints(full), 2, GridBagConstraints.BOTH, 1);
    // In full client the browser gets no fill or weight; this is why the content view waits for a
    // page's innerWidth to pass 1.
    assertConstraints(grid.getConstraints(browser), 1, GridBagConstraints.NONE, 0);
    // Hiding swaps the two constraints without removing the shell, as happens while another page
    // loads.
    layout.hideShell();
    assertConstraints(grid.getConstraints(full), 2, GridBagConstraints.NONE, 0);
    assertConstraints(grid.getConstraints(browser), 1, GridBagConstraints.BOTH, 1);

    // Zero-sized: the shell takes no room and the browser keeps the whole container.
    layout.removeShell(full);
    WbShellPanel zero = shell("0", "0");
    // The full-client orientation set earlier is still in force here, so the shell's zero size
    // alone decides that it gets no fill or weight.
    layout.addShell(zero);
    assertConstraints(grid.getConstraints(zero), 2, GridBagConstraints.NONE, 0);
    assertConstraints(grid.getConstraints(browser), 1, GridBagConstraints.BOTH, 1);
  }

  /**
   * Only the row, fill and weighty are compared; gridx and weightx go unchecked.
   */
  static void assertConstraints(GridBagConstraints c, int gridy, int fill, double weighty)
  {
    assertEquals(gridy, c.gridy);
    assertEquals(fill, c.fill);
    assertEquals(weighty, c.weighty);
  }
}
