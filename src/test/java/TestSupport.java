import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Waiting for the program's threads, shared by the tests.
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
}
