package scm.utilities;

import java.io.FileReader;
import java.io.StringReader;
import java.util.Vector;

/**
 * This class provides a set of utilities to convert from HTML
 * format to plain text format.
 * 
 */

public class ScmRptHTMLConverter {

  // base width to apply when none is given
  private final static int defaultWidth = 80;

  private final static String lineSeparator = 
                                   System.getProperty("line.separator");

  /**
   * by default the conversion will start by looking for the header date
   * (inside a <div align=right> tag)
   */
  public static final int stateHeaderDate  = 0;

  /**
   * state looking for the header text (inside a <center> tag)
   */
  public static final int stateHeader      = 1;

  /**
   * main state: plain text and layout tags until a <table> tag is found
   */
  public static final int stateMain        = 2;

  /**
   * state in which a <table> tag was found and the table data is set up
   */
  public static final int stateTableStart  = 3;

  /**
   * state in which we're expecting the start of a <td> or <th> cell
   */
  public static final int stateCellStart   = 4;

  /**
   * state in which we're collecting cell contents up to its closing tag
   */
  public static final int stateCellEnd     = 5;

  /**
   * state in which we're scanning for the next cell, row or table end tag
   */
  public static final int stateTagScan = 6;

  /**
   * state in which the table is complete and gets formatted
   */
  public static final int stateTableEnd    = 7;

  static boolean debug = false;

  public static String convertHTMLToTextReport (String report) 
                       throws Exception {
    return convertHTMLToTextReport (report, defaultWidth);
  }

  public static String convertHTMLToTextReport (String report, 
                                                int maxLen) throws Exception {
    // Parsing starts at the header date. Callers passing another state constant, e.g. stateMain,
    // skip the header steps.
    return convertHTMLToTextReport (report, maxLen, stateHeaderDate);
  }

  /**
   * This method will construct an ASCII text version of the input
   * report.
   * 
   * @param report in html format
   * @return report in plain text format
   * @exception Exception for a number of possible errors dealing with
   *                      parsing mostly.
   */
  public static String convertHTMLToTextReport (String report, 
                                                int maxLen,
                                                int state) 
                       throws Exception {
    char char_buffer[];
    StringReader reader = new StringReader (report);
    StringBuffer s_buff=new StringBuffer();
    StringBuffer converted_report=new StringBuffer();
    Vector currentTableCells=null;
    Vector currentTableRows=null;
    Vector tableColsWidthSpecs=null;
    Vector convColWidths=null;
    int cBufferSize=1024;
    boolean tableHeaderFound=false; // set when a <th> cell is seen
    int preMode=0; // 1 while inside <pre></pre> when processing table detail
    int colCnt=0;

    boolean read = true;
    while (true) {

      // Input is consumed in 1024-char chunks. A state that cannot finish with what is buffered
      // sets read and waits for the next chunk. The loop ends only when the reader is exhausted,
      // and anything still buffered then is not appended.
      if (read) {
        char_buffer = new char[cBufferSize];
        int bRead = reader.read(char_buffer,0,cBufferSize);
        if (bRead == -1) {
          debugLog("Hit end-of-input: s_buff.length=" + s_buff.length());
          break;
        }
        // Only the bRead chars actually read are appended, so a short final chunk adds no trailing
        // '\0' characters.
        if (bRead < cBufferSize) {
          char small_buffer[] = new char[bRead];
          System.arraycopy(char_buffer,0,small_buffer,0,bRead);
          s_buff.append(small_buffer);
        } else {
          s_buff.append(char_buffer);
        }
        read = false;
      }

      if (state == stateHeaderDate) {
        debugLog("Entering state " + stateHeaderDate + 
                 ": looking for header date");
        // extract header date, go to next state when found
        String sTag    = "<div align=right>";
        String sTagEnd = "</div>";
        int startOffset = s_buff.indexOf(sTag);
        if (startOffset == -1) {
          // tag not found yet, need more input
          read = true; continue;
        }
        // <div> tag found, next look for </div>
        startOffset += sTag.length();
        int endOffset = s_buff.indexOf(sTagEnd,startOffset);
        if (endOffset == -1) {
          // need more input
          read = true; continue;
        }
        // found </div>, append right-aligned date to report
        String d = htmlToText (s_buff.substring(startOffset,endOffset), true);
        // This right-aligns the date to end at column maxLen. Example: maxLen 80 and a 10-char
        // date give 70 spaces.
        if (maxLen-d.length() > 0)
          converted_report.append(spaces(maxLen-d.length()));
        converted_report.append(d + lineSeparator);
        debugLog("header date={" + d + "}");
        // cleanup and next
        s_buff.delete(0, endOffset);
        // States advance by ++, so the state constants must stay consecutive and in this order.
        state++;
      } else if (state == stateHeader) { 
        debugLog("Entering state " + stateHeader + ": looking for header itself");
        // extract the header text
        String sTag    = "<center>";
        String sTagEnd = "</center>";
        int startOffset = s_buff.indexOf(sTag);
        if (startOffset == -1) {
          // <center> not found yet, need more input
          read = true; continue;
        }
        // <center> tag found, skip past the tag
        startOffset += sTag.length();
        int endOffset = s_buff.indexOf(sTagEnd, startOffset);
        if (endOffset == -1) { 
          // </center> not found yet, need more input
          read = true; continue;
        }
        // ok, extract header contents 
        String h = htmlToText(s_buff.substring(startOffset,endOffset), true).trim();
        debugLog("header={" + h + "}");
        // This centres the header and underlines it at the same indent. Example: maxLen 80 and a
        // 20-char header give 40-10 = 30 spaces. If the header is too long to indent, the rule
        // spans the full maxLen.
        if ((maxLen/2 - h.length()/2) > 0)
          converted_report.append(spaces(maxLen/2 - h.length()/2));
        converted_report.append(h + lineSeparator);
        if ((maxLen/2 - h.length()/2) > 0) {
          converted_report.append(spaces(maxLen/2 - h.length()/2));
          converted_report.append(repeatChar(h.length(),'-'));
        } else {
          converted_report.append(repeatChar(maxLen,'-'));
        }
        converted_report.append(lineSeparator);
        // cleanup and next
        s_buff.delete(0, endOffset);
        ++state;
      } else if (state == stateMain) {
        debugLog("Entering state " + stateMain + ": main state");
        // Main report layout parsing loop
        // look for tags, tags can be
        // <ul>, <nl>, <br>, <table>, <td>, <tr>, <th>
        // </ul>, </nl>, </table>, </td>, </tr>, </th>
        int startOffset = s_buff.indexOf("<");
        if (startOffset == -1) {
          // Folding applies only when the buffer holds no tag at all. Text in front of a tag is
          // appended unfolded.
          converted_report.append(foldText
            (htmlToText(s_buff.toString(),false),maxLen));
          s_buff = new StringBuffer();
          read = true; continue;
        }
        if (startOffset > 0) {
          converted_report.append
            (htmlToText(s_buff.substring(0, startOffset), false));
          s_buff.delete(0, startOffset);
        }
        if (s_buff.indexOf(">") == -1) {
          // '>' not found yet, need more input
          read = true; continue;
        }
        String sTableStart;
        if (s_buff.length() > 10)
          sTableStart = s_buff.substring(0,10);
        else 
          sTableStart = s_buff.toString();

        // Only the first 10 characters are lowercased, which is enough to match the longest prefix
        // tested here.
        sTableStart = sTableStart.toLowerCase();
        // The <table> tag is left in the buffer. The cell-start state skips it as a <t tag that is
        // not <td or <th.
        if (sTableStart.startsWith("<table")) {
          converted_report.append(lineSeparator);
          state = stateTableStart;
        } else if (sTableStart.startsWith("<br>") ||
                   sTableStart.startsWith("<li>") ||
                   sTableStart.startsWith("</ul>") ||
                   sTableStart.startsWith("</nl>")) {
          converted_report.append(lineSeparator);
          if (sTableStart.startsWith("</ul>") ||
              sTableStart.startsWith("</nl>")) {
            converted_report.append(lineSeparator);
          }
          s_buff = stripLeadingTags (s_buff, false);
        } else if (sTableStart.startsWith("</h1>") ||
                   sTableStart.startsWith("</h2>") ||
                   sTableStart.startsWith("</h3>") ||
                   sTableStart.startsWith("</h4>")) {
          converted_report.append(lineSeparator);
          // add an extra line break for h1 and h2 tags
          if (sTableStart.startsWith("</h1>") ||
              sTableStart.startsWith("</h2>")) {
            converted_report.append(lineSeparator);
          }
          s_buff = stripLeadingTags (s_buff, false);
        } else {
          s_buff = stripLeadingTags (s_buff, false);
        }
      } else if (state == stateTableStart) {
        debugLog("Entering state " + stateTableStart + ": table start");
        currentTableRows=new Vector(); // rows of the new table
        currentTableCells=new Vector(); // cells of the first row
        tableColsWidthSpecs=new Vector();
        convColWidths=new Vector();
        colCnt=0;
        ++state;
      } else if (state == stateCellStart) {
        debugLog("Entering state " + stateCellStart + ": table detail start");
        // Look for the next <t...> tag, skipping any that is not <td> or <th>
        int startOffset = s_buff.indexOf("<t");
        // Three characters from "<t" must be buffered to see whether it is <td or <th.
        if (startOffset == -1 || startOffset > (s_buff.length()-3)) {
          read = true; continue;
        }
        int t = s_buff.indexOf(">",startOffset);
        if (t == -1) {
          read = true; continue;
        }
        char tblCell = s_buff.charAt(startOffset+2); 
        if (tblCell != 'h' && tblCell != 'd') {
          s_buff=s_buff.delete(0,t); // skip any other tag
          continue;
        }
        if (tblCell == 'h')
          tableHeaderFound=true;

        // Five characters after the cell tag's '>' are needed for the "<pre>" test below.
        if (s_buff.length() < (t+6)) {
          read = true; continue;
        }
        try { // if this fails, it's no big deal as we have a default number 
              // of cols set
          String tableTagAttrs = 
            s_buff.substring(startOffset,t+1).toLowerCase();
          // get specified column width in to memory
          if (tableTagAttrs.indexOf("twidth=") != -1) {
            int iEndQuote = -1;
            // The width value is the first double-quoted string after "twidth=".
            int iStartQuote = tableTagAttrs.indexOf('"',tableTagAttrs.indexOf("twidth="));
            if (iStartQuote != -1)
              iEndQuote = tableTagAttrs.indexOf('"',iStartQuote+1);
            if (iEndQuote != -1) {
              String colWidthSpec = 
                      new String(tableTagAttrs.substring(iStartQuote+1,iEndQuote));
              // Specs are indexed by column. A later row that gives a spec for the same column
              // replaces the earlier one.
              if (colCnt < tableColsWidthSpecs.size()) {
                tableColsWidthSpecs.setElementAt(new String(colWidthSpec),colCnt);
                debugLog("Set tableColsWidthSpecs1[" + colCnt + "]=[" + colWidthSpec + "]");
              } else {
                 for (int ii=0; ; ii++) {
                    if (tableColsWidthSpecs.size() < colCnt) {
                       tableColsWidthSpecs.add(new String(""));
                       debugLog("Set tableColsWidthSpecs2[" + (tableColsWidthSpecs.size()-1) + "]=[]");
                    } else if (tableColsWidthSpecs.size() == colCnt) {
                       tableColsWidthSpecs.add(new String(colWidthSpec));
                       debugLog("Set tableColsWidthSpecs3[" + (tableColsWidthSpecs.size()-1) + "]=[" + colWidthSpec + "]");
                       break;
                    }
                 }
              }
            } 
          } 
        } catch (IndexOutOfBoundsException io) { }
        // Look right after <t[h|d] for possible <pre> starting tag
        // this is to prepare for <pre></pre> handling 
        s_buff.delete(0, t+1); 
        // A cell that starts with <pre> is converted with preToText, which keeps its line breaks.
        if (s_buff.substring(0,5).equals("<pre>")) {
          preMode=1;
          s_buff.delete(0, 5); 
        }
        ++state;
      } else if (state == stateCellEnd) {
        debugLog("Entering state " + stateCellEnd + ": table detail end");
        // Look for </td> or </th>
        int endOffset = s_buff.indexOf("</t");
        // A cell with no closing tag ends at the next <t tag. A closing "</t" is preferred even if
        // a <t tag comes first.
        int tidIdx = s_buff.indexOf("<t"); // in case we missed </td> or </th>
        if (endOffset == -1 && tidIdx == -1) {
          read = true; continue;
        }
        int t=endOffset;
        if (t == -1) t=tidIdx;
        int t_end=s_buff.indexOf(">",t);
        if (t_end == -1) {
          // more input required
          read = true; continue;
        }
        String cellHtml = s_buff.substring(0,t);
        // drop the closing </pre> tag before converting
        if (preMode == 1 && cellHtml.endsWith("</pre>")) {
          // 6 is the length of "</pre>".
          cellHtml = cellHtml.substring(0, t-6);
        }
        String cellText;
        if (preMode == 1)
          cellText = preToText(cellHtml);
        else
          cellText = htmlToText(cellHtml, true);
        // replace all tabs with spaces
        StringBuffer modS = new StringBuffer(cellText.length());
        for (int ii=0; ii<cellText.length(); ii++) {
          char c = cellText.charAt(ii);
          // all tabs get converted to blanks
          modS.append(c == '\t'?' ':c);
        }
        String colData = modS.toString();
        debugLog("state5: element=[" + colData + "]");
        // This consumes the cell's terminating tag, or the <t tag that ended it.
        s_buff.delete(0,t_end+1);
        preMode=0;
        currentTableCells.add(colData); 
        debugLog("state5: element=[" + colData + "], added as column " +
                 (currentTableCells.size()-1) + "/" + colCnt);
        // The width of each column is the longest cell seen at that index in any row. Example:
        // cells of 3, 12 and 7 chars give 12. Line breaks from <br> count toward the length.
        if (convColWidths.size() > colCnt) {
          Integer currentWidth = 
          ((Integer)convColWidths.elementAt(colCnt));
          // select biggest
          if (colData.length() > currentWidth.intValue()) {
            convColWidths.setElementAt(new Integer(colData.length()), colCnt);
          }
        } else {
          convColWidths.add(new Integer(colData.length()));
        }
        ++colCnt;
        ++state;
      } else if (state == stateTagScan) {
        debugLog("Entering state " + stateTagScan);
        // scan for the nearest <t... or </t... tag
        int endOffset = s_buff.indexOf("</t");
        int tidIdx = s_buff.indexOf("<t"); // in case we missed </td> or </th>
        if (endOffset == -1 && tidIdx == -1) {
          read = true; continue;
        }
        int t=endOffset;
        if (t == -1) t=tidIdx;
        else if (tidIdx != -1) t=Math.min(tidIdx,endOffset);
        int t_end=s_buff.indexOf(">",t);
        if (t_end == -1) {
          // more input required
          read = true; continue;
        }
        String tableStartTag =  s_buff.substring(t,t_end+1);
        debugLog("state 6: tag={" + tableStartTag + "}");
        // The <td/<th tag is left in place because the cell-start state consumes it and reads its
        // attributes.
        if (tableStartTag.startsWith("<td") || tableStartTag.startsWith("<th")) {
          debugLog("state6: going back to table detail start");
          state = stateCellStart;
        } else if (tableStartTag.startsWith("<tr") || 
                   tableStartTag.startsWith("</tr>") || 
                   tableStartTag.startsWith("</table>")) {
          // A row closes at whichever of </tr>, the next <tr> or </table> comes first. Nulling the
          // list keeps a row from being added twice when these follow each other.
          if (currentTableCells != null) {
            // row has been processed, reset col ctr 
            currentTableRows.add(currentTableCells);
            debugLog("state6: table row added, size=" + currentTableRows.size() + ", cols=" + currentTableCells.size());
            currentTableCells=null;
          }
          colCnt=0;
          s_buff.delete(0,t_end+1);
          if (tableStartTag.startsWith("<tr")) {
            currentTableCells=new Vector(); // reinit for next row
            state = stateCellStart;
          } else if (tableStartTag.startsWith("</table>")){
            state = stateTableEnd;
          } 
        } else {
          s_buff.delete(0,t_end+1); // skip any other tag, e.g. </tbody> or </td> after </tt>
        }
      } else if (state == stateTableEnd) {
        debugLog("Entering state " + stateTableEnd + ": table end");
        converted_report.append(formatTable(currentTableRows, convColWidths, 
                                tableColsWidthSpecs, tableHeaderFound, maxLen));
        currentTableRows=null;
        currentTableCells=null;
        tableColsWidthSpecs=null;
        convColWidths=null;
        tableHeaderFound=false;
        colCnt=0;
        state = stateMain;
      }
    }
    return converted_report.toString();
  }


  private static String spaces(int s) {
    String spaces =  
    "                                                                                                    ";
    StringBuffer s_buf = new StringBuffer(spaces);
    // The fill string is doubled until it is long enough. Example: 250 grows 100→200→400 and then
    // cuts to 250. s must not be negative, or substring throws.
    while (s > s_buf.length()) {
      s_buf = s_buf.append(s_buf);
    }
    return s_buf.substring(0,s);
  }

  private static String repeatChar(int s, char c) {
    StringBuffer s_buf = new StringBuffer(s);
    for (int i=0; i<s; i++)
      s_buf.append(c);
    return s_buf.toString();
  }

  private static StringBuffer stripLeadingTags(StringBuffer inObj,
                                               boolean keepNewline) {
    // With keepNewline false, exactly one leading tag is removed plus a single '\n' right after
    // its '>', e.g. "<br>\nabc" becomes "abc". With true, back-to-back tags are also removed. A
    // buffer not starting with '<' is returned unchanged. Without a '>' the whole buffer is
    // deleted, which is why callers check for '>' first.
    int iStartPos = 0;
    boolean startTagFound=false;
    for (; iStartPos < inObj.length(); iStartPos++) {
      char c = inObj.charAt(iStartPos);
      if (c == '<') { 
        startTagFound=true; 
        continue;
      }
      if (c == '>') { 
        startTagFound=false;
        if (iStartPos+1 < inObj.length()) {
          if (inObj.charAt(iStartPos+1) == '\n') 
            ++iStartPos;
        }
        if (!keepNewline) {
          ++iStartPos;
          break;
        }
        continue;
      }
      if ((c != '<') && (startTagFound==false))
        break;
    } 
    if (iStartPos > 0) { 
      return inObj.delete(0, iStartPos); 
    } 
    return inObj;
  }

  private static String preToText(String P) {
    String S="";
    for (int i=0; i<P.length(); i++) {
      char c = P.charAt(i);
      if (c == '<') {
        int t=P.indexOf('>',i);
        // "<br>" is 4 characters. With the loop's own increment, i+3 skips the tag and i+4 also
        // skips one following '\n'.
        if (P.substring(i,t+1).equals("<br>")) {
          S = S + "\n";
          if (t+1 == P.length()) break;
          // compensate for trailing line separator
          if (P.charAt(t+1) == '\n') 
            i=i+4;
          else
            i=i+3;
        } else {
          i=t;
        }
      } else if (c == '&') {
        int t=P.indexOf(';',i);
        if (t != -1) {
          String charCode = P.substring(i,t+1);
          // Only &lt; and &nbsp; are decoded here. Any other '&' is copied as is, and newlines are
          // kept.
          if (charCode.equals("&lt;")) {
             S = S + "<";
             i=i+3;
             continue;
          } else if (charCode.equals("&nbsp;")) {
             S = S + " ";
             i=i+5;
             continue;
          }
        }
        S = S + "&";
      } else {
        S = S + P.substring(i,i+1);
      }
    }
    return S;
  }

  private static String htmlToText(String P, boolean removeLineBrk) {
    StringBuffer T=new StringBuffer();
    for (int i=0; i<P.length(); i++) {
      char c = P.charAt(i);
      if (c == '<') {
        int t=P.indexOf('>',i);
        // A '<' with no later '>' is dropped, and the rest is read as text.
        if (t != -1) {
          if (P.substring(i,t+1).equals("<br>")) {
            T.append("\n");
            if (t+1 == P.length()) break;
            // compensate for trailing line separator
            if (P.charAt(t+1) == '\n') 
              i=i+4;
            else
              i=i+3;
          } else {
            i=t;
          }
        }
      } else if (c == '&') {
        int t=P.indexOf(';',i);
        if (t != -1) {
          String charCode = P.substring(i,t+1);
          if (charCode.equals("&lt;")) {
             T.append("<");
             i=i+3;
             continue;
          } else if (charCode.equals("&nbsp;") || charCode.equals("&#160;")) {
             T.append(" ");
             i=i+5;
             continue;
          } else if (charCode.equals("&quot;")) {
             T.append("'");
             i=i+5;
             continue;
          }
        }
        T.append("&");
      } else if ((c == '\n') || (c == lineSeparator.charAt(0))) {
        if (removeLineBrk)
          T.append(" ");
        else
          T.append(c);
      } else {
        T.append(c);
      }
    }
    return T.toString();
  }

  public static String foldText (String P, int charInRow) {
    int sinceLastCr=0;
    int lastSpaceCharPos=0;
    StringBuffer T = new StringBuffer();
    for (int i=0; i<P.length(); i++) {
      char c = P.charAt(i);
      if (c == '\n' || c == '\r') {
        // always respect existing control breaks
        T.append(c);
        lastSpaceCharPos=0;
        sinceLastCr=0;
      } else {
        // break if we're past charInRow, preferably at the last whitespace
        // of the line
        ++sinceLastCr;
        // A line is broken when its charInRow-th character arrives. Example: with charInRow 10,
        // the 10th character of a line triggers the break.
        if (sinceLastCr >= charInRow) {
          // lastSpaceCharPos holds the index in T of the most recent whitespace, and 0 means
          // none. The length test keeps the break on the current line, so a whitespace at index 0
          // is never used as a break point.
          if (!Character.isWhitespace(c) && (lastSpaceCharPos != 0)
                      && (lastSpaceCharPos >= T.length()-charInRow)) { 
            // break at the last whitespace of the line
            T=T.replace(lastSpaceCharPos, 
                        lastSpaceCharPos+1, "\n"); // replace that whitespace
            // include current character if it was not whitespace
            if (!Character.isWhitespace(c)) 
              T.append(c);
          } else {
            T.append('\n');
            if (!Character.isWhitespace(c)) 
              T.append(c);
          }
          lastSpaceCharPos=0;
          // count the characters already carried onto the new line
          sinceLastCr=T.length()-T.lastIndexOf("\n")-1;
        } else {
          T.append(c);
          if (Character.isWhitespace(c)) {
            lastSpaceCharPos=T.length()-1;
          }
        }
      }
    }
    return T.toString();
  }

  private static String formatTable(Vector tRows, Vector colWidths, 
                                    Vector widthSpecs,
                                    boolean headerPresent, int maxLen) {
    StringBuffer outStr = new StringBuffer(4096);
    Vector tableRow=null;
    String cell=null;
    int tableWidth=0;
    int columnWidth=0;
    // Each column takes its width plus 2, for the leading '|' and one trailing space. Example:
    // widths 5 and 10 give 7+12+1 = 20 including the closing '|'.
    for (int i=0; i<colWidths.size(); i++) {
       tableWidth=tableWidth+((Integer)colWidths.elementAt(i)).intValue();
       tableWidth=tableWidth+2; // for the leading '|' and the trailing space
    }
    ++tableWidth; // add 1 for last '|' of each row
    // in case table > maximum row length, shrink columns down to the
    // specified widths and adjust the biggest column
    if (tableWidth > maxLen) {
       debugLog("Resizing: " + tableWidth + " > " + maxLen);
       tableWidth=0;
       // Specs are only used when there is exactly one per column. Otherwise every column gets an
       // equal share, e.g. 3 columns get "33%" each.
       if (widthSpecs == null || 
           widthSpecs.size() != colWidths.size() || widthSpecs.contains("")) {
          int relWidth = 100 / colWidths.size();
          widthSpecs = new Vector();
          for (int i=0; i<colWidths.size(); i++) { // assign equally-sized column widths
             widthSpecs.add("" + relWidth + "%");
          }
       }
       int biggestIdx=-1, biggest = -1, tmp;
       for (int i=0; i<colWidths.size(); i++) { // find col with the biggest width
          String widthSpec = (String)widthSpecs.elementAt(i);
          debugLog("widthSpec[" + i + "]="+widthSpec);
          // trim off '%' if present
          if (widthSpec.indexOf('%') != -1)
            widthSpec = 
               widthSpec.substring(0,widthSpec.indexOf('%'));
          // use a minimum of size one for width
          tmp = ((maxLen*Integer.parseInt(widthSpec))/100) - 2;
          if (tmp<1) tmp=1;
          // in case the spec gives a width smaller than the current one,
          // use it when doing the allocations for columns (j) 
          int j=((Integer)colWidths.elementAt(i)).intValue();
          debugLog("widthSpec colWidth=" + tmp + ", current=" + j);

          // A column already narrower than its spec keeps its own width and never grows here. Only
          // the widest column is widened afterwards.
          if (tmp < j) {
            colWidths.setElementAt(new Integer(tmp),i);
          } else tmp = j;

          tableWidth=tableWidth+tmp+2;
          if (tmp > biggest) {
            debugLog("colWidth=" + tmp + " > " + biggest + ", col=" + i);
            biggest=tmp;
            biggestIdx=i; 
          }
       }
       // give the remaining difference to the biggest column, 1 for right-side separator
       colWidths.setElementAt(new Integer(biggest + maxLen - tableWidth - 1),
                              biggestIdx);
       debugLog("col " + biggestIdx + " adjusted to " + (biggest + maxLen - tableWidth - 1));
       tableWidth = maxLen;
    }
    if (debug) {
      for (int i=0; i<colWidths.size(); i++) {
        debugLog("colWidth[" + i + "]=" + colWidths.elementAt(i));
      }
    }
    StringBuffer hrule = 
                new StringBuffer(repeatChar(tableWidth,'-'));
    outStr.append("\n");
    outStr.append(hrule.toString()+"\n");
    for (int i=0; i<tRows.size(); i++) {
      tableRow = (Vector)tRows.elementAt(i); // cells of this row
      Vector columnBuffer=new Vector(tableRow.size());
      boolean firstRow=true;
      // A table row may need several output lines. Each cell's unprinted rest is kept in
      // columnBuffer and printed on the next pass, until no cell has text left.
      do { // for each output line of the table row
        boolean moreText=false;
        // colWidths has an entry for every column index any row used, so elementAt(j) stays in
        // range for every row.
        for (int j=0; j<tableRow.size(); j++) { // for each col in row
          columnWidth=((Integer)colWidths.elementAt(j)).intValue();
          if (firstRow)
            cell=(String)tableRow.elementAt(j);
          else
            cell=(String)columnBuffer.elementAt(j);
          outStr.append("|");
          int idx=cell.indexOf('\n');
          // A line break inside the cell is honoured only if it falls within the column width.
          // Otherwise the cell is cut hard at columnWidth.
          if ((idx != -1) && (idx < columnWidth)) {
            outStr.append(cell.substring(0,idx) + " "); // last char is space for
                                  // visual delimitation
            if (firstRow) {
              columnBuffer.add(cell.substring(idx+1).trim());
            } else {
              columnBuffer.setElementAt(
                         cell.substring(idx+1).trim(),j);
            }
            moreText=true;
            // This pads the segment to columnWidth+1 characters. Example: columnWidth 10 and idx 4
            // give 4 chars, one space, then 6 more spaces.
            int padding=columnWidth+1-idx;
            if (padding > 0 )
               outStr.append(spaces(padding-1));
          } else if (cell.length() <= columnWidth) {
            outStr.append(cell);
            outStr.append(spaces(1+columnWidth-cell.length()));
            if (firstRow) {
              columnBuffer.add("");
            } else {
              columnBuffer.setElementAt("",j);
            }
          } else {
              outStr.append(cell.substring(0,columnWidth) + " ");
            if (firstRow) {
              columnBuffer.add(cell.substring(columnWidth).trim());
            } else {
              columnBuffer.setElementAt(
                     cell.substring(columnWidth).trim(),j);
            }
            moreText=true;
          }
        }
        firstRow=false; 
        outStr.append("|\n");
        if (!moreText) {
          // The header rule goes under the first row only, and only if a <th> cell appeared
          // anywhere in the table.
          if (headerPresent && i==0)
            outStr.append(hrule.toString()+"\n");
          break; // on to next row
        }
      } while (true);
    }
    outStr.append(hrule.toString()+"\n"); 
    return outStr.toString();
  }

  private static void debugLog (String str) {
    if (debug)
      System.err.println("PARSE_DEBUG: " + str);
  }

  public static String convertHTMLToCSVReport (String report) 
                       throws Exception {
    int state = stateHeaderDate;
    String STRDELIM="\"";
    StringReader reader = new StringReader (report);
    StringBuffer s_buff=new StringBuffer();
    StringBuffer converted_report=new StringBuffer();
    int cBufferSize=1024;
    int preMode=0; // 1 while inside <pre></pre> when processing table detail
    boolean rowEndWritten=false,firstRow=true;
    boolean read = true;
    while (true) {

      if (read) {
        char char_buffer[] = new char[cBufferSize];
        int bRead = reader.read(char_buffer,0,cBufferSize);
        if (bRead == -1) {
          debugLog("Hit end-of-input: s_buff.length=" + s_buff.length());
          break;
        }
        if (bRead < cBufferSize) {
          char small_buffer[] = new char[bRead];
          System.arraycopy(char_buffer,0,small_buffer,0,bRead);
          s_buff.append(small_buffer);
        } else s_buff.append(char_buffer);
        read = false;
      }

      if (state == stateHeaderDate) {
        debugLog("Entering state " + stateHeaderDate + 
                 ": looking for header date");
        // extract header date, go to next state when found
        String sTag    = "<div align=right>";
        String sTagEnd = "</div>";
        int startOffset = s_buff.indexOf(sTag);
        if (startOffset == -1) {
          // tag not found yet, need more input
          read = true; continue;
        }
        // <div> tag found, next look for </div>
        startOffset += sTag.length();
        int endOffset = s_buff.indexOf(sTagEnd,startOffset);
        if (endOffset == -1) {
          // need more input
          read = true; continue;
        }
        // found </div>, append date to report
        String d=htmlToText (s_buff.substring(startOffset,
                                                endOffset), true);
        converted_report.append(STRDELIM+d.replace(STRDELIM,STRDELIM+STRDELIM) + STRDELIM + lineSeparator);
        debugLog("header date={" + d + "}");
        // cleanup and next
        s_buff.delete(0, endOffset);
        state++;
      } else if (state == stateHeader) { 
        debugLog("Entering state " + stateHeader + ": looking for header itself");
        // extract the header text
        String sTag    = "<center>";
        String sTagEnd = "</center>";
        int startOffset = s_buff.indexOf(sTag);
        if (startOffset == -1) {
          // <center> not found yet, need more input
          read = true; continue;
        }
        // <center> tag found, skip past the tag
        startOffset += sTag.length();
        int endOffset = s_buff.indexOf(sTagEnd, startOffset);
        if (endOffset == -1) { 
          // </center> not found yet, need more input
          read = true; continue;
        }
        // ok, extract header contents 
        String h = htmlToText(s_buff.substring(startOffset,endOffset), true).trim();
        converted_report.append(STRDELIM + h.replace(STRDELIM,STRDELIM+STRDELIM) + STRDELIM + lineSeparator);
        debugLog("header={" + h + "}");
        // cleanup and next
        s_buff.delete(0, endOffset);
        ++state;
      } else if (state == stateMain) {
        debugLog("Entering state " + stateMain + ": main state");
        // Main report layout parsing loop
        // look for tags, tags can be
        // <ul>, <nl>, <br>, <table>, <td>, <tr>, <th>
        // </ul>, </nl>, </table>, </td>, </tr>, </th>
        String sTableStart;
        int startOffset = s_buff.indexOf("<");
        if (startOffset == -1) {
          converted_report.append(htmlToText(s_buff.toString(),false));
          s_buff = new StringBuffer();
          read = true; continue;
        }
        if (startOffset > 0) {
          converted_report.append
            (htmlToText(s_buff.substring(0, startOffset), false));
          s_buff.delete(0, startOffset);
        }
        if (s_buff.indexOf(">") == -1) {
          // '>' not found yet, need more input
          read = true; continue;
        }
        if (s_buff.length() > 10)
          sTableStart = s_buff.substring(0,10);
        else 
          sTableStart = s_buff.toString();

        // Unlike the text converter, this prefix is not lowercased, so only lowercase tags are
        // recognised.
        if (sTableStart.startsWith("<table")) {
          converted_report.append(lineSeparator);
          state = stateTableStart;
        } else if (sTableStart.startsWith("<br>") ||
                   sTableStart.startsWith("<li>") ||
                   sTableStart.startsWith("</ul>") ||
                   sTableStart.startsWith("</nl>")) {
          converted_report.append(lineSeparator);
          if (sTableStart.startsWith("</ul>") ||
              sTableStart.startsWith("</nl>")) {
            converted_report.append(lineSeparator);
          }
          s_buff = stripLeadingTags (s_buff, false);
        } else {
          if (s_buff.indexOf(">") != -1) {
            s_buff = stripLeadingTags (s_buff, false);
          } else {
            read = true; continue;
          }
        }
      } else if (state == stateTableStart) {
        debugLog("Entering state " + stateTableStart + ": table start");
        // skip the <table> tag
        s_buff = stripLeadingTags(s_buff, false);
        firstRow=true;
        ++state;
      } else if (state == stateCellStart) {
        debugLog("Entering state " + stateCellStart + ": table detail start");
        // Look for the next <t...> tag, skipping any that is not <td> or <th>
        int startOffset = s_buff.indexOf("<t");
        if (startOffset == -1 || startOffset > (s_buff.length()-3)) {
          read = true; continue;
        }
        int t = s_buff.indexOf(">",startOffset);
        if (t == -1) {
          read = true; continue;
        }
        char tblCell = s_buff.charAt(startOffset+2); 
        if (tblCell != 'h' && tblCell != 'd') {
          s_buff=s_buff.delete(0,t); // skip any other tag
          continue;
        }
        if (s_buff.length() < (t+6)) {
          read = true; continue;
        }
        // Look right after <t[h|d] for possible <pre> starting tag
        // this is to prepare for <pre></pre> handling 
        s_buff.delete(0, t+1); 
        if (s_buff.substring(0,5).equals("<pre>")) {
          preMode=1;
          s_buff.delete(0, 5); 
        }
        ++state;
      } else if (state == stateCellEnd) {
        debugLog("Entering state " + stateCellEnd + ": table detail end");
        // Look for </td> or </th>
        int endOffset = s_buff.indexOf("</t");
        int tidIdx = s_buff.indexOf("<t"); // in case we missed </td> or </th>
        if (endOffset == -1 && tidIdx == -1) {
          read = true; continue;
        }
        int t=endOffset;
        if (t == -1) t=tidIdx;
        int t_end=s_buff.indexOf(">",t);
        if (t_end == -1) {
          // more input required
          read = true; continue;
        }
        String cellHtml = s_buff.substring(0,t);
        // drop the closing </pre> tag before converting
        if (preMode == 1 && cellHtml.endsWith("</pre>")) {
          cellHtml = cellHtml.substring(0, t-6);
        }
        String colData;
        if (preMode == 1)
          colData = preToText(cellHtml);
        else
          colData = htmlToText(cellHtml, true);
        // a line break is needed again at the end of this row
        rowEndWritten=false;
        debugLog("state5: element={" + colData + "}");
        // a quote inside the field is doubled
        colData = colData.replace(STRDELIM,STRDELIM+STRDELIM);
        if (firstRow) {
          // Cells are double-quoted and comma-separated. The first cell of each row gets no
          // leading comma.
          converted_report.append(STRDELIM+colData+STRDELIM);
          firstRow=false;
        } else
          converted_report.append(","+STRDELIM+colData+STRDELIM);
        s_buff.delete(0,t_end+1);
        preMode=0; 
        ++state;
      } else if (state == stateTagScan) {
        debugLog("Entering state " + stateTagScan);
        // scan for the nearest <t... or </t... tag
        int endOffset = s_buff.indexOf("</t");
        int tidIdx = s_buff.indexOf("<t"); // in case we missed </td> or </th>
        if (endOffset == -1 && tidIdx == -1) {
          read = true; continue;
        }
        int t=endOffset;
        if (t == -1) t=tidIdx;
        else if (tidIdx != -1) t=Math.min(tidIdx,endOffset);
        int t_end=s_buff.indexOf(">",t);
        if (t_end == -1) {
          // more input required
          read = true; continue;
        }
        String tableStartTag =  s_buff.substring(t,t_end+1);
        if (tableStartTag.startsWith("<td") || tableStartTag.startsWith("<th")) {
          state = stateCellStart;
        } else if (tableStartTag.startsWith("<tr") || 
                   tableStartTag.startsWith("</tr>") ||
                   tableStartTag.startsWith("</table>")) {
          s_buff.delete(0,t_end+1);
          firstRow=true;
          // rowEndWritten is cleared after every cell. Only the first row-ending tag after
          // cells emits a line break, so tags with no cells in between add no blank lines.
          if (!rowEndWritten) {
            converted_report.append(lineSeparator);
            rowEndWritten=true;
          }
          if (tableStartTag.startsWith("<tr")) {
            state = stateCellStart;
          } else if (tableStartTag.startsWith("</table>")){
            state = stateTableEnd;
          } 
        } else {
          s_buff.delete(0,t_end+1); // skip any other tag, e.g. </tbody> or </td> after </tt>
        }
      } else if (state == stateTableEnd) {
        debugLog("Entering state " + stateTableEnd + ": table end");
        state = stateMain;
      }
    }
    return converted_report.toString();
  }
  /**
   * Command-line entry point: converts an HTML report file to text or CSV
   */
  public static void main (String args[]) {
    FileReader fReader=null;
    int maxWidth = defaultWidth;
    boolean csvOption = false;
    if (args.length < 1 || args.length > 3) {
      System.err.println("Usage: ScmRptHTMLConverter [-debug] [-csv] rptHtmlFile [width]");
      System.err.println("where the width option is only applicable to text conversion");
      System.err.println("not to CSV.");
      System.exit(1);
    }
    int iOpt=0;
    // -debug is recognised only as the first argument. It switches logging on for every later
    // conversion, because debug is static.
    if (args[0].equals("-debug")) {
      debug=true;
      iOpt++;
    }
    String fName=null;
    if (args[0+iOpt].equals("-csv")) {
       csvOption = true;
       fName = args[1+iOpt];
    } else {
       fName = args[0+iOpt];
       // A width is read only for text output. An unparsable width keeps the default of 80.
       if (args.length == 2+iOpt) {
          try {
             maxWidth=Integer.parseInt(args[1+iOpt]);
          } catch (Exception e) {
              System.err.println("Invalid width specified, using the default "+maxWidth);
          }
       } 
    } 
    try {
      fReader=new FileReader(fName);
    } catch (Exception ex) {
      System.err.println("Could not open input file ("+fName+
                         "), exception: " + ex.getMessage());
      System.exit(1);
    }
    char cb[] = new char[1024];
    StringBuffer sb=new StringBuffer();
    // The whole file is read into memory first. After a read error, conversion goes on with what
    // was read so far.
    try {
      int read;
      while ((read=fReader.read(cb, 0, 1024)) != -1) {
        sb.append(cb, 0, read);
      }
    } catch (Exception ex) {
      System.err.println("Exception caught reading file, exception: " + ex.getMessage());
    } 
    try {
      if (csvOption) {
        System.out.println(
          convertHTMLToCSVReport(sb.toString()));
      } else {
       System.out.println(
          convertHTMLToTextReport(sb.toString(),maxWidth));
      }
    } catch (Exception e) {
      System.err.println("Exception caught from convertHTMLToText");
      e.printStackTrace();
    }
    try { fReader.close(); } catch (Exception e) {}
    return;
  }


}
