package scm.transport;

import java.io.Serializable;

public class Generic_d implements Serializable {

	public String cName;

	// The generic this one is based on; null for the first generic
	public String cPredName;

	// "yyyy/MM/dd at HH:mm:ss"
	public String cCreateDateTime;

	public Generic_d(String name, String predName, String createDateTime) {
		this.cName = name;
		this.cPredName = predName;
		this.cCreateDateTime = createDateTime;
	}
}
