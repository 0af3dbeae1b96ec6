package unnamed;

/**
 * Interface for controls that move between items.
 *
 */
public interface CarouselControl extends IndexPredicate {
  
    public boolean hasNext();
  
    public boolean hasPrevious();
   
    public void movePrevious();
    
    public void moveNext();
    
    public boolean isCurrent();
}
