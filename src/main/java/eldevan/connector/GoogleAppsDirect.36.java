package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;

public class GoogleAppsDirect extends AbstractConnector
{
    /**
     * A Callable to make calls to Group Members api
     */
    private class GroupMembershipLoader implements Callable<Map<String, Object>> {

        private Map<String, Object> groupMap;
        private String email;
        private String nativeID;
        private boolean objectPresent = true;

        public GroupMembershipLoader(Map<String, Object> groupMap) {
            this.groupMap = groupMap;
        }

        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> map = new HashMap<>();
            email = (String) groupMap.get("email");
            _logger.debug(() -> "Getting details for group email - "+email);
            nativeID = (String) groupMap.get("id");
            LoggerUtil.setNativeIdentity(nativeID);
            if (Util.isNullOrEmpty(email)) {
                throw new ConnectorException("Email is null for group");
            }
            // Group details are fetched only when the setting is "Y" (any case) and not loading
            // membership only; if that lookup fails, members are fetched instead.
            if (_groupDetails.equalsIgnoreCase("Y") && !_loadMembershipOnly) {
                try {
                    map = getGroup(email);
                    groupMap.putAll(map);
                } catch (Exception e) {
                    try {
                        if (_getMembers)
                            getMembers(email, groupMap, nativeID);
                    } catch (ObjectNotFoundException obe) {
                        // A missing group skips the member count and objectID steps below, and the
                        // map is returned as it stands.
                        objectPresent = false;
                        _logger.error(() -> "ObjectNotFoundException occurred for email - " + email, obe);
                    }
                }
            }
            if (objectPresent) {
                try {
                    String memberCount = (String) groupMap.get("directMembersCount");
                    // A count of "0" skips the members call; a missing count still calls it. A
                    // non-numeric count throws here and ends in the catch below.
                    if (_getMembers && Util.isNotNullOrEmpty(memberCount)) {
                        if (Integer.parseInt(memberCount) > 0)
                            getMembers(email, groupMap, nativeID);
                    } else if (_getMembers) getMembers(email, groupMap, nativeID);
                    // The paging iterator drops entries without "objectID", so the id must be
                    // moved under that key.
                    groupMap.remove("id");
                    groupMap.put("objectID", nativeID);
                } catch (Exception e) {
                    // A null result is skipped by the paging iterator.
                    groupMap = null;
                    _logger.error(() -> "Exception occurred for email - " + email, e);
                }
            }
            return groupMap;
        }
    }

    boolean _loadMembershipOnly;
    boolean _getMembers;
    Iterator<Map<String, Object>> it;
    private class PagingIterator implements Iterator<Map<String, Object>>
    {
        Map<String, Object> obj = null;
        public PagingIterator(Iterator<Map<String, Object>> it) {
        }

        /* (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext()
        {
            try {
                // When the current page is used up, the next page is loaded.
                if (!it.hasNext()) {
                    it = IterateNextPage(null);
                }
                boolean hasNext = it.hasNext();
                while (hasNext) {
                    LoggerUtil.unsetNativeIdentity();
                    // hasNext() advances and caches the entry; next() only returns it, so
                    // hasNext() must be called before every next().
                    obj = it.next();
                    // Each entry is removed from the underlying iterator once read.
                    remove();
                    if (obj != null) {
                        if (!Util.isNullOrEmpty((String)obj.get("objectID")))
                        {
                            LoggerUtil.setNativeIdentity((String)obj.get("objectID"));
                            return hasNext;
                        } else {
                            _logger.error(() -> "objectID is Null or Empty");
                            hasNext = it.hasNext();
                        }
                    } else {
                        hasNext = it.hasNext();
                    }
                    if (!hasNext) {
                        it = IterateNextPage(null);
                        hasNext = it.hasNext();
                    }
                }
                return hasNext;
            } catch (Exception e) {
                _logger.error(() -> "Exception occurred ", e);
            }
            throw new ConnectorException("Failed to Aggregate");
        }


        @Override
        public Map<String, Object> next()
        {
            // Returns the entry cached by the last hasNext() call.
            return obj;
        }


        @Override
        public void remove()
        {
            it.remove();
        }
    }
    private static ConnectorLogger _logger;
    private String _groupDetails;
    
}
