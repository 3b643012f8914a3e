/*
 * Starts the Web Start program once through main on a temporary page, then drives its shared view
 * by typing into the address field. Tests read engine state through TestSupport.onFx and poll with
 * waitFor, since loading finishes after the typing.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Web Start program as main starts it: browsing and wbapp: URLs.
 */
class WbWebStartAppTest
{
  @TempDir
  static Path pages;
  static WbWebStartContentView view;

  @BeforeAll
  static void start() throws Exception
  {
    Files.writeString(pages.resolve("one.html"), "<html><head><title>One</title></head><body>"
      + "<img id='img' src='wbapp:/poweredByNiagara.png'></body></html>");
    Files.writeString(pages.resolve("two.html"), "<html><head><title>Two</title></head></html>");
    // The page's URL is the first argument, so the program opens with page one.
    WbWebStartApp.main(new String[] { pages.resolve("one.html").toUri().toString() });
    view = WbWebStartApp.instance().view;
    URL one = pages.resolve("one.html").toUri().toURL();
    TestSupport.waitFor("page one", () -> one.equals(view.getPageLocation()));
    assertEquals("One", TestSupport.onFx(() -> view.engine.getTitle()));
    assertEquals(one, new URL(view.address.getText()));
  }

  /**
   * Runs on the Swing event thread and waits, so the field's action has fired before the caller
   * starts polling.
   */
  static void type(String location) throws Exception
  {
    SwingUtilities.invokeAndWait(() ->
    {
      view.address.setText(location);
      view.address.postActionEvent();
    });
  }

  @Test
  void browsesTypedAddress() throws Exception
  {
    type(pages.resolve("two.html").toUri().toString());
    URL two = pages.resolve("two.html").toUri().toURL();
    TestSupport.waitFor("page two", () -> two.equals(view.getPageLocation()));
    assertEquals("Two", TestSupport.onFx(() -> view.engine.getTitle()));
  }

  @Test
  void wbappUrlsDeliverTheProgramsResources() throws Exception
  {
    byte[] png;
    // The expected bytes come straight from the classpath, so the wbapp: stream must equal the
    // program's own resource.
    try (InputStream in = WbWebStartApp.class.getResourceAsStream("/poweredByNiagara.png"))
    {
      png = in.readAllBytes();
    }
    try (InputStream in = new URL("wbapp:/poweredByNiagara.png").openStream())
    {
      assertArrayEquals(png, in.readAllBytes());
    }
    // A wbapp: URL with no path, or naming no resource, must fail with IOException.
    assertThrows(IOException.class, () -> new URL("wbapp:").openStream());
    assertThrows(IOException.class, () -> new URL("wbapp:/missing.png").openStream());

    // Page one is reopened because test order is not fixed and the view may be on page two.
    type(pages.resolve("one.html").toUri().toString());
    // naturalWidth stays 0 until the image loads, so 120 shows the wbapp: image reached the page.
    TestSupport.waitFor("the page's wbapp: image", () -> Integer.valueOf(120).equals(TestSupport.onFx(() ->
      view.engine.executeScript("document.getElementById('img').naturalWidth"))));

    type("wbapp:/poweredByNiagara.png");
    TestSupport.waitFor("typed wbapp: address", () -> new URL("wbapp:/poweredByNiagara.png").equals(view.getPageLocation()));
  }
}
