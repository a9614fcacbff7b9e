package eldevan.connector;
import java.util.Iterator;
import java.util.Map;

import eldevan.AbstractConnector;

public class Webex extends AbstractConnector {

    private Iterator<Map<String, Object>> it;

    // Walks the current page and fetches the next page once it runs out.
    private class PagingIterator implements Iterator<Map<String, Object>> {
        private Iterator<Map<String, Object>> itc;
        Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> it1) {
            itc = Webex.this.it;
        }

        @Override
        public boolean hasNext() {
            if (!Webex.this.it.hasNext()) {
                // Replaces the shared outer field, so all users move to the new page; an empty
                // fetched page makes this return false.
                Webex.this.it = Webex.this.IterateNextPage(null);
                boolean hasNext = Webex.this.it.hasNext();
                return hasNext;
            }
            return Webex.this.it.hasNext();
        }

        @Override
        public Map<String, Object> next() {
            // Never fetches a page itself; call hasNext() first at a page end.
            obj = Webex.this.it.next();
            // Entries are dropped from the page once they have been handed out.
            if (obj != null) {
                // Must follow next(), which marks the entry to remove.
                remove();
            }
            return obj;
        }

        @Override
        public void remove() {
            Webex.this.it.remove();
        }
    }
}
