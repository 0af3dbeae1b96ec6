/* Stand-in for a handset maker's virtual-keypad API, which the emulator lacks (members the client calls only). */
package com.lge.virtualkeypad;

public interface VirtualKeypadListener {
    void virtualKeypadCompleted(String text);
}
