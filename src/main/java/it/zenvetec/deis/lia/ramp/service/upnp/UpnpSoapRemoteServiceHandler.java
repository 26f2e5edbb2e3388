/*
 * Accepts HTTP connections from control points on localServerSocket, one thread each, and rebuilds
 * each request line by line. It records Content-Length, drops any Connection header, adds
 * Connection: close, and appends the body. The request travels wrapped in a UpnpAvGetMessage along
 * the reversed source path to masterPort of remoteNodeId, together with a freshly bound reply
 * port. The handler waits up to 30 s for the single reply and writes its payload unchanged to the
 * control point. deactivate ends the accept loop by closing the server socket.
 */
package it.zenvetec.deis.lia.ramp.service.upnp;

import it.zenvetec.deis.lia.ramp.core.e2e.BoundReceiveSocket;
import it.zenvetec.deis.lia.ramp.core.e2e.E2EComm;
import it.zenvetec.deis.lia.ramp.core.internode.Dispatcher;
import it.zenvetec.deis.lia.ramp.service.upnp.messages.UpnpAvGetMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands, on localServerSocket, for the remote UPnP service uuid at serviceAddress:servicePort:
 * each HTTP request of a control point goes, as a UpnpAvGetMessage, to masterPort of the node
 * remoteNodeId back along source, and the response that comes back is written to the control point.
 */
class UpnpSoapRemoteServiceHandler extends Thread {

	private String serviceAddress;
	private int servicePort;
	private String uuid;
	private String anInterface;
	private int remoteNodeId;
	private int masterPort;
	private String[] path;
	private ServerSocket localServerSocket;
	private boolean active = true;

	UpnpSoapRemoteServiceHandler(String serviceAddress, int servicePort, String uuid, String anInterface, int remoteNodeId,
			int masterPort, String[] source, ServerSocket localServerSocket) {
		this.serviceAddress = serviceAddress;
		this.servicePort = servicePort;
		this.uuid = uuid;
		this.anInterface = anInterface;
		this.remoteNodeId = remoteNodeId;
		this.masterPort = masterPort;
		// Reversed once here, so every request goes back along the path that source recorded.
		this.path = UpnpProxyEntrypoint.reverse(source);
		this.localServerSocket = localServerSocket;
	}

	String getUuid() {
		return uuid;
	}

	ServerSocket getLocalServerSocket() {
		return localServerSocket;
	}

	public void run() {
		while (active) {
			try {
				final Socket controlPoint = localServerSocket.accept();
				new Thread(() -> serve(controlPoint)).start();
			} catch (IOException e) {
				if (active) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("UpnpSoapRemoteServiceHandler.run: STOP for " + uuid);
	}

	private void serve(Socket controlPoint) {
		try (controlPoint) {
			InputStream in = new BufferedInputStream(controlPoint.getInputStream());
			String firstLine = readLine(in);
			// readLine gives an empty string both for a blank line and at end of stream, so a
			// connection that sends nothing is closed without forwarding anything.
			if (firstLine.isEmpty()) {
				return;
			}
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			int contentLength = 0;
			// The first line is written too. The loop ends at the blank line that closes the
			// header, or at end of stream.
			for (String line = firstLine; !line.isEmpty(); line = readLine(in)) {
				if (UpnpProxyEntrypoint.startsWithIgnoreCase(line, "Content-Length:")) {
					// 15 is the length of "Content-Length:", so "Content-Length: 42" gives 42. A
					// value that is not a number throws, and the connection is closed with no
					// answer.
					contentLength = Integer.parseInt(line.substring(15).trim());
				}
				if (!UpnpProxyEntrypoint.startsWithIgnoreCase(line, "Connection:")) {
					request.write((line + "\r\n").getBytes());
				}
			}
			// the service then ends its response by closing the connection
			request.write("Connection: close\r\n\r\n".getBytes());
			// Reads up to contentLength body bytes, fewer if the stream ends first. Without a
			// Content-Length header no body is read.
			request.write(in.readNBytes(contentLength));
			// Bound before sending, so the reply port is listening before the request can be
			// answered.
			BoundReceiveSocket replySocket = E2EComm.bindPreReceive(0, E2EComm.TCP, null, 1);
			try {
				UpnpAvGetMessage message = new UpnpAvGetMessage(Dispatcher.getLocalId(), anInterface, replySocket.getLocalPort(),
						serviceAddress, servicePort, firstLine, request.toByteArray());
				E2EComm.sendUnicast(path, remoteNodeId, masterPort, E2EComm.TCP, E2EComm.serialize(message));
				// Waits at most 30000 ms. On a timeout or failure the exception is printed, and
				// the control point's connection is closed with nothing written.
				controlPoint.getOutputStream().write(E2EComm.receive(replySocket, 30000).getBytePayload());
			} finally {
				// In finally so the reply port is freed on timeout or send failure too.
				replySocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		// Reads one byte at a time, skipping CR and stopping at LF or end of stream. Each byte
		// becomes one char, so only single-byte header text reads intact.
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/**
	 * Stops the handler; a later alive of its service starts a new one.
	 */
	void deactivate() {
		active = false;
		// Same rule as in the local handler: the map entry is removed only while it still points
		// to this handler.
		UpnpProxyEntrypoint.upnpSoapRemoteServiceHandlers.remove(uuid, this);
		try {
			localServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
