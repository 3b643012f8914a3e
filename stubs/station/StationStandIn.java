/*
 * Stand-in for the station server, which can't be had here. It serves what RemoteWbBootEnv fetches
 * under /wb/, computed from the jars and files in its folder, and the station's pages:
 *
 *   <folder>/modules/<name>.jar   module jars: /wb/modulelist, /wb/module?name=<name>,
 *                                 /wb/lexiconmodulelist?locale=<l> (modules named <x>_<l>)
 *   <folder>/ext/<jar>            ext jars: /wb/extlist, /wb/ext/<jar>
 *   <folder>/tz/<version>.jar     the time zone jar: /wb/tzVersion, /wb/tz
 *   <folder>/files/<path>         station files: /wb/readzip/<path>, gzipped
 *   <folder>/pages/<path>         any other path
 *
 * A list line is <name>=<key>;<lastModified ms>, the key being the jar's Implementation-Version
 * (1 when it has none). Leading /tunnel/<name> segments are stripped.
 *
 * Usage: java stubs/station/StationStandIn.java <port> <folder> [host|user]
 * The last argument is the moduleCachingType that /wb/modulecachinginfo answers (default host).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

public class StationStandIn
{
  public static void main(String[] args) throws Exception
  {
    File folder = new File(args[1]);
    HttpServer server = start(Integer.parseInt(args[0]), folder, args.length > 2 ? args[2] : "host");
    System.out.println("station on http://127.0.0.1:" + server.getAddress().getPort() + "/ from " + folder);
  }

  /**
   * Starts the station on 127.0.0.1; port 0 takes a free port.
   */
  public static HttpServer start(int port, File folder, String moduleCachingType) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> serve(exchange, folder, moduleCachingType));
    server.start();
    return server;
  }

  static void serve(HttpExchange exchange, File folder, String moduleCachingType) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getQuery();
    String value = (query == null ? "" : query.substring(query.indexOf('=') + 1));
    System.out.println("station: " + exchange.getRequestURI());
    while (path.startsWith("/tunnel/"))
    {
      int next = path.indexOf('/', "/tunnel/".length());
      path = (next < 0 ? "/" : path.substring(next));
    }

    File modules = new File(folder, "modules");
    File ext = new File(folder, "ext");
    File[] tzJars = new File(folder, "tz").listFiles();
    File tz = (tzJars == null || tzJars.length == 0 ? null : tzJars[0]);
    byte[] body;
    if (path.equals("/wb/modulecachinginfo"))
      body = ("moduleCachingType=" + moduleCachingType + "\n").getBytes("UTF-8");
    else if (path.equals("/wb/modulelist"))
      body = list(modules, "");
    else if (path.equals("/wb/lexiconmodulelist"))
      body = list(modules, "_" + value);
    else if (path.equals("/wb/module"))
      body = read(modules, value + ".jar");
    else if (path.equals("/wb/extlist"))
      body = list(ext, null);
    else if (path.startsWith("/wb/ext/"))
      body = read(ext, path.substring("/wb/ext/".length()));
    else if (path.equals("/wb/tzVersion"))
      body = (tz == null ? null : (tz.getName().replace(".jar", "") + "\n").getBytes("UTF-8"));
    else if (path.equals("/wb/tz"))
      body = (tz == null ? null : Files.readAllBytes(tz.toPath()));
    else if (path.startsWith("/wb/readzip/"))
      body = gzip(read(new File(folder, "files"), path.substring("/wb/readzip/".length())));
    else
      body = read(new File(folder, "pages"), path.equals("/") ? "index.html" : path.substring(1));

    if (body == null)
    {
      exchange.sendResponseHeaders(404, -1);
    }
    else
    {
      String type = URLConnection.guessContentTypeFromName(path);
      exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  /**
   * A line per jar of the folder: <name>=<key>;<lastModified>. With a suffix, only the modules
   * whose name ends with it, named without .jar; without one (null), the jars named with .jar.
   */
  private static byte[] list(File dir, String suffix) throws IOException
  {
    StringBuilder s = new StringBuilder();
    File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
    Arrays.sort(jars);
    for (File jar : jars)
    {
      String name = (suffix == null ? jar.getName() : jar.getName().substring(0, jar.getName().length() - 4));
      if (suffix != null && !name.endsWith(suffix))
        continue;
      String key = "1";
      try (JarFile jarFile = new JarFile(jar))
      {
        Manifest manifest = jarFile.getManifest();
        if (manifest != null && manifest.getMainAttributes().getValue("Implementation-Version") != null)
          key = manifest.getMainAttributes().getValue("Implementation-Version");
      }
      s.append(name).append('=').append(key).append(';').append(jar.lastModified()).append('\n');
    }
    return s.toString().getBytes("UTF-8");
  }

  /**
   * The file at the path in the folder, or null when there is none inside it.
   */
  private static byte[] read(File dir, String path) throws IOException
  {
    File file = new File(dir, path);
    if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile())
      return null;
    return Files.readAllBytes(file.toPath());
  }

  private static byte[] gzip(byte[] data) throws IOException
  {
    if (data == null)
      return null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (OutputStream out = new GZIPOutputStream(bytes))
    {
      out.write(data);
    }
    return bytes.toByteArray();
  }
}
