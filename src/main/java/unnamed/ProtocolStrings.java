/*
 * Holds protocol constants: XML fragment arrays plus a parser buffer size read from configuration.
 * In each array, consecutive entries open and close elements around a gap, so values placed
 * between them complete the markup.
 */
package unnamed;

public final class ProtocolStrings {
    public static String protocolTag = "12";
    /**
     * Read once when the class initializes, from "parserSizeInKB" with a default of 15. The field
     * is public and not final, so other code can reassign it.
     */
    public static int parserBufferSize = ConfigManager.getInstance().getInt("parserSizeInKB", 15);
    /**
     * Entry 0 ends inside SessionID, entry 1 inside TransactionID, and entry 2 opens
     * TransactionContent; entry 3 closes everything. The session id, transaction id and body go
     * between them in that order.
     */
    public static final String[] wrapTags = {
            "<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"><Session><SessionDescriptor><SessionType>Inband</SessionType><SessionID>", 
            "</SessionID></SessionDescriptor><Transaction><TransactionDescriptor><TransactionMode>Request</TransactionMode><TransactionID>",
            "</TransactionID></TransactionDescriptor><TransactionContent xmlns=\"http://www.openmobilealliance.org/DTD/WVTRC1.2\">",
            "</TransactionContent></Transaction></Session></WV-CSP-Message>"
        };

    /**
     * Entries 1 and 2 wrap a presence value, entries 3 and 4 wrap a vCard, and entry 0 opens the
     * request.
     */
    public static final String[] vcardTags = {
            "<UpdatePresence-Request><PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WVPA1.2\">",
            "<Alias><Qualifier>T</Qualifier><PresenceValue>", 
            "</PresenceValue></Alias>",
            "<ContactInfo><ContainedvCard>",
            "</ContainedvCard></ContactInfo></PresenceSubList></UpdatePresence-Request>"
        };

    /**
     * The user id goes between entry 0 and entry 1.
     */
    public static final String[] envelopeTags = {
            "<GetPresence-Request><User><UserID>",
            "</UserID></User><PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WV-PA1.2\"><ContactInfo/><Alias/><StatusContent/></PresenceSubList></GetPresence-Request>"
    };

    public static char separatorChar = '\2';
    
    private ProtocolStrings() {
    }
}
