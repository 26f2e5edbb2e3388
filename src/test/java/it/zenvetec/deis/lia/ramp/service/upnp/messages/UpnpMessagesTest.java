/*
 * Checks two rules of the message classes. UpnpUnicastMessage refuses a service port of 0 or
 * below. UpnpAvGetMessage equality and hashCode ignore the third argument and the body, but not
 * the service port.
 */
package it.zenvetec.deis.lia.ramp.service.upnp.messages;

import static org.junit.Assert.*;

import org.junit.Test;

public class UpnpMessagesTest {

	@Test
	public void unicastMessageRefusesServicePortOfZeroOrBelow() throws Exception {
		for (int port : new int[] { 0, -1 }) {
			try {
				// The third argument is the service port, as getServicePort below shows.
				new UpnpUnicastMessage(1, "10.0.0.2", port, "10.0.0.1", 5000, "uuid", new byte[0]);
				fail("servicePort " + port + " accepted");
			} catch (Exception expected) {
			}
		}
		// 1 is the lowest service port accepted, and a 0 as the fifth argument does not throw.
		assertEquals(1, new UpnpUnicastMessage(1, "10.0.0.2", 1, "10.0.0.1", 0, "uuid", new byte[0]).getServicePort());
	}

	@Test
	public void avGetMessageEqualityIgnoresMasterPortAndBody() {
		UpnpAvGetMessage a = new UpnpAvGetMessage(1, "10.0.0.1", 5000, "10.0.0.2", 80, "GET / HTTP/1.1", new byte[] { 1 });
		UpnpAvGetMessage b = new UpnpAvGetMessage(1, "10.0.0.1", 6000, "10.0.0.2", 80, "GET / HTTP/1.1", new byte[] { 2 });
		// a and b differ only in their third argument and body, yet are equal with equal hashes.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// Service port 81 instead of 80 makes the messages unequal.
		assertNotEquals(a, new UpnpAvGetMessage(1, "10.0.0.1", 5000, "10.0.0.2", 81, "GET / HTTP/1.1", new byte[] { 1 }));
	}
}
