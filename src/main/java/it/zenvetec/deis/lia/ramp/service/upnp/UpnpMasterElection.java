package it.zenvetec.deis.lia.ramp.service.upnp;

import it.zenvetec.deis.lia.ramp.core.internode.Dispatcher;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * Elects the one node that proxies the LAN of an interface (the addresses with its first three
 * octets). Each node multicasts its id, as text, to 239.255.255.250:1901 from its address on that
 * LAN every second; the highest id heard in the last three seconds, this node's included, wins, and
 * the winner's address is the master address. The first result comes after one second.
 */
class UpnpMasterElection extends Thread {

	static final int ELECTION_PORT = 1901;
	private static final long PERIOD = 1000;

	private String anInterface;

	UpnpMasterElection(String anInterface) {
		this.anInterface = anInterface;
	}

	public void run() {
		try {
			InetAddress group = InetAddress.getByName("239.255.255.250");
			MulticastSocket socket = new MulticastSocket(ELECTION_PORT);
			socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(anInterface)));
			socket.joinGroup(group);
			MulticastSocket sender = UpnpProxyEntrypoint.multicastSender(anInterface);
			byte[] localId = String.valueOf(Dispatcher.getLocalId()).getBytes();
			String lan = anInterface.substring(0, anInterface.lastIndexOf('.') + 1);
			// address -> {id, when it was heard}
			Map<String, long[]> candidates = new HashMap<>();
			UpnpProxyMaster master = null;
			long start = System.currentTimeMillis();
			long nextAnnounce = start;
			byte[] buf = new byte[64];
			while (UpnpProxyEntrypoint.isActive()) {
				long now = System.currentTimeMillis();
				if (now >= nextAnnounce) {
					sender.send(new DatagramPacket(localId, localId.length, group, ELECTION_PORT));
					nextAnnounce = now + PERIOD;
					if (now - start >= PERIOD) {
						String masterAddress = anInterface;
						long best = Dispatcher.getLocalId();
						for (Map.Entry<String, long[]> candidate : candidates.entrySet()) {
							if (now - candidate.getValue()[1] <= 3 * PERIOD && candidate.getValue()[0] > best) {
								best = candidate.getValue()[0];
								masterAddress = candidate.getKey();
							}
						}
						if (master == null) {
							master = new UpnpProxyMaster(anInterface, null);
							UpnpProxyEntrypoint.masterList.add(master);
						}
						if (!masterAddress.equals(master.getMasterAddress())) {
							master.masterAddress = masterAddress;
							System.out.println("UpnpMasterElection: on " + anInterface + " master = " + masterAddress);
						}
					}
				}
				socket.setSoTimeout((int) Math.max(1, nextAnnounce - now));
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(dp);
					String candidate = dp.getAddress().getHostAddress();
					if (candidate.startsWith(lan) && !candidate.equals(anInterface)) {
						candidates.put(candidate, new long[] { Long.parseLong(new String(buf, 0, dp.getLength()).trim()), now });
					}
				} catch (SocketTimeoutException e) {
					// time to announce again
				} catch (NumberFormatException e) {
					// not a candidate
				}
			}
			socket.close();
			sender.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The election result on one interface.
	 */
	static class UpnpProxyMaster {
		private String localInterface;
		private volatile String masterAddress;

		UpnpProxyMaster(String localInterface, String masterAddress) {
			this.localInterface = localInterface;
			this.masterAddress = masterAddress;
		}

		/**
		 * True when this node proxies the LAN of the interface.
		 */
		boolean isMaster() {
			return localInterface.equals(masterAddress);
		}

		String getLocalInterface() {
			return localInterface;
		}

		String getMasterAddress() {
			return masterAddress;
		}
	}
}
