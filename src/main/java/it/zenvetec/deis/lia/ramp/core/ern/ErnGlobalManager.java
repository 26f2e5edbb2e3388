/*
 * Runs one TLS server that accepts connection requests and passes each one to an
 * ExtendedRampNetwork held in an in-memory set. getInstance(password, path) stores the keystore
 * settings in static fields, builds the instance (loading the keystore and binding the socket) and
 * starts the accept loop. deactivate clears the active flag, closes the socket and waits for that
 * loop to end. Each accepted socket gets its own RinConnectionThread, which reads one filtered
 * serialized message and matches it to a registered network by numeric id.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class ErnGlobalManager extends Thread
{
    /**
     * Loop flag for run; set true only by the constructor and false only by deactivate.
     */
    private static boolean active;
    /**
     * Read only by the constructor, so getInstance has to assign both before building the
     * instance.
     */
    private static String certificatePassword;
    private static String pathToSecurityCert;
    private static ErnGlobalManager ernGlobalManagerInstance = null;
    /**
     * Static so that deactivate and every RinConnectionThread reach the listening socket.
     */
    private static SSLServerSocket sslServerSocket;

    /**
     * Searched by name string in getErn and by numeric id in connection threads; duplicates follow
     * ExtendedRampNetwork's equals and hashCode.
     */
    private Set<ExtendedRampNetwork> ernList = new HashSet<>();

    private ErnGlobalManager() throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore ks = KeyStore.getInstance("JKS");

        // The same password opens the keystore file and its private keys, in both load and
        // kmf.init.
        char[] password = certificatePassword.toCharArray();
        try (FileInputStream keyStoreStream = new FileInputStream(pathToSecurityCert)) {
            ks.load(keyStoreStream, password);
        }

        kmf.init(ks, password);
        // Null trust managers and random source leave those to the defaults; only the server's own
        // key is configured.
        context.init(kmf.getKeyManagers(), null, null);

        // Backlog of 10 pending connections; a bind failure propagates out of getInstance and no
        // instance is stored.
        sslServerSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(35333, 10);
        System.out.println("ErnGlobalManager sslServerSocket.getSupportedProtocols() "+Arrays.toString(sslServerSocket.getSupportedProtocols()));
        System.out.println("ErnGlobalManager sslServerSocket.getSupportedCipherSuites "+Arrays.toString(sslServerSocket.getSupportedCipherSuites()));
        // Limits the socket to the context's defaults rather than everything the provider
        // supports, as listed by the two prints above.
        sslServerSocket.setEnabledProtocols(context.getDefaultSSLParameters().getProtocols());
        sslServerSocket.setEnabledCipherSuites(context.getDefaultSSLParameters().getCipherSuites());

        active = true;
    }

    /**
     * The arguments are used only when no instance exists; later calls ignore them until
     * deactivate clears the instance.
     */
    static synchronized ErnGlobalManager getInstance(String certificatePassword, String pathToSecurityCert) throws Exception
    {
        System.out.println("ErnGlobalManager.getInstance: pathToSecurityCert="+pathToSecurityCert);
        if(ernGlobalManagerInstance == null) {
            ErnGlobalManager.certificatePassword = certificatePassword;
            ErnGlobalManager.pathToSecurityCert = pathToSecurityCert;
            ernGlobalManagerInstance = new ErnGlobalManager();
            ernGlobalManagerInstance.start();
        }

        return ernGlobalManagerInstance;
    }

    static synchronized ErnGlobalManager getInstance()
    {
        return ernGlobalManagerInstance;
    }

    /**
     * Arguments: the path of a JKS keystore, its password, then any number of ERNs in backup format
     * (name;securityType;processedBytes;keyUpdateTime). Serves on TLS port 35333 until stopped.
     */
    public static void main(String[] args) throws Exception
    {
        if(args.length < 2) {
            System.out.println("usage: ErnGlobalManager keystore.jks password [name;securityType;processedBytes;keyUpdateTime ...]");
            return;
        }
        // args[0] is the keystore path and args[1] its password, the reverse of getInstance's
        // parameter order.
        ErnGlobalManager ernGlobalManager = getInstance(args[1], args[0]);
        for(int i = 2; i < args.length; i++) {
            ernGlobalManager.addNewErnFromBackup(args[i]);
        }
    }

    static synchronized void deactivate()
    {
        System.out.println("ErnGlobalManager.deactivate");
        if(ernGlobalManagerInstance != null) {
            try {
                // Cleared before the close, so the SocketException that close causes in accept
                // ends the loop instead of starting another accept.
                active = false;
                if(sslServerSocket != null) {
                    sslServerSocket.close();
                }
                // the port is free again once the server thread has left accept
                ernGlobalManagerInstance.join();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            // Clearing the reference lets a later getInstance build and start a fresh server.
            ernGlobalManagerInstance = null;
        }
    }

    @Override
    public void run()
    {
        System.out.println("ErnGlobalManager.run: START");
        while(active) {
            try {
                SSLSocket socket = (SSLSocket) sslServerSocket.accept();

                // One thread per client, so a slow handshake or read does not block accept.
                new RinConnectionThread(socket).start();
            } catch (SocketException se){
                // expected when the server socket is closed
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("ErnGlobalManager.run: STOP");
    }

    void addNewErn(String ernId, int securityType, int processedBytes, int keyUpdateTime)
    {
        System.out.println("ErnGlobalManager.addNewErn");
        // A positive keyUpdateTime selects the four-argument constructor; zero or negative uses
        // the three-argument one.
        if(keyUpdateTime > 0) {
            ernList.add(new ExtendedRampNetwork(ernId, securityType, processedBytes, keyUpdateTime));
        } else {
            ernList.add(new ExtendedRampNetwork(ernId, securityType, processedBytes));
        }
    }

    void addNewErnFromBackup(String backupData)
    {
        System.out.println("ErnGlobalManager.addNewErnFromBackup");
        ernList.add(new ExtendedRampNetwork(backupData));
    }

    ExtendedRampNetwork getErn(String ernId)
    {
        ExtendedRampNetwork res = null;
        Iterator<ExtendedRampNetwork> it = ernList.iterator();

        // Stops at the first network whose name string equals ernId; returns null when none
        // matches.
        while(res == null && it.hasNext()) {
            ExtendedRampNetwork ern = it.next();
            if(ern.getErnNameString().equals(ernId)) {
                res = ern;
            }
        }
        return res;
    }

    Set<ExtendedRampNetwork> getErnList()
    {
        // Returns the live set, so a caller's changes are seen by later lookups and connection
        // threads.
        return ernList;
    }

    private static boolean isAcceptedMessageClass(String className)
    {
        String name = className;
        // Judges arrays by their element type, e.g. "[[Ljava.lang.String;" becomes
        // "Ljava.lang.String;".
        while(name.startsWith("[")) {
            name = name.substring(1);
        }
        // A single letter left here is a primitive element code, such as "I" from "[I".
        if(name.length() == 1) {
            return true;
        }
        if(name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        String ownClass = ErnGlobalManager.class.getName();
        String ownPackage = ownClass.substring(0, ownClass.lastIndexOf('.') + 1);
        String langPackage = "java.lang.";
        // Only classes directly in java.lang pass: java.lang.Integer does, java.lang.reflect.Proxy
        // does not because another dot follows the prefix.
        if(name.startsWith(langPackage) && name.indexOf('.', langPackage.length()) < 0) {
            return true;
        }
        // Same rule for this class's own package; nested classes such as
        // SecurityMessages$RinConnectionMessage pass because they use '$', not '.'.
        return name.startsWith(ownPackage) && name.indexOf('.', ownPackage.length()) < 0;
    }

    private class RinConnectionThread extends Thread
    {
        private SSLSocket sslSocket;

        private RinConnectionThread(SSLSocket sslSocket)
        {
            this.sslSocket = sslSocket;
        }

        @Override
        public void run()
        {
            System.out.println("ErnGlobalManager.RinConnectionThread.run() START");
            try {
                // Copies the server socket's restricted protocols and suites onto the accepted
                // socket before its handshake.
                sslSocket.setEnabledProtocols(sslServerSocket.getEnabledProtocols());
                sslSocket.setEnabledCipherSuites(sslServerSocket.getEnabledCipherSuites());
                sslSocket.setWantClientAuth(false);
                sslSocket.setUseClientMode(false);
                // Runs the handshake up front so TLS failures reach the catch blocks before any
                // object is read.
                sslSocket.startHandshake();

                InputStream is = sslSocket.getInputStream();
                ObjectInputStream ois = new ObjectInputStream(is) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        // Every class named in the stream, including field and array types, goes
                        // through this check before it is loaded.
                        if(!isAcceptedMessageClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in RIN connection message");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // Only one object is read per connection; finally then closes the socket.
                Object mess = ois.readObject();

                System.out.println("ErnGlobalManager.RinConnectionThread.run(): message received");

                if(mess instanceof SecurityMessages.RinConnectionMessage) {
                    SecurityMessages.RinConnectionMessage connectionRequest = (SecurityMessages.RinConnectionMessage) mess;
                    int requestedErn = connectionRequest.getErnId();
                    boolean found = false;
                    boolean connected = false;
                    for(ExtendedRampNetwork ern : ernList) {
                        // Matches by numeric id, unlike getErn which compares name strings; break
                        // stops at the first match.
                        if(ern.getErnNameInt() == requestedErn) {
                            found = true;
                            // The client address comes from the socket itself, while port,
                            // internet id and credentials come from the message.
                            connected = ern.connectNewRin(connectionRequest.getInternetIdString(), connectionRequest.getInternetIdInt(),
                                    sslSocket.getInetAddress(), connectionRequest.getPort(), connectionRequest.getUsername(),
                                    connectionRequest.getPasswordHash());
                            break;
                        }
                    }
                    // found and connected let the log tell an unknown id apart from a network that
                    // refused the request.
                    if(!found) {
                        System.out.println("ErnGlobalManager.RinConnectionThread.run(): UNKNOWN ERN (probably the user provided a wrong ern name) " +
                                "connectionRequest="+connectionRequest);
                    } else if(!connected) {
                        System.out.println("ErnGlobalManager.RinConnectionThread.run(): CONNECTION FAILURE connectionRequest="+connectionRequest);
                    }
                } else {
                    System.out.println("ErnGlobalManager.RinConnectionThread.run(): unknown message mess="+mess);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Reached on every path, including rejected classes and failed handshakes.
                    sslSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("ErnGlobalManager.RinConnectionThread.run() END");
        }
    }
}
