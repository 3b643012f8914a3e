import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.application.Platform;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * What the tests share: waiting for the program's threads, its output, its components and a
 * station folder of their own.
 */
final class TestSupport
{
  /**
   * Polls until the condition holds; an exception counts as not yet.
   */
  static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end)
    {
      try
      {
        if (Boolean.TRUE.equals(condition.call()))
          return;
      }
      catch (Exception e)
      {
      }
      Thread.sleep(100);
    }
    fail("timed out waiting for " + what);
  }

  static <T> T onFx(Callable<T> task) throws Exception
  {
    FutureTask<T> future = new FutureTask<>(task);
    Platform.runLater(future);
    return future.get(30, TimeUnit.SECONDS);
  }

  /**
   * From now on, what the program prints, on System.out and System.err, is kept in the buffer
   * returned, and printed too.
   */
  static StringBuffer captureOut()
  {
    StringBuffer out = new StringBuffer();
    System.setOut(tee(System.out, out));
    System.setErr(tee(System.err, out));
    return out;
  }

  private static PrintStream tee(PrintStream console, StringBuffer out)
  {
    return new PrintStream(new OutputStream()
    {
      public void write(int b)
      {
        write(new byte[] { (byte)b }, 0, 1);
      }

      public void write(byte[] b, int off, int len)
      {
        console.write(b, off, len);
        out.append(new String(b, off, len));
      }
    }, true);
  }

  /**
   * The component of that name, or the button of that text, under the container, or null.
   */
  static Component find(Container container, String name)
  {
    return find(container, c -> name.equals(c.getName())
      || (c instanceof AbstractButton && name.equals(((AbstractButton)c).getText())));
  }

  /**
   * The text of the first label under the container that starts so, or null.
   */
  static String label(Container container, String start)
  {
    Component label = find(container, c -> c instanceof JLabel && ((JLabel)c).getText().startsWith(start));
    return (label == null ? null : ((JLabel)label).getText());
  }

  private static Component find(Container container, Predicate<Component> wanted)
  {
    for (Component c : container.getComponents())
    {
      if (wanted.test(c))
        return c;
      Component found = (c instanceof Container ? find((Container)c, wanted) : null);
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * A copy, in dir/station, of the station's folder that the build made, for a test to change.
   */
  static File copyStation(Path dir) throws Exception
  {
    Path from = Paths.get("target/station");
    Path to = dir.resolve("station");
    try (Stream<Path> files = Files.walk(from))
    {
      for (Path p : (Iterable<Path>)files::iterator)
        Files.copy(p, to.resolve(from.relativize(p).toString()));
    }
    return to.toFile();
  }
}
