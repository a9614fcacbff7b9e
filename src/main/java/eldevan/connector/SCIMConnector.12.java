package eldevan.connector;

import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.marshal.json.JsonMarshaller;
import com.unboundid.scim.sdk.PageParameters;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import eldevan.AbstractConnector;
import org.json.JSONObject;

public class SCIMConnector extends AbstractConnector {
    private static ConnectorLogger log;

    /**
     * Returns false when the host matches an entry of the "|"-separated list and so bypasses the
     * proxy, and true otherwise. A null or empty list always yields true.
     */
    private boolean checkNoProxyhost(String noProxyHost, String host) {
        List<String> noProxyHostList = null;
        if ( Util.isNotNullOrEmpty(noProxyHost) ) {
            String noProxyHostString = noProxyHost;
            // split takes a regex, so the bar is quoted. Unquoted, it would be an empty
            // alternation and split between every character.
            String[] noProxyHostArray = noProxyHostString.split(Pattern.quote("|"));
            // convert String array to list
            log.debug(() -> "Creating no proxy host list");
            noProxyHostList = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(noProxyHostArray)));
        }
        if ( !Util.isEmpty(noProxyHostList) ) {
            log.debug(() -> "Finding host match from no proxy host list");
            Iterator<String> iterator = noProxyHostList.listIterator();
            while ( iterator.hasNext() ) {
                String skipProxyStr = iterator.next();
                // Each entry is used as a regex. A star becomes a run of host name characters, so
                // "*.corp" yields "[a-zA-Z0-9.-]*.corp".
                if (skipProxyStr.contains("*")) {
                    // turn the wildcard into a regex matching host name characters
                    String checkProxyHost = skipProxyStr.replaceAll("\\*", "[a-zA-Z0-9.-]\\*");
                    skipProxyStr = checkProxyHost;
                }
                Pattern pattern = Pattern.compile(skipProxyStr);
                Matcher matcher = pattern.matcher(host);
                // matches() requires the whole host to fit the entry, not just a part of it.
                if ( matcher.matches() ) {
                    final String effSkipProxyStr = skipProxyStr;
                    log.debug(() -> "match found " + effSkipProxyStr);
                    return false;
                }
            }
        }
        // no entry of the no proxy host list matches the host = return true
        return true;
    }
    
    /**
     * Returns the resource as JSON with any password masked. Returns null when the resource is
     * null, the content type is set to anything but json, or marshalling or parsing fails.
     */
    private String logResource(BaseResource resource) {
        String resourceJson = null;
        try {
            final String contentType = getString("contentType");
            if (resource != null && (contentType == null || contentType.equalsIgnoreCase("json"))) {
                StreamingOutput output = new StreamingOutput() {
                    @Override
                    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                        try {
                            JsonMarshaller marshaller = new JsonMarshaller();
                                marshaller.marshal(resource, outputStream);
                            } catch (Exception e) {
                                log.error(() -> "Bad Request",e);
                        }
                    }
                };
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                output.write(outStream);
                JSONObject json = new JSONObject(new String(outStream.toByteArray(), "UTF-8"));
                if (json != null) {
                    // The password is masked so it never reaches the log or the returned string.
                    if (json.has("password")) {
                        json.remove("password");
                        json.put("password", "*****");
                    }
                    resourceJson = json.toString();
                }
                log.debug(() -> "Resource: \n" + json);
            }
        } catch (Exception e) {
            log.error(() -> "Unable to log resource", e);
        }
        return resourceJson;
    }
    
    protected BaseResource getResource(String id, String[] requestedAttributes)
            throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        return endpoint.get(id, null, requestedAttributes);
    }
    
    protected BaseResource createResource(BaseResource resource) throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        return endpoint.create(resource);
    }
    
    protected void deleteResource(String id) throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        endpoint.delete(id, null);
    }
    
    protected BaseResource updateResourceByPut(BaseResource resource) throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        // The id is taken from the resource itself, so it must be set before calling.
        return endpoint.update(resource.getId(), null, resource, (String[]) null);
    }
    
    protected BaseResource updateResourceByPatch(String id, List<SCIMAttribute> attributesToUpdate, List<String> attributesToRemove)
            throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        return endpoint.update(id, null, attributesToUpdate, attributesToRemove);
    }

    protected Resources<?> queryResource(SCIMEndpoint endpoint, String filter, PageParameters pageParameters, String ... requestedAttributes)
            throws SCIMException {
        return endpoint.query(filter, null, pageParameters, requestedAttributes);
    }
}
