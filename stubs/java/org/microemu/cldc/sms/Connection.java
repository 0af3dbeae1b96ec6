/*
 * Stand-in: the "sms:" connection handler that MicroEmulator 2.0.4 lacks. ConnectorImpl loads
 * org.microemu.cldc.<scheme>.Connection from the JVM classpath; this one opens an SmsConnection.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return new SmsConnection(name);
    }
}
