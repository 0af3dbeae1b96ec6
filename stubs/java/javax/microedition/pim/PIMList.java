/* Stand-in for the JSR-75 PIM API, which MicroEmulator 2.0.4 lacks (members the client calls only). */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;

    int[] getSupportedAttributes(int field);

    String getAttributeLabel(int attribute);

    void close() throws PIMException;
}
