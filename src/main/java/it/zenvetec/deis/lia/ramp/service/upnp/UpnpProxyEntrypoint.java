package it.zenvetec.deis.lia.ramp.service.upnp;

import it.zenvetec.deis.lia.ramp.core.e2e.E2EComm;
import it.zenvetec.deis.lia.ramp.core.internode.Dispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The UPnP proxy of a node: it carries SSDP discovery, and the HTTP/SOAP traffic behind it,
 * between the LANs of the interfaces that it serves and, through the end-to-end layer, those of
 * other nodes. Its arguments are the addresses of the interfaces to serve.
 */
public class UpnpProxyEntrypoint {

	static final int UPNP_PROXY_PROTOCOL = E2EComm.TCP;

	private static boolean active = true;

	static final List<MulticastSocket> activeMulticastSockets = new ArrayList<>();
	// one for each interface, from its first election result on
	static final List<UpnpMasterElection.UpnpProxyMaster> masterList = new CopyOnWriteArrayList<>();
	// the socket address, as text, of each socket that multicast on a LAN for this node, and when
	static final Map<String, Long> localMsearchSenderSockets = Collections.synchronizedMap(new HashMap<>());
	static final Map<String, Long> localAliveByebyeSenderSockets = Collections.synchronizedMap(new HashMap<>());

	static final Object lockNewLocalService = new Object();
	static final Object lockNewRemoteService = new Object();
	// by uuid
	static final Map<String, UpnpSoapLocalServiceHandler> upnpSoapLocalServiceHandlers = new ConcurrentHashMap<>();
	static final Map<String, UpnpSoapRemoteServiceHandler> upnpSoapRemoteServiceHandlers = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		Dispatcher.start();
		for (String anInterface : args) {
			new UpnpMasterElection(anInterface).start();
			new UpnpMasterReceiver1900(anInterface).start();
			new UpnpMasterReceiver1902(anInterface).start();
		}
	}

	static boolean isActive() {
		return active;
	}

	/**
	 * The election result of anInterface, null until its first one.
	 */
	static UpnpMasterElection.UpnpProxyMaster getInterfaceMaster(String anInterface) {
		for (UpnpMasterElection.UpnpProxyMaster master : masterList) {
			if (master.getLocalInterface().equals(anInterface)) {
				return master;
			}
		}
		return null;
	}

	static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	static UpnpSoapLocalServiceHandler getUpnpSoapLocalServiceHandler(String uuid) {
		return upnpSoapLocalServiceHandlers.get(uuid);
	}

	static void addUpnpSoapLocalServiceHandler(UpnpSoapLocalServiceHandler handler) {
		upnpSoapLocalServiceHandlers.put(handler.getUuid(), handler);
	}

	static UpnpSoapRemoteServiceHandler getUpnpSoapRemoteServiceHandler(String uuid) {
		return upnpSoapRemoteServiceHandlers.get(uuid);
	}

	static void addUpnpSoapRemoteServiceHandler(UpnpSoapRemoteServiceHandler handler) {
		upnpSoapRemoteServiceHandlers.put(handler.getUuid(), handler);
	}

	/**
	 * The path back to the sender of a packet that came along source.
	 */
	static String[] reverse(String[] source) {
		String[] path = new String[source.length];
		for (int i = 0; i < source.length; i++) {
			path[i] = source[source.length - 1 - i];
		}
		return path;
	}

	/**
	 * A socket that multicasts from the address of anInterface.
	 */
	static MulticastSocket multicastSender(String anInterface) throws IOException {
		InetAddress address = InetAddress.getByName(anInterface);
		MulticastSocket socket = new MulticastSocket(new InetSocketAddress(address, 0));
		socket.setNetworkInterface(NetworkInterface.getByInetAddress(address));
		return socket;
	}
}
