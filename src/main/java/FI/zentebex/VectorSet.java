/*
 * Provides set operations on a Vector; each one changes this vector in place and returns it.
 */
package FI.zentebex;

import java.util.Iterator;
import java.util.Vector;

public class VectorSet<E> extends Vector<E>
{
  static final long serialVersionUID = 0;
  
  public VectorSet union(VectorSet<E> that)
  {
    for(Object e: that)
      if(!contains(e))
        addElement((E)e);
    
    return this;
  }
  
  public VectorSet exclusiveUnion(VectorSet<E> that)
  {
    // Shared elements are removed and the others are added, so {1, 2} with {2, 3} becomes {1, 3};
    // remove drops only the first match.
    for(Object e: that)
      if(!remove(e))
        addElement((E)e);

    return this;
  }
  
  public VectorSet intersection(VectorSet<Object> that)
  {
    for(Iterator i = iterator(); i.hasNext();)
      if(!that.contains(i.next()))
        i.remove();
    
    return this;
  }
  
  public VectorSet difference(VectorSet<Object> that)
  {
    for(Iterator i = iterator(); i.hasNext();)
      if(that.contains(i.next()))
        i.remove();
    
    return this;
  }
}
