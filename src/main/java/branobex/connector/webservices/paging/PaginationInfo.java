package branobex.connector.webservices.paging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import connector.common.Util;

/**
 * Paging state of one end point: the last response (body and headers), the end point the next
 * request is built from, the application, the paging variables set by the steps, the terminate
 * flag and the hash of the last response's body.
 */
public class PaginationInfo {

    private Object application;
    private Object endpoint;
    private String responseBody;
    private Map<String, String> responseHeaders;
    private Map<String, Object> variableMap = new HashMap<>();
    private boolean terminate;
    private String dataHash;

    public Object getApplication() { return application; }
    public void setApplication(Object application) { this.application = application; }
    public Object getEndpoint() { return endpoint; }
    public void setEndpoint(Object endpoint) { this.endpoint = endpoint; }
    public String getResponseBody() { return responseBody; }
    public void setResponseBody(String responseBody) { this.responseBody = responseBody; }
    public Map<String, String> getResponseHeaders() { return responseHeaders; }
    public void setResponseHeaders(Map<String, String> headers) { this.responseHeaders = headers; }
    public Map<String, Object> getVariableMap() { return variableMap; }
    public boolean isTerminate() { return terminate; }
    public void setTerminate(boolean terminate) { this.terminate = terminate; }
    public String getDataHash() { return dataHash; }
    /**
     * Stores the MD5 hash (upper-case hex) of the current response body, so that a page equal to
     * the one before can stop paging.
     */
    public void calculateDataHash() throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(!Util.isEmpty(responseBody) ? responseBody.getBytes() : "".getBytes());
        dataHash = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
    }

    @Override
    public String toString() {
        return "PaginationInfo[terminate=" + terminate + ", variables=" + variableMap + ", endpoint=" + endpoint + "]";
    }
}
