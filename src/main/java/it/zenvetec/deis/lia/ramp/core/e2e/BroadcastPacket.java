package it.zenvetec.deis.lia.ramp.core.e2e;

import java.util.Random;

/**
 * A packet for every node within ttl hops, delivered to the sockets bound on its destPort.
 */
public class BroadcastPacket extends GenericPacket {

	private static final long serialVersionUID = 6172509357382614401L;

	private byte ttl;
	// tells this broadcast apart from the others of its sender, so that each node handles it once
	private long id = new Random().nextLong();

	public BroadcastPacket(byte ttl, int destPort, int sourceNodeId, byte[] payload) {
		super(destPort, sourceNodeId, payload);
		this.ttl = ttl;
	}

	public long getId() {
		return id;
	}

	/**
	 * Lowers the ttl by one at a hop and returns what is left.
	 */
	public byte decreaseTtl() {
		return --ttl;
	}
}
