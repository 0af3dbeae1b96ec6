/* Stand-in for the JSR-75 PIM API, which MicroEmulator 2.0.4 lacks (members the client calls only). */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
