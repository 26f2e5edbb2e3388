/*
 * Keeps one ERN's settings, a table of username to password hash, and the RINs connected to it,
 * keyed by their string internet id. The settings come either from the constructor arguments or
 * from a backup line read by the String constructor. connectNewRin and getRinList are synchronized
 * on the instance, so both maps are read and changed under one lock.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * An Extended RAMP Network: the RAMP Internet Nodes (RINs) that joined it through the
 * ErnGlobalManager. Its settings are backed up as one line: name;securityType;processedBytes;keyUpdateTime
 */
public class ExtendedRampNetwork
{
    private String ernId;
    private int securityType;
    private int processedBytes;
    private int keyUpdateTime;

    // username -> password hash registered at its first connection
    private Map<String, String> userPasswordHashes = new HashMap<>();
    // internetIdString -> connected RIN
    private Map<String, Rin> rinList = new HashMap<>();

    record Rin(String internetIdString, int internetIdInt, InetAddress address, int port) {}

    public ExtendedRampNetwork(String ernId, int securityType, int processedBytes, int keyUpdateTime)
    {
        this.ernId = ernId;
        this.securityType = securityType;
        this.processedBytes = processedBytes;
        this.keyUpdateTime = keyUpdateTime;
    }

    public ExtendedRampNetwork(String ernId, int securityType, int processedBytes)
    {
        this(ernId, securityType, processedBytes, 0);
    }

    /**
     * Splits the line on ';' and reads the first four fields in order: "lab;1;1024;60" gives ernId
     * "lab", securityType 1, processedBytes 1024 and keyUpdateTime 60. Fewer than four fields
     * throws ArrayIndexOutOfBoundsException, and a field that is not a number throws
     * NumberFormatException.
     */
    public ExtendedRampNetwork(String backupData)
    {
        String[] fields = backupData.split(";");
        this.ernId = fields[0];
        this.securityType = Integer.parseInt(fields[1]);
        this.processedBytes = Integer.parseInt(fields[2]);
        this.keyUpdateTime = Integer.parseInt(fields[3]);
    }

    public String getErnNameString()
    {
        return ernId;
    }

    /**
     * The id that a RIN sends to name this ERN.
     */
    public int getErnNameInt()
    {
        return ernId.hashCode();
    }

    public synchronized boolean connectNewRin(String internetIdString, int internetIdInt, InetAddress address, int port, String username,
            String passwordHash)
    {
        // The first connection under a username registers its hash; later connections must bring
        // an equal hash, or false is returned and no RIN is added.
        String registeredHash = userPasswordHashes.putIfAbsent(username, passwordHash);
        if(registeredHash != null && !registeredHash.equals(passwordHash)) {
            System.out.println("ExtendedRampNetwork.connectNewRin: wrong password of " + username + " for ERN " + ernId);
            return false;
        }
        // A RIN whose internetIdString is already present replaces the earlier entry.
        rinList.put(internetIdString, new Rin(internetIdString, internetIdInt, address, port));
        System.out.println("ExtendedRampNetwork.connectNewRin: RIN " + internetIdString + " (" + internetIdInt + ") at "
                + address.getHostAddress() + ":" + port + " connected to ERN " + ernId);
        return true;
    }

    synchronized Map<String, Rin> getRinList()
    {
        // Returns a copy, so callers can iterate it without holding the lock while other RINs
        // connect.
        return new HashMap<>(rinList);
    }
}
