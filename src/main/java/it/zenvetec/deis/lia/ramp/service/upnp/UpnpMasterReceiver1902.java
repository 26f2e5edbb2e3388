/*
 * Runs one thread per interface, which loops on E2EComm.receive and hands each accepted message to
 * its own thread, so the receive loop is not held up while an M-SEARCH waits for answers. The
 * handlers it creates are kept by uuid in UpnpProxyEntrypoint's maps. Each map is checked and
 * filled under its own lock object. The socket addresses used for multicasting are recorded in
 * UpnpProxyEntrypoint's sender maps, with the time of sending.
 */
package it.zenvetec.deis.lia.ramp.service.upnp;

import it.zenvetec.deis.lia.ramp.core.e2e.BoundReceiveSocket;
import it.zenvetec.deis.lia.ramp.core.e2e.E2EComm;
import it.zenvetec.deis.lia.ramp.core.e2e.GenericPacket;
import it.zenvetec.deis.lia.ramp.core.internode.Dispatcher;
import it.zenvetec.deis.lia.ramp.service.upnp.messages.UpnpMulticastMessage;
import it.zenvetec.deis.lia.ramp.service.upnp.messages.UpnpUnicastMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives on port 1902 of one interface the UpnpMulticastMessages that other nodes send across the
 * network, or this node's other interfaces straight, and while this node is the master of that
 * interface's LAN multicasts them there: an M-SEARCH, whose answers go back to the node that
 * searched, and the alive and byebye notifications of remote services.
 */
class UpnpMasterReceiver1902 extends Thread {

	private static final Pattern LOCATION = Pattern.compile("(?i)LOCATION: *http://([^:/]+):(\\d+)");
	/**
	 * Takes the 36 characters that follow "uuid:".
	 */
	private static final Pattern UUID = Pattern.compile("uuid:(.{36})");

	private String interfaceListeningTo;

	UpnpMasterReceiver1902(String anInterface) {
		this.interfaceListeningTo = anInterface;
	}

	public void run() {
		System.out.println("UpnpMasterReceiver1902.run: START on " + interfaceListeningTo);
		try {
			// If the bind fails, the exception is printed and the thread ends without entering the
			// loop.
			BoundReceiveSocket socket = E2EComm.bindPreReceive(1902, UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL,
					InetAddress.getByName(interfaceListeningTo), 10);
			while (UpnpProxyEntrypoint.isActive()) {
				try {
					// With a 5000 ms limit, isActive is checked again at least every five seconds
					// when no packet arrives.
					final GenericPacket gp = E2EComm.receive(socket, 5000);
					// Looked up again for each packet because the election result can change; it
					// is null until the first result, and packets arriving before then are
					// dropped.
					UpnpMasterElection.UpnpProxyMaster master = UpnpProxyEntrypoint.getInterfaceMaster(interfaceListeningTo);
					// Payloads of classes outside the E2EComm filter throw here; the exception is
					// printed and the loop goes on.
					Object o = E2EComm.deserialize(gp.getBytePayload());
					if (master != null && master.isMaster() && o instanceof UpnpMulticastMessage) {
						final UpnpMulticastMessage message = (UpnpMulticastMessage) o;
						// never back onto the interface that the message came from
						if (message.getMasterId() != Dispatcher.getLocalId()
								|| !message.getMasterAddress().equals(interfaceListeningTo)) {
							// The message is skipped only when it carries both this node's id and
							// this interface as its master address.
							new Thread(() -> handle(message, gp.getSource())).start();
						}
					}
				} catch (SocketTimeoutException e) {
					// Nothing to do, re-execute the loop
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("UpnpMasterReceiver1902.run: STOP on " + interfaceListeningTo);
	}

	private void handle(UpnpMulticastMessage message, String[] source) {
		try {
			if (UpnpProxyEntrypoint.startsWithIgnoreCase(message.getMessageType(), "M-SEARCH")) {
				// MX is in seconds: an MX of 3 waits 3000 ms, and an MX of 0 or below waits 5000
				// ms.
				long timeout = message.getMx() > 0 ? message.getMx() * 1000 : 5000;
				long end = System.currentTimeMillis() + timeout;
				try (MulticastSocket ms = multicast(message.getMessage(), UpnpProxyEntrypoint.localMsearchSenderSockets)) {
					while (true) {
						// Recomputed from what is left, so that all answers together stay within
						// end. It is kept at least 1 because a timeout of 0 would wait forever.
						ms.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
						DatagramPacket answer = new DatagramPacket(new byte[51200], 51200);
						ms.receive(answer);
						// Keeps only the bytes received; an answer longer than 51200 bytes is cut
						// at the buffer length.
						byte[] bytes = Arrays.copyOf(answer.getData(), answer.getLength());
						String text = new String(bytes);
						Matcher location = LOCATION.matcher(text);
						Matcher uuid = UUID.matcher(text);
						// Answers that lack either a LOCATION or a uuid are not sent on.
						if (location.find() && uuid.find()) {
							UpnpUnicastMessage unicastMessage = new UpnpUnicastMessage(Dispatcher.getLocalId(), location.group(1),
									Integer.parseInt(location.group(2)), interfaceListeningTo, localServicePort(uuid.group(1)),
									uuid.group(1), bytes);
							// The answer goes back along the reversed source path, to the node id
							// and port that the message names as its master.
							E2EComm.sendUnicast(UpnpProxyEntrypoint.reverse(source), message.getMasterId(), message.getMasterPort(),
									UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL, E2EComm.serialize(unicastMessage));
						}
					}
				} catch (SocketTimeoutException e) {
					// MX seconds are over
				}
			} else if ("alive".equals(message.getNTS())) {
				UpnpSoapRemoteServiceHandler service;
				// The lookup and the add are made under one lock, so two alive messages for the
				// same uuid start only one handler.
				synchronized (UpnpProxyEntrypoint.lockNewRemoteService) {
					service = UpnpProxyEntrypoint.getUpnpSoapRemoteServiceHandler(message.getUuid());
					if (service == null) {
						service = new UpnpSoapRemoteServiceHandler(message.getSenderAddress(), message.getSenderPort(), message.getUuid(),
								interfaceListeningTo, message.getMasterId(), message.getMasterPort(), source, new ServerSocket(0, 10));
						service.start();
						UpnpProxyEntrypoint.addUpnpSoapRemoteServiceHandler(service);
					}
				}
				String notify = new String(message.getMessage()).replace(message.getSenderAddress() + ":" + message.getSenderPort(),
						interfaceListeningTo + ":" + service.getLocalServerSocket().getLocalPort());
				// Closed right away, as no answers are read for notifications.
				multicast(notify.getBytes(), UpnpProxyEntrypoint.localAliveByebyeSenderSockets).close();
			} else if ("bye".equals(message.getNTS())) {
				// The byebye text is multicast unchanged, and a handler is deactivated only if one
				// exists for the uuid.
				multicast(message.getMessage(), UpnpProxyEntrypoint.localAliveByebyeSenderSockets).close();
				UpnpSoapRemoteServiceHandler service = UpnpProxyEntrypoint.getUpnpSoapRemoteServiceHandler(message.getUuid());
				if (service != null) {
					service.deactivate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multicasts data on this LAN from a socket recorded in senderSockets, so that the
	 * UpnpMasterReceiver1900 of this interface leaves it alone.
	 */
	private MulticastSocket multicast(byte[] data, Map<String, Long> senderSockets) throws IOException {
		MulticastSocket ms = UpnpProxyEntrypoint.multicastSender(interfaceListeningTo);
		// The key is the text of the socket's local address.
		senderSockets.put("" + ms.getLocalSocketAddress(), System.currentTimeMillis());
		ms.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.255.250"), 1900));
		return ms;
	}

	/**
	 * The port of the UpnpSoapLocalServiceHandler of the service uuid, started here if there is none.
	 */
	private static int localServicePort(String uuid) throws IOException {
		// Checked and created under lockNewLocalService, so each uuid gets one handler even when
		// answers arrive at the same time.
		synchronized (UpnpProxyEntrypoint.lockNewLocalService) {
			UpnpSoapLocalServiceHandler handler = UpnpProxyEntrypoint.getUpnpSoapLocalServiceHandler(uuid);
			if (handler == null) {
				// Binds any free TCP port on all addresses and registers it with the Dispatcher.
				handler = new UpnpSoapLocalServiceHandler(uuid, E2EComm.bindPreReceive(0, E2EComm.TCP, null, 10));
				UpnpProxyEntrypoint.addUpnpSoapLocalServiceHandler(handler);
				handler.start();
			}
			// This port is the one written into the UpnpUnicastMessage.
			return handler.getMasterSocket().getLocalPort();
		}
	}
}
