/*
 * Builds XML request bodies on top of AbstractHttpRequestBuilder. The constructor installs a value
 * converter that passes values through unchanged and strips unresolved "$key$" tokens.
 * buildRequestInternal rejects form-data bodies, then substitutes placeholders in the raw body
 * text and stores the result back on the endpoint.
 */
package branobex.connector.webservices;

import connector.common.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.tools.Message;

public class XmlRequestBuilder extends AbstractHttpRequestBuilder {

    private static final Log LOG = LogFactory.getLog(XmlRequestBuilder.class);

    public XmlRequestBuilder() {
        super();

        // XML text is not quoted or escaped here, so convert returns each substituted value as is.
        valueConverter = new ValueConverter() {

            @Override
            Object convert(Object value) {
                return value;
            }

            @Override
            Object cleanupMissingPlaceholders(String value, Map<String, Object> tokenMap) {
                // Every key still left in tokenMap is treated as unresolved; for "<id>$id$</id>"
                // with key "id", the result is "<id></id>".
                for (String currentKey : tokenMap.keySet()) {
                    LOG.debug("Replace Value not found for " + currentKey + ". Please check operation configuration " + endPoint);
                    value = value.replace(WebServicesConstants.DEFAULT_PLACEHOLDER + currentKey + WebServicesConstants.DEFAULT_PLACEHOLDER, "");
                }

                return value;
            }

        };
    }

    @Override
    protected void buildRequestInternal() throws ConnectorException {

        Map<String, Object> attribueMap = new HashMap<String, Object>();

        Map<String, String> bodyMap = endPoint.getBody();

        // With an empty body map nothing is changed, and the endpoint keeps its body as
        // configured.
        if (!Util.isEmpty(bodyMap)) {
            // Form data cannot be expressed as an XML body, so this format is refused before any
            // substitution takes place.
            if (bodyMap.get(WebServicesConstants.ATTR_BODYFORMAT) != null &&
                    bodyMap.get(WebServicesConstants.ATTR_BODYFORMAT).equals(WebServicesConstants.ATTR_FORM_DATA_TYPE)) {
                throw new ConnectorException(new Message("err_msg_rws_formdata_xml"));

            }

            String jsonbody = bodyMap.get(WebServicesConstants.ATTR_JSONBODY);

            if (Util.isNotNullOrEmpty(jsonbody)) {

                // The XML text is read from the jsonBody key; a null or empty value leaves the
                // body untouched.
                String tokenValue = replacePlaceholder(jsonbody);

                bodyMap.put(WebServicesConstants.ATTR_JSONBODY, tokenValue);
                endPoint.setBody(bodyMap);
                attribueMap.clear();
            }
        }
    }

}
