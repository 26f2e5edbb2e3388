/*
 * Starts UpnpProxyEntrypoint on two loopback interfaces and a small HttpServer device on
 * 127.0.2.2. Multicast sockets on lo then play the control points and the device. Every socket on
 * loopback hears every multicast, so the helpers filter datagrams by sender prefix and text. The
 * tests check three things. NOTIFY alive and byebye cross to the control point LAN with LOCATION
 * rewritten to 127.0.1.1. An M-SEARCH is forwarded and answered, and the description is fetched
 * through the SOAP handlers. A lost election stops proxying. Tests run in name order because the
 * last one changes the shared master state.
 */
package it.zenvetec.deis.lia.ramp.service.upnp;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * One node serves the LANs 127.0.1.0/24, where the test's control points are, and 127.0.2.0/24,
 * where its device is (127.0.2.2). Each side ignores the other LAN's multicasts, as separate LANs
 * would. The election test runs last: it hands 127.0.2.0/24 to another master.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpnpProxyTest {

	private static final String DESCRIPTION = "<root><device>test device</device></root>";
	private static InetAddress group;
	private static int devicePort;

	@BeforeClass
	public static void startProxy() throws Exception {
		UpnpProxyEntrypoint.main(new String[] { "127.0.1.1", "127.0.2.1" });
		// Right after start, no master is known yet for 127.0.2.1. The election has to run first.
		assertNull(UpnpProxyEntrypoint.getInterfaceMaster("127.0.2.1"));
		group = InetAddress.getByName("239.255.255.250");
		HttpServer device = HttpServer.create(new InetSocketAddress("127.0.2.2", 0), 10);
		device.createContext("/desc.xml", exchange -> {
			// The declared length is the string length, which equals the byte count only because
			// the text is ASCII.
			exchange.sendResponseHeaders(200, DESCRIPTION.length());
			exchange.getResponseBody().write(DESCRIPTION.getBytes());
			exchange.close();
		});
		device.start();
		devicePort = device.getAddress().getPort();
		// Both interfaces must have won their elections before any proxying is tested.
		await(() -> isMaster("127.0.1.1") && isMaster("127.0.2.1"));
	}

	private static boolean isMaster(String anInterface) {
		UpnpMasterElection.UpnpProxyMaster master = UpnpProxyEntrypoint.getInterfaceMaster(anInterface);
		return master != null && master.isMaster();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 s, then checks once more so a timeout fails
		// the assertion.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Receives the SSDP multicasts on 1900. */
	private static MulticastSocket listener() throws IOException {
		MulticastSocket socket = new MulticastSocket(1900);
		// Joined on lo only, which carries the multicasts of both loopback LANs.
		socket.joinGroup(new InetSocketAddress(group, 1900), NetworkInterface.getByName("lo"));
		socket.setSoTimeout(10000);
		return socket;
	}

	/** Multicasts from address. */
	private static MulticastSocket sender(String address) throws IOException {
		// Bound to address so receivers see that sender, which is how receive tells the LANs
		// apart.
		MulticastSocket socket = new MulticastSocket(new InetSocketAddress(address, 0));
		socket.setNetworkInterface(NetworkInterface.getByName("lo"));
		socket.setSoTimeout(10000);
		return socket;
	}

	private static void send(DatagramSocket socket, String text, InetAddress to, int port) throws IOException {
		// Uses text.length() as the byte count, which holds for ASCII text only.
		socket.send(new DatagramPacket(text.getBytes(), text.length(), to, port));
	}

	/** The next datagram from the LAN that holds both texts; the others are ignored. */
	private static DatagramPacket receive(DatagramSocket socket, String lan, String text, String uuid) throws IOException {
		while (true) {
			// Datagrams longer than 51200 bytes are cut to the buffer.
			DatagramPacket dp = new DatagramPacket(new byte[51200], 51200);
			socket.receive(dp);
			String s = new String(dp.getData(), 0, dp.getLength());
			// An empty lan, text or uuid matches every datagram.
			if (dp.getAddress().getHostAddress().startsWith(lan) && s.contains(text) && s.contains(uuid)) {
				return dp;
			}
		}
	}

	/** The local addresses of the TCP sockets that listen in the test's network namespace. */
	private static Set<String> listening() throws IOException {
		Set<String> addresses = new HashSet<>();
		// Linux procfs tables. Field 1 is the local address:port in hex, and state 0A is LISTEN.
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				// The header line has "st" in this column, so it is skipped.
				if (fields[3].equals("0A")) {
					addresses.add(fields[1]);
				}
			}
		}
		return addresses;
	}

	private static String notify(String nts, String uuid) {
		return "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\n"
				+ ("ssdp:alive".equals(nts) ? "LOCATION: http://127.0.2.2:" + devicePort + "/desc.xml\r\n" : "")
				+ "NT: upnp:rootdevice\r\nNTS: " + nts + "\r\nUSN: uuid:" + uuid + "::upnp:rootdevice\r\n\r\n";
	}

	@Test
	public void aliveAndByebyeOfTheDeviceReachTheOtherLan() throws Exception {
		String uuid = "5a1e0000-0000-4000-8000-000000000001";
		try (MulticastSocket controlPoint = listener(); MulticastSocket device = sender("127.0.2.2")) {
			send(device, notify("ssdp:alive", uuid), group, 1900);
			DatagramPacket alive = receive(controlPoint, "127.0.1.", "ssdp:alive", uuid);
			String text = new String(alive.getData(), 0, alive.getLength());
			// The node rewrites LOCATION to its own address on the control point LAN, so the
			// description is fetched through the node.
			assertTrue(text, text.contains("LOCATION: http://127.0.1.1:"));
			send(device, notify("ssdp:byebye", uuid), group, 1900);
			receive(controlPoint, "127.0.1.", "ssdp:byebye", uuid);
		}
	}

	@Test
	public void mSearchIsAnsweredAndTheDescriptionFetchedThroughBothHandlersThenTheSearchSocketIsClosed() throws Exception {
		String uuid = "5e4c0000-0000-4000-8000-000000000002";
		String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
				+ "ST: upnp:rootdevice\r\n\r\n";
		try (MulticastSocket device = listener(); MulticastSocket controlPoint = sender("127.0.1.2")) {
			// Plays the device: it answers each M-SEARCH heard from the 127.0.2 LAN by unicast to
			// the address and port that sent it.
			Thread answering = new Thread(() -> {
				try {
					while (true) {
						DatagramPacket forwarded = receive(device, "127.0.2.", "M-SEARCH", "");
						send(device, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: http://127.0.2.2:" + devicePort
								+ "/desc.xml\r\nST: upnp:rootdevice\r\nUSN: uuid:" + uuid + "::upnp:rootdevice\r\n\r\n",
								forwarded.getAddress(), forwarded.getPort());
					}
				} catch (IOException e) {
					// the test is over
				}
			});
			answering.start();
			send(controlPoint, search, group, 1900);
			// The answer is accepted from any sender.
			DatagramPacket answer = receive(controlPoint, "", "200 OK", uuid);
			Matcher location = Pattern.compile("LOCATION: (\\S+)").matcher(new String(answer.getData(), 0, answer.getLength()));
			assertTrue(location.find());
			assertTrue(location.group(1), location.group(1).startsWith("http://127.0.1.1:"));
			// The rewritten location leads through UpnpSoapRemoteServiceHandler and
			// UpnpSoapLocalServiceHandler to the device, which returns DESCRIPTION.
			try (InputStream description = new URL(location.group(1)).openStream()) {
				assertEquals(DESCRIPTION, new String(description.readAllBytes()));
			}

			// the handlers stand: a new search only opens the socket that waits MX seconds for answers
			Set<String> before = listening();
			send(controlPoint, search, group, 1900);
			receive(controlPoint, "", "200 OK", uuid);
			Set<String> searchSocket = listening();
			searchSocket.removeAll(before);
			// Exactly one new listening socket appears, the search socket. The SOAP handlers from
			// the first search are reused.
			assertEquals(1, searchSocket.size());
			// Waits up to 5 s for the search socket to stop listening. With MX 1 it is expected to
			// close well before that.
			for (int i = 0; i < 50 && listening().containsAll(searchSocket); i++) {
				Thread.sleep(100);
			}
			assertFalse(listening().containsAll(searchSocket));
		}
	}

	@Test
	public void theElectionHandsTheLanToAWinningCandidateAndTheNodeLeavesItAlone() throws Exception {
		UpnpMasterElection.UpnpProxyMaster master = UpnpProxyEntrypoint.getInterfaceMaster("127.0.2.1");
		try (MulticastSocket candidate = sender("127.0.2.3"); MulticastSocket controlPoint = listener();
				MulticastSocket device = sender("127.0.2.2")) {
			Thread announcing = new Thread(() -> {
				try {
					while (true) {
						send(candidate, String.valueOf(Integer.MAX_VALUE), group, UpnpMasterElection.ELECTION_PORT);
						Thread.sleep(500);
					}
				} catch (Exception e) {
					// stopped
				}
			});
			announcing.start();
			await(() -> "127.0.2.3".equals(master.getMasterAddress()));
			assertFalse(master.isMaster());
			String uuid = "e1ec0000-0000-4000-8000-000000000003";
			send(device, notify("ssdp:alive", uuid), group, 1900);
			controlPoint.setSoTimeout(3000);
			try {
				receive(controlPoint, "127.0.1.", "ssdp:alive", uuid);
				fail("the node still proxies the LAN that it lost");
			} catch (SocketTimeoutException expected) {
			}
			// An interrupt during sleep ends the loop, and closing candidate also ends it through
			// a failed send.
			announcing.interrupt();
		}
	}
}
