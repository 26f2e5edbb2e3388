/*
 * Generates a throwaway RSA keystore with the JDK's keytool, starts ErnGlobalManager with it, and
 * builds a TLS client that trusts that key. Each test writes one serialized object over TLS to
 * port 35333, as a RIN would, and then reads the manager's ERN table. The ERN lab is restored from
 * a backup line, and RINs name it by "lab".hashCode(). Under the same user, a RIN with another
 * last argument is turned away while one repeating "h1" joins. The last test shows that deactivate
 * drops the singleton and a new getInstance with the keystore brings it back.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import it.zenvetec.deis.lia.ramp.core.Intruder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ErnGlobalManagerTest
{
    /**
     * Serves as both store and key password for the generated keystore, and opens it again for the
     * client.
     */
    private static final String PASSWORD = "changeit";
    private static String keystore;
    private static SSLContext client;

    @BeforeClass
    public static void startManager() throws Exception
    {
        File dir = Files.createTempDirectory("ern").toFile();
        keystore = new File(dir, "ern.jks").getPath();
        // keytool from the running JDK creates a self-signed key pair for CN=localhost. inheritIO
        // puts its output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ern",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", keystore,
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        // Exit code 0 means the keystore file was written.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keystore), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The trust managers come from the same store, so the client accepts the manager's
        // self-signed certificate.
        tmf.init(ks);
        client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // Registers the ERN lab, which the tests join by "lab".hashCode().
        ErnGlobalManager.getInstance(PASSWORD, keystore).addNewErnFromBackup("lab;1;1024;60");
    }

    @AfterClass
    public static void stopManager()
    {
        ErnGlobalManager.deactivate();
    }

    /** Writes the message as a RIN does and waits until the manager has handled it and closed the connection. */
    private static void send(Object message) throws Exception
    {
        try(SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", 35333)) {
            socket.setSoTimeout(2000);
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            oos.writeObject(message);
            oos.flush();
            try {
                // Blocks until the manager closes the connection, so the assertions run after the
                // message was handled. It waits at most the 2 s socket timeout.
                socket.getInputStream().read();
            } catch(SocketTimeoutException e) {
                // left open: the message was refused
            }
        }
    }

    private static ExtendedRampNetwork lab()
    {
        return ErnGlobalManager.getInstance().getErn("lab");
    }

    @Test
    public void rinJoinsTheErnItNames() throws Exception
    {
        send(new SecurityMessages.RinConnectionMessage("lab".hashCode(), "rin-a", 11, 4000, "anna", "h1"));
        ExtendedRampNetwork.Rin rin = lab().getRinList().get("rin-a");
        // The RIN is stored under its name with the id and port from the message, and with the
        // address it connected from.
        assertEquals(11, rin.internetIdInt());
        assertEquals("127.0.0.1", rin.address().getHostAddress());
        assertEquals(4000, rin.port());

        send(new SecurityMessages.RinConnectionMessage("lab".hashCode(), "rin-b", 12, 4001, "anna", "other"));
        // Same user "anna" with a different last argument is not added.
        assertFalse(lab().getRinList().containsKey("rin-b"));
        send(new SecurityMessages.RinConnectionMessage("lab".hashCode(), "rin-c", 13, 4002, "anna", "h1"));
        assertTrue(lab().getRinList().containsKey("rin-c"));
    }

    @Test
    public void unknownErnConnectsNothing() throws Exception
    {
        // No ERN has this hash, so no table gains rin-x.
        send(new SecurityMessages.RinConnectionMessage("nowhere".hashCode(), "rin-x", 21, 4000, "bob", "h"));
        for(ExtendedRampNetwork ern : ErnGlobalManager.getInstance().getErnList()) {
            assertFalse(ern.getRinList().containsKey("rin-x"));
        }
    }

    @Test
    public void classOfAnotherPackageIsRejectedBeforeItIsBuilt() throws Exception
    {
        send(new Intruder());
        // built stays false only if the stream is refused before Intruder.readObject runs.
        assertFalse(Intruder.built);
    }

    @Test
    public void restartsAfterDeactivate() throws Exception
    {
        ErnGlobalManager.deactivate();
        // After deactivate, the no-argument getInstance returns null until the manager is started
        // again with the keystore.
        assertNull(ErnGlobalManager.getInstance());
        ErnGlobalManager.getInstance(PASSWORD, keystore).addNewErnFromBackup("lab;1;1024;60");
        send(new SecurityMessages.RinConnectionMessage("lab".hashCode(), "rin-r", 31, 4000, "carl", "h"));
        assertTrue(lab().getRinList().containsKey("rin-r"));
    }
}
