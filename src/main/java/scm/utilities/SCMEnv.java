package scm.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import scm.presentation.common.ScmDialog;

/**
 * Provides the SCM environment for the server & utilities.
 */
public class SCMEnv
{
  private static final String PROPERTIES_FILE_NAME     = "scm.properties";                                  // The name of the file with the properties in it
  private static final String FILE_SEPARATOR           = File.separator;

  public static final String DEPENDENCY_DEBUG          = "DEPENDENCY_DEBUG";                                 // The debug seed for dependency tracing
  public static final String DELETE_DEBUG              = "DELETE_DEBUG";                                     // The debug seed for deletion tracing
  public static final String CONNECT_DEBUG             = "CONNECT_DEBUG";                                    // The debug seed for connection tracing
  public static final String RELEASE_DEBUG             = "RELEASE_DEBUG";                                    // The debug seed for release related tracing

  /**
   * Null results are cached too, because lookups test containsKey, so a missing property is looked
   * up only once. The cache is never cleared, so values read before obtainProperties keep their
   * earlier result.
   */
  private static TreeMap envCache = new TreeMap();                                                           // Caches the looked up properties

  public static boolean isDebuggingOn(String debugFeature)
  {
    // This is a substring match, so SCM_DEBUG="CONNECT_DEBUG,RELEASE_DEBUG" turns on both, with
    // any separator.
    String scm_debug = System.getProperty("SCM_DEBUG");
    if (scm_debug == null || scm_debug.length() == 0) return(false);
    if (scm_debug.indexOf(debugFeature) != -1) return(true);
    return(false);
  }

  /**
   * @return the port number used by the rmi registry
   */
  public static int getRMIPort() {
    String rmiPort = SCMEnv.getEnv("scm.rmi.portnumber");
    // A missing port gives 0; a non-numeric value throws NumberFormatException to the caller.
    if (rmiPort == null) return(0);
    return(Integer.parseInt(rmiPort));
  }

  /**
   * @return the port number used by the transport 
   */
  public static int getTransportPort() {
    String port = SCMEnv.getEnv("scm.transport.portnumber");
    if (port == null) return(1101);
    return(Integer.parseInt(port));
  }

  /**
   * @return the interval between 2 cleanups
   */
  public static int getCleanupInterval() {
    String interval = SCMEnv.getEnv("scm.reservations.cleanup_interval");
    // A missing value or exactly "0" gives the default of 12. Other values, including "00" or
    // negatives, are parsed as given.
    if (interval == null || interval.trim().equals("0")) {
      // Default interval
      return(12 );
    }
    return(Integer.parseInt(interval.trim()));
  }

  /**
   * Looks up a property, caching the result.
   */
  public static synchronized String getEnv(String envName)
  {
    String returnVal = null;
    
    //Does this map contain it already
    if (envCache.containsKey(envName))
      return (String) envCache.get(envName);

    try
    {    
      // Translate over to the new notation with all things prefixed with "scm."
      if (envName.startsWith("SCM_"))
      {
        // Old names map to the dotted form with underscores kept: "SCM_RMI_PORT" is looked up as
        // "scm.rmi_port" first, then as "SCM_RMI_PORT".
        returnVal = System.getProperty("scm."+envName.substring(4,envName.length()).toLowerCase());
        if (returnVal == null)
        {
          // Well if it was not there then check for using the non translated name
          returnVal = System.getProperty(envName);
        }
      }
      else if(envName.startsWith("scm.ssl."))
      {
	// The short name without "scm." is checked first. If it is present it wins and a warning is
	// printed; thanks to the cache, this happens once per name.
	returnVal = System.getProperty(envName.substring(4,envName.length()));
	if (returnVal == null)
	{
	  // No deprecated SSL property, use the full name
	  returnVal = System.getProperty(envName);
	}
	else
	{	
	  System.err.println("Deprecated SSL property \"" + envName.substring(4,envName.length()) +
			     "\" detected.");
	  System.err.println("Use \"" + envName + "\" instead.");
	}
      }      
      else
        returnVal = System.getProperty(envName);
    }
    catch (SecurityException se)
    {
      // Nothing
      returnVal = null;
    }
    
    // Strip surrounding blanks
    if (returnVal != null)
      returnVal = returnVal.trim();
    
    // Cache it 
    envCache.put(envName,returnVal);
    
    return returnVal;
  }

  /**
   * Set an environment variable in the cache.
   */
  public static synchronized void setEnv(String key, String value)
  {
    // Only the cache is changed, not System properties. A later getEnv for this key returns this
    // value, even null, without looking anything up.
    envCache.put(key, value);
  }

  /**
   * Obtains the property information for the server.
   */
  static public void obtainProperties(File installRoot)
  {
    File propFile = null;
    try
    {
      // Property File
      propFile = new File(installRoot + FILE_SEPARATOR + "etc" + FILE_SEPARATOR + PROPERTIES_FILE_NAME);
      
      if (propFile.exists())
      {
        // Declare Properties defaulting to the current system properties
        Properties props = new Properties( System.getProperties() );
        
        // Add the extra settings from the prop file
        try (BufferedInputStream propIn = new BufferedInputStream(new FileInputStream(propFile))) {
          props.load( propIn );
        }
        
        // Set System Properties
        System.setProperties(props);
      } else {
         String msg = "Unable to read " +
             PROPERTIES_FILE_NAME + " file.\n";
         msg += "A possible cause of this is that the SCM installation has been manually " +
             "removed or edited.\n";

         msg += "To resolve -\n";
         msg += "   Either remove the \"" + System.getProperty("user.home") +
             File.separator + ".SCMserver" + "\" file\n";
         msg += "     and re-install the product (note - this will re-initialize your SCM database too),\n";
         msg += "   Or contact AcmeVC support for further assistance (support@acmevc.example).\n";
        ScmDialog.showError(null, msg);
        System.err.println(msg);

        // Startup stops with status 1 when the properties file is absent.
        System.exit(1);
      }
    }
    catch (Exception e)
    {
      System.err.println("Unable to read "+PROPERTIES_FILE_NAME+" due to "+e.getMessage());
      System.exit(1);
    }

    // scm.root must be set by the file or the command line.
    String root = System.getProperty("scm.root");
    if(root==null)
    {
      System.err.println("scm.root not specified.");
      System.exit(1);
    }
    else
    {
      // The value is re-read raw from the tab-separated file line. This bypasses Properties.load
      // escape handling, which would strip backslashes from Windows paths. Without such a line
      // (scm.root given on the command line, or written as key=value) the value stands as read.
      String rawRoot = readPropertyFromFile("scm.root", propFile);
      if (rawRoot != null)
        System.setProperty("scm.root", rawRoot);
    }

  }
  /**
   * Try to get the root from the class path.  If that does not work return null.
   * @return the root directory or null
   */
  public static String obtainRootFromClasspath()
  {
    StringTokenizer tk = new StringTokenizer(System.getProperty("java.class.path"),System.getProperty("path.separator"));
    String token = null;
    while(tk.hasMoreTokens())
    {
      token = tk.nextToken();
      // The first class path entry naming either jar wins.
      if(token.indexOf("scmServer.jar")==-1 && token.indexOf("scmUI.jar")==-1)
        continue;
      try
      {
        // remove the jar file and its directory leaving the root
        // directory.
        return new File(token).getParentFile().getParentFile().getAbsolutePath();
      }
      catch(Exception ex)
      {
        return null;
      }
    }
    return null;
  }
  /**
   * Get a specific property from scm.properties file
   * @return the property corresponding to the key or null if entry does not
   * exist or it is empty.
  **/
  private static String readPropertyFromFile(String key, File file) {
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      String l;
      StringTokenizer toks;
      String token;
      while (in.ready()) {
        l = in.readLine();
        // Lines are split on tabs only, so "key=value" lines never match. The key is trimmed, but
        // the value is returned as written.
        toks = new StringTokenizer(l,"\t");
        while (toks.hasMoreTokens()) {
          token = toks.nextToken().trim();
          // The first line where the key is followed by another token wins.
          if(token.equals(key) && toks.hasMoreTokens()) {
            // found the match and it has a value.
            String value =  toks.nextToken();
            if(value.length()>0)
              return value;
          }
        } // end while within line
      } // end while in file
      // we'll only get here if the key doesn't exist or has no value
      return null;
    } catch (Exception ex) {
      // Any read error is printed and treated as a missing key.
      ex.printStackTrace();
      return null;
    }
  }

}
