package branobex.connector.cib.request;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import branobex.object.Filter;

/**
 * A request to the Cloud Identity Bridge: the resource, target system, sub resource and id it names,
 * its query string with options and filter, and the partition count suggested for it.
 * AbstractRequestObject carries it out; CIBConnector builds one per call to the bridge.
 */
public interface RequestObject {

    int getSuggestedPartitionCount();
    void setSuggestedPartitionCount(int suggestedPartitionCount );
    void buildRequestInfo(HttpServletRequest req, HttpServletResponse res, List path);
    void setResource(String Resource);
    String getResource();
    void setTargetSystem(String targetSystem);
    String getTargetSystem();
    void setSubResource(String subResource);
    String getSubResource();
    void setResourceID(String resourceID);
    String getResourceID();
    void setQueryParam(String queryParam);
    String getQueryParam();
    boolean isTargetedRequest();
    void setObjectType(String objectType);
    String getObjectType();
    Map<String, Object> getOptions();
    Filter getFilter(Map<String, Object> options);
    int getBlockSize(Map<String, Object> options);
    int getPageNo(Map<String, Object> options);
    Object getParamFromQuery(Map<String, Object> map, String paramName, boolean removeFromMap);
    String buildStringFromOptionMap(Map<String, Object> map);
    Map<String, Object> buildOptionMapFromString(String input);
    String buildStringFromFilter(Filter filter);
    Filter buildFilterFromString(String filterString);
}
