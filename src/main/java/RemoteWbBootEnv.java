/*
 * Boots a remote runtime for a host by fetching module and extension jar lists from the server at
 * the host's code base, caching the jars on disk, building a class loader over them and calling
 * the runtime's boot and shell factory through reflection. createShellSync drives the sequence
 * under one static lock: boot, then loadShell, then starting the shell; createShellAsync runs the
 * same steps on a new thread. Before any download, boot checks whether the JVM allows AES keys
 * longer than 128 bits; if it does not, it unpacks policy files, prompts the user and ends the run
 * with loadFailed set. Environments in the same JVM share state through system properties: each
 * class loader under its envId, each module signature under "<envId>.modules" and all ids under
 * "envId.list", so a later environment with the same modules reuses an earlier loader. The message
 * and the two counters feed the splash component, which is repainted as they change.
 */
import com.tridium.sys.BootEnv;
import com.tridium.sys.RemoteShellContainer;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.nre.util.Base64;
import javax.crypto.Cipher;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

/**
 * Serves as the callback object the runtime boots against and as the source of progress figures
 * for the progress indicator; one instance exists per host, identified by envId.
 */
public class RemoteWbBootEnv
  implements BootEnv, ProgressIndicator.ProgressManager
{
  public RemoteWbBootEnv(RemoteWbBootHost host)
  {
    this.host = host;
    // The id embeds the full code base URL. Two hosts with the same code base therefore get the
    // same id, and with it the class loader that boot stores under that id in system properties.
    this.envId = "wb(" + host.getCodeBase() + ")";
  }

  public String getBootEnvId()
  {
    return this.envId;
  }

  public boolean isLoaded()
  {
    return this.loaded;
  }

  RemoteWbBootHost getHost()
  {
    return this.host;
  }

  public void init()
  {
    String conTimeout = this.host.getParameter("httpConnectTimeout");
    if (conTimeout == null)
      conTimeout = "60000";
    String readTimeout = this.host.getParameter("defaultReadTimeout");
    if (readTimeout == null)
      readTimeout = "60000";
    // These are JVM-wide properties of the built-in HTTP client, so both timeouts, defaulting to
    // 60000 ms, apply to every URL connection in the process, including each fetch below.
    System.setProperty("sun.net.client.defaultConnectTimeout", conTimeout);
    System.setProperty("sun.net.client.defaultReadTimeout", readTimeout);

    this.poweredBy = this.host.getImage(
    getClass().getResource("poweredByNiagara.png"));
    try
    {
      // Blocks until the image finishes loading, so the first splash paint can draw it; an
      // interrupt ends the wait early and is ignored.
      MediaTracker tracker = new MediaTracker(this.host.getRootComponent());
      tracker.addImage(this.poweredBy, 0);
      tracker.waitForID(0, 0L);
    }
    catch (InterruptedException e)
    {
    }
    String logoParam = this.host.getParameter("logo");
    // Resolved through toUrl: relative to the document base, with any tunnel prefix put before a
    // path that starts with "/".
    if (logoParam != null)
      this.logo = this.host.getImage(toUrl(logoParam));
  }

  public void createShellSync(ShellPanel host, String shellType)
  {
    try
    {
      // The lock is static, so only one boot or shell creation runs at a time across every
      // instance in this class loader, and a second environment sees the system properties left by
      // the first.
      synchronized (SYNC_OBJ)
      {
        // While splash is set, message, downloads and progress changes repaint it;
        // repaintProgressComponent does nothing once it is null again.
        this.splash = host.getProgressComponent();
        boot();
        // boot returns normally on the policy-file path and on a shared cache failure, with
        // loadFailed set; in that case no shell is loaded and shellStarted is never called.
        if (!isLoadFailed())
        {
          Object shell = loadShell(shellType, host);
          // appletStart is sent only if the panel is active at this moment.
          if (host.isActive())
            invoke(shell, "appletStart");
          log("shell started");
          host.shellStarted();
        }
        this.splash = null;
      }
    }
    catch (InvocationTargetException e)
    {
      // Logs the exception thrown inside the reflected method rather than its reflective wrapper.
      log("Cannot start", e.getTargetException());
    }
    catch (Throwable e) {
      log("Cannot start", e);
    }
  }

  public void createShellAsync(final ShellPanel host, final String shellType, ThreadGroup thg)
  {
    Runnable task = new Runnable()
    {
      public void run()
      {
        RemoteWbBootEnv.this.createShellSync(host, shellType);
      }
    };
    // Returns at once; the whole boot and shell start, including any downloads, happen on the new
    // thread inside the given group.
    new Thread(thg, task, "WbAppletBoot").start();
  }

  public void stopShell(Object shell)
  {
    try
    {
      log("bootenv stopping shell");
      // A null shell is skipped, and failures are logged rather than thrown, so callers can stop a
      // shell that never started.
      if (shell != null)
        invoke(shell, "appletStop");
    }
    catch (InvocationTargetException e) {
      log("Cannot stop shell", e.getTargetException());
    }
    catch (Exception e) {
      log("Cannot stop shell", e);
    }
  }

  /**
   * Only the fields are cleared. The loader and the module signature stay in system properties, so
   * a later instance with the same code base still reuses that loader.
   */
  public void dispose()
  {
    log("destroying old boot env...");
    this.message = null;
    this.envId = null;
    this.timeZones = null;
    this.bajaLoader = null;
  }

  public Image getLogo()
  {
    return this.logo;
  }

  public Image getPoweredBy()
  {
    return this.poweredBy;
  }

  public boolean isLoadFailed()
  {
    return this.loadFailed;
  }

  public String getMessage()
  {
    return this.message;
  }

  /**
   * Grows during boot: the module count first, then the ext jar count, then the lexicon module
   * count for a locale.
   */
  public int getLoadingTotal()
  {
    return this.loadingTotal;
  }

  /**
   * Each cached or downloaded jar adds one; loadShell finally sets it equal to the total.
   */
  public int getLoadingProgress()
  {
    return this.loadingProgress;
  }

  void boot()
    throws Exception
  {
    log("booting...");
    message("Initializing");

    // A loader already stored under this id means this JVM booted the same code base before, so
    // boot returns with nothing downloaded and loadFailed left false.
    this.bajaLoader = (ClassLoader)System.getProperties().get(this.envId);
    if (this.bajaLoader != null)
    {
      log("nre already booted - returning...");
      return;
    }
    // Every path through this branch ends with return, and all but the early one on the Windows
    // write failure reach loadFailed = true below, so the runtime is never booted in a run that
    // finds the policy restricted.
    if(hasUnrestrictedPolicyFiles()==false) { //Check whether we have unrestricted policy files installed

      //Set bajaHome directory, so we don't use shared module caching
      StringBuilder appData = new StringBuilder(System.getProperty("user.home"));
      String javaHome = System.getProperty("java.home");
      // On systems with LOCALAPPDATA set, that folder replaces user.home as the root of the
      // per-host folder.
      if ((System.getenv("LOCALAPPDATA") != null)
      ) {
          appData = new StringBuilder(System.getenv("LOCALAPPDATA"));
      }
			
      // The last folder is the host key from calcHostNameKey, so each host and port gets its own
      // cache tree.
      this.bajaHome = new File(appData + File.separator + "niagara" + File.separator + "wbapplet" + File.separator + getHostNameKey());
      log("bajaHome=" + this.bajaHome);
      this.bajaHome.mkdirs();

      ArrayList<PolicyFiles> policyFiles = getPolicyFiles();
      ArrayList<String> jceFiles = new ArrayList<>();
      
      //Destination of our jar files
      String jceDest = javaHome + File.separator + "lib" + File.separator + "security" + File.separator;
      // jceDest is the running JRE's lib/security folder; the extracted files first go into a JCEs
      // folder under bajaHome, and jceFiles collects their full paths for the copy script.
      String jceTempDest = this.bajaHome + File.separator + "JCEs" + File.separator;
      new File(jceTempDest).mkdirs();

      
      PrintWriter fileCopier = null;
      for(int p=0;p<policyFiles.size();p++) {
        
        //Try to extract to our local folder
        extract(policyFiles.get(p).source, new File(jceTempDest,policyFiles.get(p).destination), policyFiles.get(p).message+"...");
        jceFiles.add(jceTempDest+policyFiles.get(p).destination);
      }
     
      // copier script for windows
      if(isWindows()) {
        
        // Records the JCEs folder as src and the JRE security folder as dest, in the same folder
        // the copier executable is extracted to below; a failure to write it ends the boot with
        // loadFailed.
        String jcePropertiesFile = this.bajaHome + File.separator + "jce.properties";
        try
        {
          fileCopier = new PrintWriter(jcePropertiesFile);
          fileCopier.println("#"+new Date().toString());
          fileCopier.println("src="+jceTempDest);
          fileCopier.println("dest="+jceDest);
          fileCopier.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          message("Unlimited strength policy files are not installed. To install, reload browser and click install.");
          this.loadFailed = true;
          return;
        }
        
          ArrayList<PolicyFiles> testPolicyFiles = this.getTestPolicyFiles();


          for(int p=0;p<testPolicyFiles.size();p++) {
              
            extract(testPolicyFiles.get(p).source, new File(this.bajaHome, testPolicyFiles.get(p).destination), testPolicyFiles.get(p).message+"...");
          }
          
          Object[] options = {UNLIMITED_STRENGTH_INSTALL_OPTION, UNLIMITED_STRENGTH_CANCEL_OPTION};
          // Option 0 is Install and 1 is Cancel; closing the dialog returns -1, which takes the
          // cancel path like option 1.
          int n = showDialog(UNLIMITED_STRENGTH_TITLE, getPromptForJceFileInstall(jceDest), options);
          if (n == 0) {
            // Runs the extracted executable through cmd /C with bajaHome as working folder and
            // waits for it to exit. Only a thrown exception counts as failure; the exit code is
            // not read, so any normal exit calls onJceFilesConfigured.
            if (AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
              public Boolean run()
              {
                try
      	        {
                  File f = new File(bajaHome, "jceFileCopier.exe");           
                  Runtime.getRuntime().exec("cmd /C \""+f.getCanonicalPath()+"\"",null, bajaHome).waitFor();
          	  } 
          	  catch (Exception e)
          	  {
          	    e.printStackTrace();
          	    return Boolean.FALSE;
          	  }
                
                return Boolean.TRUE;
                
              }
            }))
              host.onJceFilesConfigured();
            else
              message(getCancelledJceFileInstallPrompt());
          } else {
            message(getCancelledJceFileInstallPrompt());
          }
      }
      else { //OS Copier script for Unix and Mac
        // The script holds one line per extracted file, for example cp -f "<bajaHome>/JCEs/<name>"
        // "<java.home>/lib/security/"; the code never runs it, the prompt asks the user to.
        String fileExt = ".sh";
        if(isMac())
          fileExt = ".command";
        File newFile = new File(this.bajaHome, "PolicyCopier"+fileExt);
        newFile.createNewFile();
        fileCopier = new PrintWriter(newFile);
        
        String copyCommand = "cp -f \"";

        if(isMac())
          copyCommand = "cp -f \"";

        for(int file=0;file<jceFiles.size();file++)
          fileCopier.println(copyCommand+jceFiles.get(file)+"\" \""+jceDest+"\"");

        fileCopier.close();
        Object[] options = {UNLIMITED_STRENGTH_RELOAD_OPTION, UNLIMITED_STRENGTH_CANCEL_OPTION};
        int n = showDialog(UNLIMITED_STRENGTH_TITLE, getPromptForJceFileCopy(jceDest, newFile.getCanonicalPath()), options);
        // Reload calls onJceFilesConfigured without checking whether the script was run.
        if (n == 0) {
          host.onJceFilesConfigured();
        } else {
          message(getCancelledJceFileInstallPrompt());
        }
      }
      this.loadFailed = true;
      
      return;
    }

    //Set bajaHome directory for Shared Module Caching
    StringBuilder appData = new StringBuilder(System.getProperty("user.home"));
			
    // Here the root is always user.home, even where LOCALAPPDATA is set.
    this.bajaHome = new File(appData + File.separator + "niagara" + File.separator + "wbapplet" + File.separator + getHostNameKey());
    log("bajaHome=" + this.bajaHome);

    this.moduleCache = new File(this.bajaHome, "modules");
    this.moduleCache.mkdirs();
    InputStream cachingInfoStream = null;
    try{
    	// Only moduleCachingType "user" turns on the shared cache, placed next to the per-host
    	// folders so several hosts can reuse module jars. Any other or missing value leaves
    	// sharedModuleCache null, and findModule then uses only the per-host cache.
    	cachingInfoStream = fetch("/modulecachinginfo");
    	Properties cachingInfo = new Properties();
    	cachingInfo.load(cachingInfoStream);
    	if("user".equals(cachingInfo.getProperty("moduleCachingType"))){
        	this.sharedModuleCache = new File(this.bajaHome.getParentFile(), ".sharedModuleCache");
        	if (!(this.sharedModuleCache.exists() || this.sharedModuleCache.mkdirs())) {
          		message("Boot failed: Could not make modules directory");
          		this.loadFailed = true;
          		return;
        	} 
    	}
    }finally{
    	if(cachingInfoStream!=null){
    		cachingInfoStream.close();
    	}
    }
    this.libCache = new File(this.bajaHome, "lib");
    this.libCache.mkdirs();

    message("Loading module list");
    // Each entry maps a module name to "key;timestamp"; findModule and the signature below both
    // split that value at the first ';'.
    InputStream in = fetch("/modulelist");
    this.moduleList = new Properties();
    try
    {
      this.moduleList.load(in);
    }
    finally
    {
      in.close();
    }
    log("module list loaded (" + this.moduleList.size() + ")");

    this.loadingTotal = this.moduleList.size();

    log("Comparing module list to loaded NREs...");

    // The ids of environments already booted in this JVM, joined by '|', or null when this is the
    // first.
    String runningPlatforms = System.getProperty("envId.list");
    StringBuffer sb = null;
    Enumeration en = this.moduleList.propertyNames();
    while (en.hasMoreElements()) {
      String moduleName = (String)en.nextElement();
      if (moduleName == null) {
        continue;
      }

      String val = (String)this.moduleList.get(moduleName);
      String moduleStr = "null";
      if (val != null) {
        // Keeps only the key before ';'. Values "abc;123" for module baja and "def;456" for module
        // x give the signature "baja;abc|x;def", in the order propertyNames yields; an empty list
        // leaves the signature "null".
        moduleStr = val.substring(0, val.indexOf(';'));
      }

      if (sb == null) {
        sb = new StringBuffer();

        sb.append(moduleName + ";" + moduleStr);
      } else {
        sb.append("|" + moduleName + ";" + moduleStr);
      }

    }

    String moduleStr = sb != null ? sb.toString() : "null";
    if (runningPlatforms == null) {
      // The first environment in the JVM only records its signature and starts the id list.
      System.getProperties().put(this.envId + ".modules", moduleStr);
      System.getProperties().put("envId.list", this.envId);
    } 
    else {
      // The lookup uses the id list read before this id is appended, so it cannot match itself; a
      // match is any earlier environment whose signature contains every name;key pair of this one.
      String foundMatchingModuleList = findMatchingModuleList(runningPlatforms, moduleStr);

      System.getProperties().put(this.envId + ".modules", moduleStr);
      System.getProperties().setProperty("envId.list", runningPlatforms + "|" + this.envId);
      if (foundMatchingModuleList != null) {
        ClassLoader foundLoader = (ClassLoader)System.getProperties().get(foundMatchingModuleList);
        // If the matched id has no loader stored, for example because its boot has not reached
        // that point, this falls through and boots a new loader.
        if (foundLoader != null) {
          this.bajaLoader = foundLoader;
          System.getProperties().put(this.envId, this.bajaLoader);

          log("    Found match.  Using previously loaded NRE for " + foundMatchingModuleList + ".");
          return;
        }
      }
    }
    log("    No match found.  Continuing boot process...");

    ArrayList<URL> loaderUrls = new ArrayList<>();
    try
    {
      // Any failure in this block is printed and swallowed; boot then continues with whichever ext
      // jars were already added.
      message("Loading ext list.");
      InputStream extListIn = fetch("/extlist");
      this.extList = new Properties();
      this.extList.load(extListIn);
      extListIn.close();
      log("ext list loaded (" + this.extList.size() + ")");
      this.loadingTotal += this.extList.size();
      Enumeration e = this.extList.keys();
      while (e.hasMoreElements()) {
        String jarName = (String)e.nextElement();
        loaderUrls.add(findExtJar(jarName).toURL());
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Only the ext jars and the baja module are on the new loader's path.
    loaderUrls.add(findModule("baja").toURI().toURL());      
    this.bajaLoader = new BajaClassLoader(loaderUrls.toArray(new URL[0]));

    // Stored before the runtime boots, so a later environment can find and reuse this loader even
    // while this boot is still running.
    System.getProperties().put(this.envId, this.bajaLoader);
    message("Booting");
    // Loaded through the new loader, so the runtime's classes and this code share only the types
    // BajaClassLoader maps to this code's copies.
    Class nreClass = this.bajaLoader.loadClass("com.tridium.sys.Nre");

    String locale = this.host.getParameter("locale"); // can be null
    // With a locale, the runtime's default locale is set and every lexicon module listed for that
    // locale is cached or downloaded now, which also raises loadingTotal by that list's size.
    if (locale != null)
    {
      nreClass.getMethod(
        "setDefaultLocale", String.class).invoke(null, locale);
      log("default locale = " + locale);

      message("Loading lexicon list");

      in = fetch("/lexiconmodulelist?locale=" + locale);
      Properties lexiconModList = new Properties();
      lexiconModList.load(in);
      in.close();
      log("lexicon list loaded (" + lexiconModList.size() + ")");
      this.loadingTotal += lexiconModList.size();
      Enumeration lexiconIt = lexiconModList.keys();
      while (lexiconIt.hasMoreElements()) {
        String nextKey = lexiconIt.nextElement().toString();
        findModule(nextKey);
      }
    }
    // Hands this environment to the runtime's static boot method, which can call back into
    // findModule, findExtJar, read and the other public methods.
    nreClass.getMethod("boot", BootEnv.class).invoke(null, this);
    log("booted");
  }
  
  private String getPromptForJceFileInstall(String jceFolder) {
	  // The folder is wrapped in quotes: the previous fragment opens the quote and the closing
	  // fragment, chosen by host type, ends it along with the HTML.
	  String message = UNLIMITED_STRENGTH_MESSAGE_EXE1;
	  message += UNLIMITED_STRENGTH_MESSAGE_EXE2;

	  message +=  jceFolder;
	  
	  if(this.host.isApplet()) {
		  message += UNLIMITED_STRENGTH_MESSAGE_EXE3_APPLET;
	  } else {
		  message += UNLIMITED_STRENGTH_MESSAGE_EXE3_WEBSTART;
	  }
	return message;
  }

  private String getPromptForJceFileCopy(String jceFolder, String copierPath) {
		  // Same layout as the install prompt, with the path of the script written by boot placed
		  // between the opening fragments.
		  String message = UNLIMITED_STRENGTH_MESSAGE1;
		  message += copierPath;

		  message += UNLIMITED_STRENGTH_MESSAGE2;
		  message += jceFolder;
		  
		  if(this.host.isApplet()) {
			  message += UNLIMITED_STRENGTH_MESSAGE3_APPLET;
		  } else {
			  message += UNLIMITED_STRENGTH_MESSAGE3_WEBSTART;
		  }
		return message;
  }
  
  private String getCancelledJceFileInstallPrompt() {
	  
	  // Picks one of four texts from two switches: applet or not, and Windows or not.
	  String cancelledMessage = "";
	  
	  if(this.host.isApplet()) {
		  if(isWindows()) {
			  cancelledMessage = "Unlimited strength policy files are not installed. To install, reload browser and click install.";
		  } else {
			  cancelledMessage = "Unlimited strength policy files are not installed. To install, refresh browser and follow instructions.";
		  }
	  } else {
		  if(isWindows()) {
			  cancelledMessage = "Unlimited strength policy files are not installed. To install, restart the application and click install.";
		  } else {
			  cancelledMessage = "Unlimited strength policy files are not installed. To install, restart the application and follow instructions.";
		  }
	  }
		return cancelledMessage;
  }

  private int showDialog(String title, String message, Object[] options) throws Exception {
	  // Built and shown on Swing's event thread: from the boot thread, the dialog could deadlock.
	  int[] answer = new int[1];
	  // invokeAndWait blocks the calling thread until the dialog closes; an exception inside the
	  // lambda reaches the caller wrapped in InvocationTargetException, and the one-element array
	  // carries the answer out of the lambda.
	  SwingUtilities.invokeAndWait(() -> {
	  JEditorPane editorPane = new JEditorPane();
      editorPane.setContentType("text/html");
      editorPane.setText(message);
      
      JOptionPane option = new JOptionPane();
	  
      //match the background so it looks like a label
      editorPane.setBackground(option.getBackground());
      
      //handle font selection and size
      Font font = editorPane.getFont();
      // Copies the pane's default font into the HTML body style; a 12 point default font, for
      // example, yields "font-size: 12pt".
      String bodyRule = "body { font-family: " + font.getFamily() + "; " +
              "font-size: " + font.getSize() + "pt; }";
      ((HTMLDocument)editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
      answer[0] = JOptionPane.showOptionDialog(host.getRootComponent(), editorPane, title,
              JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
              options, options[0]);
	  });
	  return answer[0];
  }
  
  public URL getHostJarURL() {
      //Find the wbapplet jar that this class was loaded from, whatever its class loader
	  URL[] myUrls = { this.getClass().getProtectionDomain().getCodeSource().getLocation() };
      
      URL hostJarURL = null;
     
      int u =0;
      for(u=0;u<myUrls.length;u++) {
       
          // Returns the location only when its text contains "wbapplet" and ends in ".jar";
          // otherwise the result is null and both policy lists come back empty.
          if(myUrls[u].toString().contains("wbapplet") && myUrls[u].toString().endsWith(".jar")) {
              hostJarURL = myUrls[u];

              break;
          }
      }
      
      return hostJarURL;
  }
  
  private ArrayList<PolicyFiles> getPolicyFiles() throws Exception { //List the JCE policy files for this Java version bundled in the host jar
    
      // Takes the second dot-separated part of java.version, so "1.8.0_202" gives "8" and the
      // entry prefix "jce/JCE8".
      String minorVersion = System.getProperty("java.version").split("\\.")[1];
      
      ArrayList<PolicyFiles> listFiles = new ArrayList<>(3);
      
      String jceLoc = "jce/JCE"+minorVersion;
      
      URL hostJarURL = getHostJarURL();
      if(hostJarURL!=null) {
      
          ZipInputStream zin = null;
          InputStream in = null;
      
          try {
        
              log("read(" + hostJarURL + ")");
              URLConnection uconn = hostJarURL.openConnection();
              // The host jar is reread over its URL with the session cookie, and every entry whose
              // name starts with the prefix is listed.
              uconn.setRequestProperty("Cookie", "niagara_session=" + this.host.getParameter("niagara_session"));
              in = uconn.getInputStream();
            
            
              zin = new ZipInputStream(in);
              ZipEntry ze = null;

              while ((ze = zin.getNextEntry()) != null) {
            
                  if(ze.getName().startsWith(jceLoc)) {
                      System.out.println(ze.getName());
                      String[] parts = ze.getName().split("/");
                      // The destination is the entry's last path segment, so "jce/JCE8/a.jar" is
                      // written as "a.jar" into the target folder.
                      String jceFileName = parts[parts.length-1];
                      PolicyFiles policyFile = new PolicyFiles();
                      policyFile.source = ze.getName();
                      policyFile.destination = jceFileName;
                      policyFile.message = jceFileName;
                      listFiles.add(policyFile);
                  }
              }
          }finally {
              if(in!=null) {
                  try {
                      in.close();
                  } catch (IOException e) {
                      // ignore
                  }
              }
          }
      }
      return listFiles;
  }
  
  /**
   * Scans the host jar the same way as getPolicyFiles but matches only names starting with
   * "jce/jceFileCopier.exe", whatever the Java version.
   */
  private ArrayList<PolicyFiles> getTestPolicyFiles() throws Exception { 
	      ArrayList<PolicyFiles> listFiles = new ArrayList<>(3);
	      URL hostJarURL = getHostJarURL();
	      if(hostJarURL!=null) {
	      
	          ZipInputStream zin = null;
	          InputStream in = null;
	      
	          try {
	        
	              log("read(" + hostJarURL + ")");
	              URLConnection uconn = hostJarURL.openConnection();
	              uconn.setRequestProperty("Cookie", "niagara_session=" + this.host.getParameter("niagara_session"));
	              in = uconn.getInputStream();
	            
	            
	              zin = new ZipInputStream(in);
	              ZipEntry ze = null;

	              while ((ze = zin.getNextEntry()) != null) {
	            
	                  if(ze.getName().startsWith("jce/jceFileCopier.exe")) {
	                      System.out.println(ze.getName());
	                      String[] parts = ze.getName().split("/");
	                      String jceFileName = parts[parts.length-1];
	                      PolicyFiles policyFile = new PolicyFiles();
	                      policyFile.source = ze.getName();
	                      policyFile.destination = jceFileName;
	                      policyFile.message = jceFileName;
	                      listFiles.add(policyFile);
	                  }
	              }
	          }finally {
	              if(in!=null) {
	                  try {
	                      in.close();
	                  } catch (IOException e) {
	                      // ignore
	                  }
	              }
	          }
	      }
	      return listFiles;
	  }
	  

  /**
   * Describes one entry to unpack: source is the resource name passed to extract, destination the
   * file name in the target folder, message the progress label.
   */
  class PolicyFiles {
      public String source = "";
      public String destination = "";
      public String message = "";
  }

  /**
   * Returns the first id in moduleLists whose recorded signature contains every name;key token of
   * moduleStr, or null. It is a subset test: ours "a;1|b;2" matches a running "a;1|b;2|c;3", but
   * not "a;1|b;9". Ids with no recorded signature are skipped.
   */
  private String findMatchingModuleList(String moduleLists, String moduleStr) {
    StringTokenizer st = new StringTokenizer(moduleStr, "|");
    String[] modules = new String[st.countTokens()];
    int count = 0;
    while (st.hasMoreTokens()) {
      modules[count] = st.nextToken();
      count++;
    }

    st = new StringTokenizer(moduleLists, "|");
    String currentToken = null;
    lists: while (st.hasMoreTokens()) {
      currentToken = st.nextToken();
      if (currentToken == null) {
        continue;
      }

      String runningModuleList = System.getProperty(currentToken + ".modules");
      if (runningModuleList == null) {
        continue;
      }

      StringTokenizer runningSt = new StringTokenizer(runningModuleList, "|");
      String[] runningModules = new String[runningSt.countTokens()];
      int runningCount = 0;
      while (runningSt.hasMoreTokens()) {
        runningModules[runningCount] = runningSt.nextToken();
        runningCount++;
      }

      for (int i = 0; i < modules.length; i++)
      {
        if (modules[i] == null)
          continue;
        boolean foundIt = false;
        for (int j = 0; j < runningModules.length; j++) {
          if (runningModules[j] == null) {
            continue;
          }

          if (modules[i].equals(runningModules[j]))
          {
            foundIt = true;
            break;
          }

        }

        if (!foundIt) {
          continue lists;
        }

      }

      return currentToken;
    }
    return null;
  }
  
  /**
   * Read and lowercased once when the class loads; the checks below are substring tests on it.
   */
  private static String OS = System.getProperty("os.name").toLowerCase();
  public static boolean isWindows() {
    return (OS.indexOf("win") >= 0);
  }

  public static boolean isMac() {
    return (OS.indexOf("mac") >= 0);
	  }
  
  public static boolean isUnix() {
	    return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") > 0 );
	  }

	public static boolean isSolaris() {
	    return (OS.indexOf("sunos") >= 0);
	  }
	private boolean hasUnrestrictedPolicyFiles() {
    try {
      // The limited JCE policy caps AES at 128 bits, while the unlimited policy reports a larger
      // maximum; a missing AES algorithm counts as restricted.
      if (Cipher.getMaxAllowedKeyLength("AES") > 128) {
        return true;
      } else {
        return false;
      }
    } catch (NoSuchAlgorithmException e) {
      System.err.println("ERROR: Unable to assess unrestricted policy files");
      return false;
    }
  }
  
  /**
   * A URLClassLoader built from a URL array delegates to the system class loader first, so
   * findClass is reached only for names the parent cannot load.
   */
  class BajaClassLoader extends URLClassLoader
  {
    Permissions permissions = new Permissions();
    BajaClassLoader(URL[] urls) {
      super(urls);
      this.permissions.add(new AllPermission());
    }

    BajaClassLoader(URL url) {
      super(new URL[] { url });
      this.permissions.add(new AllPermission());
    }

    protected Class findClass(String name) throws ClassNotFoundException {
      // Returns this code's Class objects for the three shared types, so the runtime sees this
      // instance as a BootEnv and the panel passed to make as a RemoteShellContainer; without this
      // each side would hold its own incompatible copy.
      if (name.equals("com.tridium.sys.BootEnv"))
        return BootEnv.class;
      if (name.equals("com.tridium.sys.RemoteShellContainer"))
        return RemoteShellContainer.class;
      if (name.equals("javax.baja.nre.util.Base64")) {
        return Base64.class;
      }
      return super.findClass(name);
    }

    protected PermissionCollection getPermissions(CodeSource codeSource) {
      // Every code source loaded by this loader gets the same collection, which holds
      // AllPermission.
      return this.permissions;
    }
  }

  static final String UNLIMITED_STRENGTH_TITLE = "Unlimited Strength Policy Files Required";
  static final String UNLIMITED_STRENGTH_INSTALL_OPTION = "Install";
  static final String UNLIMITED_STRENGTH_CANCEL_OPTION = "Cancel";
  static final String UNLIMITED_STRENGTH_RELOAD_OPTION = "Reload";
  /**
   * These HTML fragments are joined by the two prompt builders; each fragment that ends with an
   * opening quote is closed by the fragment that follows it.
   */
  final String UNLIMITED_STRENGTH_MESSAGE_EXE1 = "<html><body><font>For better security, Tridium uses higher strength encryption. It appears that you do not have the unlimited strength policy files installed<br>" +
	  		"in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>.<br><br>"+
	  		"To enable this feature, click Install.";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE2 = "<br><br>This will install Oracle's Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br> \"file://";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE3_APPLET = "\"<br><br>Once the file is run and policy files are installed, browser will reload.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE3_WEBSTART = "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE1 = "<html><body><font>For better security, Tridium uses higher strength encryption. It appears that you do not have the unlimited strength policy files installed<br>" +
  		"in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>.<br><br>"+
  		"To enable this feature, run the file at location: \"";
  final String UNLIMITED_STRENGTH_MESSAGE2 = "\"<br><br>This will install Oracle's Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br> \"file://";
  final String UNLIMITED_STRENGTH_MESSAGE3_APPLET = "\"<br><br>Once the file is run and policy files are installed, click Reload.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE3_WEBSTART = "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br></font></body></html>";

  public File getBajaHome()
  {
    return this.bajaHome;
  }

  public File findExtJar(String jarName)
    throws Exception
  {
    // The value is "key;timestamp"; an unknown jar name returns null.
    String info = (String)this.extList.get(jarName);
    if (info == null) {
      return null;
    }
    int sep = info.indexOf(';');
    String key = info.substring(0, sep);
    long ts = Long.parseLong(info.substring(sep + 1));
    // The jar lives at libCache/key/jarName, and requireInside rejects a key or name that resolves
    // outside the folder, for example one containing "..".
    File installDir = requireInside(this.libCache, new File(this.libCache + "/" + key));
    File jar = requireInside(installDir, new File(installDir + "/" + jarName));
    installDir.mkdirs();

    // Compares the times with the low 16 bits cleared, so times in the same 65,536 ms block match:
    // 1000000 and 999000 both mask to 983040.
    if ((jar.exists()) && ((jar.lastModified() & 0xFFFFFFFFFFFF0000L) == (ts & 0xFFFFFFFFFFFF0000L))) {
      log("cached [" + jar.getName() + "]");

      this.loadingProgress += 1;

      repaintProgressComponent();
      return jar;
    }

    log("DOWNLOAD [" + jar.getName() + "]");
    download("/ext/" + jarName, jar, "Downloading jar \"" + jarName + "\"");
    // Setting the modification time to the server's timestamp makes the next run take the cached
    // branch above.
    jar.setLastModified(ts);

    this.loadingProgress += 1;
    repaintProgressComponent();

    return jar;
  }

  public File findModule(String moduleName)
    throws Exception
  {
    // Unknown module names return null without changing progress.
    String info = (String)this.moduleList.get(moduleName);
    if (info == null) {
      return null;
    }
    int sep = info.indexOf(';');
    String key = info.substring(0, sep);
    long ts = Long.parseLong(info.substring(sep + 1));

    File jar = null;
    String sourceOfJar = "host";
    // Order of lookup: the shared cache when configured and its file matches, marked "user"; a
    // shared file that exists but does not match falls back to the per-host cache; a shared cache
    // with no file keeps the shared path, so the download lands there.
    if (this.sharedModuleCache != null) {
      jar = requireInside(this.sharedModuleCache, new File(this.sharedModuleCache, moduleName + "-" + key + ".jar"));

      // Same masked time comparison as findExtJar; the file name is "<module>-<key>.jar".
      if ((jar.exists()) && ((jar.lastModified() & 0xFFFFFFFFFFFF0000L) == (ts & 0xFFFFFFFFFFFF0000L)))
      {
        sourceOfJar = "user";
      }
      else if (jar.exists())
      {
        log("user cache entry for [" + jar.getName() + "] doesn't match. Trying host cache.");

        jar = requireInside(this.moduleCache, new File(this.moduleCache, moduleName + "-" + key + ".jar"));
      }
    } else {
      jar = requireInside(this.moduleCache, new File(this.moduleCache, moduleName + "-" + key + ".jar"));
    }

    if ((jar.exists()) && ((jar.lastModified() & 0xFFFFFFFFFFFF0000L) == (ts & 0xFFFFFFFFFFFF0000L))) {
      log("cached (" + sourceOfJar + ") [" + jar.getName() + "]");

      this.loadingProgress += 1;
      return jar;
    }

    log("DOWNLOAD [" + jar.getName() + "]");
    download("/module?name=" + moduleName, jar, "Downloading module \"" + moduleName + "\"");
    jar.setLastModified(ts);
    // Only downloads into the shared cache are made read-only; downloads into the per-host cache
    // are left writable.
    if ("user".equals(sourceOfJar)) {
      jar.setReadOnly();
    }

    this.loadingProgress += 1;
    repaintProgressComponent();

    return jar;
  }

  public synchronized File findTimeZoneDatabase()
    throws Exception
  {
    // Fetched once per instance and then returned from the field, which dispose clears; the method
    // is synchronized so concurrent first calls do not both download.
    if (this.timeZones == null)
    {
      InputStream tzVersionIn = fetch("/tzVersion");
      BufferedReader reader = new BufferedReader(new InputStreamReader(tzVersionIn));
      String line = reader.readLine();
      reader.close();
      tzVersionIn.close();

      // The first line of /tzVersion names the cached file; any file already there under that name
      // is used with no time check.
      File tzFile = requireInside(this.libCache, new File(this.libCache, "timezones-" + line + ".jar"));
      if (tzFile.exists())
      {
        log("cached [" + tzFile.getName() + "]");
      }
      else
      {
        download("/tz", tzFile, "Downloading time zones database");
      }
      this.timeZones = tzFile;
    }
    return this.timeZones;
  }

  public boolean isRemote()
  {
    return true;
  }

  public InputStream read(String path)
    throws Exception
  {
    // Paths must start with "/"; the server response is gzip-compressed and is unpacked on the
    // fly.
    if (!path.startsWith("/")) throw new IllegalArgumentException();
    return new GZIPInputStream(fetch("/readzip" + path));
  }

  private Object loadShell(String type, ShellPanel host) throws Exception
  {
    // Looks up the type by name in the runtime through the new loader, then calls its class's
    // static make with the panel as container.
    Object typeComponent = this.bajaLoader.loadClass("javax.baja.sys.Sys")
      .getMethod("getType", String.class).invoke(null, type);

    Class c = (Class)invoke(typeComponent, "getTypeClass");

    Object obj = c.getMethod("make", RemoteShellContainer.class).invoke(null, host);

    // widgetSupport is called with a single null argument, and the Component it returns is mounted
    // on the panel as the shell's peer.
    host.mountShellPeer(obj, (Component)invoke(obj, "widgetSupport", new Class[] { Object.class }, new Object[1]));

    // Forces the bar to full, since the counted jars need not match every step of the load.
    this.loadingProgress = this.loadingTotal;
    repaintProgressComponent();

    this.loaded = true;
    log("loaded shell");
    return obj;
  }

  public void message(String s)
  {
    // The progress indicator reads the text back through getMessage when it repaints.
    this.message = s;
    repaintProgressComponent();
  }

  public Object invoke(Object obj, String method)
    throws Exception
  {
    return invoke(obj, method, new Class[0], new Object[0]);
  }

  public Object invoke(Object target, String methodName, Class[] sig, Object[] args)
    throws Exception
  {
    // Only public methods are found, by exact parameter types on the runtime class of target; an
    // exception thrown by the method arrives wrapped in InvocationTargetException.
    return target.getClass().getMethod(methodName, sig).invoke(target, args);
  }

  InputStream fetch(String path)
    throws Exception
  {
    URL codeBase = this.host.getCodeBase();
    // Since the relative part starts with "/", it replaces the code base path: a code base path
    // "/tunnel/a/" and path "/modulelist" give "/tunnel/a/wb/modulelist" on the same host.
    URL url = new URL(codeBase, parseTunnelPath(codeBase) + "/wb" + path);
    log("read(" + url + ")");
    URLConnection uconn = url.openConnection();
    // Each request carries the session cookie taken from the host's parameter; callers must close
    // the stream.
    uconn.setRequestProperty("Cookie", "niagara_session=" + this.host.getParameter("niagara_session"));
    return uconn.getInputStream();
  }

  void extract(String jarName, File dest, String msg)
    throws Exception
  {
    message(msg + " (opening)");
    showStatus(msg + " (opening)");
    // Writing to a temp file in the destination folder and renaming it at the end means a partial
    // copy never carries the destination's name.
    File tmp = File.createTempFile("temp", ".jar", new File(dest.getParent()));
    InputStream in = null;
   	in = this.getClass().getClassLoader().getResourceAsStream(jarName);
   	// Tries the resource name as given first and then with a leading "/".
   	if(in==null) in = this.getClass().getClassLoader().getResourceAsStream("/"+jarName);
    OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
    try
    {
      int blockSize = 4096;
      byte[] buf = new byte[blockSize];
      int total = 0;
      long start = System.currentTimeMillis();
      while (true)
      {
        int len = in.read(buf, 0, blockSize);
        if (len < 0)
        {
          break;
        }

        out.write(buf, 0, len);
        total += len;
        // Reports progress at most every 250 ms; the text shows whole kilobytes, so 10240 bytes
        // read shows "(10 kb)".
        if (System.currentTimeMillis() - start > 250L)
        {
          String s = msg + " (" + total / 1024 + " kb)";
          message(s);
          showStatus(s);
          start = System.currentTimeMillis();
        }
      }
      
      out.close();

      if (dest.exists()) dest.delete();
      tmp.renameTo(dest);
    }
    catch (Exception e)
    {
      System.err.println("ERROR: problem downloading " + jarName);
      e.printStackTrace();
      // On failure the temp file is closed and removed, and the exception is rethrown so the
      // caller's boot stops.
      try { out.close(); } catch (IOException closing) { }
      if (tmp.exists()) tmp.delete();
      throw e;
    }
    finally
    {
      in.close();
    }

    message(msg + " (complete)");
    showStatus("");
  }

  void download(String file, File dest, String msg) throws Exception
  {
    message(msg + " (opening)");
    showStatus(msg + " (opening)");
    // Same temp-file, rename and 250 ms progress scheme as extract, but reading from the server
    // via fetch.
    File tmp = File.createTempFile("temp", ".jar", new File(dest.getParent()));
    InputStream in = fetch(file);
    OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
    try
    {
      int blockSize = 4096;
      byte[] buf = new byte[blockSize];
      int total = 0;
      long start = System.currentTimeMillis();
      while (true)
      {
        int len = in.read(buf, 0, blockSize);
        if (len < 0)
        {
          break;
        }

        out.write(buf, 0, len);
        total += len;
        if (System.currentTimeMillis() - start > 250L)
        {
          String s = msg + " (" + total / 1024 + " kb)";
          message(s);
          showStatus(s);
          start = System.currentTimeMillis();
        }
      }
      
      out.close();

      if (dest.exists()) dest.delete();
      tmp.renameTo(dest);
    }
    catch (Exception e)
    {
      System.err.println("ERROR: problem downloading " + file);
      e.printStackTrace();
      try { out.close(); } catch (IOException closing) { }
      if (tmp.exists()) tmp.delete();
      throw e;
    }
    finally
    {
      in.close();
    }

    message(msg + " (complete)");
    showStatus("");
  }

  public void showStatus(String status)
  {
    this.host.showStatus(status);
  }

  URL toUrl(String s)
  {
    try
    {
      URL documentBase = this.host.getDocumentBase();
      String prepend = "";
      // Only paths starting with "/" get the tunnel prefix, because they would otherwise replace
      // the document base path; any failure is rethrown as a RuntimeException carrying only the
      // text.
      if (s.startsWith("/"))
      {
        prepend = parseTunnelPath(documentBase);
      }

      return new URL(documentBase, prepend + s);
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void log(String msg)
  {
    this.host.log(msg, null);
  }

  public void log(String msg, Throwable e)
  {
    this.host.log(msg, e);
  }

  static String parseTunnelPath(URL documentBase)
  {
    String tunnelPath = "";
    if (documentBase == null) {
      return tunnelPath;
    }

    String path = documentBase.getPath();
    // Consumes leading "/tunnel/<part>" segments: "/tunnel/a/tunnel/b/x.html" gives "/tunnel/a"
    // and then "/tunnel/a/tunnel/b", stopping at "/x.html". A path without the prefix gives "".
    while ((path != null) && (path.startsWith(TUNNEL_PATH))) {
      String trimPath = path.substring(TUNNEL_PATH.length());
      int nextIndex = trimPath.indexOf("/");
      String nextPart = null;
      if (nextIndex >= 0) {
        nextPart = trimPath.substring(0, nextIndex);

        path = trimPath.substring(nextIndex);
      }
      else {
        nextPart = trimPath;

        path = null;
      }

      tunnelPath = tunnelPath + TUNNEL_PATH + nextPart;
    }

    return tunnelPath;
  }

  private String getHostNameKey() {
    return calcHostNameKey(this.host.getCodeBase());
  }

  private static File requireInside(File base, File f) throws IOException {
    // Canonical paths resolve ".." and links before the check, and the trailing separator stops a
    // sibling such as "modules2" from passing for base "modules".
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    if (!f.getCanonicalPath().startsWith(basePath)) {
      throw new IOException("Path outside of " + base + ": " + f);
    }
    return f;
  }

  private static final String calcHostNameKey(URL url) {
    // Host plus "_port" when the URL names a port, with each run of other characters turned into
    // one "_": host myhost and port 8080 give "myhost_8080".
    String key = url.getHost();
    if (url.getPort() != -1) {
      key = key + "_" + url.getPort();
    }

    return key.replaceAll("[^A-Za-z0-9._-]+", "_");
  }

  private void repaintProgressComponent() {
    // splash is null outside createShellSync, so repaints from callbacks at other times are
    // skipped.
    if (this.splash != null) {
      this.splash.repaint();
    }
  }

  /**
   * Static, so boots of every instance in this class loader share one lock.
   */
  static final Object SYNC_OBJ = new Object();
  static final String TUNNEL_PATH = "/tunnel/";
  RemoteWbBootHost host;
  Image logo;
  Image poweredBy;
  /**
   * Set by boot on the policy-file path and when the shared module folder cannot be made;
   * createShellSync then skips loading the shell.
   */
  boolean loadFailed = false;

  String message;

  String envId;
  File bajaHome;
  File timeZones = null;
  File moduleCache;
  /**
   * Stays null unless the server's caching info asks for "user" caching; findModule checks it
   * first.
   */
  File sharedModuleCache = null;
  File libCache;
  File securityCache;
  /**
   * Also stored in system properties under envId so other environments with matching modules can
   * reuse it.
   */
  ClassLoader bajaLoader;
  Properties moduleList;
  Properties extList;
  Component splash;
  /**
   * Set only by loadShell, after the shell's peer is mounted.
   */
  boolean loaded;
  int loadingTotal = 0;
  int loadingProgress = 0;
}
