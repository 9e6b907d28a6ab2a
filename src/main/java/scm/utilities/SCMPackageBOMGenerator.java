package scm.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import scm.transport.PackageItem_d;

/**
 * Generates one Files List and Bill Of Materials for a whole package: a header, one section per
 * package item, and a footer. Saves "<baseDir>/SSCM_PKG_BOM_<date>_<time>.html" and
 * "<baseDir>/SSCM_PKG_FL_<date>_<time>.txt".
 */
public class SCMPackageBOMGenerator
{
  public static final String PACKAGE_BOM_PREFIX = "SSCM_PKG_BOM_";
  public static final String PACKAGE_FL_PREFIX = "SSCM_PKG_FL_";

  private String packageName;

  private FileOutputStream fileOut = null;
  private FileOutputStream flOut = null;

  public SCMPackageBOMGenerator(String packageName, String baseDir)
  {
    this.packageName = packageName;
    String date = SCMDateTime.getDate().replace('/','-') + "_" + SCMDateTime.getTime().replace(':','-');
    try {
      fileOut = new FileOutputStream(new File(baseDir, PACKAGE_BOM_PREFIX + date + ".html"));
      flOut = new FileOutputStream(new File(baseDir, PACKAGE_FL_PREFIX + date + ".txt"));
    }
    catch(Exception e) {
      close();
    }
  }

  public void addBOMHeader()
  {
    write("<!doctype html public \"-//w3c//dtd html 3.2//en\">\n<html><body>\n" +
          "<font face=\"Times New Roman,Times\">\n<div align=right>" + SCMDateTime.getDateTime() +
          "</div>\n<center><u><b><font color=#3366FF size=+1>\nAcmeVC Package Bill of Materials" +
          "</font></b></u></center>\n<table>\n<tr><td><B>Package:</B><td><i>" +
          SCMBOMGenerator.escapeHtml(packageName) + "</i>\n</table><br>\n");
  }

  /**
   * Adds one item's section. Release and phase items list ReleaseFileDescriptor_d, directory
   * items FileDescriptor_d.
   */
  public boolean createBOM(LinkedList files, String project, String generic, String component,
                           String extractToDir, String itemType)
  {
    if (fileOut == null)
      return false;
    try {
      write("<br><table>\n<tr><td><B>Project:</B><td><i>" + SCMBOMGenerator.escapeHtml(project) + "</i>\n" +
            "<tr><td><B>Generic:</B><td><i>" + SCMBOMGenerator.escapeHtml(generic) + "</i>\n" +
            "<tr><td><B>" + SCMBOMGenerator.escapeHtml(itemType) + ":</B><td><i>" +
            SCMBOMGenerator.escapeHtml(component) + "</i>\n" +
            "<tr><td><B>Extracted to:</B><td><i>" + SCMBOMGenerator.escapeHtml(extractToDir) + "</i>\n" +
            "</table>\n");
      if (itemType.equals(PackageItem_d.ITEM_TYPE_DIR))
        write(SCMBOMGenerator.fileTable(files, flOut));
      else
        write(SCMBOMGenerator.releaseFileTable(files, flOut));
      return true;
    }
    catch(Exception e) {
      return false;
    }
  }

  public void addBOMFooter()
  {
    write(SCMBOMGenerator.footer());
    close();
  }

  private void write(String text)
  {
    try {
      fileOut.write(text.getBytes());
    }
    catch(Exception e) {}
  }

  private void close()
  {
    try {
      fileOut.close();
    } catch(Exception ex) {}
    try {
      flOut.close();
    } catch(Exception ex) {}
  }
}
