/*
 * Declares two boolean queries keyed by index, accepts and isEnabled, for implementers to answer.
 */
package unnamed;

public interface IndexFilter
{
    boolean accepts(int index);

    boolean isEnabled(int index);
}
