/*
 * Per-index queries: whether an entry is available and whether something is pending there.
 */
package unnamed;

public interface IndexPredicate
{
  public abstract boolean isAvailable(int index);

  public abstract boolean hasPendingAt(int index);
}
