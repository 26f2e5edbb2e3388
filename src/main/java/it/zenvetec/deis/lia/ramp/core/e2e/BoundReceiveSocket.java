package it.zenvetec.deis.lia.ramp.core.e2e;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

/**
 * A socket that E2EComm.bindPreReceive bound, on which E2EComm.receive reads packets: a
 * ServerSocket for TCP or a DatagramSocket for UDP.
 */
public class BoundReceiveSocket {

	private ServerSocket serverSocket;
	private DatagramSocket datagramSocket;

	BoundReceiveSocket(ServerSocket serverSocket, DatagramSocket datagramSocket) {
		this.serverSocket = serverSocket;
		this.datagramSocket = datagramSocket;
	}

	public int getLocalPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : datagramSocket.getLocalPort();
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public DatagramSocket getDatagramSocket() {
		return datagramSocket;
	}

	/**
	 * Closes the socket; the Dispatcher then delivers nothing more to it.
	 */
	public void close() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
		} else {
			datagramSocket.close();
		}
	}
}
