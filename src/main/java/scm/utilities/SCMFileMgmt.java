package scm.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.CRC32;

import scm.exceptions.AlreadyExistsException;
import scm.exceptions.DoesNotExistException;

/**
 *
 * <code>SCMFileMgmt</code> contains utility functions for common 
 * file management functionality.
 *
 */
public class SCMFileMgmt {

	//----------------------------------------------------------------------
	// mkdirs
	// Creates the directory and any missing parent directories, one
	// path element at a time. If the directory already exists, this
	// method will return true; if something other than a directory
	// already exists there, it returns false.
    //----------------------------------------------------------------------
	public static boolean mkdirs(File dir)   {
		String dirpath = "";
		String rootDir = "";
		Vector  elements = null;
		File dirtmp = null;
		String absFileName = null;
		boolean isUNC = false;

		// If there is already a directory there, just return.
		if (dir.exists()) {
			if (dir.isDirectory())
				return true;
			else
				return false;
		}

		// Figure out what root dir we are trying to create.
		if ((absFileName = dir.getAbsolutePath()).indexOf(':') != -1)
			rootDir = absFileName.substring(0, absFileName.indexOf(':')+1);
		else if (absFileName.startsWith("\\\\")) {
			rootDir = absFileName.substring(0,
										    absFileName.indexOf('\\', 2));
			isUNC = true;
		}
		else
			rootDir = File.separator;

		// Create the directories, going up the path one at a time.
		elements = getDirectoryElements(dir.getAbsolutePath());

		// Each prefix is made in turn: "/home/u" gives "/home" then "/home/u", and "C:\a" gives
		// "C:" then "C:\a". For a UNC path the first element is the server name, so the root is
		// used alone.
		for (int i=0; i<elements.size(); i++) {
			String direlement = (String)elements.get(i);

			// Create the root directory.
			if (i == 0)
				if (rootDir.equals(direlement) ||
					(isUNC &&
					 rootDir.equals("\\\\" + direlement)))
					dirpath = dirpath + rootDir;
				else
					dirpath = dirpath + rootDir + direlement;
			else
				dirpath = dirpath + File.separator + direlement;

			// Check to see if the directory exists. If not, create
			// it. Make sure the directory was successfully created. 
			dirtmp = new File(dirpath);
			// Existing prefixes are skipped, as is one that another thread made meanwhile. If one of
			// them is a plain file, mkdir of the next level fails and false is returned, with levels
			// already made left in place.
			if (!dirtmp.exists() && !dirtmp.mkdir() && !dirtmp.isDirectory()) {
				return false;
			}
		}

		return true;
	}

	//----------------------------------------------------------------------
	/**
	 * Works just like the regular Java File.createNewFile command,
	 * except that it will retry the creation of the file X times,
	 * and will pause Y milliseconds between attempts.
	 *
	 * By default, the call will retry the request 20 times, pausing
	 * for .5 seconds between each retry. These defaults can be overridden
	 * using the following environment variables:
	 * <br> scm.createNewFile.retry
	 * <br> scm.createNewFile.retryTime
	 */
    //----------------------------------------------------------------------
	public static boolean createNewFile(File file)
		throws IOException {

		int retry = 20;
		int retryTime = 500;
		boolean fileWritten = false;
		IOException saveException = null;
		
        String value;

		if ( (value = SCMEnv.getEnv("scm.createNewFile.retry"))
				 != null &&
			 value.length() > 0)
			{
			try {
				retry = Integer.parseInt(value);
			}
			catch (NumberFormatException ne) {
				System.err.println("NumberFormatException: scm.createNewFile."+
								   "retry set to "+retry);
			}
		}

		if ( (value = SCMEnv.getEnv("scm.createNewFile.retryTime"))
				 != null &&
			 value.length() > 0)
			{
			try {
				retryTime = Integer.parseInt(value);
			}
			catch (NumberFormatException ne) {
				System.err.println("NumberFormatException: scm.createNewFile."+
								   "retryTime set to "+retryTime);
			}
		}

		// Execute the retry loop.
		for (int i=0; i<retry; i++) {

			// Every failed attempt, the last included, is followed by a sleep, so the defaults can
			// take about 20 × 500 ms = 10 s. A zero or negative retry count makes no attempt and
			// returns false.
			try {
				if (file.createNewFile()) {
					fileWritten = true;
					break;
				}
			}
			catch (IOException ie) {
				// Only the latest IOException is kept; if any attempt threw, it is thrown at the
				// end even when later attempts just returned false.
				saveException = ie;
			}

			// If we make it here, we could not create the file.
			try {
				Thread.sleep(retryTime);
			}
			catch (InterruptedException e) {
				// An interrupt ends the retries at once; the result then depends on whether an
				// exception was saved.
				break;
			}

		} // for

		// Return or throw an exception based on whether the file was
		// created or not.
		if (fileWritten)
			return true;

		if (saveException != null) {
			throw saveException;
		}
		else {
			return false;
		}
	}

	// ---------------------------------------------------------------------
    /** <code>readFile</code> reads the contents of the specified
	 * <code>file</code> into a byte array and returns that byte array.
	 * @param file A String containing the path and name of the file
	 * @exception IOException Thrown if errors occur reading the file.
	 * @return byte[] The contents of the file.
	 */
	//----------------------------------------------------------------------
    public static byte[] readFile(String file)
		throws java.io.FileNotFoundException, java.io.IOException {
	
		FileInputStream fis = new FileInputStream(file);
		DataInputStream dis = new DataInputStream(fis);
		try {
		File f = new File(file);
		if (!f.isFile())
		   throw new FileNotFoundException(file + " is not a file.");
		// The array is sized from File.length() before reading; readFully throws an EOFException
		// if the file has shrunk, and bytes added later are not read. An empty file yields an
		// empty array.
		byte[] data = new byte[(int)f.length()];
		dis.readFully(data, 0, (int)f.length());
		return data;
		} finally {
		dis.close();
		}

	}

	// ---------------------------------------------------------------------
    /**
	 * Reads the contents of the specified location into a byte array
	 * and returns that byte array.
	 *
	 * @param   fileurl    The URL of the location to read
	 *
	 * @exception IOException Thrown if errors occur reading the file.
	 *
	 * @return byte[]   The contents of the file, or null if it is empty.
	 */
	//----------------------------------------------------------------------
    public static byte[] readFile(URL fileurl) throws IOException {

		InputStream fileStream;
		int bytesReadFromStream = -1;
        int totalBytesRead = 0;
		byte[] buf = new byte[1024];
		Vector bytesRead = new Vector();
		byte[] fileBytes;

        fileStream = fileurl.openStream();
        try {
        while( (bytesReadFromStream = fileStream.read(buf, 0, buf.length))
			   != -1) {
            // read reuses buf and may return fewer than 1024 bytes, so each chunk is copied into
            // an array of exactly the bytes read.
            byte[] savebuf = new byte[bytesReadFromStream];
            System.arraycopy(buf, 0, savebuf, 0, savebuf.length);
            bytesRead.add(savebuf);
            totalBytesRead += bytesReadFromStream;
        }
        } finally {
            fileStream.close();
        }

        // An empty resource yields null, unlike readFile(String), which returns an empty array.
        if (totalBytesRead == 0) {
            return null;
        }
        else {
            int idx = 0;
            fileBytes = new byte[totalBytesRead];
			for (int i=0; i<bytesRead.size(); i++) {
				byte[] currentBuffer = (byte[])bytesRead.get(i);
                // Copy the contents of the buffer to the fileBytes array.
				System.arraycopy(currentBuffer, 0, fileBytes,
								 idx, currentBuffer.length);
                idx += currentBuffer.length;
            }
        }
		
        return fileBytes;
    }

	// ---------------------------------------------------------------------
    /**
	 * <code>writeFile</code> writes the contents of the
	 * <code>fileContents</code> byte array to a file whose path and name
	 * is passed as a String in the <code>absFileName</code> argument.
	 *
	 * @param absFileName         A String containing the path and file name.
	 * @param fileContents        A byte array containing the contents of the
	 *                            file.
	 *
	 * @param isBinary            If nonzero, the contents are written to the
	 *                            file as a raw binary file.  If zero, the
	 *                            contents are written according to the platform
	 *						      default.
	 * @param writable            If false, the created file is set to read-only.
	 *
	 * @exception AlreadyExistsException Thrown if <code>absFileName</code>(
	 *								     file) already exists and is writable.
     *                                  fileContents is not written to the file.
	 * @exception IOException Thrown if errors occur writing the file.
	 * @exception SecurityException Thrown if file creation is disallowed.
	 */
	//----------------------------------------------------------------------
    public static void writeFile(String absFileName, byte[] fileContents,
					    		 int isBinary, boolean writable)
		throws AlreadyExistsException, IOException, SecurityException {

		writeFile(absFileName, fileContents, isBinary, null, writable);
	}

	//----------------------------------------------------------------------
    public static void writeFile(String absFileName, byte[] fileContents,
					    		 int isBinary, String charset,
						 		 boolean writable)
		throws AlreadyExistsException, IOException, SecurityException {

		// If absFileName is null, this throws a NPE.
		File f = new File(absFileName);

		// Check to see if the file exists and if it does, if it is
		// writeable. If it is, throw an AlreadyExistsException.
		if (f.exists()) {
			// Only a writable existing file is refused; a read-only one is deleted and replaced.
			if (f.canWrite()) {
				throw new AlreadyExistsException("File exists and is writeable");
			}
			else {
				// Delete the read-only file that exists.
				f.delete();
			}
		}

		writeFileInternal(absFileName, fileContents, isBinary, charset);
		
		// The read-only flag is applied after writing, since writing needs the file writable.
		if (!writable)
			f.setReadOnly();
	}

	// ---------------------------------------------------------------------
    /**
	 * This method does the internal write file work. Since no
	 * "Already Exists" checking is done, this method is not
	 * suitable for casual use.
     *
	 * @param absFileName         A String containing the path and file name.
	 * @param fileContents        A byte array containing the contents of
     *                            the file.
	 *
	 * @param isBinary            If nonzero, the contents are written to the
     *                            file as a raw binary file. If zero, the
     *                            contents are written according to the
     *                            platform default.
	 * @exception IOException     Thrown if errors occur writing the file.
	 * @exception SecurityException Thrown if file creation is disallowed.
	 */
	//----------------------------------------------------------------------
    
	public static void writeFileInternal(String absFileName, 
										 byte[] fileContents,
										 int isBinary,
                                         String charset)
		throws IOException, SecurityException {

  		// The file is created or truncated, so any earlier content is lost.
  		FileOutputStream fos = new FileOutputStream (absFileName);

		try {
  		// If we are writing a non-binary file, we write it line by line
  		// in the given (or default) encoding with the platform line break.
		if (isBinary!=0)
			fos.write(fileContents, 0, fileContents.length);

		else {
			String lineBreak;
			lineBreak = System.getProperty("line.separator");

            // The charset is the argument, else scm.charset, else file.encoding, and the same one
            // is used to decode and re-encode.
            if (charset == null)
            {
                String defaultCharset = SCMEnv.getEnv("scm.charset");
                if (defaultCharset == null) {
                    defaultCharset = System.getProperty("file.encoding");
                }
                charset = defaultCharset;
            }

			ByteArrayInputStream bais = new ByteArrayInputStream(fileContents);
			BufferedReader in = new BufferedReader(
                    new InputStreamReader(bais, charset));
			String inln = null;
			// readLine strips "\n", "\r" or "\r\n" and each line is written back with the platform
			// separator, so line ends are normalised and a last line without one gains it: where
			// the separator is "\n", "a\r\nb" becomes "a\nb\n". Empty contents give an empty file.
			while ((inln = in.readLine()) != null) {
			    fos.write((inln+lineBreak).getBytes(charset));
			}
		}
		} finally {
		fos.close();
	}
	}

	// ---------------------------------------------------------------------
	/**
	 * Read the entire file and calculate the cyclic redundancy
	 * check value for its data.
	 *
	 * @param infile File  Reference to file object to calculate
	 * the CRC  value over.
	 *
	 * @param isBinary 1 selects CRCValueBinary, any other value
	 * selects CRCValueASCII.
	 *
	 * @return long Computed CRC value.
	 */
	// ----------------------------------------------------------------------
	public static long calculateCRCValue(File infile, int isBinary)
		throws Exception
	{
		try
		{
			// Both branches leave out CR and LF bytes, so for the same file either value of
			// isBinary gives the same result; they differ only in how the file is read.
			if(isBinary == 1)
			{
				return CRCValueBinary(infile);
			}
			else
			{
				return CRCValueASCII(infile);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	public static long calculateCRCValue_NEW(File infile, int isBinary, String charset)
		throws Exception
	{
		try
		{
			// Here 1 hashes every byte as read; any other value first maps the platform line
			// separator, encoded in charset, to '\n'.
			if(isBinary == 1)
			{
				return CRCValueBinary_NEW(infile);
			}
			else
			{
				return CRCValueASCII_NEW(infile, charset);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}


	// ----------------------------------------------------------------------
	/**
	 * Read the entire file and calculate the cyclic redundancy
	 * check value for its data.
	 *
	 * @param infile File  Reference to file object to calculate
	 * the CRC  value over.
	 *
	 * @param charset Charset used to encode the line separator; the
	 * default file encoding if null.
	 *
	 * @return long Computed CRC value.
	 */
	// ----------------------------------------------------------------------
	public static long CRCValueASCII_NEW(File infile, String charset)
	{
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		String lineSeparator;
		CRC32 crccompute = null;
		byte[] buf = new byte[4096];
		int numBytes = 0, j = 0;

		// get system line break
		lineSeparator = System.getProperty("line.separator");
		if (charset == null) {
			charset = System.getProperty("file.encoding");
		}
		try
		{
			// initialize crc objects
			crccompute = new CRC32();
			// The separator is matched in its encoded bytes, so the charset must match the file's
			// encoding for line ends to be found. An unknown charset name throws here and the
			// method returns 0.
			byte[]separatorByte = lineSeparator.getBytes(charset);
			int separatorCounter = 0;
			int separatorSize = separatorByte.length;
			byte currentByte;
			
			// open input file
			fis = new FileInputStream(infile.getAbsolutePath());
			bis = new BufferedInputStream( fis );
								
			// read all bytes from input file and update crc value;
			// each platform line separator is counted as a single '\n'
			while( ( numBytes = bis.read(buf, 0, 4096)) != -1)
			{
				for( j= 0; j< numBytes; j++)
				{
					currentByte = buf[j];
					// A one-byte separator is mapped straight to '\n'; where the separator is "\n"
					// the bytes hash unchanged.
					if(separatorSize == 1 &&
					   currentByte == separatorByte[0])
						currentByte = '\n';
					else if(separatorSize > 1)
					{
						// The match position carries over between 4096-byte reads, so a separator
						// split across two reads is still found. Bytes that begin a separator are
						// held back until the whole separator is seen and then hashed as one '\n';
						// with "\r\n", "a\r\nb" hashes as "a\nb". Held bytes that turn out not to
						// begin one, or that end the file, are hashed as read.
						if (currentByte == separatorByte[separatorCounter]) {
							separatorCounter++;
							if (separatorCounter == separatorSize) {
								currentByte = '\n';
								separatorCounter = 0;
							}
							else
								continue;
						}
						else {
							crccompute.update(separatorByte, 0, separatorCounter);
							separatorCounter = 0;
							// This byte may itself begin a separator
							if (currentByte == separatorByte[0]) {
								separatorCounter = 1;
								continue;
							}
						}
					}
					crccompute.update(currentByte);

				}
			}
			crccompute.update(separatorByte, 0, separatorCounter);
			bis.close();
			fis.close();
			
			bis = null;
			fis = null;
			return crccompute.getValue();


		}
		catch(Exception e1)
		{
			// fis or bis may still be null here; any exception from closing is ignored. Any
			// earlier failure, a missing file included, returns 0, which cannot be told apart from
			// a real CRC of 0.
			try{
				fis.close();
				bis.close();
			}catch(Exception e)
			{
			}

			bis = null;
			fis = null;
			return 0; // Fallo el calculo CRC
		}
	}


	// ----------------------------------------------------------------------
	/**
	 * Read the entire file and calculate the cyclic redundancy
	 * check value for its data, ignoring carriage return and line
	 * feed bytes.
	 *
	 * @param infile File  Reference to file object to calculate
	 * the CRC  value over.
	 *
	 * @return long Computed CRC value.
	 */
	// ----------------------------------------------------------------------
	public static long CRCValueASCII(File infile)
	{
    	CRC32 crccompute = null;
    	byte[] buf = new byte[4096];
    	int i = 0, j = 0;
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try
		{
			// initialize crc objects
			crccompute = new CRC32();
			
			// open input file
			
			fis = new FileInputStream(infile.getAbsolutePath());
			bis = new BufferedInputStream( fis );
			

			// read all bytes from input file and update crc value
			while( ( i = bis.read(buf,0,4096)) != -1)
			{
				for( j= 0; j< i; j++)
				{
					// Bytes 13 (CR) and 10 (LF) are skipped entirely, so files that differ only in
					// line endings or in empty lines give the same value.
					if(buf[j] == 13 || buf[j] == 10)
					{
						continue;
					}
					else
					{
						crccompute.update(buf[j]);
					}
				}
			}
			bis.close();
			fis.close();

			bis = null;
			fis = null;
			
			
    		return crccompute.getValue();
		}
		catch(Exception e1)
		{
			try{
				fis.close();
				bis.close();
			}catch(Exception e)
			{
			}

			bis = null;
			fis = null;
			return 0; // Fallo el calculo CRC
		}
	}



	// ----------------------------------------------------------------------
	/**
	 * Read the entire file and calculate the cyclic redundancy
	 * check value for its data.
	 *
	 * @param infile File  Reference to file object to calculate
	 * the CRC  value over.
	 * @return long Computed CRC value.
	 */
	// ----------------------------------------------------------------------
	public static long CRCValueBinary_NEW(File infile)
	{
		CRC32 crccompute = null;
		byte[]buf = new byte[4096];
		int i = 0;
		PipedInputStream pis=null;
		PipedOutputStream  pos=null;

		try
		{
			// open input file
			pis=new PipedInputStream();
			pos=new PipedOutputStream();
			
			// The pipe is connected before the thread starts, because writing to an unconnected
			// PipedOutputStream throws an IOException.
			pis.connect(pos);
		    
			SCMPipeWriter pw = new SCMPipeWriter(infile,pos);

			new Thread(pw).start();

			crccompute = new CRC32();

			// read all bytes from input file and update crc value
			synchronized(pos)
			{
				// read blocks until data arrives and returns -1 only after the writing side closes
				// pos. Any failure returns 0.
				while( ( i = pis.read(buf,0,4096)) != -1)
				{
					// Only the i bytes actually read are hashed.
					crccompute.update(buf,0,i);
				}
			}
			//Cerramos el InputStream pues un OutputStream de tipo pipe
			//se cierra cuando se llama a su metodo close o cuando el proceso
			//desaparece.
            pis.close();
            pis=null;
            pos=null;
			return crccompute.getValue();
		}
		catch(Exception e1)
		{
			try{
				pis.close();
			}catch(Exception e2){
				e2.printStackTrace();
			}
			pis=null;
			pos=null;
			return 0;
		}
	}


	// ----------------------------------------------------------------------
	/**
	 * Read the entire file and calculate the cyclic redundancy
	 * check value for its data, ignoring carriage return and line
	 * feed bytes.
	 *
	 * @param infile File  Reference to file object to calculate
	 * the CRC  value over.
	 * @return long Computed CRC value.
	 */
	// ----------------------------------------------------------------------
	public static long CRCValueBinary(File infile)
	{
		CRC32 crccompute = null;
		byte[]buf = new byte[4096];
		int i = 0, j = 0;
		PipedInputStream pis=null;
		PipedOutputStream  pos=null;

		try
		{
			// open input file
			pis=new PipedInputStream();
			pos=new PipedOutputStream();
			
			pis.connect(pos);
		    
			SCMPipeWriter pw = new SCMPipeWriter(infile,pos);

			new Thread(pw).start();


			// initialize crc objects
			crccompute = new CRC32();

			// read all bytes from input file and update crc value
			synchronized(pos)
			{
				while( ( i = pis.read(buf,0,4096)) != -1)
				{
					for( j= 0; j< i; j++)
					{
						if(buf[j] == 13 || buf[j] == 10)
						{
							continue;
						}
						else
						{
							crccompute.update(buf[j]);
						}
					}
				}
			}
			//Cerramos el InputStream pues un OutputStream de tipo pipe
			//se cierra cuando se llama a su metodo close o cuando el proceso
			//desaparece.
            pis.close();
            pis=null;
            pos=null;
			return crccompute.getValue();
		}
		catch(Exception e1)
		{
			try{
				pis.close();
			}catch(Exception e2){
				e2.printStackTrace();
			}
			pis=null;
			pos=null;
			return 0;
		}
	}


	/**
	 * Break a directory path up into its individual elements.
	 *
	 * @param absFileName Path to break into elements.
	 *
	 * @return Vector Vector of Strings, where each element of the
	 * Vector is an individual element of the file's path.
	 * (Note that each element does NOT end in a '/' or '\' character;
	 * if the absfilename string ends in one, this will be stripped
	 * in the returned elements, since otherwise we would just get an
	 * empty directory element).
	 *
	 * Also, note that the top-level element will NOT be a '/' or '\'
	 * character (or the windows equivalent). Ie, for the path "/home/user",
	 * the top-level element will be "home", not "/".
	 */
	public static Vector getDirectoryElements(String absFileName) {

		String dirString;

		// Both kinds of slash become the platform separator first, so mixed paths split the same
		// way.
		if (File.separator.equals("/"))
			dirString = absFileName.replace('\\', '/');
		else
			dirString = absFileName.replace('/', '\\');

		Vector elements = new Vector();
		// Empty tokens are dropped, so leading, trailing and doubled separators add no elements:
		// "C:\a\\b\" gives [C:, a, b], "/home/u/" gives [home, u], and "" gives an empty Vector.
		StringTokenizer strtok = new StringTokenizer(dirString, File.separator);

		while (strtok.hasMoreElements()) {
			elements.add(strtok.nextElement());
		}

		return elements;
	}

	/**
	 * Combines a vector of directory elements into a single
	 * directory path.
	 *
	 * @param elements Vector of Strings (directory elements).
	 *
	 * @return String Vector elements combined in a single directory
	 * path (using platform's file separator).
	 */
	public static String joinDirectoryElements(Vector elements)  {
        return joinDirectoryElements(elements, File.separator);
    }

	public static String joinDirectoryElements(Vector elements, 
                                               String   fileSeparator) 
    {
		String absFileName = "";

		// No separator goes before the first element, so joining the elements of "/home/u" gives
		// "home/u"; an empty Vector gives "".
		for (int i=0; i<elements.size(); i++) {
			if (i==0) 
				absFileName = (String)elements.elementAt(i);
			else
				absFileName += fileSeparator+(String)elements.elementAt(i);
		}
		return absFileName;
	}

	/**
     * <code>getRelativeDirectory</code> Creates the relative directory
	 * between the specified path and the current working directory.
	 * <code>getRelativeDirectory</code> returns a string containing 
	 * the concantenated relative path between the current working
	 * directory and the <code>localPath</code> parameter. If the
	 * current working directory is not a descendent of
	 * <code>localPath</code>, an <code>IllegalArgumentException</code> will 
	 * be thrown.
	 *
	 * @param localPath A String containing the path that is to be
     * compared to the current working directory.
	 *
	 * @exception IllegalArgumentException Thrown if a relative path
     * cannot be constructed. This occurs when the current working
	 * directory is not a descendent of <code>localPath</code>.
	 *
	 * @return String A string containing the concantenated relative
	 * path.
	 */
	public static String getRelativeDirectory(String localPath)
		throws java.lang.IllegalArgumentException {
			
		boolean foundparent = false;
			
		File l = new File(localPath);
		File c = new File(System.getProperty("user.dir"));

		File lTop = l;
		File cTop = c;
		String lPath = l.getAbsolutePath();
		String cPath = c.getAbsolutePath();

		lTop = lTop.getAbsoluteFile();
		cTop = cTop.getAbsoluteFile();
		
		// File.equals compares path strings, so "." or ".." segments and symbolic links are not
		// resolved when matching.
		while (!foundparent) {
			if (lTop.equals(cTop)) {
				foundparent = true;
				break;
			}

			cTop = cTop.getParentFile();
			
			if (cTop == null)
				break;
		}
		
		if (!foundparent)
			throw new IllegalArgumentException("Current working directory "+
											   "("+cPath+") not under the "+
											   "local root directory ("+
											   lPath+").");
		
		// The result is the tail of cPath past lPath: localPath "/ws" with working directory
		// "/ws/src/a" gives "/src/a", returned as "src/a"; equal paths give "". For localPath "/"
		// the tail "ws/src/a" has no leading separator and is returned as is.
		String dirDiff = cPath.substring(lPath.length(), cPath.length());

		if (dirDiff.startsWith(File.separator)) {
			return dirDiff.substring(1, dirDiff.length());
		}
		else {
			return dirDiff;
		}

	}

	/**
	 *	<code>unjar</code> unpacks the jar file whose URL is specified by the
	 *	<code>jarUrl</code> parameter into the target directory named
	 *	by the <code>targetDir</code> parameter. If <code>jarUrl</code>
     *	cannot be opened, the jar cannot be read, or any of the components
	 * 	of the target directory cannot be created, <code>unjar</code>
	 * 	returns a message describing the problem.
	 *
	 *	@param jarUrl An String object containing the location of the JAR
     *  		file that is to be unpacked. <code>jarUrl</code> must be
	 * 			a valid URL.
	 *	@param targetDir An String object containing absolute path of the
	 *			target directory to unpack JAR file into.
	 *	@return A String object containing informative text regarding any
	 * 			problems encountered when  opening or unpacking the file,
	 * 			or null on success.
	 */
	public static String unjar(String jarUrl, String targetDir) {

		JarInputStream jis;

		try {
			URL srcUrl = new URL(jarUrl);
			jis = new JarInputStream(srcUrl.openStream());

		} catch (Exception e) {
			return("Unable to open source jar ("+jarUrl+
				   "): "+e.getMessage());
		}
		while (true) {
			File newFile;
			File newDir;
			JarEntry entry = null;

			try {
				// Get the name of the next element in the jar file.
				entry = jis.getNextJarEntry();
			}
			catch (Exception je) {
				je.printStackTrace();
				try {
					jis.close();
				}
				catch (Exception e) { }
				return ("Caught exception reading Jar entry: "+
						je.getMessage());
			}

			// If we have reached end of file, we exit.
			if (entry == null)
				break;

			// If the current jar entry is a file, we need to make sure
			// that its path exists. For directories, we don't specify
			// a filename, so everything just gets the directory path
			// created for it.
			if (entry.isDirectory()) {
				newFile = null;
				newDir = new File(targetDir+File.separator+entry.getName());
			}
			else {
				newFile = new File(targetDir+File.separator+entry.getName());
				newDir = newFile.getParentFile();
			}

			// Make sure the entry resolves to a location below the
			// target directory.
			File entryTarget = (newFile != null) ? newFile : newDir;
			boolean insideTarget;
			try {
				// Each entry is checked before any directory is made or byte written, so a name
				// like "../x" stops the unpack with a message; entries unpacked before it stay on
				// disk.
				insideTarget = isInsideDirectory(
					new File(targetDir+File.separator), entryTarget);
			}
			catch (IOException e) {
				insideTarget = false;
			}
			if (!insideTarget) {
				try {
					jis.close();
				}
				catch (Exception e) { }
				return("Error: Jar entry "+entry.getName()+
					   " resolves outside of the target directory "+
					   targetDir+".");
			}

			// If we have a name collision ...
			if (newDir.exists() && !newDir.isDirectory()) {
				try {
					jis.close();
				}
				catch (Exception e) { }
				return("Error: Could not create directory "+
					   newDir.getAbsolutePath()+
					   ", it already exists as a file.");
			}
			else if (!newDir.exists()) {
				try {
					newDir.mkdirs();
				}
				catch (Exception e) {
					try {
						jis.close();
					}
					catch (Exception je) {
					}
					return ("Error: Could not create directory " +
					    newDir.getName()+", exception: "+e.getMessage());
				}
			}

			if (newFile == null)
				continue;

			// Otherwise, we write the entry's contents to the file.
			FileOutputStream fos = null;

            		byte[] buf = new byte[1024];
			int len = -1;
			try {
				// A file already at this path is overwritten.
				fos = new FileOutputStream(newFile);

				// jis.read returns -1 at the end of the current entry, not of the whole jar, so
				// each file receives only its own bytes.
				while ((len = jis.read(buf, 0, buf.length)) != -1) {
					try {
                		if (fos != null) {
							fos.write(buf, 0, len);
						}
					} catch (Exception e) {
						// If we catch an exception writing to a file,
						// fail the entire jar read.
						if (fos != null)
							fos.close();
						jis.close();
						return ("Exception caught writing file "+
								newFile.getName()+", exception: "+
								e.getMessage());
					}
				}
				if (fos != null)
				    fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (fos != null)
					try { fos.close(); } catch (Exception e2) { }
				try { jis.close(); } catch (Exception e2) { }
				return ("Exception caught reading jar: "+e.getMessage());
			}
		}

        try {
			jis.close();
		}
		catch (Exception e) {
		}
        
		return null;
	}

    private static boolean isInsideDirectory(File base, File f)
        throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        // A canonical root such as "/" already ends in the separator, and a second one would make
        // no path match.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // Both paths end in a separator before the test, so "/tmp/outx" is not taken as inside
        // "/tmp/out", while the base directory itself counts as inside. Canonical paths have "..",
        // "." and symbolic links resolved first.
        return (path + File.separator).startsWith(basePath);
    }

    public static String stringAsByteString(String s, String charset)
        throws java.io.UnsupportedEncodingException {

        byte[] sb = s.getBytes(charset);
        StringBuffer sl = new StringBuffer();
        String bs = null;

        for (int i=0; i<sb.length; i++) {
            byte b = sb[i];
            // toHexString widens the byte to an int, so -128 gives "ffffff80" and only the last
            // two digits are kept; bytes 0 to 15 get a leading zero, so 10 becomes "0a". "AB" in
            // ASCII gives "41 42".
            bs = Integer.toHexString(b);
            
            if (b < 0) {
                bs = bs.substring(bs.length()-2, bs.length());
            }
            else if (b < 16) {
                bs = "0"+bs;
            }
            if (i==0)
                sl.append(bs);
            else {
                sl.append(" "+bs);
            }
        }

        return sl.toString();
    }

    public static String byteArrayAsByteString(byte[] data)
        throws UnsupportedEncodingException {

        String lineBreak = System.getProperty("line.separator");
        StringBuffer sl = new StringBuffer();

        for (int i=0; i<data.length; i++) {
            byte b = data[i];
            String bs = Integer.toHexString(b);

            if (b < 0) {
                bs = bs.substring(bs.length()-2);
            }
            else if (b < 16) {
                bs = "0"+bs;
            }
            if (i % 16 == 0)
                sl.append(bs);
            else {
                sl.append(" "+bs);
            }
            // Start a new line after every 16th byte.
            if ((i + 1) % 16 == 0 && i + 1 < data.length) {
                // The break follows indices 15, 31, 47 and so on, so for 40 bytes the lines hold
                // indices 0 to 15, 16 to 31 and 32 to 39.
                sl.append(lineBreak);
            }
        }

        return sl.toString();
    }
        
    /**
     * <code>convertFileSeparator</code> converts the file path separators used 
     * in the specified <code>srcFile</code> <code>String</code> to the native 
     * characters the current platform uses.
     *
     * @param srcFile     A <code>String</code> containing the file path to 
     *                    convert
     *
     * @return            A <code>String</code> containing the converted file 
     *                    path containing the same file path, as the srcFile
     *                    <code>param</code> except the path separators have 
     *                    been converted to the native characters, for example
     *					  "\" for Windows or "/" for Solaris and Linux.
     */
    public static String convertFileSeparator(String srcFile) {
		String typePath;
        
		// Every '/' and '\' becomes the platform separator, including a backslash that is part of
		// a file name.
		if (File.separator.equals("\\"))
			typePath = srcFile.replace('/', '\\');
		else
			typePath = srcFile.replace('\\', '/');
        
		return typePath;
    }  

     /**
     * <code>makeFileWritable</code> replaces the file with a copy of
     * itself made through a temporary file.
     *
     */
    public static File makeFileWritable(File filename) {
	File tmpFile = null;
	boolean copied = false;
	String newFilename = filename.getAbsolutePath();
	try {
	    // createTempFile needs a prefix of at least three characters, so a name like "ab" throws
	    // an IllegalArgumentException, which is not caught here. The copy lands beside the
	    // original, so that the rename stays on its filesystem, and does not carry the
	    // original's read-only flag.
	    tmpFile = File.createTempFile(filename.getName(), ".tmp", filename.getAbsoluteFile().getParentFile());
	    try (InputStream in = new FileInputStream(newFilename);
	    OutputStream out = new FileOutputStream(tmpFile.getAbsolutePath())) {
	    
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
		out.write(buf, 0, len);
	    }
	    }
	    copied = true;
	} catch (IOException error) {
					// do nothing
	} finally
	{
	    // Remove old, once the copy is complete
	    if (!copied || !filename.delete()) {
		// Without a full copy, or if the original cannot be deleted, the copy is dropped and the
		// original stays as it was.
		if (tmpFile != null)
		    tmpFile.delete();
	    } else {
					// rename
		tmpFile.renameTo(new File(newFilename));
	    }
	}
	// The returned File names the original path whether or not the replacement happened.
	return new File(newFilename);
    }


    /**
     * Deletes the directory and everything below it.
     *
     *
     * @param directory
     *
     * @throws DoesNotExistException
     * @throws SecurityException
     *
     */
    public static void deleteDirectory(String directory)
	    throws DoesNotExistException, SecurityException {
		File dir = new File(directory);

		
		if ((dir.exists()) && (dir.isDirectory())) {
			File[] files;
			files = dir.listFiles();
			// listFiles returns null on an I/O error; the loop then does nothing.
			for (int i = 0; (files != null) && (i < files.length); i++) {
				if (files[i].isDirectory()) {
					// Subdirectories are emptied first, since File.delete removes only an empty
					// directory. Results of delete are ignored, so an entry that cannot be removed
					// leaves its parents in place without an exception.
					deleteDirectory(files[i].toString());
				} else {
					files[i].delete();
				}
			}
			dir.delete();
		} else {
			throw (new DoesNotExistException("deleteDirectory: "
					+ directory + " either does not exist, or does not reference a directory"));
		}
    }

	// end SCMFileMgmt
}
