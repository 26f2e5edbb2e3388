/*
 * Serializable carrier of a master id and port, an address string and a raw payload, all set once
 * by the constructor; it defines no equals, hashCode or toString, so comparison falls back to
 * object identity.
 */
package it.zenvetec.deis.lia.ramp.service.upnp.messages;

import java.io.Serializable;

public class UpnpAvSetMessage implements Serializable{


	private static final long serialVersionUID = 72418027396003342L;

	private int avMasterId;
	private int avMasterPort;
	private String realAddress;
	private byte[] message;

	public UpnpAvSetMessage(int avMasterId, int avMasterPort, String realAddress, byte[] message) {
		this.avMasterId = avMasterId;
		this.avMasterPort = avMasterPort;

		this.realAddress = realAddress;
		
		this.message = message;
	}

	public int getAvMasterId() {
		return avMasterId;
	}
	
	/**
	 * Returns the value passed to the constructor as avMasterPort.
	 */
	public int getRealPort() {
		return avMasterPort;
	}

	public String getRealAddress() {
		return realAddress;
	}

	public byte[] getMessage() {
		return message;
	}


}
