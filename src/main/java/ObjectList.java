import java.util.Vector;

/**
 * A list of entries (null allowed) on a Vector. The owner is not used.
 */
public final class ObjectList {

  private Vector items = new Vector();

  public ObjectList(Object owner) {
  }

  public void add(Object item) {
    items.addElement(item);
  }

  /** Inserts at index; add(item, 0) puts the item in front. */
  public void add(Object item, int index) {
    items.insertElementAt(item, index);
  }

  public void clear() {
    items.removeAllElements();
  }

  public int count() {
    return items.size();
  }

  public Object get(int index) {
    return items.elementAt(index);
  }
}
