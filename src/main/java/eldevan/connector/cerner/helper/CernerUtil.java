package eldevan.connector.cerner.helper;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import connector.common.XmlUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.Util;
import eldevan.connector.cerner.model.RetrieveReferenceDataRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The attribute lists of a Cerner personnel and the helpers shared by the connector, its request
 * models and its response parser: sending a request, reading the response's XML, reference data
 * and the conversions between the values the connector shows and those the requests carry.
 */
public class CernerUtil {

    private CernerUtil() {
    }

    /**
     * The headers of every request: a SOAP body. The map stays changeable, as the SDK writes each
     * header back once it has resolved its placeholders.
     */
    public static final Map<String, String> HEADERS = new HashMap<>();

    static {
        HEADERS.put("Content-Type", "text/xml;charset=UTF-8");
        HEADERS.put("SOAPAction", "");
    }

    /**
     * Texts that make an answer with HTTP 200 a failure: a response whose status is failure (its
     * errorMessage tells why), and a refused sign-in.
     */
    public static final Set<String> POSSIBLE_ERROR_MESSAGES =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("status=\"failure\"", "Authentication Error")));

    /** The characters the last-name filters are made of and narrowed by; the first 26 are the letters. */
    public static final String[] ALPHABETS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    /** The attributes under the personnel's account, in the order a request writes them. */
    public static final List<String> ACCOUNT_ATTRS = Collections.unmodifiableList(Arrays.asList("username", "*password*"));

    /** The parts of the personnel's name, in the order a request writes them. */
    public static final List<String> PERSONNEL_NAME_ATTRS = Collections.unmodifiableList(
            Arrays.asList("firstName", "middleName", "lastName", "fullName", "namePrefix", "nameSuffix"));

    /** The other single values of the personnel. */
    public static final List<String> PERSONNEL_MISC_ATTRS = Collections.unmodifiableList(Arrays.asList("birthdate", "gender",
            "physicianInd", "position", "beginEffectiveDateTime", "endEffectiveDateTime"));

    /** The single values read from a personnel by their element's name. */
    public static final List<String> SIMPLE_ATTR_LIST = Collections.unmodifiableList(Arrays.asList("username", "birthdate",
            "gender", "physicianInd", "position", "beginEffectiveDateTime", "endEffectiveDateTime"));

    /** Values that are dates: yyyy/MM/dd where the connector shows them, an xsd:dateTime in the XML. */
    public static final List<String> DATE_ATTRIBUTES = Collections.unmodifiableList(
            Arrays.asList("birthdate", "beginEffectiveDateTime", "endEffectiveDateTime", "beginDate", "endDate"));

    /** Capabilities that are relationships: entities of their own, each a list of name=value pairs. */
    public static final List<String> RELATIONSHIP_ATTR_LIST = Collections.unmodifiableList(
            Arrays.asList("phone", "address", "credential", "personnelAlias"));

    /** Capabilities that are references to other objects (by their id). */
    public static final List<String> REFERENCE_ATTR_LIST = Collections.unmodifiableList(
            Arrays.asList("organization", "organizationGroup", "personnelGroup"));

    /** Attributes whose values come from reference data (a list of ids with their display values). */
    public static final List<String> REFERENCE_DATA_ATTR_LIST = Collections.unmodifiableList(Arrays.asList("gender", "position",
            "phone", "address", "credential", "personnelAlias", "confidentialityLevel", "organization", "organizationGroup",
            "personnelGroup"));

    /** The parts of a phone, an address, a credential and an alias that are reference data, and their lists. */
    public static final List<String> PHONE_REF_DISPLAY_NAMES = Collections.unmodifiableList(Arrays.asList("type"));
    public static final List<String> PHONE_RELATED_REF_DATA = Collections.unmodifiableList(Arrays.asList("phoneType"));
    public static final List<String> ADDRESS_REF_DISPLAY_NAMES = Collections.unmodifiableList(Arrays.asList("type", "state", "country"));
    public static final List<String> ADDRESS_RELATED_REF_DATA = Collections.unmodifiableList(Arrays.asList("addressType", "state", "country"));
    public static final List<String> CRED_RELATED_REF_DISPLAY_NAMES = Collections.unmodifiableList(Arrays.asList("type", "state"));
    public static final List<String> CRED_RELATED_REF_DATA = Collections.unmodifiableList(Arrays.asList("credentialType", "state"));
    public static final List<String> PERSONNEL_ALIAS_DISPLAY_NAMES = Collections.unmodifiableList(Arrays.asList("type", "pool"));
    public static final List<String> PERSONNEL_ALIAS_RELATED_REF_DATA = Collections.unmodifiableList(Arrays.asList("aliasType", "aliasPool"));

    private static final DateTimeFormatter XML_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter DISPLAY_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final Pattern ID_IN_PARENTHESES = Pattern.compile("\\(([^()]*)\\)\\s*$");

    /**
     * Posts a request envelope to the Cerner service and returns the raw answer. The answer is
     * parsed for the root path (none when empty), which only checks it.
     *
     * @throws WebServicesSdkException when the call fails or the answer holds one of
     *         POSSIBLE_ERROR_MESSAGES (cause: the HttpException with the answer as its message)
     */
    public static String processXmlQueryAndFetchResponse(String xmlRequest, String rootPath, String endpointName, String url)
            throws CloneNotSupportedException {
        EndpointConfig endpoint = new EndpointConfigBuilder(endpointName, endpointName)
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                .url(url)
                .headers(new HashMap<>(HEADERS))
                .body(xmlRequest)
                .rootPath(Util.isEmpty(rootPath) ? null : rootPath)
                .attributeMapping(Collections.emptyMap())
                .possibleHttpErrorMessages(POSSIBLE_ERROR_MESSAGES)
                .build();
        ExecutionMediator mediator = new ExecutionMediator(new HashMap<String, Object>());
        try {
            mediator.processEndpoint(endpoint, null, null);
        } finally {
            mediator.close();
        }
        return endpoint.getRawResponse() == null ? null : endpoint.getRawResponse().getResponse();
    }

    /**
     * What an XPath selects in the XML: the text of each element (its whole fragment), or the value
     * of each attribute. Elements named without a prefix match whatever their namespace.
     *
     * @throws WebServicesSdkException with the parser's exception as its cause, when the XML or the
     *         path can't be read
     */
    public static List<String> getPsoElements(String xml, String xpath) {
        List<String> values = new ArrayList<>();
        if (xml == null) {
            return values;
        }
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        try {
            VTDGen generator = new VTDGen();
            generator.setDoc(bytes);
            generator.parse(true);
            VTDNav nav = generator.getNav();
            AutoPilot pilot = new AutoPilot(nav);
            pilot.selectXPath(xpath);
            int index;
            while ((index = pilot.evalXPath()) != -1) {
                if (nav.getTokenType(index) == VTDNav.TOKEN_ATTR_NAME) {
                    values.add(nav.toNormalizedString(index + 1));
                } else {
                    long fragment = nav.getElementFragment();
                    values.add(new String(bytes, (int) fragment, (int) (fragment >> 32), StandardCharsets.UTF_8));
                }
            }
        } catch (ParseException | NavException | XPathParseException | XPathEvalException e) {
            throw new WebServicesSdkException("Error reading the response: " + e.getMessage(), e);
        }
        return values;
    }

    /** The XML as a namespace-aware document. */
    public static Document getDocument(String xml) {
        try {
            return XmlUtil.getDocument(xml, true);
        } catch (Exception e) {
            throw new ConnectorException("Error parsing the response: " + e.getMessage(), e);
        }
    }

    /** The nodes the pattern selects, with the name put in for {0}, e.g. //*[local-name()="{0}"]. */
    public static NodeList getNodeList(Document document, XPath xpath, String name, String pattern) {
        try {
            return (NodeList) xpath.evaluate(MessageFormat.format(pattern, name), document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new ConnectorException("Error evaluating the path for " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * The status a status search asks for: the userStatus setting ("active", "inactive",
     * "ignoreStatus", any case) when set, else active personnel only when activeUser, else all.
     */
    public static StatusType evaluateStatusType(String userStatus, boolean activeUser) {
        if (!Util.isEmpty(userStatus)) {
            for (StatusType type : StatusType.values()) {
                if (type.value().equalsIgnoreCase(userStatus.trim()) || type.name().equalsIgnoreCase(userStatus.trim())) {
                    return type;
                }
            }
            throw new InvalidConfigurationException("Unknown userStatus '" + userStatus + "': use active, inactive or ignoreStatus.");
        }
        return activeUser ? StatusType.ACTIVE : StatusType.IGNORE_STATUS;
    }

    /**
     * The filters an aggregation goes through, each "firstName=lastName" (name prefixes, "*" for
     * any first name). The customCharSet setting (a list, or comma-separated text) gives them: an
     * entry with "=" as it is, any other entry as the last-name prefix for any first name. Without
     * it, one filter per character of ALPHABETS.
     */
    public static Deque<String> constructFilterList(Object customFilter) {
        List<String> entries = new ArrayList<>();
        if (customFilter instanceof List) {
            for (Object entry : (List<?>) customFilter) {
                entries.add(String.valueOf(entry));
            }
        } else if (customFilter != null) {
            entries.addAll(Arrays.asList(String.valueOf(customFilter).split(",")));
        }
        Deque<String> filters = new ArrayDeque<>();
        for (String entry : entries) {
            String e = entry.trim();
            if (!e.isEmpty()) {
                filters.add(e.contains("=") ? e : "*=" + e);
            }
        }
        if (filters.isEmpty()) {
            for (String character : ALPHABETS) {
                filters.add("*=" + character);
            }
        }
        return filters;
    }

    /**
     * Reads the reference data of the attributes (each in REFERENCE_DATA_ATTR_LIST, or expanded to
     * its related lists): data type in lower case to its ids and their display values.
     */
    public static Map<String, Object> constructReferenceData(XPath xpath, String targetId, String url, List<String> attributes)
            throws CloneNotSupportedException {
        String response = processXmlQueryAndFetchResponse(new RetrieveReferenceDataRequest(targetId, attributes).toXML(), "",
                "Get Object", url);
        Map<String, Object> referenceData = new HashMap<>();
        NodeList lists = getNodeList(getDocument(response), xpath, "refData", "//*[local-name()=\"{0}\"]");
        for (int i = 0; i < lists.getLength(); i++) {
            Element list = (Element) lists.item(i);
            String dataType = list.getElementsByTagName("dataType").item(0).getTextContent().trim().toLowerCase();
            Map<String, String> values = new HashMap<>();
            NodeList valueList = list.getElementsByTagName("value");
            for (int j = 0; j < valueList.getLength(); j++) {
                Element value = (Element) valueList.item(j);
                values.put(value.getAttribute("ID"), value.getAttribute("display"));
            }
            referenceData.put(dataType, values);
        }
        return referenceData;
    }

    /**
     * The value the connector shows for one in a response: a date as yyyy/MM/dd; a position or
     * physician indicator as it is; a part of a relationship (named by displayName) or another
     * attribute with reference data as its display value; otherwise, or when the reference data
     * doesn't hold it, the value as it is.
     */
    public static String fetchDisplayValue(String attributeName, String value, Map<String, Map<String, String>> refDataMap,
            String displayName) {
        if (value == null) {
            return null;
        }
        if (DATE_ATTRIBUTES.contains(displayName)) {
            return convertXmlDateToDisplayDate(value);
        }
        if ("position".equals(attributeName) || "physicianInd".equals(attributeName)) {
            return value;
        }
        List<String> lists;
        switch (attributeName) {
            case "phone":
                lists = PHONE_REF_DISPLAY_NAMES.contains(displayName) ? PHONE_RELATED_REF_DATA : null;
                break;
            case "address":
                lists = ADDRESS_REF_DISPLAY_NAMES.contains(displayName) ? ADDRESS_RELATED_REF_DATA : null;
                break;
            case "credential":
                lists = CRED_RELATED_REF_DISPLAY_NAMES.contains(displayName) ? CRED_RELATED_REF_DATA : null;
                break;
            case "personnelAlias":
                lists = PERSONNEL_ALIAS_DISPLAY_NAMES.contains(displayName) ? PERSONNEL_ALIAS_RELATED_REF_DATA : null;
                break;
            default:
                lists = Collections.singletonList(attributeName);
        }
        if (lists != null && refDataMap != null) {
            for (String list : lists) {
                Map<String, String> values = refDataMap.get(list.toLowerCase());
                if (values != null && values.containsKey(value.trim())) {
                    return values.get(value.trim());
                }
            }
        }
        return value;
    }

    /**
     * The id of a reference shown as "display (id)", e.g. "General Hospital (589723)" gives
     * 589723; null when the text doesn't end in parentheses.
     */
    public static String extractID(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = ID_IN_PARENTHESES.matcher(value);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * A date the connector shows (yyyy/MM/dd) as the xsd:dateTime of the start of that day here,
     * e.g. 2024-05-01T00:00:00+02:00. Other text is returned as it is.
     */
    public static String convertDateToXmlDate(String value) {
        try {
            return LocalDate.parse(value.trim(), DISPLAY_DATE).atStartOfDay(ZoneId.systemDefault()).format(XML_DATE);
        } catch (DateTimeParseException e) {
            return value;
        }
    }

    /** An xsd:dateTime of a response as yyyy/MM/dd; other text as it is. */
    private static String convertXmlDateToDisplayDate(String value) {
        try {
            return OffsetDateTime.parse(value.trim(), XML_DATE).toLocalDate().format(DISPLAY_DATE);
        } catch (DateTimeParseException e) {
            return value;
        }
    }
}
