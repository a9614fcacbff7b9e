package eldevan.connector.aws;

import connector.common.Util;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.LoggerUtil;
import org.apache.commons.logging.Log;

/**
 * Connector for AWS objects. The paging iterator below walks AWS objects page by page:
 * it fetches the next page, moves through the AWS accounts for IAM data, and handles
 * inline policy and organization unit aggregation.
 */
public class AWSConnectorSDK extends AbstractConnector {

    private AWSConnectorHelper _helper;
    private List<String> _awsAccountIds;
    List<String> _iamObjectTypes;
    public int _pageSize;

    private String _assumeRoleName;
    public boolean _doneWithUserInlinePolicyAggregation = false;
    public boolean _doneWithRoleInlinePolicyAggregation = false;
    public boolean _doneWithGroupInlinePolicyAggregation = false;
    private static Log log;
    /**
     * Wraps one page at a time and swaps in the next page, or the next AWS account's data, when
     * the current one runs out. Paging state lives in _helper.
     */
    private class PageIterator implements Iterator<Map<String, Object>> {

        private Iterator<Map<String, Object>> itc;

        Map<String, Object> eachObjectMap;

        public PageIterator(Iterator<Map<String, Object>> iterator) {
            this.itc = iterator;
        }

        @Override
        public boolean hasNext() {
            // clear the native identity before moving on
            LoggerUtil.unsetNativeIdentity();
            // A new page is fetched only when the current one is exhausted. Repeated hasNext()
            // calls on a non-empty page fetch nothing.
            if (!itc.hasNext()) {
                String marker = _helper.getMarker();
                // only check the inline policy flags when aggregating the inline policy objectType
                if (objectType.equals("InlinePolicy")) {
                    _doneWithUserInlinePolicyAggregation = _helper.getDoneWithUserInlinePolicyAggregation();
                    _doneWithRoleInlinePolicyAggregation = _helper.getDoneWithRoleInlinePolicyAggregation();
                    _doneWithGroupInlinePolicyAggregation = _helper.getDoneWithGroupInlinePolicyAggregation();
                }

                // for organization units, an empty marker means the next page is taken from the org ARNs queue
                if (Util.isNullOrEmpty(marker) && "OrganizationUnit".equalsIgnoreCase(objectType)) {
                    itc = IterateNextPage(null, _pageSize, marker);
                }
                // marker is empty AND the objectType is not inline policy, or one of the inline policy
                // aggregations (user, role or group) is done: move on to the IAM data of the other AWS accounts
                else if (!Util.isNotNullOrEmpty(marker) && (!objectType.equals("InlinePolicy")
                        || _doneWithUserInlinePolicyAggregation || _doneWithRoleInlinePolicyAggregation
                        || _doneWithGroupInlinePolicyAggregation)) {
                    if (Util.isNotNullOrEmpty(_assumeRoleName) && _iamObjectTypes.contains(objectType)
                            && !Util.isEmpty(_awsAccountIds)) {
                        // If these conditions fail, itc stays exhausted and the iteration ends.
                        itc = getAWSAccountsIAMData(marker);
                    }
                }
                // otherwise there is a marker or inline policies are left: fetch the next page
                else {
                    try {
                        itc = IterateNextPage(null, _pageSize, marker);
                    } catch (Exception e) {
                        // The error is only logged. itc keeps the exhausted page, so hasNext()
                        // returns false.
                        log.error("Exception in aggregating inline policies ", e);
                    }
                }
            }
            boolean hasNext = itc.hasNext();

            // when the inline policies of this account are exhausted, continue with the other AWS accounts
            if (!hasNext && objectType.equals("InlinePolicy") && Util.isNotNullOrEmpty(_assumeRoleName)
                    && !Util.isEmpty(_awsAccountIds)) {
                itc = getAWSAccountsIAMData(null);
                hasNext = itc.hasNext();
            }

            // The marker is read again after any fetch above, so this check uses the helper's
            // current marker.
            String marker = _helper.getMarker();
            // for organization units with an empty marker, keep fetching pages while the orgARNsQueue is not
            // empty and nothing has been found yet
            if (!hasNext && Util.isNullOrEmpty(marker) && "OrganizationUnit".equalsIgnoreCase(objectType)) {
                // Empty pages are skipped. The loop stops at the first page with an element, or
                // when the queue is empty.
                while (!Util.isEmpty(_helper.getOrgARNsQueue()) && !hasNext) {
                    itc = IterateNextPage(null, _pageSize, marker);
                    hasNext = itc.hasNext();
                }

            }
            return hasNext;
        }

        @Override
        public Map<String, Object> next() {
            eachObjectMap = itc.next();

            if (eachObjectMap != null) {
                // Each returned object is removed from the underlying page, so that iterator must
                // support remove(). Null entries are passed through without removal.
                this.remove();
            }
            return eachObjectMap;
        }

        @Override
        public void remove() {
            itc.remove();
        }
    }
}
