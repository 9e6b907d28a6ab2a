/*
 * Carries one file version's path, name, version, type, character set, line-ending choice and CRC,
 * with an optional reservation. cUpdateOnly and cTerminate both start false, and setUpdateOnly can
 * only turn the first one on.
 */
package scm.transport;

import java.io.Serializable;

/**
 * A request for one file version, sent to a proxy or the transport socket.
 */
public class ProxyRequest_d implements Serializable {

	public String cFullPath;

	public String cFile;

	public String cVersion;

	public int cFileType;

	public String cCharSet;

	public boolean cConvertEOLs;

	public long cCRC;

	public Reservation_d cReservation;

	public boolean cUpdateOnly = false;

	/**
	 * Nothing in this class sets this field; only direct field access changes it.
	 */
	public boolean cTerminate = false;

	public ProxyRequest_d(String fullPath, String file, String version, int fileType, String charSet,
			boolean convertEOLs, long crc, Reservation_d reservation) {
		this.cFullPath = fullPath;
		this.cFile = file;
		this.cVersion = version;
		this.cFileType = fileType;
		this.cCharSet = charSet;
		this.cConvertEOLs = convertEOLs;
		this.cCRC = crc;
		this.cReservation = reservation;
	}

	public void setUpdateOnly() {
		this.cUpdateOnly = true;
	}
}
