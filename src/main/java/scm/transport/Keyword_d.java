/*
 * Expands tag markers such as "$Revision ... $" in SCM file text into filled-in strings built from
 * one file's metadata. A caller gets the tag regexes from getExpandableKeywords, turns each into a
 * compiled Pattern with getExpandableKeyword, and gets the replacement text for that same regex
 * string from getExpandedKey. Compiled patterns sit in a static map guarded by synchronizing on
 * the map, and markFound/alreadyFound keep a per-instance list of keywords already handled for the
 * current line.
 */
package scm.transport;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

import scm.utilities.SCMFileMgmt;

/**
 * The Keyword_d represents the tool expansion keywords that can be used within an SCM file.
 */
public class Keyword_d implements Serializable
{
    // Regular expressions matching each keyword tag, e.g. "$Author ... $"
    public final static String AUTHOR = "[$]Author[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    /**
     * Like AUTHOR, the class between the name and the closing dollar has no '$', so a match ends
     * at the first dollar after the name. It also takes whitespace, newlines included, and the
     * name needs no word boundary, so "$Date$", "$Date: x $" and "$Dates$" all match.
     */
    public final static String DATE = "[$]Date[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String HEADER = "[$]Header[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String FHEADER = "[$]FHeader[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    /**
     * Because letters may follow the name directly, "$Identity$" also matches this pattern.
     */
    public final static String ID = "[$]Id[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String REVISION = "[$]Revision[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String SOURCE = "[$]Source[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String PATH = "[$]Path[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String FPATH = "[$]FPath[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String CR = "[$]CR[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String STATE = "[$]State[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    public final static String PROJECT = "[$]Project[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
    /**
     * getExpandableKeyword also falls back to this pattern for any string that equals none of the
     * other constants.
     */
    public final static String GENERIC = "[$]Generic[\\sa-zA-Z0-9.:/\\\\,<>\\?;'`~@#\\^()\\{\\}\\[\\]\\-_]*[$]";
     
    private String author = null;
    private String date = null;
    /**
     * Kept as passed, not copied, so later changes to the vector show up in the Path, FPath,
     * Header and FHeader output.
     */
    private Vector pathElements = null;
    private String src = null;
    private String revision = null;
    private String cr = null;
    private String state = null;
    private String project = null;
    /**
     * Holds the constructor's generic array joined into one string.
     */
    private String generic = null;
    // Hold keywords found on the current line (to avoid re-replacing later)
    private Vector foundKeywords = null;
    // Cache of pattern objects
    private static HashMap patternCache = null;
    // Cache of the keywords as the keywords remain the same
    // (method getExpandableKeywords)
    private static String[] pLiterals = null;
    
    public Keyword_d(String author, String date, 
        Vector pathElements, String src, String revision, String cr, String state, 
        String project, String[] generic)
    {
        this.author = author;
        this.date = date;
        this.pathElements = pathElements;
        this.src = src;
        this.revision = revision;
        this.cr = cr;
        this.state = state;
        this.project = project;
        // Joins the array with ", " and puts no separator after the last item, so {"a","b","c"}
        // gives "a, b, c" and an empty array gives "". The array must not be null, because its
        // length is read.
        this.generic = new String();
        for (int i = 0; i < generic.length; i++)
        {
            if ((i+1) == generic.length)
                this.generic += generic[i];
            else this.generic += (generic[i] + ", ");
        }       
        
        foundKeywords = new Vector();
        // This reassigns the static map, so patterns compiled through any earlier instance are
        // dropped and compiled again on their next request.
        patternCache = new HashMap();
    }
    
    public void markFound(String keyword)
    {
        // Duplicates are kept, because the Vector is appended to without any check.
        foundKeywords.add(keyword);
    }
    
    public boolean alreadyFound(String keyword)
    {
        // Does a linear equals() scan over the keywords marked so far on this instance.
        return (foundKeywords.contains(keyword));
    }
    
    /**
     * Returns the regex strings themselves, which are the keys that getExpandableKeyword and
     * getExpandedKey compare against.
     */
    public String[] getExpandableKeywords()
    {
        // Built only on first use. Every later call and every instance get the same array object,
        // so a caller that changes an element changes it for all.
        if (pLiterals == null)
        {
            pLiterals = new String[13]; // Number of supported keywords
            pLiterals[0] = Keyword_d.AUTHOR;
            pLiterals[1] = Keyword_d.DATE;
            pLiterals[2] = Keyword_d.HEADER;
            pLiterals[3] = Keyword_d.FHEADER;
            pLiterals[4] = Keyword_d.ID;
            pLiterals[5] = Keyword_d.REVISION;
            pLiterals[6] = Keyword_d.SOURCE;
            pLiterals[7] = Keyword_d.PATH;
            pLiterals[8] = Keyword_d.FPATH;
            pLiterals[9] = Keyword_d.CR;
            pLiterals[10] = Keyword_d.STATE;
            pLiterals[11] = Keyword_d.PROJECT;
            pLiterals[12] = Keyword_d.GENERIC;
        }
        return pLiterals;
    }
    
    /**
     * The argument is compared by equals() against the regex constants, not against file text. The
     * same regex string is the cache key, so each pattern is compiled at most once while the
     * current cache map lasts.
     */
    public Pattern getExpandableKeyword(String keyword)
    {
        Pattern prepared = null;
        
        if (keyword.equals(Keyword_d.AUTHOR))
        {
            prepared = getCachedPattern(Keyword_d.AUTHOR);
            // A null result means the pattern has not been compiled into the current map yet. Two
            // threads can both get here and compile it, and the later put wins, which is harmless
            // because the two patterns are equal.
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.AUTHOR);
                cachePattern(Keyword_d.AUTHOR, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.DATE))
        {
            prepared = getCachedPattern(Keyword_d.DATE);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.DATE);
                cachePattern(Keyword_d.DATE, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.HEADER))
        {
            prepared = getCachedPattern(Keyword_d.HEADER);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.HEADER);
                cachePattern(Keyword_d.HEADER, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.FHEADER))
        {
            prepared = getCachedPattern(Keyword_d.FHEADER);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.FHEADER);
                cachePattern(Keyword_d.FHEADER, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.ID))
        {
            prepared = getCachedPattern(Keyword_d.ID);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.ID);
                cachePattern(Keyword_d.ID, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.REVISION))
        {
            prepared = getCachedPattern(Keyword_d.REVISION);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.REVISION);
                cachePattern(Keyword_d.REVISION, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.SOURCE))
        {
            prepared = getCachedPattern(Keyword_d.SOURCE);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.SOURCE);
                cachePattern(Keyword_d.SOURCE, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.PATH))
        {
            prepared = getCachedPattern(Keyword_d.PATH);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.PATH);
                cachePattern(Keyword_d.PATH, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.FPATH))
        {
            prepared = getCachedPattern(Keyword_d.FPATH);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.FPATH);
                cachePattern(Keyword_d.FPATH, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.CR))
        {
            prepared = getCachedPattern(Keyword_d.CR);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.CR);
                cachePattern(Keyword_d.CR, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.STATE))
        {
            prepared = getCachedPattern(Keyword_d.STATE);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.STATE);
                cachePattern(Keyword_d.STATE, prepared);
            }
        }
        else if (keyword.equals(Keyword_d.PROJECT))
        {
            prepared = getCachedPattern(Keyword_d.PROJECT);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.PROJECT);
                cachePattern(Keyword_d.PROJECT, prepared);
            }
        }
        else
        {
            prepared = getCachedPattern(Keyword_d.GENERIC);
            if (prepared == null)
            {
                prepared = Pattern.compile(Keyword_d.GENERIC);
                cachePattern(Keyword_d.GENERIC, prepared);
            }
        }
        
        return prepared;
    }
    
    private Pattern getCachedPattern(String key) 
    {
        Pattern rv = null;
        // Both reads and writes lock the map object itself. The map is reached through the static
        // field, so they only exclude each other while that field refers to the same map.
        synchronized(patternCache) 
        {
            rv = (Pattern) patternCache.get(key);
        }
        return rv;
    }

    private void cachePattern(String key, final Pattern pattern) 
    {
        synchronized(patternCache) 
        {
            patternCache.put(key, pattern);
        }
    }
    
    /**
     * Uses the same equals() tests as getExpandableKeyword. A string that equals no constant is
     * returned as it is, so replacing with it leaves the text the same.
     */
    public String getExpandedKey(String keyword)
    {
        if (keyword.equals(Keyword_d.AUTHOR))
            return getAuthor();
        if (keyword.equals(Keyword_d.DATE))
            return getDate();
        if (keyword.equals(Keyword_d.HEADER))
            return getHeader();
        if (keyword.equals(Keyword_d.FHEADER))
            return getFHeader();
        if (keyword.equals(Keyword_d.ID))
            return getId();
        if (keyword.equals(Keyword_d.REVISION))
            return getRev();
        if (keyword.equals(Keyword_d.SOURCE))
            return getSrc();
        if (keyword.equals(Keyword_d.PATH))
            return getPath();
        if (keyword.equals(Keyword_d.FPATH))
            return getFPath();
        if (keyword.equals(Keyword_d.CR))
            return getCR();
        if (keyword.equals(Keyword_d.STATE))
            return getState();
        if (keyword.equals(Keyword_d.PROJECT))
            return getProject();
        if (keyword.equals(Keyword_d.GENERIC))
            return getGeneric();
        
        return keyword;
    }
    
    ////////////////////////////// Keywords /////////////////////////////////
    
    public String getAuthor() { return "$Author: "+author+" $"; }
    
    /**
     * Like every getter here, it concatenates the field directly, so a null field shows up as the
     * text "null".
     */
    public String getDate() { return "$Date: "+date+" $"; }
    
    public String getSrc() { return "$Source: "+src+" $"; }
    
    public String getPath() 
    { 
        // Joins with joinDirectoryElements' default separator, while getFPath passes "/"
        // explicitly.
        return "$Path: "+SCMFileMgmt.joinDirectoryElements(pathElements)+
            " $"; 
    }
    
    public String getFPath()
    {
        // For elements {"src","lib"} with "/" this gives "$FPath: " followed by the joined path
        // and " $", with no "/" after the last element.
        return "$FPath: "+SCMFileMgmt.joinDirectoryElements(pathElements,"/")+
            " $";
    }
    
    public String getRev() { return "$Revision: "+revision+" $"; }
    
    public String getCR() { return "$CR: "+cr+" $"; }
    
    public String getState() { return "$State: "+state+" $"; }
    
    public String getProject() { return "$Project: "+project+" $"; }
    
    public String getGeneric() { return "$Generic: "+generic+" $"; }
    
    public String getHeader() 
    { 
        // Puts the platform File.separator between the joined directory and the source name, then
        // revision, date, author, CR and state, each separated by one space.
        return "$Header: "+SCMFileMgmt.joinDirectoryElements(pathElements)+
            File.separator+src+" "+revision+" "+date+" "+author+" "+cr+" "+state+" $"; 
    }
    
    public String getFHeader() 
    { 
        // Same order as getHeader, but "/" joins both the directory elements and the source name,
        // so the text is the same on every platform.
        return "$FHeader: "+SCMFileMgmt.joinDirectoryElements(pathElements, "/")+
            "/"+src+" "+revision+" "+date+" "+author+" "+cr+" "+state+" $"; 
    }
    
    public String getId() 
    { 
        // Gives the getHeader fields without the directory part, starting at the source name.
        return "$Id: "+src+" "+revision+" "+date+
            " "+author+" "+cr+" "+state+" $"; 
    }
}
