package scm.transport;

import java.io.Serializable;

public class Generic_d implements Serializable {

	// The generic this one is based on; null for the first generic
	public String cPredName;

	// "yyyy/MM/dd at HH:mm:ss"
	public String cCreateDateTime;

	public Generic_d(String predName, String createDateTime) {
		this.cPredName = predName;
		this.cCreateDateTime = createDateTime;
	}
}
