package it.zenvetec.deis.lia.ramp.android;

/**
 * Wrapper class holding all resources accessed in the application.
 * Resources are defined in the res/* XMLs.
 */
public final class R {

    public static final class attr {
    }

    public static final class drawable {
        // Icon of application.
        public static final int icon              = 0x7f020000;

        // Logotype of RAMP.
        public static final int ramp_logo         = 0x7f020001;
    }

    public static final class id {
        public static final int TableLayout01 = 0x7f07002d;
        public static final int TableLayout02 = 0x7f070031;
        public static final int TableLayout03 = 0x7f070036;
        public static final int TableRow01 = 0x7f07002e;
        public static final int TableRow02 = 0x7f070032;
        public static final int TableRow03 = 0x7f070037;
        public static final int TableRow04 = 0x7f07003a;
        public static final int VideoView = 0x7f07000c;
        public static final int backToManager = 0x7f07000d;
        public static final int buildTime = 0x7f07003d;
        public static final int chatText = 0x7f07001e;
        public static final int clientSpinner = 0x7f070039;
        public static final int discoverServices = 0x7f070002;
        public static final int fileSharingServiceActive = 0x7f07001b;
        public static final int foundServices = 0x7f070006;
        public static final int getLocalFileList = 0x7f070017;
        public static final int getRemoteFile = 0x7f070014;
        public static final int getRemoteFileList = 0x7f070013;
        public static final int getStream = 0x7f070009;
        public static final int getStreamList = 0x7f070008;
        public static final int goToClient = 0x7f070038;
        public static final int goToService = 0x7f07003b;
        public static final int ip_ern = 0x7f070026;
        public static final int ip_text = 0x7f070028;
        public static final int layout = 0x7f070000;
        public static final int listContactChat = 0x7f070011;
        public static final int localFilesSpinner = 0x7f070019;
        public static final int localFilesText = 0x7f07001a;
        public static final int menuBack = 0x7f07003e;
        public static final int menuExit = 0x7f07003f;
        public static final int menuInvite = 0x7f070040;
        public static final int message = 0x7f07001d;
        public static final int neighborsArea = 0x7f070030;
        public static final int newNodeId = 0x7f070034;
        public static final int nodeId = 0x7f070035;
        public static final int password_text = 0x7f070024;
        public static final int rampActive = 0x7f07002a;
        public static final int refreshNeighbors = 0x7f07002f;
        public static final int relativeLayout = 0x7f07000e;
        public static final int remoteFilesSpinner = 0x7f070015;
        public static final int remoteFilesText = 0x7f070016;
        public static final int remoteServices = 0x7f070007;
        public static final int remoteStreamsSpinner = 0x7f07000a;
        public static final int remoteStreamsText = 0x7f07000b;
        public static final int securityActive = 0x7f07002c;
        public static final int sendButton = 0x7f07001f;
        public static final int sendLocalFile = 0x7f070018;
        public static final int serviceAmount = 0x7f070005;
        public static final int serviceSpinner = 0x7f07003c;
        public static final int setNodeId = 0x7f070033;
        public static final int startButton = 0x7f070012;
        public static final int statusSpinner = 0x7f07000f;
        public static final int text = 0x7f070020;
        public static final int textContact = 0x7f070010;
        public static final int timeout = 0x7f070004;
        public static final int title = 0x7f070001;
        public static final int ttl = 0x7f070003;
        public static final int txt_ern = 0x7f070027;
        public static final int txt_ip = 0x7f070029;
        public static final int txt_password = 0x7f070025;
        public static final int txt_username = 0x7f070023;
        public static final int uPnPActive = 0x7f07002b;
        public static final int username_text = 0x7f070022;
        public static final int welcome_text = 0x7f070021;
        public static final int widget29 = 0x7f07001c;
    }

    public static final class layout {
        public static final int broadcast_client      = 0x7f030000;

        public static final int chat_client           = 0x7f030001;
        public static final int chat_service          = 0x7f030002;

        // File sharing client view.
        public static final int file_sharing_client   = 0x7f030003;

        // File sharing service view.
        public static final int file_sharing_service  = 0x7f030004;

        public static final int main_chat_client      = 0x7f030005;

        public static final int ramp_internet_node    = 0x7f030006;

        public static final int ramp_manager          = 0x7f030007;
    }

    public static final class menu {

        public static final int menu                  = 0x7f060000;
        public static final int menuchat              = 0x7f060001;
        public static final int menuchatclient        = 0x7f060002;
    }

    public static final class string {
        // Name of application.
        public static final int app_name      = 0x7f050000;

    }

    public static final class array {
        /**
         * Contacts array.
         */
        public static final int contacts        = 0x7f040000;

        /**
         * Stati array.
         */
        public static final int stati           = 0x7f040001;

    }
}
