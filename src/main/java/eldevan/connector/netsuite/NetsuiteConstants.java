package eldevan.connector.netsuite;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the NetSuite connector's SOAP calls.
 */
public class NetsuiteConstants {

    private NetsuiteConstants() {
    }

    /**
     * Root of the getDataCenterUrls answer: its attribute paths start at the message under the
     * SOAP body (tempns1:getDataCenterUrlsResponse/...).
     */
    public static final String ROOT_PATH_FOR_GETDATACENTERURLS = "//soapenv:Body";

    /**
     * The characters a password may not hold, because it is written into the SOAP body as it is:
     * the XML special characters.
     */
    public static final List<String> XML_SPECIAL_CHAR_LIST =
            Collections.unmodifiableList(Arrays.asList("&", "<", ">", "\"", "'"));
}
