package connector.sdk.webservices.resource;

import java.util.HashMap;

/**
 * One object parsed from an endpoint's response: attribute name to value.
 */
public class Resource extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
