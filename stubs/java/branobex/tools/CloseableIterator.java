// Stand-in for the host's API (not in this repo): an iterator that holds resources until closed.
package branobex.tools;

import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E> {

    void close();
}
