/* Stand-in for the JSR-75 PIM API, which MicroEmulator 2.0.4 lacks (members the client calls only). */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    int getAttributes(int field, int index);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
