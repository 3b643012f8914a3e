import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Delivers niagarad resources via a 'wbapp' url
 * 
 */
public class ResourceUrlStreamHandler
  extends URLStreamHandler
{
  ResourceUrlStreamHandler()
  {
  }

  @Override
  protected URLConnection openConnection(URL u) throws IOException
  {
    return new ResourceUrlConnection(u);
  }

  static class ResourceUrlConnection
    extends URLConnection
  {
    ResourceUrlConnection(URL url)
    {
      super(url);
    }

    /**
     * Nothing to open here. All work happens in getInputStream.
     */
    @Override
    public void connect() throws IOException
    {
    }

    public InputStream getInputStream() throws IOException
    {
      // Resolves the URL's file part through this class's loader. For example, wbapp:/x/y.png
      // loads x/y.png.
      String fileName = url.getFile();
      if (!fileName.isEmpty())
      {
        //getResourceAsStream does not expect a leading slash
        String resourceName = (fileName.charAt(0)=='/' ? fileName.substring(1) : fileName);
        InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName);
        if (in != null)
          return in;
      }
      // An empty file part, or a name with no resource, fails here.
      throw new IOException("Could not get resource "+url.toExternalForm());

    }
  }

  static String PROTOCOL = "wbapp";
}
