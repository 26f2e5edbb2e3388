/*
 * Robolectric tests of DBChatAdapter, each run against a freshly opened app database. Opening
 * creates ChatDB seeded with four statuses and four nodes. The insert, update and delete methods
 * report through their return values whether a row was touched.
 */
package it.zenvetec.deis.lia.ramp.DB;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBChatAdapterTest {

	private DBChatAdapter db;

	@Before
	public void open() {
		// open() returns the adapter itself, which is kept so @After can close it.
		db = new DBChatAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void openSeedsStatusesAndNodes() {
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("ChatDB").exists());
		assertArrayEquals(new String[] { "ONLINE", "OFFLINE", "AWAY", "..." }, db.getAllMyStatusArray());
		assertArrayEquals(new String[] { "PcFisso:OFFLINE", "vm:OFFLINE", "VmFisso:OFFLINE", "ospite:OFFLINE" },
				db.getAllNodeStatusArray());
		assertArrayEquals(new String[] { "PcFisso", "vm", "VmFisso", "ospite" }, db.getAllNodeArray());
	}

	@Test
	public void myStatusIsInsertedUpdatedAndDeletedByRowId() {
		long id = db.insertMyStatus("BUSY");
		// Four seeded statuses come first, so the new row gets id 5 and array index 4.
		assertEquals(5, id);
		assertTrue(db.updateMyStatus(id, "AT LUNCH"));
		assertEquals("AT LUNCH", db.getAllMyStatusArray()[4]);
		// No row has id 99, so the update touches nothing and returns false.
		assertFalse(db.updateMyStatus(99, "X"));
		assertTrue(db.deleteMyStatus(id));
		assertFalse(db.deleteMyStatus(id));
		assertEquals(4, db.getAllMyStatusArray().length);
	}

	@Test
	public void nodeIsInsertedUpdatedByDigitsAndDeleted() {
		// The node is inserted by the name "7". Update then addresses it as the number 7, and the
		// status list shows it as "7:AWAY".
		db.insertNewNode("7", "ONLINE");
		assertTrue(db.updateNodeStatus(7, "AWAY"));
		assertTrue(Arrays.asList(db.getAllNodeStatusArray()).contains("7:AWAY"));
		assertFalse(db.updateNodeStatus(8, "AWAY"));
		assertTrue(db.deleteNode("7"));
		assertFalse(db.deleteNode("7"));
		// Once "7" is deleted, the node list is exactly the four seeded names again.
		assertArrayEquals(new String[] { "PcFisso", "vm", "VmFisso", "ospite" }, db.getAllNodeArray());
	}
}
