import com.tridium.sys.RemoteShellContainer;

import java.awt.Component;

/**
 * Host side of a remote shell: it mounts the shell, shows progress and hears when the shell
 * starts.
 */
public interface ShellPanel
  extends RemoteShellContainer
{

  /**
   * Mount the shell peer.
   */
  void mountShellPeer(Object shell, Component peer);

  /**
   * Get the component of the progress indicator or progress listener.
   */
  Component getProgressComponent();

  /**
   * Callback when shell is fully up and running.
   */
  void shellStarted();

}
