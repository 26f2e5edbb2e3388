/*
 * A serializable carrier for one SSDP datagram. It also holds the sender of the datagram, the
 * master that relayed it and the fields parsed from it, so the other side can replay the datagram
 * and send answers back through masterId and masterPort. Every field is set once in the
 * constructor and only read afterwards.
 */
package it.zenvetec.deis.lia.ramp.service.upnp.messages;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An SSDP multicast (M-SEARCH or NOTIFY) that the master of one LAN carries to the other LANs.
 */
public class UpnpMulticastMessage implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = 3320187755302917114L;

	private String senderAddress;
	private int senderPort;
	private String masterAddress;
	private int masterId;
	private int masterPort;
	private String messageType;
	private String uuid;
	private String nTS;
	private int mX;
	private byte[] message;

	/**
	 * senderAddress and senderPort are those of the control point that searched or of the
	 * service that notified; masterAddress is the interface that the master received the
	 * multicast on, and masterPort the port of that node that answers go to. Keeps a copy of
	 * length bytes of data from offset.
	 */
	public UpnpMulticastMessage(String senderAddress, int senderPort, String masterAddress, int masterId, int masterPort,
			String messageType, String uuid, String nTS, int mX, byte[] data, int offset, int length) {
		this.senderAddress = senderAddress;
		this.senderPort = senderPort;
		this.masterAddress = masterAddress;
		this.masterId = masterId;
		this.masterPort = masterPort;
		this.messageType = messageType;
		this.uuid = uuid;
		this.nTS = nTS;
		this.mX = mX;
		// Copies from offset up to, but not including, offset+length. With offset 8 and length 100
		// it copies data[8..107]. It throws for a negative offset or one past data.length, and
		// pads with zeros if the range runs past the end.
		this.message = Arrays.copyOfRange(data, offset, offset + length);
	}

	public String getSenderAddress() {
		return senderAddress;
	}

	public int getSenderPort() {
		return senderPort;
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

	public String getMessageType() {
		return messageType;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * "alive", "bye", or null for an M-SEARCH.
	 */
	public String getNTS() {
		return nTS;
	}

	public int getMx() {
		return mX;
	}

	/**
	 * Returns the internal array itself, so a caller's changes show in this message.
	 */
	public byte[] getMessage() {
		return message;
	}
}
