/*
 * A static registry of message codes and Handler references that screens and services use to reach
 * each other. Each screen identifier constant pairs with a static Handler field, and getHandler
 * maps the identifier to that field. It returns null for an unknown identifier or for a field that
 * was never assigned. Nothing here assigns the handlers, so a handler is available only after
 * other code sets its field. The fields are neither volatile nor synchronized.
 */
package tw.gov.prisalin.callservice;

import android.os.Handler;

public class EventHandler{
    /**
     * Radio message codes start at 44000 and playback codes at 45000, well apart from the
     * 1001–1009 screen identifiers below.
     */
    public static final int MSG_RADIO = 44000;
    public static final int MSG_RADIO_META = 44001;
    public static final int MSG_PAUSE = 45000;
    public static final int MSG_PLAY = 45001;
    public static final int MSG_VOLUMN = 45002;
    public static final int MSG_PAUSE_CALLBACK = 45003;
    public static final int MSG_PAUSE_ASYN = 45004;

    public static final int taxiSearchActivity = 1001;
    public static Handler taxiSearchActivityHandler;

    public static final int escapeSearchActivity = 1002;
    public static Handler escapeSearchActivityHandler;

    public static final int reportSearchActivity = 1003;
    public static Handler reportSearchActivityHandler;

    public static final int lostVehSearchActivity = 1004;
    public static Handler lostVehSearchActivityHandler;

    public static final int lostManSearchActivity = 1005;
    public static Handler lostManSearchActivityHandler;

    public static final int trafficSearchActivity = 1006;
    public static Handler trafficSearchActivityHandler;

    public static final int radioStreamsActivity = 1007;
    public static Handler radioStreamsActivityHandler;

    public static final int mainActivity = 1008;
    public static Handler mainActivityHandler;

    public static final int policeServiceLocationActivity = 1009;
    public static Handler policeServiceLocationHandler;

    public static String soapEncodeService = "SOAPENCODEREQ";
    public static String xmlParseService = "XMLPARSEREQ";
    public static String asynSOAPWSService = "SOAPASYNWSREQ";
    public static String locateService = "LOCATEREQ";
    public static String asynGoogleAddressService = "ASYNGOOGLEADDRESSREQ";
    public static String outgoingCallReceiverService = "OUTCALLREQ";
    /**
     * radioHandler has no identifier and cannot be reached through getHandler; callers read the
     * field directly.
     */
    public static Handler radioHandler;

    /**
     * For example, getHandler(1008) returns mainActivityHandler, while getHandler(1010) or
     * getHandler(44000) falls through to null.
     */
    public static Handler getHandler(int which){
        switch(which){
            case taxiSearchActivity:
                return  taxiSearchActivityHandler;
            case escapeSearchActivity:
                return  escapeSearchActivityHandler;
            case reportSearchActivity:
                return  reportSearchActivityHandler;
            case lostVehSearchActivity:
                return  lostVehSearchActivityHandler;
            case lostManSearchActivity:
                return  lostManSearchActivityHandler;
            case trafficSearchActivity:
                return  trafficSearchActivityHandler;
            case radioStreamsActivity:
                return  radioStreamsActivityHandler;
            case mainActivity:
                return  mainActivityHandler;
            // This is the one pairing whose Handler field name drops the Activity suffix.
            case policeServiceLocationActivity:
                return  policeServiceLocationHandler;
        }
        return null;
    }

}
