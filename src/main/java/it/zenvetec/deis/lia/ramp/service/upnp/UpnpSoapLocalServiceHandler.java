/*
 * Waits on masterSocket for serialized UpnpAvGetMessage requests and hands each one to its own
 * thread. That thread sends the raw request bytes to the local service over a new TCP connection.
 * It then sends everything read until the service closes back, as a unicast, along the reversed
 * source path to the requester's masterId and masterPort. run loops until deactivate clears
 * active. Closing the socket in deactivate is what ends the blocked receive, and the exception
 * that follows is not printed because active is already false.
 */
package it.zenvetec.deis.lia.ramp.service.upnp;

import it.zenvetec.deis.lia.ramp.core.e2e.BoundReceiveSocket;
import it.zenvetec.deis.lia.ramp.core.e2e.E2EComm;
import it.zenvetec.deis.lia.ramp.core.e2e.GenericPacket;
import it.zenvetec.deis.lia.ramp.service.upnp.messages.UpnpAvGetMessage;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves the local UPnP service uuid to the UpnpSoapRemoteServiceHandlers of other nodes and
 * interfaces: each request that comes on masterSocket, a UpnpAvGetMessage, goes to the service over
 * HTTP, and the whole response goes back to the requester.
 */
class UpnpSoapLocalServiceHandler extends Thread {

	private String uuid;
	private BoundReceiveSocket masterSocket;
	private boolean active = true;

	UpnpSoapLocalServiceHandler(String uuid, BoundReceiveSocket masterSocket) {
		this.uuid = uuid;
		this.masterSocket = masterSocket;
	}

	String getUuid() {
		return uuid;
	}

	BoundReceiveSocket getMasterSocket() {
		return masterSocket;
	}

	public void run() {
		while (active) {
			try {
				// The timeout passed is 0. The loop is ended by deactivate closing masterSocket,
				// not by a timeout.
				final GenericPacket gp = E2EComm.receive(masterSocket, 0);
				// One thread per request, so a slow service never delays the next receive.
				new Thread(() -> serve(gp)).start();
			} catch (Exception e) {
				if (active) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("UpnpSoapLocalServiceHandler.run: STOP for " + uuid);
	}

	private void serve(GenericPacket gp) {
		try {
			UpnpAvGetMessage request = (UpnpAvGetMessage) E2EComm.deserialize(gp.getBytePayload());
			System.out.println("UpnpSoapLocalServiceHandler.serve: " + request);
			byte[] response;
			try (Socket service = new Socket(request.getServiceAddress(), request.getServicePort())) {
				service.getOutputStream().write(request.getMessage());
				// readAllBytes returns only at end of stream, so the response is complete once the
				// service closes the connection. The remote handler asks for that by sending
				// Connection: close.
				response = service.getInputStream().readAllBytes();
			}
			// The reply retraces the reversed source path of the request, to the reply port that
			// the requester bound and put in the message.
			E2EComm.sendUnicast(UpnpProxyEntrypoint.reverse(gp.getSource()), request.getMasterId(), request.getMasterPort(),
					E2EComm.TCP, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the handler; a later alive of its service starts a new one.
	 */
	void deactivate() {
		active = false;
		// remove(key, value) drops the entry only while it still maps to this handler, so a newer
		// handler registered for the same uuid stays.
		UpnpProxyEntrypoint.upnpSoapLocalServiceHandlers.remove(uuid, this);
		try {
			masterSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
