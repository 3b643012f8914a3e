/*
 * Paints a boot's state on a white canvas, reading every value from a ProgressManager on each
 * paint and keeping nothing but that manager. The drawing is laid out around the vertical middle:
 * the logo sits 30 pixels above the message, whose baseline is 10 pixels above a 200 by 10 bar,
 * and the powered-by image sits 10 pixels in from the bottom-right corner. A plain repaint is all
 * it takes to show new values.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Shows the boot's progress on a white ground: the page's logo, the current message, a bar of
 * progress out of total and the powered-by image.
 */
public class ProgressIndicator
  extends Canvas
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public ProgressIndicator(ProgressManager manager)
  {
    this.manager = manager;
    setBackground(Color.white);
  }

////////////////////////////////////////////////////////////////
// Painting
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    int w = getWidth();
    int h = getHeight();
    int y = h / 2;
    g.setColor(Color.white);
    g.fillRect(0, 0, w, h);

    Image logo = manager.getLogo();
    // An image's width reads -1 until it has loaded; passing this canvas as the observer makes AWT
    // repaint it as the image arrives.
    if (logo != null && logo.getWidth(this) > 0)
      g.drawImage(logo, (w - logo.getWidth(this)) / 2, y - logo.getHeight(this) - 30, this);

    String message = manager.getMessage();
    if (message != null)
    {
      FontMetrics fm = g.getFontMetrics();
      g.setColor(manager.isLoadFailed() ? Color.red : Color.black);
      g.drawString(message, (w - fm.stringWidth(message)) / 2, y - 10);
    }

    int total = manager.getLoadingTotal();
    // Progress reported past the total is capped, so the fill never runs past the outline.
    int done = Math.min(manager.getLoadingProgress(), total);
    g.setColor(Color.gray);
    g.drawRect((w - BAR_WIDTH) / 2, y, BAR_WIDTH, BAR_HEIGHT);
    // Multiplying before dividing keeps small fractions from rounding to zero: 3 of 8 gives
    // 200*3/8 = 75 pixels. A zero total leaves only the outline and never divides by zero.
    if (total > 0)
      g.fillRect((w - BAR_WIDTH) / 2, y, BAR_WIDTH * done / total, BAR_HEIGHT);

    Image poweredBy = manager.getPoweredBy();
    if (poweredBy != null && poweredBy.getWidth(this) > 0)
      g.drawImage(poweredBy, w - poweredBy.getWidth(this) - 10, h - poweredBy.getHeight(this) - 10, this);
  }

////////////////////////////////////////////////////////////////
// ProgressManager
////////////////////////////////////////////////////////////////

  /**
   * The boot whose progress is shown.
   */
  public interface ProgressManager
  {
    Image getLogo();

    Image getPoweredBy();

    String getMessage();

    boolean isLoadFailed();

    int getLoadingTotal();

    int getLoadingProgress();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  ProgressManager manager;

  private static final int BAR_WIDTH = 200;
  private static final int BAR_HEIGHT = 10;

}
