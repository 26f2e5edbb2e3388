package it.zenvetec.deis.lia.ramp.core.internode;

import it.zenvetec.deis.lia.ramp.core.e2e.BoundReceiveSocket;
import it.zenvetec.deis.lia.ramp.core.e2e.BroadcastPacket;
import it.zenvetec.deis.lia.ramp.core.e2e.E2EComm;
import it.zenvetec.deis.lia.ramp.core.e2e.GenericPacket;
import it.zenvetec.deis.lia.ramp.core.e2e.UnicastPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries the packets of the end-to-end layer between this node and its neighbours. It listens on
 * DISPATCHER_PORT, UDP and TCP, at the address of the setting ramp.address (all addresses when
 * unset) and sends from that address; the neighbours are the addresses of the setting
 * ramp.neighbours, separated by commas (none when unset).
 */
public class Dispatcher {

	public static final int DISPATCHER_PORT = 2300;

	private static final int localId = new Random().nextInt(Integer.MAX_VALUE);
	private static InetAddress localAddress;
	private static String[] neighbours = new String[0];
	private static boolean started = false;
	private static List<BoundReceiveSocket> boundSockets = new CopyOnWriteArrayList<>();
	// sender id and id of each broadcast handled, so that each is delivered and forwarded once
	private static Set<String> seenBroadcasts = Collections.synchronizedSet(new HashSet<>());

	public static int getLocalId() {
		return localId;
	}

	/**
	 * Reads the settings and starts listening for the neighbours' packets.
	 */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		String address = System.getProperty("ramp.address");
		localAddress = address == null ? null : InetAddress.getByName(address);
		String list = System.getProperty("ramp.neighbours", "");
		neighbours = list.isEmpty() ? new String[0] : list.split(",");
		final ServerSocket serverSocket = new ServerSocket(DISPATCHER_PORT, 50, localAddress);
		final DatagramSocket datagramSocket = new DatagramSocket(DISPATCHER_PORT, localAddress);
		System.out.println("Dispatcher.start: node " + localId + " on " + serverSocket.getInetAddress().getHostAddress() + ":"
				+ DISPATCHER_PORT + " neighbours " + list);
		new Thread(() -> {
			while (true) {
				try {
					final Socket s = serverSocket.accept();
					new Thread(() -> {
						try (s) {
							handle(E2EComm.readPacket(s.getInputStream()), s.getInetAddress().getHostAddress(), E2EComm.TCP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		new Thread(() -> {
			byte[] buf = new byte[65535];
			while (true) {
				try {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					datagramSocket.receive(dp);
					handle(E2EComm.readPacket(new ByteArrayInputStream(buf, 0, dp.getLength())),
							dp.getAddress().getHostAddress(), E2EComm.UDP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		started = true;
	}

	public static void register(BoundReceiveSocket socket) {
		boundSockets.add(socket);
	}

	private static void handle(GenericPacket gp, String from, int protocol) throws IOException {
		gp.addSource(from);
		if (gp instanceof UnicastPacket) {
			forward((UnicastPacket) gp, protocol);
		} else if (gp instanceof BroadcastPacket) {
			BroadcastPacket bp = (BroadcastPacket) gp;
			if (firstSeen(bp)) {
				byte ttl = bp.decreaseTtl();
				deliver(bp);
				if (ttl > 0) {
					sendBroadcast(bp, protocol, from);
				}
			}
		}
	}

	private static boolean firstSeen(BroadcastPacket bp) {
		return seenBroadcasts.add(bp.getSourceNodeId() + ":" + bp.getId());
	}

	/**
	 * Sends the broadcast to every neighbour but the one it came from (except).
	 */
	public static void sendBroadcast(BroadcastPacket bp, int protocol, String except) {
		firstSeen(bp);
		for (String neighbour : neighbours) {
			if (!neighbour.equals(except)) {
				try {
					send(bp, InetAddress.getByName(neighbour), DISPATCHER_PORT, protocol, localAddress);
				} catch (IOException e) {
					System.out.println("Dispatcher.sendBroadcast: " + neighbour + " not reached: " + e);
				}
			}
		}
	}

	/**
	 * Sends the packet on to the next hop of its path, or delivers it here at the end of its path.
	 */
	public static void forward(UnicastPacket up, int protocol) throws IOException {
		String next = up.nextHop();
		if (next == null) {
			deliver(up);
		} else {
			send(up, InetAddress.getByName(next), DISPATCHER_PORT, protocol, localAddress);
		}
	}

	private static void deliver(GenericPacket gp) {
		for (BoundReceiveSocket socket : boundSockets) {
			ServerSocket ss = socket.getServerSocket();
			DatagramSocket ds = socket.getDatagramSocket();
			if (ss != null ? ss.isClosed() : ds.isClosed()) {
				boundSockets.remove(socket);
			} else if (socket.getLocalPort() == gp.getDestPort()) {
				InetAddress address = ss != null ? ss.getInetAddress() : ds.getLocalAddress();
				if (address.isAnyLocalAddress()) {
					address = InetAddress.getLoopbackAddress();
				}
				try {
					send(gp, address, gp.getDestPort(), ss != null ? E2EComm.TCP : E2EComm.UDP, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void send(GenericPacket gp, InetAddress address, int port, int protocol, InetAddress from) throws IOException {
		if (protocol == E2EComm.TCP) {
			try (Socket s = new Socket(address, port, from, 0)) {
				E2EComm.writePacket(gp, s.getOutputStream());
			}
		} else {
			byte[] bytes = E2EComm.serializePacket(gp);
			try (DatagramSocket ds = new DatagramSocket(0, from)) {
				ds.send(new DatagramPacket(bytes, bytes.length, address, port));
			}
		}
	}
}
