package it.zenvetec.deis.lia.ramp.core.e2e;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The base of the packets that the end-to-end layer carries: the port that they are for, the node
 * that sent them, the path of addresses that they came along and their payload.
 */
public abstract class GenericPacket implements Serializable {

	private static final long serialVersionUID = -2516839416409620717L;

	private int destPort;
	private int sourceNodeId;
	private String[] source = new String[0];
	private byte[] payload;

	GenericPacket(int destPort, int sourceNodeId, byte[] payload) {
		this.destPort = destPort;
		this.sourceNodeId = sourceNodeId;
		this.payload = payload;
	}

	public int getDestPort() {
		return destPort;
	}

	public int getSourceNodeId() {
		return sourceNodeId;
	}

	/**
	 * The addresses of the hops that the packet came along, the first one first: reversed, the
	 * path back to its sender.
	 */
	public String[] getSource() {
		return source;
	}

	public byte[] getBytePayload() {
		return payload;
	}

	/**
	 * Adds the address that the packet has just come from to its source path.
	 */
	public void addSource(String address) {
		source = Arrays.copyOf(source, source.length + 1);
		source[source.length - 1] = address;
	}
}
