package com.tridium.sys;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for the maker's BootEnv: what the downloaded runtime calls on the environment that
 * boots it. It holds only the members that the runtime stand-in calls.
 */
public interface BootEnv
{
  boolean isRemote();

  File getBajaHome();

  File findModule(String moduleName) throws Exception;

  File findTimeZoneDatabase() throws Exception;

  InputStream read(String path) throws Exception;
}
