package eldevan.connector.slack;

import connector.common.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterates over the Slack channels for channel aggregation, one page at a time. Each page comes
 * from the connector's readAllChannels, which leaves the cursor of the next page on the connector.
 * A new page is read only when the current one is used up, and the iteration ends when the
 * cursor comes back empty.
 */
public class SlackChannelIterator implements Iterator<Map<String, Object>> {

    private final SlackConnector connector;

    /** The channels of the current page; null until the first page is read. */
    private Iterator<Map<String, Object>> page;

    public SlackChannelIterator(final SlackConnector connector) {
        this.connector = connector;
    }

    @Override
    public boolean hasNext() {
        // An empty page with a further cursor is passed over.
        while (page == null || !page.hasNext()) {
            if (page != null && Util.isEmpty(connector.getCursor())) {
                return false;
            }
            page = connector.readAllChannels().iterator();
        }
        return true;
    }

    @Override
    public Map<String, Object> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return page.next();
    }
}
