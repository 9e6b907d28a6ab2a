package scm.transport;

import java.io.Serializable;

/**
 * The ticket for content fetched over the transport socket.
 */
public class Reservation_d implements Serializable {

	public long cReservationId;

	// CRC of the content (as SCMFileMgmt.calculateCRCValue computes it), for the check on arrival
	public long cCRC;

	public Reservation_d(long reservationId) {
		this.cReservationId = reservationId;
	}
}
