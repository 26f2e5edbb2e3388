/*
 * Groups the message types as static nested Serializable classes. RinConnectionMessage is filled
 * in by its constructor only; its private fields have no setters, so after that they change only
 * through deserialization.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

import java.io.Serializable;

/**
 * The messages that RINs send to the ErnGlobalManager. Their fields are primitives and Strings only,
 * the classes that ErnGlobalManager accepts when it reads them.
 */
public class SecurityMessages
{
    /**
     * Carries every argument of ExtendedRampNetwork.connectNewRin except the address. Its int
     * ernId is compared with the value that getErnNameInt derives from the ERN name.
     */
    public static class RinConnectionMessage implements Serializable
    {
        /**
         * Sender and reader must use the same value here, or deserialization fails with
         * InvalidClassException.
         */
        private static final long serialVersionUID = 1L;

        private int ernId;
        private String internetIdString;
        private int internetIdInt;
        private int port;
        private String username;
        private String passwordHash;

        public RinConnectionMessage(int ernId, String internetIdString, int internetIdInt, int port, String username, String passwordHash)
        {
            this.ernId = ernId;
            this.internetIdString = internetIdString;
            this.internetIdInt = internetIdInt;
            this.port = port;
            this.username = username;
            this.passwordHash = passwordHash;
        }

        public int getErnId()
        {
            return ernId;
        }

        public String getInternetIdString()
        {
            return internetIdString;
        }

        public int getInternetIdInt()
        {
            return internetIdInt;
        }

        public int getPort()
        {
            return port;
        }

        public String getUsername()
        {
            return username;
        }

        public String getPasswordHash()
        {
            return passwordHash;
        }

        /**
         * The password hash is left out.
         */
        @Override
        public String toString()
        {
            return "RinConnectionMessage [ernId=" + ernId + ", internetIdString=" + internetIdString + ", internetIdInt=" + internetIdInt
                    + ", port=" + port + ", username=" + username + "]";
        }
    }
}
