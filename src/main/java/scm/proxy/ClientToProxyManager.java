package scm.proxy;

import java.io.IOException;
import java.util.Vector;

import scm.exceptions.ServerConnectionException;
import scm.exceptions.TransmissionException;
import scm.transport.FileDescriptor_d;
import scm.transport.ProxyRequest_d;
import scm.transport.Reservation_d;
import scm.utilities.ClientSocketManager;

/*
 * The ClientToProxyManager is the same as the ClientSocketManager, except it 
 * connects to a local proxy
 * 
 */
public class ClientToProxyManager extends ClientSocketManager 
{

	// Singleton instance -- all things happen over one connection
	private static ClientToProxyManager instance = null;

	
	// Constructor
	private ClientToProxyManager(String strHostname, int nSocket) throws Exception
	{
		super(strHostname, nSocket);
	}

	/*
	 * Creates the connection if there is none yet, otherwise checks the
	 * existing one
	 */
	public static ClientToProxyManager getInstance(String strHostname, int nSocket) throws ServerConnectionException 
	{
		// Host and port are used only when no connection exists yet; later calls ignore them and
		// check the existing connection.
		if (ClientToProxyManager.instance == null)
		{
			try {
				ClientToProxyManager.instance = new ClientToProxyManager(strHostname, nSocket);
			}
			catch (Exception e)
			{	
				// The cause is discarded; callers see only this message.
				throw new ServerConnectionException("Failed to establish connection to proxy");
			}
		}
		else
		{
			// Check the connection	before sending the request
			try {
				ClientToProxyManager.instance.checkConnection();
			} catch (Exception e) {
				throw new ServerConnectionException("Failed to establish connection to proxy");
			}
		}
		return ClientToProxyManager.instance;
	}

	/*
	 * terminateProxy
	 * Tells the proxy to terminate
	 */	
	public void terminateProxy() throws Exception
	{
		// Connect
		this.connect();				
		// Send termination command
		try
		{
			// A failure here is ignored, while a failure in connect above still propagates.
			this.sendTerminate();
		}
		catch (Exception e)
		{
			// Proxies act like they are not there after the terminate
		}
	}
	
	/*
	 * Handy way to reset everything so that a single connection can be made
	 */
	public static void shutDown()
	{
		if (ClientToProxyManager.instance == null)
		{
			return;
		}
		
		// Shut down the manager
		try
		{
			// The instance is cleared even if shutDownManager throws, so the next getInstance
			// opens a new connection.
			ClientToProxyManager.instance.shutDownManager();
		}
		catch (Exception e)
		{
			// no need...
		}
		
		// Set the global instance to null
		ClientToProxyManager.instance = null;		
	}

	/*
	 * getFile
	 * 
	 * Deals with all the getFile stuff
	 */
	public void getFile(
		FileDescriptor_d fd,
		Reservation_d resv,
		String strDirToGetInto,
		boolean bCalcCRC )
		throws IOException, TransmissionException, Exception
	{				
		// Check if the connection was valid
		if (ClientToProxyManager.instance == null)
		{
			throw new Exception("Invalid Socket");
		}
		
		// convert a couple of the fields in the FD to a different format
		String strFullPath =
			fd.cProj + "/" +
			fd.cGen + "/" +
			this.joinDirectoryPath(fd.cDirs);

		ProxyRequest_d pr = new ProxyRequest_d(
			strFullPath,
			fd.cFile,
			fd.cVers,
			fd.cFileType,
			fd.cCharSet,
			fd.cConvertEOLs,
			fd.cCRC,
			resv);
								
		try
		{
			// Try to retrieve file
			this.retrieveFileAndStore( pr, strDirToGetInto, bCalcCRC );						
		}
		catch (Exception e)
		{
			// If connection failed then shut down this session
			if ( 
				e instanceof InterruptedException &&
				e.getMessage().equalsIgnoreCase("Connection failed"))
			{
				// If there was any sort of connection failure shut this guy down
				// so that if things are tried again then a new connection will be made
				// make sure its dead...
				ClientToProxyManager.shutDown();
			}						
			
			// Re-throw exception
			throw e;							
		}
	}


	/*
	 * updateFile
	 * 
	 * Deals with all the updateFile stuff
	 */
	public void updateFile(
		FileDescriptor_d fd,
		Reservation_d resv )
		throws IOException, TransmissionException, Exception
	{		
		
		// Check if the connection was valid
		if (ClientToProxyManager.instance == null)
		{
			throw new Exception("Invalid Socket");
		}
		
		// convert a couple of the fields in the FD to a different format
		String strFullPath =
			fd.cProj + "/" +
			fd.cGen + "/" +
			this.joinDirectoryPath(fd.cDirs);

		ProxyRequest_d pr = new ProxyRequest_d(
			strFullPath,
			fd.cFile,
			fd.cVers,
			fd.cFileType,
			fd.cCharSet,
			fd.cConvertEOLs,
			fd.cCRC,
			resv);
		
		// Set the update-only value in the proxy request
		pr.setUpdateOnly();
		
		// Send proxy request
		sendRequest(pr);
		
	}

	
	/*
	 * joinDirectoryPath
	 */
	private String joinDirectoryPath(Vector vDirs)
	{
		String strPath = "";

		// Joins with "/" on every platform, e.g. [a, b, c] gives "a/b/c"; an empty list gives "".
		for (int i = 0; i < vDirs.size(); i++)
		{
		    if (i == 0)
			strPath = (String) vDirs.elementAt(i);
		    else
			strPath = strPath + "/" + (String) vDirs.elementAt(i);
		}
		
		return strPath;
	}							
}
