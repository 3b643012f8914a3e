package com.tridium.sys;

import java.net.URL;

/**
 * Stand-in for the maker's RemoteShellContainer: what a remote shell calls on the applet or panel
 * that holds it. It holds only the members that the program and the shell stand-in call.
 */
public interface RemoteShellContainer
{
  boolean isActive();

  String getParameter(String name);

  void showStatus(String status);

  void showDocument(URL url);

  void showDocument(URL url, String target);
}
