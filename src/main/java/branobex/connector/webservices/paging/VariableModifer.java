/*
 * Every method changes the EndPoint held in the shared PaginationInfo in place, so a change shows
 * in the next request built from that object. A variable arrives split into a prefix and one name,
 * such as {"requestHeaders", "Offset"}. A wrong prefix or any other length is ignored, with a
 * debug log except when removing a header.
 */
package branobex.connector.webservices.paging;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.webservices.EndPoint;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

/**
 * Base for writing the values of paging steps into the next request: the end point's URL
 * ("endpoint.fullUrl" / "endpoint.relativeUrl") and request headers ("requestHeaders.name") here,
 * the request body (JSON or XML) in the subclasses. Application attributes are not changed.
 */
public abstract class VariableModifer {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(VariableModifer.class);

    /**
     * Shared with the caller. Its endpoint must be an EndPoint, because every URL and header
     * method casts it.
     */
    private PaginationInfo paginationInfo;

    public VariableModifer(PaginationInfo paginationInfo) {
        this.paginationInfo = paginationInfo;
    }

    public PaginationInfo getPaginationInfo() {
        return paginationInfo;
    }

    public abstract void updateRequestBody(String[] variableElements, Object value);

    public abstract void removeFromRequestBody(String[] variableElements);

    public void updateEndpoint(String[] variableElements, Object value) {
        // Needs exactly two elements, so {"endpoint", "fullUrl", "x"} is ignored.
        if (Util.isEmpty(variableElements) || variableElements.length != 2
                || !"endpoint".equalsIgnoreCase(variableElements[0])) {
            LOGGER.debug(() -> "PAGING: Update endpoint - expected endpoint.fullUrl or endpoint.relativeUrl");
            return;
        }
        EndPoint ep = (EndPoint) paginationInfo.getEndpoint();
        if ("fullUrl".equalsIgnoreCase(variableElements[1])) {
            ep.setFullUrl(Util.otos(value));
        } else if ("relativeUrl".equalsIgnoreCase(variableElements[1])) {
            // A relative URL goes into contextUrl, and fullUrl is left as it is.
            ep.setContextUrl(Util.otos(value));
        } else {
            LOGGER.debug(() -> "PAGING: Unknown endpoint element: " + variableElements[1]);
        }
    }

    public void updateRequestHeaders(String[] variableElements, String value) {
        if (Util.isEmpty(variableElements) || variableElements.length != 2
                || !"requestHeaders".equalsIgnoreCase(variableElements[0])) {
            LOGGER.debug(() -> "PAGING: Update request headers - expected requestHeaders.<name>");
            return;
        }
        EndPoint ep = (EndPoint) paginationInfo.getEndpoint();
        Map<String, String> headers = ep.getHeader();
        // An end point without headers gets a new map. The map is kept on the end point, so later
        // steps add to the same one.
        if (headers == null) {
            headers = new HashMap<>();
            ep.setHeader(headers);
        }
        // Overwrites the value of a header of the same name.
        headers.put(variableElements[1], value);
    }

    public void updateApplication(String[] variableElements, Object value) {
        // Only logs; the value is dropped.
        LOGGER.debug(() -> "PAGING: Updating application is not supported.");
    }

    public void removeFromEndpoint(String[] variableElements) {
        LOGGER.debug(() -> "PAGING: Removing from endpoint is not supported.");
    }

    public void removeFromRequestHeaders(String[] variableElements) {
        if (Util.isEmpty(variableElements) || variableElements.length != 2
                || !"requestHeaders".equalsIgnoreCase(variableElements[0])) {
            return;
        }
        Map<String, String> headers = ((EndPoint) paginationInfo.getEndpoint()).getHeader();
        if (headers != null) {
            // Removing a header that is absent, or from an end point with no headers, changes
            // nothing.
            headers.remove(variableElements[1]);
        }
    }

    public void removeFromApplication(String[] variableElements) {
        LOGGER.debug(() -> "PAGING: Removing from application is not supported.");
    }
}
