package it.zenvetec.deis.lia.ramp.core.e2e;

import it.zenvetec.deis.lia.ramp.core.internode.Dispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The end-to-end layer as the services see it. A packet is one datagram (UDP) or one connection
 * carrying it (TCP), in Java serialization.
 */
public class E2EComm {

	public static final int UDP = 0;
	public static final int TCP = 1;

	// the classes that packets and their payloads are made of: any other class in the bytes read is refused
	private static final ObjectInputFilter PACKET_CLASSES = ObjectInputFilter.Config
			.createFilter("it.zenvetec.deis.lia.ramp.**;java.lang.*;!*");

	public static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		oos.flush();
		return baos.toByteArray();
	}

	public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		return objectInputStream(new ByteArrayInputStream(bytes)).readObject();
	}

	private static ObjectInputStream objectInputStream(InputStream is) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(is);
		ois.setObjectInputFilter(PACKET_CLASSES);
		return ois;
	}

	public static byte[] serializePacket(GenericPacket gp) throws IOException {
		return serialize(gp);
	}

	public static void writePacket(GenericPacket gp, OutputStream os) throws IOException {
		os.write(serializePacket(gp));
	}

	/**
	 * Reads one packet as writePacket or serializePacket wrote it.
	 */
	public static GenericPacket readPacket(InputStream is) throws IOException, ClassNotFoundException {
		return (GenericPacket) objectInputStream(is).readObject();
	}

	/**
	 * Binds a socket on localPort (0: any free one) of localAddress (null: all addresses), for
	 * the protocol, and registers it so that the Dispatcher delivers the packets for its port to
	 * it.
	 */
	public static BoundReceiveSocket bindPreReceive(int localPort, int protocol, InetAddress localAddress, int backlog)
			throws IOException {
		BoundReceiveSocket socket;
		if (protocol == TCP) {
			socket = new BoundReceiveSocket(new ServerSocket(localPort, backlog, localAddress), null);
		} else {
			socket = new BoundReceiveSocket(null, new DatagramSocket(localPort, localAddress));
		}
		Dispatcher.register(socket);
		return socket;
	}

	/**
	 * The next packet that arrives on the socket; SocketTimeoutException when none comes within
	 * timeout milliseconds (0: no limit).
	 */
	public static GenericPacket receive(BoundReceiveSocket socket, int timeout) throws IOException, ClassNotFoundException {
		if (socket.getServerSocket() != null) {
			socket.getServerSocket().setSoTimeout(timeout);
			try (Socket s = socket.getServerSocket().accept()) {
				s.setSoTimeout(timeout);
				return readPacket(s.getInputStream());
			}
		}
		byte[] buf = new byte[65535];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		socket.getDatagramSocket().setSoTimeout(timeout);
		socket.getDatagramSocket().receive(dp);
		return readPacket(new ByteArrayInputStream(buf, 0, dp.getLength()));
	}

	/**
	 * Sends a BroadcastPacket from this node to every neighbour.
	 */
	public static void sendBroadcast(int ttl, int destPort, int protocol, byte[] payload) {
		Dispatcher.sendBroadcast(new BroadcastPacket((byte) ttl, destPort, Dispatcher.getLocalId(), payload), protocol, null);
	}

	/**
	 * Sends a UnicastPacket along dest, a path of addresses (empty: this node), to destPort of the
	 * node at its end.
	 */
	public static void sendUnicast(String[] dest, int destNodeId, int destPort, int protocol, byte[] payload) throws IOException {
		Dispatcher.forward(new UnicastPacket(dest, destNodeId, destPort, Dispatcher.getLocalId(), payload), protocol);
	}
}
