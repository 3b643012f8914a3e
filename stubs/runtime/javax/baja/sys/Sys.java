package javax.baja.sys;

import com.tridium.sys.Nre;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Properties;

/**
 * Stand-in for the maker's runtime type registry, which can't be had here. A type "module:Name"
 * is looked up in the module's jar, found through the boot environment's findModule: the jar's
 * "<module>.types" file names the class of each type.
 */
public class Sys
{
  public static Type getType(String typeSpec) throws Exception
  {
    int colon = typeSpec.indexOf(':');
    String module = typeSpec.substring(0, colon);
    ClassLoader loader;
    synchronized (loaders)
    {
      loader = loaders.get(module);
      if (loader == null)
      {
        File jar = Nre.getBootEnv().findModule(module);
        if (jar == null)
          throw new IllegalArgumentException("Unknown module: " + module);
        loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Sys.class.getClassLoader());
        loaders.put(module, loader);
      }
    }

    Properties types = new Properties();
    InputStream in = loader.getResourceAsStream(module + ".types");
    if (in != null)
    {
      types.load(in);
      in.close();
    }
    String className = types.getProperty(typeSpec.substring(colon + 1));
    if (className == null)
      throw new IllegalArgumentException("Unknown type: " + typeSpec);
    return new Type(loader.loadClass(className));
  }

  /**
   * A type of the registry.
   */
  public static class Type
  {
    Type(Class<?> typeClass)
    {
      this.typeClass = typeClass;
    }

    public Class<?> getTypeClass()
    {
      return typeClass;
    }

    private final Class<?> typeClass;
  }

  private static final HashMap<String, ClassLoader> loaders = new HashMap<>();
}
