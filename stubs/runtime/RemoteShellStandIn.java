import com.tridium.sys.Nre;
import com.tridium.sys.RemoteShellContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Stand-in for the runtime's remote shells, which can't be had here. The build puts it in the
 * station's workbench module, whose workbench.types names it for both default shell types. Its
 * widget shows its type and what the runtime read at boot, and opens documents through its
 * container. Its profile shows the address and status bars unless the container's parameters
 * webStartAddressBar or webStartStatusBar say false.
 */
public class RemoteShellStandIn
{
  public static RemoteShellStandIn make(RemoteShellContainer container)
  {
    return new RemoteShellStandIn(container);
  }

  private RemoteShellStandIn(RemoteShellContainer container)
  {
    this.container = container;
    String shell = container.getParameter("shell");
    this.type = (shell != null ? shell : "default shell type");
  }

  public Component widgetSupport(Object arg)
  {
    JPanel fields = new JPanel(new GridLayout(0, 1));
    fields.add(new JLabel("Shell: " + type));
    fields.add(new JLabel("Booted: " + Nre.getBootInfo()));
    address.setName("address");
    target.setName("target");
    JButton open = new JButton("Open");
    open.setName("open");
    open.addActionListener(e -> open());
    JPanel row = new JPanel(new BorderLayout());
    row.add(address, BorderLayout.CENTER);
    row.add(target, BorderLayout.EAST);
    row.add(open, BorderLayout.WEST);
    fields.add(row);

    JPanel widget = new JPanel(new BorderLayout());
    widget.setName("shell");
    widget.setBackground(new Color(0xDDEEFF));
    widget.add(fields, BorderLayout.NORTH);
    return widget;
  }

  /**
   * Opens the typed address, in the typed target when there is one.
   */
  private void open()
  {
    try
    {
      URL url = new URL(address.getText().trim());
      String where = target.getText().trim();
      if (where.isEmpty())
        container.showDocument(url);
      else
        container.showDocument(url, where);
    }
    catch (Exception e)
    {
      container.showStatus("Cannot open: " + e);
    }
  }

  public void appletStart()
  {
    container.showStatus("Shell started: " + type);
  }

  public void appletStop()
  {
    System.out.println("Shell stopped: " + type);
  }

  public Boolean hasWebStartAddressBar()
  {
    return !"false".equals(container.getParameter("webStartAddressBar"));
  }

  public Boolean hasWebStartStatusBar()
  {
    return !"false".equals(container.getParameter("webStartStatusBar"));
  }

  private final RemoteShellContainer container;
  private final String type;
  private final JTextField address = new JTextField(40);
  private final JTextField target = new JTextField(8);
}
