package com.tridium.sys;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Stand-in for the maker's runtime, which can't be had here. The build puts it in the station's
 * baja module, so the program gets it only by download. It keeps the boot environment and, at
 * boot, asks it for what a runtime needs and logs what came back.
 */
public class Nre
{
  public static void setDefaultLocale(String locale)
  {
    defaultLocale = locale;
  }

  public static void boot(BootEnv env) throws Exception
  {
    bootEnv = env;
    StringBuilder info = new StringBuilder();
    info.append("remote=").append(env.isRemote());
    info.append(", home=").append(env.getBajaHome());

    try (JarFile zones = new JarFile(env.findTimeZoneDatabase()))
    {
      info.append(", time zones=").append(firstLine(zones.getInputStream(zones.getEntry("zones.txt"))));
    }

    Properties station = new Properties();
    try (InputStream in = env.read("/station.properties"))
    {
      station.load(in);
    }
    info.append(", station=").append(station.getProperty("station.name"));

    // The ext jars are on the runtime's own class path.
    InputStream ext = Nre.class.getClassLoader().getResourceAsStream("ext-info.txt");
    info.append(", ext=").append(ext == null ? null : firstLine(ext));
    info.append(", locale=").append(defaultLocale);

    bootInfo = info.toString();
    System.out.println("Nre booted: " + bootInfo);
  }

  public static BootEnv getBootEnv()
  {
    return bootEnv;
  }

  public static String getBootInfo()
  {
    return bootInfo;
  }

  private static String firstLine(InputStream in) throws Exception
  {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")))
    {
      return reader.readLine();
    }
  }

  private static BootEnv bootEnv;
  private static String defaultLocale;
  private static String bootInfo;
}
