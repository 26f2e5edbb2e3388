package it.zenvetec.deis.lia.ramp.core.e2e;

/**
 * A packet that travels hop by hop along its destination path, a String[] of addresses, and is
 * delivered to the socket bound on its destPort at the end of that path.
 */
public class UnicastPacket extends GenericPacket {

	private static final long serialVersionUID = -4040787453569616124L;

	private String[] dest;
	private int destNodeId;
	private int currentHop = 0;

	public UnicastPacket(String[] dest, int destNodeId, int destPort, int sourceNodeId, byte[] payload) {
		super(destPort, sourceNodeId, payload);
		this.dest = dest;
		this.destNodeId = destNodeId;
	}

	/**
	 * Moves the packet on by one hop: the address of the next hop, or null at the end of the path.
	 */
	public String nextHop() {
		return currentHop < dest.length ? dest[currentHop++] : null;
	}
}
