/*
 * Serializable record of a master (id, address, port), a service endpoint (address, port), a first
 * line of text and a raw byte payload. The constructor sets every field and no setters exist.
 * Equality and hashing use only the master id and address, the service address and port, and the
 * first line, so two instances that differ only in masterPort or payload count as equal.
 */
package it.zenvetec.deis.lia.ramp.service.upnp.messages;

import java.io.Serializable;

public class UpnpAvGetMessage implements Serializable{

	/**
	 * Fixed serialization version; changing it makes previously serialized instances fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -9150406371645780530L;

	private int masterId;
	private String masterAddress;
	private int masterPort;
	private String serviceAddress;
	private int servicePort;
	private String firstLine;
	/**
	 * The constructor stores this exact array and getMessage returns the same reference, so
	 * changes made through either side show up in the object.
	 */
	private byte[] message;

	public UpnpAvGetMessage(int masterId, String masterAddress, int masterPort, String serviceAddress, int servicePort, String firstLine,
			byte[] message) {
		this.masterId = masterId;
		this.masterAddress = masterAddress;
		this.masterPort = masterPort;
		this.serviceAddress = serviceAddress;
		this.servicePort = servicePort;
		this.firstLine = firstLine;
		this.message = message;
	}

	public int getMasterId() {
		return masterId;
	}
	
	public String getMasterAddress() {
		return masterAddress;
	}
	
	public int getMasterPort() {
		return masterPort;
	}

	public String getServiceAddress() {
		return serviceAddress;
	}

	public int getServicePort() {
		return servicePort;
	}

	public String getFirstLine() {
		return firstLine;
	}

	public byte[] getMessage(){
		return message;
	}
	
	
	@Override
	public String toString() {
		// The payload is left out; only the addressing fields and the first line are printed.
		return "UpnpAvGetMessage [masterId=" + masterId + ", masterAddress=" + masterAddress + ", masterPort=" + masterPort + ", serviceAddress="
				+ serviceAddress + ", servicePort=" + servicePort + ", firstLine=" + firstLine + "]";
	}

	/**
	 * Uses the same five fields as equals, so equal objects hash alike; a null string adds 0, so
	 * with all strings null and both ints zero the result is 28629151.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((firstLine == null) ? 0 : firstLine.hashCode());
		result = prime
				* result
				+ ((masterAddress == null) ? 0 : masterAddress.hashCode());
		result = prime * result + masterId;
		result = prime * result
				+ ((serviceAddress == null) ? 0 : serviceAddress.hashCode());
		result = prime * result + servicePort;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UpnpAvGetMessage other = (UpnpAvGetMessage) obj;
		if (firstLine == null) {
			if (other.firstLine != null)
				return false;
		} else if (!firstLine.equals(other.firstLine))
			return false;
		if (masterAddress == null) {
			if (other.masterAddress != null)
				return false;
		} else if (!masterAddress.equals(other.masterAddress))
			return false;
		if (masterId != other.masterId)
			return false;
		if (serviceAddress == null) {
			if (other.serviceAddress != null)
				return false;
		} else if (!serviceAddress.equals(other.serviceAddress))
			return false;
		if (servicePort != other.servicePort)
			return false;
		return true;
	}

}
