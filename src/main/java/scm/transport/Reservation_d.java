package scm.transport;

import java.io.Serializable;

/**
 * The ticket for content fetched over the transport socket.
 */
public class Reservation_d implements Serializable {

	public long cReservationId;

	public long cSize;

	public Reservation_d(long reservationId, long size) {
		this.cReservationId = reservationId;
		this.cSize = size;
	}
}
