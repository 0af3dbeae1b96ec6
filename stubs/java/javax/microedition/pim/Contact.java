/* Stand-in for the JSR-75 PIM API, which MicroEmulator 2.0.4 lacks (members the client calls only). */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int TEL = 115;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;
}
