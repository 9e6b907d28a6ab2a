package scm.transport;

import java.io.Serializable;

/**
 * One version of a file as the server hands it out: the content inline in cData, or a
 * reservation to fetch it over the transport socket.
 */
public class CurrentFile_d implements Serializable {

	public FileDescriptor_d cFileDesc;

	public String cVersion;

	public byte[] cData;

	// Null when cData holds the content
	public Reservation_d cReservation;
}
