// Stand-in for the host's API (not in this repo): the list type the host's XML reader makes for stored lists.
package branobex.tools.xml;

import java.util.ArrayList;
import java.util.Collection;

public class PersistentArrayList<E> extends ArrayList<E> {

    public PersistentArrayList() {
        super();
    }

    public PersistentArrayList(Collection<? extends E> c) {
        super(c);
    }
}
