package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Requires that an object can be written to and from an IO stream.
 */
public interface Storable {

    /**
     * Identify the label associated with this storable.
     * 
     * @return The storables name
     */
    public abstract String getName();
    
    /**
     * Companion to getName, describing this storable.
     */
    public abstract String getDescription();

    /**
     * Must set the appropriate values such as to reset the
     * object <i>as if</i> it were newly constructed.
     */
    public abstract void reset();

    /**
     * Read the value for the object from the indicated
     * <tt>DataInputStream</tt>.
     * @param dis A <tt>DataInputStream</tt> to read from
     * @exception IOException If an error occurred in reading
     * from the stream or a value could not be interpreted
     * @see #writeTo(DataOutputStream)
     */
    public abstract void readFrom(DataInputStream dis) throws IOException;

    /**
     * Read the value for the object from the indicated
     * <tt>DataInputStream</tt> if the value is available
     * in the stream.
     * @param dis A <tt>DataInputStream</tt> to read from
     * @return True <i>if and only if</i> a value was available
     * and was thus read.
     * @exception IOException If an error occurred in reading
     * from the stream or a value could not be interpreted
     * @see #writeTo(DataOutputStream)
     */
    public abstract boolean readIfPresent(DataInputStream dis) throws IOException;

    /**
     * Write the value of the storable to the indicated data
     * stream.
     * @param dos A <tt>DataOutputStream</tt> to write to
     * @exception IOException If an error occurred in writing
     * to the stream
     * @see #readFrom(DataInputStream)
     * @see #readIfPresent(DataInputStream)
     */
    public abstract void writeTo(DataOutputStream dos) throws IOException;
}
