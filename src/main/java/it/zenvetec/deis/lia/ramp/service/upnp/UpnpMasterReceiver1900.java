/*
 * Listens for SSDP multicast on UDP port 1900 of one local IPv4 interface and relays what it hears
 * across the RAMP network on port 1902, but only while this node is the elected master for that
 * interface (loopback always listens). The receive loop in run hands each accepted datagram to a
 * MulticastMessageParser thread. That thread either forwards an M-SEARCH and collects unicast
 * replies for the control point, or turns a NOTIFY alive/byebye into local SOAP handler setup or
 * deactivation and forwards the announcement. Shared state lives in static collections of
 * UpnpProxyEntrypoint, and SenderSocketsCleaner prunes the two sender maps.
 */
package it.zenvetec.deis.lia.ramp.service.upnp;

import it.zenvetec.deis.lia.ramp.core.e2e.BoundReceiveSocket;
import it.zenvetec.deis.lia.ramp.core.e2e.BroadcastPacket;
import it.zenvetec.deis.lia.ramp.core.e2e.E2EComm;
import it.zenvetec.deis.lia.ramp.core.e2e.GenericPacket;
import it.zenvetec.deis.lia.ramp.core.e2e.UnicastPacket;
import it.zenvetec.deis.lia.ramp.core.internode.Dispatcher;
import it.zenvetec.deis.lia.ramp.service.upnp.messages.UpnpMulticastMessage;
import it.zenvetec.deis.lia.ramp.service.upnp.messages.UpnpUnicastMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UpnpMasterReceiver1900 extends Thread {
	private static long lastSenderSocketsCleaner = System.currentTimeMillis();
	/**
	 * Created in run and added to UpnpProxyEntrypoint.activeMulticastSockets, then closed and
	 * removed when the loop ends.
	 */
	private MulticastSocket upnpMulticastSocket;

	/**
	 * Dotted IPv4 address of the local interface; used to pick the network interface, to filter
	 * senders by their first three octets and as the address put into rewritten replies.
	 */
	private String interfaceListeningTo;

	UpnpMasterReceiver1900(String anInterface) {
		this.interfaceListeningTo = anInterface;
	}

	public void run() {

		try {
			System.out.println("UpnpMasterReceiver1900.run: START on "
					+ interfaceListeningTo);

			InetAddress group = InetAddress.getByName("239.255.255.250");
			upnpMulticastSocket = new MulticastSocket(1900);
			// Binds the multicast socket to the network interface that owns interfaceListeningTo,
			// so only that link's SSDP traffic is joined.
			upnpMulticastSocket.setNetworkInterface(NetworkInterface
					.getByInetAddress(InetAddress
							.getByName(interfaceListeningTo)));
			// The list is shared with other threads, so additions and removals lock on it.
			synchronized (UpnpProxyEntrypoint.activeMulticastSockets) {
				UpnpProxyEntrypoint.activeMulticastSockets
						.add(upnpMulticastSocket);
			}
			upnpMulticastSocket.joinGroup(group);
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] buf = new byte[51200];
		DatagramPacket recv = new DatagramPacket(buf, buf.length);
		// With a 5-second timeout, receive returns regularly, so the loop re-checks isActive and
		// the master state even when nothing arrives.
		long timeout = 5000;
		try {
			upnpMulticastSocket.setSoTimeout((int) timeout);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		while (UpnpProxyEntrypoint.isActive()) {

			try {
			
				boolean receive;
				// Loopback needs no election and always receives.
				if (interfaceListeningTo.equals("127.0.0.1")) {
					receive = true;
				} else {
					UpnpMasterElection.UpnpProxyMaster master = UpnpProxyEntrypoint
						.getInterfaceMaster(interfaceListeningTo);
					// No master entry yet means the election has not settled for this interface;
					// the loop polls again after 500 ms.
					if (master == null) {
						receive = false;
						System.out.println("UpnpMasterReceiver1900.run: on "
									+ interfaceListeningTo + " master = " + master
									+ " (wait a moment)");
						sleep(500);
						System.out.println("UpnpMasterReceiver1900.run: on "
									+ interfaceListeningTo + " master = " + master
									+ " (retrying...)");
					} else {
						// A non-master skips reading for a full timeout period (5000 ms) before
						// checking again.
						if (!master.isMaster()) {
							receive = false;
							sleep(timeout);
						} else {
							receive = true;
						}
					}
				}
				if (receive) {
					upnpMulticastSocket.receive(recv);
					String sender = recv.getAddress().getHostAddress();
					String[] senderOctets = sender.split("[.]");
					String[] interfaceListeningToOctets = interfaceListeningTo
							.split("[.]");
					boolean ok;
					if (senderOctets[0].equals(interfaceListeningToOctets[0])
							&& senderOctets[1]
									.equals(interfaceListeningToOctets[1])
							&& senderOctets[2]
									.equals(interfaceListeningToOctets[2])) {
						ok = true;
					} else {
						ok = false;
					}
					// The string form of the sender's socket address (address plus port) is the
					// key looked up in the two sender maps.
					String thisSocket = "" + recv.getSocketAddress();
					if (ok) {
						// Datagrams from a socket listed in either map are dropped here, and the
						// buffer is reused for the next receive.
						if (!UpnpProxyEntrypoint.localMsearchSenderSockets
								.containsKey(thisSocket)
								&& !UpnpProxyEntrypoint.localAliveByebyeSenderSockets
										.containsKey(thisSocket)) {
							new MulticastMessageParser(recv).start();
							byte[] buf1 = new byte[51200];
							recv = new DatagramPacket(buf1, buf1.length);
						}
						
						// The class lock makes the check and update of lastSenderSocketsCleaner
						// atomic across receiver threads; cleaning is only triggered when an
						// accepted packet arrives.
						synchronized (UpnpMasterReceiver1900.class) {							
							if (System.currentTimeMillis()
									- lastSenderSocketsCleaner > 60000) {
								lastSenderSocketsCleaner = System
										.currentTimeMillis();
								new SenderSocketsCleaner().start();
							}
						}
						
					}
				}
			} catch (SocketTimeoutException e) {
				// Nothing to do, re-execute the loop
			} catch (SocketException e) {
				// Other socket errors are logged and the loop keeps going until isActive turns
				// false.
				System.out
						.println("UpnpMasterReceiver1900.run: SocketException "
								+ e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only after UpnpProxyEntrypoint.isActive() returns false; the socket is closed
		// and then unregistered.
		upnpMulticastSocket.close();
		synchronized (UpnpProxyEntrypoint.activeMulticastSockets) {
			UpnpProxyEntrypoint.activeMulticastSockets
					.remove(upnpMulticastSocket);
		}

		System.out.println("UpnpMasterReceiver1900.run: STOP on "
				+ interfaceListeningTo);

	}

	/**
	 * Forwards a NOTIFY announcement: a RAMP broadcast with TTL 6 to port 1902, then a direct copy
	 * to each entry that is master and whose local interface equals its master address. It uses a
	 * TCP connection in its own thread, or a UDP datagram sent from an ephemeral port on
	 * interfaceListeningTo. Entries whose addresses differ are only logged. All errors are caught
	 * and printed.
	 */
	private void notifyAndAnswerHandler(UpnpMulticastMessage multicastMessage) {
		try {
			final byte[] multicastMessageBytes = E2EComm
					.serialize(multicastMessage);
			E2EComm.sendBroadcast(6,
					1902,
					UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL,
					multicastMessageBytes);
			// One BroadcastPacket and its serialized bytes are built once and shared by every
			// direct send; they are final so the anonymous Runnable can capture them.
			final BroadcastPacket broadcastPacket = new BroadcastPacket(
					(byte) 1, 1902,
					Dispatcher.getLocalId(), multicastMessageBytes);
			final byte[] broadcastPacketBytes = E2EComm
					.serializePacket(broadcastPacket);
			Iterator<UpnpMasterElection.UpnpProxyMaster> itMaster = UpnpProxyEntrypoint.masterList
					.iterator();
			while (itMaster.hasNext()) {
				final UpnpMasterElection.UpnpProxyMaster tempMaster = itMaster.next();
				if (tempMaster.isMaster()) {
					if (tempMaster.getLocalInterface().equalsIgnoreCase(
							tempMaster.getMasterAddress())) {
						// For non-UDP protocols each master gets its own connection thread, so a
						// slow connect does not hold up the loop or the parser thread.
						if (UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL != E2EComm.UDP) {
							Thread t = new Thread(new Runnable() {
								public void run() {
									try (Socket socketToMaster = new Socket(
												InetAddress
														.getByName(tempMaster
																.getMasterAddress()),
												1902)) {
										socketToMaster.setReuseAddress(true);
										E2EComm.writePacket(broadcastPacket,
												socketToMaster
														.getOutputStream());
										socketToMaster.getOutputStream()
												.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							t.start();
						} else { // UDP
							// The datagram is sent from an ephemeral port bound to
							// interfaceListeningTo; try-with-resources closes the socket after the
							// single send.
							try (DatagramSocket ds = new DatagramSocket(0,
									InetAddress.getByName(interfaceListeningTo))) {
								ds.setReuseAddress(true);
								DatagramPacket dp = new DatagramPacket(
										broadcastPacketBytes,
										broadcastPacketBytes.length, InetAddress
												.getByName(tempMaster
														.getMasterAddress()),
										1902);
								ds.send(dp);
							}
						}
					} else {
						System.out.println();
						System.out
								.println("UpnpMasterReceiver1900.notifyAndAnswerHandler: interfaceListeningTo = "
										+ interfaceListeningTo);
						System.out
								.println("UpnpMasterReceiver1900.notifyAndAnswerHandler: tempMaster.getManagerAddress() = "
										+ tempMaster.getMasterAddress());
						System.out
								.println("UpnpMasterReceiver1900.notifyAndAnswerHandler: tempMaster.getLocalInterface() = "
										+ tempMaster.getLocalInterface());
						System.out
								.println("UpnpMasterReceiver1900.notifyAndAnswerHandler: NOT processing since master interface MISMATCH");
						System.out.println();
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses one received SSDP datagram on its own thread; it holds the packet and buffer passed
	 * from run, which run no longer uses.
	 */
	private class MulticastMessageParser extends Thread {

		private DatagramPacket recv = null;

		private MulticastMessageParser(DatagramPacket packet) {
			recv = packet;
		}

		public void run() {
			try {
				// Reads only the first recv.getLength() bytes, decoded with the platform default
				// charset.
				BufferedReader br = new BufferedReader(
						new InputStreamReader(new ByteArrayInputStream(recv
								.getData(), 0, recv.getLength())));
				
				// Master state is checked again here because it may have changed between receipt
				// and parsing; a non-master drops the packet.
				if (UpnpProxyEntrypoint.getInterfaceMaster(interfaceListeningTo)
						.isMaster()) {

					String serviceAddress = "";
					int servicePort = -1;
					int masterId = Dispatcher.getLocalId();
					String uuid = null;
					String nTS = null;
					// -1 marks a missing MX header; the header loop below runs until MX is parsed
					// or the message ends.
					int mX = -1;

					// The first line is the request or status line, such as "M-SEARCH * HTTP/1.1"
					// or "NOTIFY * HTTP/1.1".
					String messageType = br.readLine();
					if (UpnpProxyEntrypoint.startsWithIgnoreCase(messageType,
							"M-SEARCH")) {
						// received M-SEARCH
						serviceAddress = recv.getAddress().getHostAddress();
						servicePort = recv.getPort();
						System.out
								.println("UpnpMasterReceiver1900.MulticastMessageParser: received M-SEARCH on "
										+ interfaceListeningTo
										+ " from sender="
										+ serviceAddress
										+ ":" + servicePort);
						while (mX < 0) {
							String line = br.readLine();
							if (line == null) {
								break;
							}
							if (UpnpProxyEntrypoint.startsWithIgnoreCase(line, "MX")) {
								// "MX:" is three characters, so index 3 is the character after the
								// colon; "MX: 3" parses substring(4) = "3", and "MX:3" parses
								// substring(3) = "3".
								if (line.charAt(3) == ' ') {
									// Spaces are optional after the colon,
									// according to HTTP semantics
									mX = Integer
											.parseInt(line.substring(4));
								} else {
									mX = Integer
											.parseInt(line.substring(3));
								}
								System.out
										.println("UpnpMasterReceiver1900.MulticastMessageParser: received M-SEARCH MX="
												+ mX +  " line="+ line);
							}

						}
						// The bound socket gets an ephemeral port; that port goes in the search
						// message so remote masters can send replies to it, while serviceAddress
						// and servicePort keep the control point's address for the final answer.
						try {
							// For requests from control points (UPnP Search)
							BoundReceiveSocket upnpMasterSocket = E2EComm
									.bindPreReceive(0,
											UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL,
											null, 2);
							UpnpMulticastMessage searchMessage = new UpnpMulticastMessage(
									serviceAddress, servicePort,
									interfaceListeningTo, masterId,
									upnpMasterSocket.getLocalPort(), messageType,
									uuid, nTS, mX, recv.getData(), 0, recv
											.getLength());
							searchHandler(searchMessage, upnpMasterSocket);	
							// An M-SEARCH is fully handled by searchHandler, so the NOTIFY parsing
							// below never runs for it.
							return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
					String line;
					// Scans headers until EOF or until NTS, uuid and a positive port have all been
					// found.
					while (true) {						
						line = br.readLine();						
						if (line == null)
							break; // break out of loop if EOF reached
						if (UpnpProxyEntrypoint.startsWithIgnoreCase(line,
						"Location")) {
							String[] pieces = new String[0];
							if (line.charAt(9) == ' ') {
								// Spaces are optional after the colon,
								// according to HTTP semantics
								if (line.startsWith("LOCATION")) {
									pieces = line.split("LOCATION: http://");
								} else {
									pieces = line.split("(?i)Location: http://");
								}
							} else {
								// No space after colon
								if (line.startsWith("LOCATION")) {
									pieces = line.split("LOCATION:http://");
								} else {
									pieces = line.split("(?i)Location:http://");
								}
							}
							pieces = pieces[1].split("/")[0].split(":");
							serviceAddress = pieces[0];
							servicePort = Integer.parseInt(pieces[1]);
						}
						// Any line containing "uuid" is parsed, such as a USN of "uuid:" followed
						// by the 36-character UUID and "::upnp:rootdevice"; a later matching line
						// overwrites an earlier one.
						if (line.contains("uuid")) {
							String[] ss = line.split("uuid:");
							// in some cases after the uuid there is a / then
							// other words
							// uuid is the first 36 chars of uuid:
							uuid = null;
							try {
								uuid = ss[1].substring(0, 36);
							} catch (StringIndexOutOfBoundsException e) {
								// uuid too short: left unset
							}
						}
						// An NTS of ssdp:alive is stored as "alive" and ssdp:byebye as "bye";
						// other values leave nTS unchanged.
						if (UpnpProxyEntrypoint.startsWithIgnoreCase(line,
								"NTS")) {
							if (line.contains("alive")) {
								nTS = "alive";
							} else if (line.contains("byebye")) {
								nTS = "bye";
							}
						}

						// Stops early once all three values are known; headers after this point
						// are not read.
						if ((nTS != null) && (uuid != null)
								&& servicePort > 0) {
							break;
						}
						
					}
					try {
						if (nTS != null && nTS.contains("alive")) {

							// serviceAddress now comes from the LOCATION header, not from the
							// datagram source, and must share its first three octets with this
							// interface.
							String[] senderOctets = serviceAddress.split("[.]");
							String[] interfaceListeningToOctets = interfaceListeningTo
									.split("[.]");
							boolean ok = false;
							if (senderOctets[0]
									.equals(interfaceListeningToOctets[0])
									&& senderOctets[1]
											.equals(interfaceListeningToOctets[1])
									&& senderOctets[2]
											.equals(interfaceListeningToOctets[2])) {
								ok = true;
							}
							if (ok) {
								if (uuid != null) {
									int masterPort = -1;
									// The lock makes lookup and creation atomic, so concurrent
									// alive notifications for the same uuid create only one local
									// handler.
									synchronized (UpnpProxyEntrypoint.lockNewLocalService) {
										// NEW SERVICE
										UpnpSoapLocalServiceHandler temp = UpnpProxyEntrypoint
												.getUpnpSoapLocalServiceHandler(uuid);
										if (temp == null) {
											try {
												// For requests from services
												BoundReceiveSocket masterSocket = E2EComm
														.bindPreReceive(
																0,
																E2EComm.TCP,
																null, 10);
												masterPort = masterSocket
														.getLocalPort();
												System.out
														.println("UpnpMasterReceiver1900.UpnpMasterReceiver1900.MulticastMessageParser: activating UPnP SOAP local handler on "
																+ masterSocket
																		.getServerSocket()
																		.getInetAddress()
																		.getHostAddress()
																+ ":"
																+ masterSocket
																		.getLocalPort()
																+ " for " + uuid);

												UpnpSoapLocalServiceHandler handler = new UpnpSoapLocalServiceHandler(
														uuid, masterSocket);
												UpnpProxyEntrypoint
														.addUpnpSoapLocalServiceHandler(handler);
												handler.start();
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											// A repeated alive for a known uuid reuses the
											// existing handler's port, so the announced masterPort
											// stays the same.
											masterPort = temp.getMasterSocket()
													.getLocalPort();
										}
									}
									UpnpMulticastMessage announcement = new UpnpMulticastMessage(
											serviceAddress, servicePort,
											interfaceListeningTo, masterId,
											masterPort, messageType, uuid, nTS,
											mX, recv.getData(), 0, recv
													.getLength());
									notifyAndAnswerHandler(announcement);
								}
							}
						} else if (nTS != null && nTS.contains("bye")) {
							System.out
									.println("UpnpMasterReceiver1900.MulticastMessageParser: received BYEBYE notification from uuid:"
											+ uuid
											+ " on interfaceListeningTo="
											+ interfaceListeningTo);

							// received a Bye-Bye from serviceAddress
							// if it is a known service, set it to inactive
							UpnpSoapLocalServiceHandler tempToRemove = UpnpProxyEntrypoint
									.getUpnpSoapLocalServiceHandler(uuid);
							if (tempToRemove != null) {
								tempToRemove.deactivate();
							}
							int masterPort = -1;
							UpnpMulticastMessage announcement = new UpnpMulticastMessage(
									serviceAddress, servicePort,
									interfaceListeningTo, masterId,
									masterPort, messageType, uuid, nTS, mX,
									recv.getData(), 0, recv.getLength());
							notifyAndAnswerHandler(announcement);
						} else {
							// Messages that are neither alive nor byebye are only logged.
							System.out
									.println("UpnpMasterReceiver1900.MulticastMessageParser: ?????? received from uuid="
											+ uuid
											+ " on interfaceListeningTo="
											+ interfaceListeningTo + " nTS = "
											+ nTS);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * Forwards an M-SEARCH and collects answers. After the RAMP broadcast, direct copies go to
		 * entries for other interfaces whose local interface equals their master address, without
		 * the isMaster check of notifyAndAnswerHandler. It then listens for MX seconds, or 5
		 * seconds when MX is 0 or less, and starts a LocalUpnpSearchThreadHandler for each
		 * UnicastPacket. The socket is always closed in the finally block.
		 */
		private void searchHandler(UpnpMulticastMessage multicastMessage,
				final BoundReceiveSocket upnpMasterSocket) throws Exception {
			final byte[] multicastMessageBytes = E2EComm
					.serialize(multicastMessage);
			System.out
					.println("UpnpMasterReceiver1900.searchHandler sendBroadcast TTL=6 UPNP_PROXY_PORT=1902 UPNP_PROXY_PROTOCOL="
							+ UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL
							+ " multicastMessageBytes.length="
							+ multicastMessageBytes.length);
			E2EComm.sendBroadcast(6,
					1902,
					UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL,
					multicastMessageBytes);
			final BroadcastPacket broadcastPacket = new BroadcastPacket(
					(byte) 1, 1902,
					Dispatcher.getLocalId(), multicastMessageBytes);
			final byte[] broadcastPacketBytes = E2EComm
					.serializePacket(broadcastPacket);
			Iterator<UpnpMasterElection.UpnpProxyMaster> itMaster = UpnpProxyEntrypoint.masterList
					.iterator();
			while (itMaster.hasNext()) {
				final UpnpMasterElection.UpnpProxyMaster tempMaster = itMaster.next();
				// Skips the entry for this receiver's own interface.
				if (!tempMaster.getLocalInterface().equalsIgnoreCase(
						interfaceListeningTo)) {
					if (tempMaster.getLocalInterface().equalsIgnoreCase(
							tempMaster.getMasterAddress())) {
						if (UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL != E2EComm.UDP) {
							Thread t = new Thread(new Runnable() {
								public void run() {
									try (Socket socketToMaster = new Socket(
												InetAddress
														.getByName(tempMaster
																.getMasterAddress()),
												1902)) {
										socketToMaster.setReuseAddress(true);
										E2EComm.writePacket(broadcastPacket,
												socketToMaster
														.getOutputStream());
										socketToMaster.getOutputStream()
												.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							t.start();
						} else { // UDP
							// Unlike notifyAndAnswerHandler, this socket is not bound to
							// interfaceListeningTo.
							try (DatagramSocket ds = new DatagramSocket()) {
								ds.setReuseAddress(true);
								DatagramPacket dp = new DatagramPacket(
										broadcastPacketBytes,
										broadcastPacketBytes.length, InetAddress
												.getByName(tempMaster
														.getMasterAddress()),
										1902);
								ds.send(dp);
							}
						}
					}
				}
			}
			try {
				if (UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL != E2EComm.UDP) {
					System.out
							.println("UpnpMasterReceiver1900.searchHandler: waiting for an answer on "
									+ upnpMasterSocket.getServerSocket()
											.getInetAddress().getHostAddress()
									+ ":"
									+ upnpMasterSocket.getLocalPort());
				} else {
					System.out
							.println("UpnpMasterReceiver1900.searchHandler: waiting for an answer on "
									+ upnpMasterSocket.getDatagramSocket()
											.getLocalAddress()
											.getHostAddress()
									+ ":"
									+ upnpMasterSocket.getLocalPort());
				}
				// For example MX=3 gives a 3000 ms window.
				long timeout = multicastMessage.getMx() * 1000;
				if (multicastMessage.getMx() <= 0) {
					timeout = 5000;
				}
				long start = System.currentTimeMillis();
				long now = System.currentTimeMillis();
				while ((now - start) < timeout) {
					// Each receive waits only for the time left; 1200 ms into a 3000 ms window it
					// waits 1800 ms. When it times out, SocketTimeoutException ends the loop.
					GenericPacket gp = E2EComm.receive(upnpMasterSocket,
							(int) (timeout - (now - start)));
					if (UpnpProxyEntrypoint.UPNP_PROXY_PROTOCOL != E2EComm.UDP) {
						System.out
								.println("UpnpMasterReceiver1900.searchHandler: received something on "
										+ upnpMasterSocket.getServerSocket()
												.getInetAddress()
												.getHostAddress()
										+ ":"
										+ upnpMasterSocket.getLocalPort());
					} else {
						System.out
								.println("UpnpMasterReceiver1900.searchHandler: received something on "
										+ upnpMasterSocket.getDatagramSocket()
												.getLocalAddress()
												.getHostAddress()
										+ ":"
										+ upnpMasterSocket.getLocalPort());
					}
					if (gp instanceof UnicastPacket) {
						System.out
								.println("UpnpMasterReceiver1900.searchHandler: opening an handler at "
										+ now);
						new LocalUpnpSearchThreadHandler((UnicastPacket) gp,
								multicastMessage).start();

					} else {
						System.out
								.println("UpnpMasterReceiver1900.searchHandler: wrong packet, gp should be UnicastPacket but gp = "
										+ gp);
					}
					now = System.currentTimeMillis();
				}
			} catch (SocketTimeoutException e) {
				// Nothing to do
			} finally {
				upnpMasterSocket.close();
			}
		}

		/**
		 * Turns one remote search reply into a local reply for the control point, pointing it at a
		 * local server socket that the remote SOAP handler serves.
		 */
		private class LocalUpnpSearchThreadHandler extends Thread {
			private UnicastPacket gp = null;
			private UpnpMulticastMessage message = null;

			private LocalUpnpSearchThreadHandler(UnicastPacket gp,
					UpnpMulticastMessage message) {
				this.gp = gp;
				this.message = message;
			}

			public void run() {
				try {
					Object o = E2EComm.deserialize(gp.getBytePayload());
					// Any other payload type throws, and the exception is caught and printed
					// below.
					if (!(o instanceof UpnpUnicastMessage)) {
						throw new Exception();
					}
					UpnpUnicastMessage mess = (UpnpUnicastMessage) o;
					String upnpMessage = "";
					if (mess.getMessage() instanceof byte[]) {
						upnpMessage = new String(mess.getMessage());
					}
					ServerSocket localServerSocket;
					// Under this lock only one remote handler is created per uuid; a new one
					// listens on an ephemeral port with a backlog of 10.
					synchronized (UpnpProxyEntrypoint.lockNewRemoteService) {
						UpnpSoapRemoteServiceHandler service = UpnpProxyEntrypoint
								.getUpnpSoapRemoteServiceHandler(mess.getUuid());
						if (service == null) {
							localServerSocket = new ServerSocket(0, 10);
							System.out
									.println("UpnpMasterReceiver1900.localUpnpSearchThreadHandler: activating UPnP SOAP remote handler on "
											+ interfaceListeningTo
											+ ":"
											+ localServerSocket
													.getLocalPort()
											+ " for " + mess.getUuid());

							UpnpSoapRemoteServiceHandler newService = new UpnpSoapRemoteServiceHandler(
									mess.getServiceAddress(),
									mess.getServicePort(), mess.getUuid(),
									interfaceListeningTo, gp.getSourceNodeId(),
									mess.getMasterPort(), gp.getSource(),
									localServerSocket);
							newService.start();
							UpnpProxyEntrypoint
									.addUpnpSoapRemoteServiceHandler(newService);
						
						} else {
							localServerSocket = service.getLocalServerSocket();
						}
					}

					Pattern pattern = Pattern.compile(mess
							.getServiceAddress()
							+ ":" + mess.getServicePort());
					Matcher matcher = pattern.matcher(upnpMessage);
					String newAddr = interfaceListeningTo
							+ ":" + localServerSocket.getLocalPort();
					byte[] sendData = matcher.replaceAll(newAddr)
							.getBytes();
					// The rewritten reply goes unicast to the control point address and port saved
					// in the original M-SEARCH message.
					DatagramPacket packetToControlPoint = new DatagramPacket(
							sendData, sendData.length, InetAddress
									.getByName(message
											.getSenderAddress()),
							message.getSenderPort());
					try (DatagramSocket ds = new DatagramSocket()) {
						ds.send(packetToControlPoint);
						ds.setReuseAddress(true);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

	}
	/**
	 * Removes entries more than 60000 ms old from both sender maps; each value is a creation time
	 * in milliseconds, and each map is locked while it is scanned.
	 */
	private class SenderSocketsCleaner extends Thread {
		public void run() {
			try {
				System.out
						.println("UpnpMasterReceiver1900.SenderSocketsCleaner.run: START localMsearchSenderSockets.size()="
								+ UpnpProxyEntrypoint.localMsearchSenderSockets
										.size()
								+ "  localAliveByebyeSenderSockets.size()="
								+ UpnpProxyEntrypoint.localAliveByebyeSenderSockets
										.size());
				synchronized (UpnpProxyEntrypoint.localMsearchSenderSockets) {
					Iterator<String> itLocalMsearchSenderSockets = UpnpProxyEntrypoint.localMsearchSenderSockets
							.keySet().iterator();
					while (itLocalMsearchSenderSockets.hasNext()) {
						String socket = itLocalMsearchSenderSockets.next();
						long createdAt = UpnpProxyEntrypoint.localMsearchSenderSockets
								.get(socket);
						if (System.currentTimeMillis() - createdAt > 60000) {
							itLocalMsearchSenderSockets.remove();
						}
					}
				}
				synchronized (UpnpProxyEntrypoint.localAliveByebyeSenderSockets) {
					Iterator<String> itLocalAliveByebyeSenderSockets = UpnpProxyEntrypoint.localAliveByebyeSenderSockets
							.keySet().iterator();
					while (itLocalAliveByebyeSenderSockets.hasNext()) {
						String socket = itLocalAliveByebyeSenderSockets.next();
						long createdAt = UpnpProxyEntrypoint.localAliveByebyeSenderSockets
								.get(socket);
						if (System.currentTimeMillis() - createdAt > 60000) {
							itLocalAliveByebyeSenderSockets.remove();
						}
					}
				}
				System.out
						.println("UpnpMasterReceiver1900.SenderSocketsCleaner.run: STOP localMsearchSenderSockets.size()="
								+ UpnpProxyEntrypoint.localMsearchSenderSockets
										.size()
								+ "  localAliveByebyeSenderSockets.size()="
								+ UpnpProxyEntrypoint.localAliveByebyeSenderSockets
										.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
