/* Stand-in for the MMAPI VideoControl, which MicroEmulator 2.0.4 lacks: the client only holds it as a type. */
package javax.microedition.media.control;

public interface VideoControl extends javax.microedition.media.Control {
}
