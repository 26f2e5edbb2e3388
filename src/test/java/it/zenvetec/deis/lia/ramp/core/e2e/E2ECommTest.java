package it.zenvetec.deis.lia.ramp.core.e2e;

import static org.junit.Assert.*;

import it.zenvetec.deis.lia.ramp.core.internode.Dispatcher;

import java.io.ByteArrayInputStream;
import java.io.InvalidClassException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This node runs on 127.0.0.1 with the neighbours 127.0.0.2 and 127.0.0.3, which the test plays
 * with plain sockets.
 */
public class E2ECommTest {

	private static InetAddress node, neighbour, other;

	@BeforeClass
	public static void startNode() throws Exception {
		// Set before Dispatcher.start so the node starts with this address and these neighbours.
		System.setProperty("ramp.address", "127.0.0.1");
		System.setProperty("ramp.neighbours", "127.0.0.2,127.0.0.3");
		node = InetAddress.getByName("127.0.0.1");
		neighbour = InetAddress.getByName("127.0.0.2");
		other = InetAddress.getByName("127.0.0.3");
		Dispatcher.start();
	}

	private static void sendFromNeighbour(GenericPacket gp) throws Exception {
		try (Socket s = new Socket(node, Dispatcher.DISPATCHER_PORT, neighbour, 0)) {
			E2EComm.writePacket(gp, s.getOutputStream());
		}
	}

	private static GenericPacket acceptOne(ServerSocket ss) throws Exception {
		try (Socket s = ss.accept()) {
			return E2EComm.readPacket(s.getInputStream());
		}
	}

	private static void assertNothingArrives(BoundReceiveSocket bound) throws Exception {
		try {
			// Only a SocketTimeoutException after 500 ms counts as nothing arriving. Any other
			// exception fails the test.
			E2EComm.receive(bound, 500);
			fail("a packet arrived");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void broadcastIsDeliveredOnceAndForwardedWhileItsTtlLastsThenTheReplyGoesBackOverTcp() throws Exception {
		BoundReceiveSocket bound = E2EComm.bindPreReceive(0, E2EComm.TCP, null, 10);
		try (ServerSocket atNeighbour = new ServerSocket(Dispatcher.DISPATCHER_PORT, 10, neighbour);
				ServerSocket atOther = new ServerSocket(Dispatcher.DISPATCHER_PORT, 10, other)) {
			atNeighbour.setSoTimeout(2000);
			atOther.setSoTimeout(2000);
			// TTL 1 must be delivered but not forwarded. If it were forwarded, the later acceptOne
			// on atOther could read "last hop" and fail.
			sendFromNeighbour(new BroadcastPacket((byte) 1, bound.getLocalPort(), 42, "last hop".getBytes()));
			assertArrayEquals("last hop".getBytes(), E2EComm.receive(bound, 2000).getBytePayload());

			BroadcastPacket search = new BroadcastPacket((byte) 2, bound.getLocalPort(), 42, "search".getBytes());
			sendFromNeighbour(search);
			GenericPacket delivered = E2EComm.receive(bound, 2000);
			assertArrayEquals("search".getBytes(), delivered.getBytePayload());
			assertArrayEquals(new String[] { "127.0.0.2" }, delivered.getSource());
			// With TTL 2 the node forwards to the other neighbour, not back to the sender:
			// atNeighbour's single accepted packet is later cast to UnicastPacket. The forwarded
			// copy's TTL is one lower, so decreaseTtl gives 0.
			BroadcastPacket forwarded = (BroadcastPacket) acceptOne(atOther);
			assertArrayEquals("search".getBytes(), forwarded.getBytePayload());
			assertEquals(0, forwarded.decreaseTtl());

			// The same packet sent again must be recognized as already seen and not delivered a
			// second time.
			sendFromNeighbour(search);
			assertNothingArrives(bound);

			// The way back is the single hop that the broadcast came from.
			String[] back = { delivered.getSource()[0] };
			E2EComm.sendUnicast(back, delivered.getSourceNodeId(), 7000, E2EComm.TCP, "answer".getBytes());
			UnicastPacket reply = (UnicastPacket) acceptOne(atNeighbour);
			assertArrayEquals("answer".getBytes(), reply.getBytePayload());
			assertEquals(Dispatcher.getLocalId(), reply.getSourceNodeId());
			assertNull(reply.nextHop());
		}
	}

	@Test
	public void unicastTravelsItsPathInDatagrams() throws Exception {
		BoundReceiveSocket bound = E2EComm.bindPreReceive(0, E2EComm.UDP, null, 0);
		try (DatagramSocket atNeighbour = new DatagramSocket(Dispatcher.DISPATCHER_PORT, neighbour)) {
			atNeighbour.setSoTimeout(2000);
			E2EComm.sendUnicast(new String[] { "127.0.0.2", "127.0.0.1" }, 1, bound.getLocalPort(), E2EComm.UDP, "round trip".getBytes());
			DatagramPacket dp = new DatagramPacket(new byte[65535], 65535);
			atNeighbour.receive(dp);
			UnicastPacket up = (UnicastPacket) E2EComm.readPacket(new ByteArrayInputStream(dp.getData(), 0, dp.getLength()));
			assertEquals("127.0.0.1", up.nextHop());
			// The test relays the packet as the neighbour would, serializing it again and sending
			// it to the node's dispatcher port.
			byte[] bytes = E2EComm.serializePacket(up);
			atNeighbour.send(new DatagramPacket(bytes, bytes.length, node, Dispatcher.DISPATCHER_PORT));

			GenericPacket arrived = E2EComm.receive(bound, 2000);
			assertArrayEquals("round trip".getBytes(), arrived.getBytePayload());
			// The recorded source is the neighbour that the packet passed through.
			assertArrayEquals(new String[] { "127.0.0.2" }, arrived.getSource());
			// Delivered only once.
			assertNothingArrives(bound);
		}
	}

	@Test
	public void aPayloadOfAClassThatPacketsAreNotMadeOfIsRefused() throws Exception {
		try {
			// Date is Serializable but is not a packet class, so deserialize must refuse it with
			// InvalidClassException.
			E2EComm.deserialize(E2EComm.serialize(new Date()));
			fail("a java.util.Date was read");
		} catch (InvalidClassException expected) {
		}
	}
}
