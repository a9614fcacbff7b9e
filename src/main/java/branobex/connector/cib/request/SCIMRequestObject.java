package branobex.connector.cib.request;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SCIMRequestObject extends AbstractRequestObject {
    private final static Log log = LogFactory.getLog(SCIMRequestObject.class);
    
    
    public SCIMRequestObject() {
        this._resource = null;
        this._targetSystem = null;
        this._subResource = null;
        this._resourceID = null;
        this._queryParam = null;
        this._isTargetedRequest = false;
        this._options = null;
        this._filter = null;
        this._blockSize = 0;
        this._pageNo = 0;
    }

    public SCIMRequestObject(HttpServletRequest req, HttpServletResponse res, List<String> path) {
        this.buildRequestInfo(req, res, path);
    }


    /**
     * Adds appropriate URL-encoding to map entries to turn in into proper GET request query string
     * 
     * @param map Map containing all options for the request (parameter keyed)
     * @return The URL-encoded String version of the map
     */
    public String buildStringFromOptionsMap(Map<String, Object> map) {
        // Pairs follow the map's iteration order. An empty map gives an empty string.
        final StringBuilder builder = new StringBuilder();

        for(String key: map.keySet()) {
            // The separator goes only between pairs, so there is no leading or trailing "&".
            if(builder.length() > 0)
                builder.append("&");

            Object valueObj = map.get(key);

            try {
                // The key "attributeNames" is sent as "attributes". buildQueryMapFromString maps
                // it back.
                if("attributeNames".equals(key)) {
                    builder.append(URLEncoder.encode("attributes", "UTF-8"));
                }
                else {
                    builder.append(key != null ? URLEncoder.encode(key, "UTF-8") : "");
                }

                builder.append("=");
                // A null value gives "key=" with nothing after it. Other values are encoded from
                // toString().
                builder.append(valueObj != null ? URLEncoder.encode(valueObj.toString(), "UTF-8") : "");
            }
            catch(UnsupportedEncodingException unsupportedEncodingException) {
                // Every JVM must support UTF-8, so this is not expected to happen.
                throw new RuntimeException("This method requires UTF-8 encoding support", unsupportedEncodingException);
            }
        }

        return builder.toString();
    }
    

    /**
     * This is the OPPOSITE of buildStringFromOptionsMap
     * 
     * Parses a URL-encoded String and builds a Map from the contents
     * @param input String to be URL-decoded and formed into a Map
     * @return Map representing the values and parameters of the input String
     */
    public Map<String, Object> buildQueryMapFromString(String input) {
        final Map<String, Object> map = new HashMap<String, Object>();
        String[] nameValuePairs;

        // Null input gives an empty map.
        if(input != null) {
            // Splitting before decoding keeps encoded "&" and "=" inside keys and values from
            // breaking pairs.
            nameValuePairs = input.split("&");

            for(String nameValuePair: nameValuePairs) {
                String[] nameValuePairArr = nameValuePair.split("=");

                try {
                    // Pairs without exactly one "=" and a non-empty value are skipped, so "key="
                    // and "a=b=c" are dropped.
                    if(nameValuePairArr != null && nameValuePairArr.length == 2) {
                        String key = URLDecoder.decode(nameValuePairArr[0], "UTF-8");

                            if("attributes".equals(key))
                                key = "attributeNames";

                            final String value = URLDecoder.decode(nameValuePairArr[1], "UTF-8");
                            Object valueMap = this.buildMapEntry(value);

                                // A repeated key keeps only its last value.
                                map.put(key, valueMap);
                    }
                }
                catch(UnsupportedEncodingException unsupportedEncodingException) {
                    throw new RuntimeException("This method requires UTF-8 encoding support", unsupportedEncodingException);
                }
            }
        }

        return map;
    }

}
