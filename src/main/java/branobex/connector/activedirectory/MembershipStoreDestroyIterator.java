/*
 * Wraps an iterator of resource objects, passing hasNext and next straight through, and destroys
 * the forest utility's membership store when closed. The store lives as long as the iteration, so
 * callers close this wrapper once iteration ends.
 */
package branobex.connector.activedirectory;

import connector.common.logging.ConnectorLogger;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;

public class MembershipStoreDestroyIterator implements CloseableIterator<ResourceObject> {

    /**
     * The wrapped source; every read and the first step of close go to it.
     */
    private CloseableIterator<ResourceObject> _it;

    private ForestUtil _forestUtil;

    private ConnectorLogger _log;

    public MembershipStoreDestroyIterator(CloseableIterator<ResourceObject> it, ForestUtil forestUtil) {
        _log = ConnectorLogger.getLogger(MembershipStoreDestroyIterator.class);
        _it = it;
        _forestUtil = forestUtil;
    }

    @Override
    public boolean hasNext() {
        return _it.hasNext();
    }

    @Override
    public ResourceObject next() {
        return _it.next();
    }

    @Override
    public void close() {
        // Closes the wrapped iterator before destroying the store. A ConnectorException is logged
        // and not rethrown; the store is destroyed even if closing the iterator fails.
        try {
            try {
                _it.close();
            }
            finally {
                // Sitting in finally, this runs whatever the inner close throws; exceptions of any
                // type other than ConnectorException still reach the caller.
                _forestUtil.destroyMembershipStore();
            }
        }
        catch(ConnectorException connException) {
            _log.error(() -> "Failed to close iterator. Reason : ", connException);
        }
    }
}
