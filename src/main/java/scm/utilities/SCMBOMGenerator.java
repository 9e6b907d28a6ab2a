package scm.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

import scm.transport.FileDescriptor_d;
import scm.transport.ReleaseFileDescriptor_d;

/**
 * Generates the Files Lists and Bill Of Materials
 * for GetCR, Release, and Time Based operations.
 */
public class SCMBOMGenerator
{
  /**
   * File names are built as prefix + timestamp + extension, so each prefix marks both the kind of
   * run and which of the two output files it is.
   */
  public static final String RELEASE_BOM_PREFIX = "SSCM_REL_BOM_";
  public static final String RELEASE_FL_PREFIX = "SSCM_REL_FL_";
  public static final String GCR_BOM_PREFIX = "SSCM_GCR_BOM_";
  public static final String GCR_FL_PREFIX = "SSCM_GCR_FL_";
  public static final String TIME_BOM_PREFIX = "SSCM_TIME_BOM_";
  public static final String TIME_FL_PREFIX = "SSCM_TIME_FL_";

  /**
   * Type codes passed to the private constructor and compared in createBOM, header and the table
   * choice.
   */
  private static int RELEASE_TYPE = 1;
  private static int GETCR_TYPE = 2;
  private static int TIME_TYPE = 3;

  private int bomType;

  private String bomPrefix;
  private String flPrefix;

  private static String timeBasedLabel;

  /**
   * Only the GetCR BOM reads this flag; it is printed as the "Before:" row of the input table.
   */
  private boolean before = false;

  /***************************************************************************
  ** Sets the BOM type and prefixes    <P>
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   (1) bomType should be RELEASE_TYPE, GETCR_TYPE, or TIME_TYPE  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Returns:</B><DD>
  **   A new SCMBOMGenerator, with definitions set based on the BOM type
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.createReleaseBOM()      <BR>
  **   SCMBOMGenerator.createGetCRBOM()        <BR>
  **   SCMBOMGenerator.createTimeBasedBOM()    <BR>
  ** <DT><B>Example(s):</B><DD>
  **   bomType = RELEASE_TYPE <BR>
  **   Uses RELEASE_BOM_PREFIX, RELEASE_FL_PREFIX     <BR>
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  private SCMBOMGenerator(int bomType)
  {
    // Any value other than the three type codes leaves both prefixes null, so the file names would
    // begin with "null" and header() would print no title.
    this.bomType = bomType;
    if(bomType == RELEASE_TYPE)
    {
      bomPrefix = RELEASE_BOM_PREFIX;
      flPrefix = RELEASE_FL_PREFIX;
    }
    else if(bomType == GETCR_TYPE)
    {
      bomPrefix = GCR_BOM_PREFIX;
      flPrefix = GCR_FL_PREFIX;
    }
    else if(bomType == TIME_TYPE)
    {
      bomPrefix = TIME_BOM_PREFIX;
      flPrefix = TIME_FL_PREFIX;
    }
  }


  /***************************************************************************
  ** Creates a SCMBOMGenerator for the Release BOM, and creates the BOM.  <P>
  **   Saves result HTML file to "<path>/SSCM_REL_BOM_<date>_<time>.html"
  **   and the Files List to "<path>/SSCM_REL_FL_<date>_<time>.txt"
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   Files specified are written to file
  ** <DT><B>Returns:</B><DD>
  **   boolean, whether the Bill of Materials was successfully saved
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  public static boolean createReleaseBOM(LinkedList files, String project, String generic,
                                         String release, String path)
  {
    SCMBOMGenerator generator = new SCMBOMGenerator(RELEASE_TYPE);
    return generator.createBOM(files,project,generic,release,path);
  }

  /***************************************************************************
  ** Creates a SCMBOMGenerator for the GetCR BOM, and creates the BOM.  <P>
  **   Saves result HTML file to "<path>/SSCM_GCR_BOM_<date>_<time>.html"
  **   and the Files List to "<path>/SSCM_GCR_FL_<date>_<time>.txt"
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   Files specified are written to file
  ** <DT><B>Returns:</B><DD>
  **   boolean, whether the Bill of Materials was successfully saved
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  public static boolean createGetCRBOM(LinkedList files, String project, String generic,
                                       String CR_Id, boolean before, String path)
  {
    SCMBOMGenerator generator = new SCMBOMGenerator(GETCR_TYPE);
    // Must be set before createBOM runs, because createBOM writes it into the input table.
    generator.before = before;
    return generator.createBOM(files,project,generic,CR_Id,path);
  }


  /***************************************************************************
  ** Creates a SCMBOMGenerator for the Time Based BOM, and creates the BOM.  <P>
  **   Saves result HTML file to "<path>/SSCM_TIME_BOM_<date>_<time>.html"
  **   and the Files List to "<path>/SSCM_TIME_FL_<date>_<time>.txt"
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   Files specified are written to file
  ** <DT><B>Returns:</B><DD>
  **   boolean, whether the Bill of Materials was successfully saved
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  public static boolean createTimeBasedBOM(LinkedList files, String project, String generic, 
                                           String timeBasedLabel, String path)
  {
    SCMBOMGenerator generator = new SCMBOMGenerator(TIME_TYPE);
    generator.timeBasedLabel = timeBasedLabel;
    return generator.createBOM(files,project,generic,timeBasedLabel,path);
  }


  /***************************************************************************
  ** Creates the Bill Of Materials, and saves to the appropriate locations   <P>
  **   Saves result HTML file to "<path>/<BOM prefix><date>_<time>.html"
  **   and the Files List to "<path>/<Files List prefix><date>_<time>.txt"
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   Files specified are written to file
  ** <DT><B>Returns:</B><DD>
  **   boolean, whether the Bill of Materials was successfully saved
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.createReleaseBOM()      <BR>
  **   SCMBOMGenerator.createGetCRBOM()        <BR>
  **   SCMBOMGenerator.createTimeBasedBOM()    <BR>
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  public boolean createBOM(LinkedList files, String project, String generic,
                           String identifier, String path)
  {
    // Stays true unless an exception escapes the writing steps below.
    boolean done = true;

    FileOutputStream fileOut = null;
    FileOutputStream flOut = null;
    
    try {
      // Slashes and colons are replaced so the timestamp can sit in a file name; a time of
      // "12:30:05" becomes "12-30-05".
      String date = SCMDateTime.getDate();
      date = date.replace('/','-');
      date = date + "_";
      String time = SCMDateTime.getTime();
      time = time.replace(':','-');
      date = date + time;
      
      // Both files use the same timestamp string, so the HTML report and its files list pair up by
      // name. A run that produces the same timestamp truncates the earlier pair.
      File htmlFile = new File(path+File.separator+bomPrefix+date+".html");
      // The HTML file is created first; if opening the files list then fails, an empty HTML file
      // is left behind and false is returned.
      fileOut = new FileOutputStream(htmlFile);
    
      File flFile = new File(path+File.separator+flPrefix+date+".txt");
      flOut = new FileOutputStream(flFile);
    
      String htmlLine;
    
      //write out the header
      htmlLine = header();
      fileOut.write(htmlLine.getBytes());

      //write out the "Time Based Label"
      if(bomType==TIME_TYPE && identifier!=null && identifier.length()>0) 
      {
        htmlLine = htmlLine("");  
        fileOut.write(htmlLine.getBytes());
        htmlLine = htmlLine("<tr><center><td><B>"+escapeHtml(identifier)+"</B><td"+
                            "></center>");        
        fileOut.write(htmlLine.getBytes());
      }    
      
      //write out the table of inputs
      htmlLine = htmlLine("<table>");
      fileOut.write(htmlLine.getBytes());  
      htmlLine = htmlLine("<tr><td><B>Project:</B><td><i>"+
                          escapeHtml(project)+"</i>");
      fileOut.write(htmlLine.getBytes());                           
      htmlLine = htmlLine("<tr><td><B>Generic:</B><td><i>"+
                          escapeHtml(generic)+"</i>");
      fileOut.write(htmlLine.getBytes());                                                                                                      
      // Only Release and GetCR add an identifier row; the time-based label is shown above the
      // table instead.
      if(bomType==RELEASE_TYPE)
      {
        htmlLine = htmlLine("<tr><td><B>Release:</B><td><i>"+
                            escapeHtml(identifier)+"</i>");
        fileOut.write(htmlLine.getBytes());
      }                          
      else if(bomType==GETCR_TYPE)
      {
        htmlLine = htmlLine("<tr><td><B>CR Id:</B><td><i>"+
                            escapeHtml(identifier)+"</i>");
        fileOut.write(htmlLine.getBytes());
        htmlLine = htmlLine("<tr><td><B>Before:</B><td><i>"+
                            before+"</i>");
        fileOut.write(htmlLine.getBytes());
      }
      htmlLine = htmlLine("</table>");
      fileOut.write(htmlLine.getBytes());             
    
      //write out the file table head
      htmlLine = htmlLine("<br><B>Files</B><br>");
      fileOut.write(htmlLine.getBytes());                         
      // Time-based runs expect FileDescriptor_d entries and get a Comment column; the other types
      // expect ReleaseFileDescriptor_d. Passing the wrong kind raises ClassCastException, which
      // makes createBOM return false.
      if(bomType==TIME_TYPE)
      {
        // The files list is written as a side effect while the table is built, so its lines follow
        // the same order as the HTML rows.
        htmlLine = fileTable(files,flOut);
        fileOut.write(htmlLine.getBytes());
      }  
      else
      {
        htmlLine = releaseFileTable(files,flOut);
        fileOut.write(htmlLine.getBytes());
      } 
      
      //write out the footer
      htmlLine = footer();
      fileOut.write(htmlLine.getBytes());
      
    }
    catch(Exception e) {
      // Any failure, including a cast or null error, returns false and leaves whatever was already
      // written. A stream that was never opened is null here, and the empty catch absorbs the
      // resulting exception.
      done = false;
      try {
        fileOut.close();
      } catch(Exception ex) {}
      try {
        flOut.close();
      } catch(Exception ex) {}
    } finally {
      try {
        fileOut.close();
      } catch(Exception ex) {}
      try {
        flOut.close();
      } catch(Exception ex) {}
    }

    return done;
  }

  /***************************************************************************
  ** Creates the Bill Of Materials for release descriptors as a HTML formatted
  ** table, and writes each file to the Files List.  <P>
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   Each file is written to the Files List  <BR>
  ** <DT><B>Returns:</B><DD>
  **   String representation of the BOM table in HTML
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.createBOM()
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  static String releaseFileTable(LinkedList files, FileOutputStream flOut) 
      throws Exception {
    StringBuffer result = new StringBuffer();
    
    // TreeMap keys are the joined directory strings, so groups come out in String order
    // (case-sensitive, uppercase before lowercase).
    TreeMap directoryList = new TreeMap();
    String directory;
    Object[] elementArray;
    int k;
    // Sort the files by directory and name
    for (int i = 0; i < files.size(); i++) {
      ReleaseFileDescriptor_d srfd = (ReleaseFileDescriptor_d)files.get(i);
      Vector directories = srfd.getVersionDirectories();

      directory = SCMFileMgmt.joinDirectoryElements(directories);
            
      // A group is created the first time its directory is seen.
      if (directoryList.get(directory) == null) directoryList.put(directory,new Vector());
      
      ((Vector)directoryList.get(directory)).add(srfd);
    }

    result.append("<table border>\n");

    // Put up the headings
    result.append("<tr>");
    result.append("<td><b>File Name</b></td>");
    result.append("<td><b>Version</b></td>");
    result.append("<td><b>Directory</b></td>");
    result.append("</tr>\n");

    TreeMap fileList;        
    Vector dirFiles;
    // Write the files out grouped by directory and sorted in order by name
    Object[] dirArray = directoryList.keySet().toArray();
    for (int i = 0; i < dirArray.length; i++) {
        
        dirFiles = (Vector) directoryList.get(dirArray[i]);

        // put the files in name order
        fileList = new TreeMap();

        for (k = 0; k < dirFiles.size(); k++) {
          ReleaseFileDescriptor_d srfd = (ReleaseFileDescriptor_d)dirFiles.get(k);
          // Keyed by file name, so two entries with the same name in one directory collapse to one
          // row: the later one in input order.
          fileList.put(srfd.getVersionName(),srfd);
        }

        elementArray = fileList.keySet().toArray();

        for (k = 0; k < elementArray.length; k++) {
          // Each row call also appends that file's line to the files list.
          result.append(releaseFileRow((ReleaseFileDescriptor_d) fileList.get(elementArray[k]),flOut));
        }
      
    }

    dirArray = null;

    result.append("</table>\n");

    return result.toString();    
  }

  /***************************************************************************
  ** Creates the Bill Of Materials as a HTML formatted table, including the
  ** comment of each file, and writes each file to the Files List.  <P>
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   Each file is written to the Files List  <BR>
  ** <DT><B>Returns:</B><DD>
  **   String representation of the BOM in HTML
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.createBOM()
  ** <DT><B>Example(s):</B><DD>
  **   result = "<table border>" -NEWLINE- <BR>
  **            "<tr><td><b>File Name</b></td><td><b>Version</b></td>" <BR>
  **            "<td><b>Directory</b></td><td><b>Comment</b></td></tr>" -NEWLINE-
  **            "<tr><td>myFile1</td>...</tr>" -NEWLINE- "</table>" -NEWLINE-
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  static String fileTable(LinkedList files, FileOutputStream flOut) throws Exception {
    StringBuffer result = new StringBuffer();

    String directory;
    Object[] elementArray;
    int k;

    TreeMap directoryList = new TreeMap();
    
    // Sort the files by directory and name
    for (int i = 0; i < files.size(); i++) {
      FileDescriptor_d fd = (FileDescriptor_d)files.get(i);
      // Groups by the cDirs joined string, the same key the row uses for its Directory cell.
      Vector directories = fd.cDirs;

      directory = SCMFileMgmt.joinDirectoryElements(directories);
      
      if (directoryList.get(directory) == null) directoryList.put(directory,new Vector());
      
      ((Vector)directoryList.get(directory)).add(fd);
    }

    result.append("<table border>\n");

    // Put up the headings
    result.append("<tr>");
    result.append("<td><b>File Name</b></td>");
    result.append("<td><b>Version</b></td>");
    result.append("<td><b>Directory</b></td>");
    result.append("<td><b>Comment</b></td>");
    result.append("</tr>\n");
    
    TreeMap fileList;        
    Vector dirFiles;
    // Write the files out grouped by directory and sorted in order by name
    Object[] dirArray = directoryList.keySet().toArray();
    for (int i = 0; i < dirArray.length; i++) {
        
        dirFiles = (Vector) directoryList.get(dirArray[i]);

        // put the files in name order
        fileList = new TreeMap();

        for (k = 0; k < dirFiles.size(); k++) {
          FileDescriptor_d fd = (FileDescriptor_d)dirFiles.get(k);
          // Keyed by cFile, so duplicate names within a directory collapse to the last one in
          // input order.
          fileList.put(fd.cFile,fd);
        }

        elementArray = fileList.keySet().toArray();

        for (k = 0; k < elementArray.length; k++) {
          result.append(fileRow((FileDescriptor_d) fileList.get(elementArray[k]),flOut));
        }
      
    }

    dirArray = null;

    result.append("</table>\n");

    return result.toString();
  }


  /***************************************************************************
  ** Creates a row within the Bill of Materials for a specific release file,
  ** and writes the file with its version to the Files List
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   The file is written to the Files List  <BR>
  ** <DT><B>Returns:</B><DD>
  **   String representation of the current file as a HTML table row
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.releaseFileTable()
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  private static String releaseFileRow(ReleaseFileDescriptor_d srfd, FileOutputStream flOut)
      throws Exception {
    StringBuffer result = new StringBuffer();

    // Now do the formatting and write out the entries
    result.append("<tr>");

    // Each value is escaped because names and versions may contain characters such as '<' or '&'.
    result.append("<td>"+escapeHtml(srfd.getVersionName())+"</td>");
    result.append("<td>"+escapeHtml(srfd.getVersionVersion())+"</td>");
    result.append("<td>"+escapeHtml(SCMFileMgmt.joinDirectoryElements(srfd.getVersionDirectories()))+"</td>");
    result.append("</tr>\n");

    // The files list line is "<directory><separator><name>TAB<version><newline>".
    String flLine = SCMFileMgmt.joinDirectoryElements(srfd.getVersionDirectories()) + File.separator +
                    srfd.getVersionName() + "\t" + srfd.getVersionVersion() +
                    System.getProperty("line.separator");
    // Separators become '.' and each space is preceded by a backslash. On a '/' platform, a
    // directory "src/my app" with name "A.java" and version "1.2" gives "src.my\
    // app.A.java<TAB>1.2". The tab before the version is kept.
    flOut.write(flLine.replace(File.separatorChar,'.').replaceAll(" ","\\\\ ").getBytes());
    return result.toString();
  }

  /***************************************************************************
  ** Creates a row within the Bill of Materials for a specific Revision-Controlled file,
  ** and writes the file with its version to the Files List
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   The file is written to the Files List  <BR>
  ** <DT><B>Returns:</B><DD>
  **   String representation of the current file as a HTML table row
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.fileTable()
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  private static String fileRow(FileDescriptor_d fd, FileOutputStream flOut) throws Exception {
    StringBuffer result = new StringBuffer();

    String directories = SCMFileMgmt.joinDirectoryElements(fd.cDirs);
    String ln = System.getProperty("line.separator");
    char fs = File.separatorChar;
    String comment = fd.cSearchResult;

    // An empty or missing comment becomes a non-breaking space so the cell is never empty. The
    // entity is added after escaping so it is not escaped itself.
    if (comment == null || comment.length() <= 0)
        comment = "&nbsp;";
    else
        comment = escapeHtml(comment);

    result.append("<tr>");

    result.append("<td>"+escapeHtml(fd.cFile)+"</td>");
    result.append("<td>"+escapeHtml(fd.cVers)+"</td>");
    result.append("<td>"+escapeHtml(directories)+"</td>");
    result.append("<td>"+comment+"</td>");
    result.append("</tr>\n");

    String flLine = directories + fs + fd.cFile + "\t" + fd.cVers + ln;
    // Same line format and escaping as the release files list, so both kinds of list read alike.
    flOut.write(flLine.replace(File.separatorChar,'.').replaceAll(" ","\\\\ ").getBytes());
    return result.toString();
  }


  /***************************************************************************
  ** Creates the header for the HTML Bill Of Materials
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Returns:</B><DD>
  **   String representation of the header for the Bill Of Materials, in HTML
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.createBOM()
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  private String header() {
    StringBuffer result = new StringBuffer();
    // Create a header

    result.append("<!doctype html public \"-//w3c//dtd html 3.2//en\">\n<html><body>\n");
    result.append("<font face=\"Times New Roman,Times\">\n");
    result.append("<div align=right>");
    // This is read separately from the timestamp used in the file names, so the two can differ if
    // the clock moves between calls.
    result.append(SCMDateTime.getDateTime());
    result.append("</div>\n");

    result.append("<center><u><b><font color=#3366FF size=+1>\n");
    
    if(bomType==RELEASE_TYPE)
        result.append("AcmeVC Release Bill of Materials");
    else if(bomType==GETCR_TYPE)
        result.append("AcmeVC GetCR Bill of Materials");
    else if(bomType==TIME_TYPE)
        result.append("AcmeVC Time Based Bill of Materials");
    
    result.append("</font></b></u></center>\n");

    return result.toString();
  }


  /***************************************************************************
  ** Creates the footer for the HTML Bill Of Materials
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Returns:</B><DD>
  **   String representation of the footer for the Bill Of Materials, in HTML
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.createBOM()         <BR>  
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  static String footer() {
    StringBuffer result = new StringBuffer();
    
    result.append("<br><b><font color=#3366FF size=+1>\n");
    result.append("End Of Report");
    result.append("</font></b>");
    result.append("</body></html>\n");

    return result.toString();
  }


  /***************************************************************************
  ** Reformats the given String to HTML, by appending a HTML line break
  ** 
  ** <DL><DT><B>Preconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Postconditions:</B><DD>
  **   None  <BR>
  ** <DT><B>Returns:</B><DD>
  **   String line with a HTML break
  ** <DT><B>Called by:</B><DD>
  **   SCMBOMGenerator.createBOM()
  ** <DT><B>Example(s):</B><DD>
  **   line = "Hello"  <BR>
  **   result = "Hello<br>" -NEWLINE-
  **   </DL>                                                   <BR> 
  ***************************************************************************/
  private static String htmlLine(String line) {
    StringBuffer result = new StringBuffer();

    result.append(line);
    result.append("<br>\n");

    return result.toString();
  }

  /**
   * A null value prints as "null", because of String.valueOf. Only these five characters are
   * replaced; the apostrophe uses a numeric reference, which HTML 3.2 accepts.
   */
  static String escapeHtml(Object value) {
    String text = String.valueOf(value);
    StringBuffer result = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': result.append("&amp;"); break;
        case '<': result.append("&lt;"); break;
        case '>': result.append("&gt;"); break;
        case '"': result.append("&quot;"); break;
        case '\'': result.append("&#39;"); break;
        default: result.append(c);
      }
    }
    return result.toString();
  }

}
