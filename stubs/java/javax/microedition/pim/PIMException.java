/* Stand-in for the JSR-75 PIM API, which MicroEmulator 2.0.4 lacks (members the client calls only). */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
