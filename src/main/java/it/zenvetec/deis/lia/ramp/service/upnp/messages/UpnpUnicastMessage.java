/*
 * Serializable unicast message that pairs a service endpoint with a master endpoint, adding a
 * master id, a uuid string and raw bytes. Fields keep their constructor values, since no setters
 * exist. Only servicePort is validated.
 */
package it.zenvetec.deis.lia.ramp.service.upnp.messages;

import java.io.Serializable;

public class UpnpUnicastMessage implements Serializable {

	/**
	 * Fixed serialization version; changing it breaks deserialization of instances written
	 * earlier.
	 */
	private static final long serialVersionUID = -1631268072934214389L;

	private int masterId;
	private String serviceAddress;
	private int servicePort;
	private String masterAddress;
	private int masterPort;
	private String uuid;
	/**
	 * Held by reference; getMessage returns this same array rather than a copy.
	 */
	private byte[] message;

	/**
	 * A servicePort of zero or below is rejected before any field is set, but masterPort is not
	 * checked.
	 */
	public UpnpUnicastMessage(int masterId, String serviceAddress, int servicePort, String masterAddress, int masterPort, String uuid, byte[] message) throws Exception {
		if (servicePort <= 0) {
			throw new Exception("servicePort must be > 0: " + servicePort);
		}
		this.masterId = masterId;
		this.serviceAddress = serviceAddress;
		this.servicePort = servicePort;
		this.masterAddress = masterAddress;
		this.masterPort	= masterPort;
		this.uuid = uuid;
		this.message = message;
	}

	public String getServiceAddress() {
		return serviceAddress;
	}

	public int getServicePort() {
		return servicePort;
	}

	public String getUuid() {
		return uuid;
	}

	public byte[] getMessage(){
		return message;
	}

	public String getMasterAddress() {
		return masterAddress;
	}

	public int getMasterId() {
		return masterId;
	}
	
	public int getMasterPort() {
		return masterPort;
	}
	
	@Override
	public String toString() {
		// Reading message.length throws NullPointerException when the object was built with a null
		// message, because the constructor does not check it; only the payload length is printed,
		// never its bytes.
		return "UpnpUnicastMessage [masterId=" + masterId +
				", serviceAddress=" + serviceAddress + 
				", servicePort=" + servicePort + 
				", masterAddress=" + masterAddress +
				", masterPort=" + masterPort +
				", uuid=" + uuid + ", message.length=" + message.length + "]";
	}



}
