package branobex.connector.successfactors.batch;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.response.HttpResponseParser;
import connector.sdk.webservices.response.JsonResponseParser;
import connector.sdk.webservices.response.XmlResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import branobex.connector.successfactors.SuccessFactorsConstants;
import branobex.tools.Message;

/**
 * The class responsible for parsing the batch MIME response to a Resources list
 */
public class SuccessFactorsBatchResponseParser implements HttpResponseParser {

    private static final ConnectorLogger log = ConnectorLogger
            .getLogger(SuccessFactorsBatchResponseParser.class);

    private static final String CONTENT_TYPE_ATOM_XML = "application/atom+xml";

    private static final char OPEN_CURLY_BRACKET = '{';
    private static final char CLOSE_CURLY_BRACKET = '}';
    private static final char OPEN_ANGULAR_BRACKET = '<';
    private static final char CLOSE_ANGULAR_BRACKET = '>';

    private Map<String, String> headers;

    /**
     * Setter for the header map
     *
     * @param headers the header map
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public List<Resource> parseResources(String rawResponse, String rootPath, Map<String, String> attributeMappings) {
        // Stays null, not an empty list, when the raw response is empty or no attribute mappings
        // are given.
        List<Resource> listOfResources = null;
        if (Util.isNotNullOrEmpty(rawResponse) && !Util.isEmpty(attributeMappings)) {
            // The outer boundary comes from the Content-Type header, so setHeaders must run first.
            // A null map, a missing key or an empty value throws WebServicesSdkException here.
            List<BatchSingleResponse> listOfBatchSingleResponse = parseBatchResponse(rawResponse, extractBoundaryValueFromHeader(headers));
            log.diag(() -> "List of BatchSingleResponses " + listOfBatchSingleResponse);
            listOfResources = new ArrayList<>();

            Map<String, String> jsonAttributeMapping = getInnerAttributeMapping(attributeMappings, "jsonAttributesMapping");
            Map<String, String> xmlAttributeMapping = getInnerAttributeMapping(attributeMappings, "xmlAttributesMapping");

            String jsonRootPath = rootPath;
            if (!Util.isEmpty(jsonAttributeMapping) && jsonAttributeMapping.containsKey("rootPath")) {
                jsonRootPath = jsonAttributeMapping.get("rootPath");
                // rootPath is taken out so the parser does not treat it as an attribute mapping.
                // Without an inner mapping this map is a copy of the caller's own.
                jsonAttributeMapping.remove("rootPath");
            }
            String xmlRootPath = rootPath;
            if (!Util.isEmpty(xmlAttributeMapping) && xmlAttributeMapping.containsKey("rootPath")) {
                xmlRootPath = xmlAttributeMapping.get("rootPath");
                xmlAttributeMapping.remove("rootPath");
            }

            for (BatchSingleResponse batchSingleResponse : listOfBatchSingleResponse) {
                log.diag(() -> "Extracting resources from batch single response " + batchSingleResponse);
                int status = batchSingleResponse.getHttpStatusCode();
                // Failed parts are kept as a resource whose "error" key holds the part body.
                // Successful parts of any other content type are dropped.
                if (status >= 200 && status < 300) {
                    String contentType = batchSingleResponse.getContentType();
                    if ("application/json".equalsIgnoreCase(contentType)) {
                        listOfResources.addAll(new JsonResponseParser().parseResources(batchSingleResponse.getBody(), jsonRootPath, jsonAttributeMapping));
                    } else if ("application/xml".equalsIgnoreCase(contentType) || CONTENT_TYPE_ATOM_XML.equals(contentType)) {
                        listOfResources.addAll(new XmlResponseParser().parseResources(batchSingleResponse.getBody(), xmlRootPath, xmlAttributeMapping));
                    }
                } else {
                    Resource resource = new Resource();
                    resource.put("error", batchSingleResponse.getBody());
                    listOfResources.add(resource);
                }
            }
        }

        return listOfResources;
    }

    /**
     * Parse the batch response obtained on fetching identities
     *
     * @param rawResponse   The raw response
     * @param boundaryValue The boundaryValue to parse the MIME
     * @return List<BatchSingleResponse> A list of BatchSingleResponse objects
     */
    private List<BatchSingleResponse> parseBatchResponse(String rawResponse, String boundaryValue) {
        List<BatchSingleResponse> listOfBatchSingleResponse = new ArrayList<>();

        if (!Util.isEmpty(rawResponse) && !Util.isEmpty(boundaryValue)) {
            log.debug(() -> "Parsing the batch response using boundary " + boundaryValue);
            // Example: "--b\r\nA\r\n--b\r\nB\r\n--b--" splits into ["", "\r\nA\r\n", "\r\nB\r\n",
            // "--"]. The limit drops "--" and the filter drops "". If the boundary never occurs,
            // the single element is cut by the limit and nothing is returned.
            String[] allResponses = rawResponse.split("--" + boundaryValue);
            if (!Util.isEmpty(allResponses)) {
                // The last batch response element is appended with '--'. Hence include till one element before the last.
                Arrays.stream(allResponses)
                        .limit(allResponses.length - 1)
                        .filter(Util::isNotNullOrEmpty)
                        .forEach(batchComponent -> {
                            listOfBatchSingleResponse.addAll(extractBatchSingleResponses(batchComponent));
                        });
            }
        }

        return listOfBatchSingleResponse;
    }

    /**
     * Extract a list of BatchSingleResponse objects from a provided String
     * containing one or more single responses.
     *
     * @param singleRawResponse The single response which may have one or more embedded responses in a change set
     * @return the list of BatchSingleResponse objects from the current response string.
     */
    private List<BatchSingleResponse> extractBatchSingleResponses(String singleRawResponse) {
        if (singleRawResponse != null && !singleRawResponse.isEmpty()) {
            List<BatchSingleResponse> singleResponses = new ArrayList<>();
            // if there is a boundary within this one batch response, this
            // response contains embedded responses
            if (singleRawResponse.contains("boundary=")) {
                String changeSetBoundary = extractBoundaryValueFromResponse(singleRawResponse);
                String[] responseFromchangeSet = singleRawResponse.split("--" + changeSetBoundary);
                if (!Util.isEmpty(responseFromchangeSet)) {
                    singleResponses.addAll(Arrays.stream(responseFromchangeSet)
                            // The last embedded response element is appended with '--'. Hence include till one element before the last.
                            .limit(responseFromchangeSet.length - 1)
                            .filter(Util::isNotNullOrEmpty)
                            .map(this::buildIndividualBatchResponse)
                            .collect(Collectors.toList()));
                }
            } else {
                singleResponses.add(buildIndividualBatchResponse(singleRawResponse));
            }

            // don't return null or empty response objects
            Predicate<BatchSingleResponse> isEmptyResponse = batchSingleResponse ->
                    batchSingleResponse == null ||
                            (batchSingleResponse.getContentType() == null
                            && batchSingleResponse.getBody() == null
                            && batchSingleResponse.getHttpStatusInfo() == null);

            return singleResponses
                    .stream()
                    .filter(isEmptyResponse.negate())
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Builds the individual batch response element
     *
     * @param singleRawResponse The response to be processed
     * @return the BatchSingleResponse object after processing the response
     */
    private BatchSingleResponse buildIndividualBatchResponse(String singleRawResponse) {
        String[] singleResponseLines = singleRawResponse.split(SuccessFactorsConstants.NEW_LINE);
        // Stays -1 when no line starts with "HTTP". Such a part counts as failed in
        // parseResources.
        int httpStatusCode = -1;
        String httpStatusInfo = null;
        String body = null;
        String contentType = null;

        if (singleResponseLines != null && singleResponseLines.length > 0) {
            for (int lineNumber = 0; lineNumber < singleResponseLines.length; lineNumber++) {
                String singleLine = singleResponseLines[lineNumber];
                if (!Util.isNotNullOrEmpty(singleLine) || !singleLine.startsWith("HTTP")) {
                    continue;
                }
                // Example: "HTTP/1.1 404 Not Found" gives code 404 and info "Not", since only the
                // third token is kept. The line needs at least three tokens, or indexing throws.
                String[] httpResponseDetails = singleLine.split("\\s+");
                String status = httpResponseDetails[1];
                httpStatusCode = Util.isNotNullOrEmpty(status) ? Integer.parseInt(status.trim()) : -1;
                httpStatusInfo = httpResponseDetails[2];
                // A Content-Type line after the status line gives the content type, without its
                // parameter. Example: "Content-Type: application/json;charset=utf-8" gives
                // "application/json". A part without one, such as a 204 reply, keeps it null.
                if (lineNumber + 1 < singleResponseLines.length && singleResponseLines[lineNumber + 1].startsWith("Content-Type")) {
                    singleLine = singleResponseLines[lineNumber + 1];
                    int parameterIndex = singleLine.lastIndexOf(';');
                    contentType = singleLine.substring(singleLine.indexOf(':') + 2, parameterIndex != -1 ? parameterIndex : singleLine.length());
                }
                break;
            }

            // -1 marks a body delimiter that was not found
            int bodyStartElementIndex = -1;
            int bodyEndElementIndex = -1;

            // The body runs from the first opening character to the last closing one in the whole
            // part, headers included. The +1 below keeps the closing character.
            if ("application/json".equalsIgnoreCase(contentType)) {
                bodyStartElementIndex = singleRawResponse.indexOf(OPEN_CURLY_BRACKET);
                bodyEndElementIndex = singleRawResponse.lastIndexOf(CLOSE_CURLY_BRACKET);
            } else if ("application/xml".equalsIgnoreCase(contentType) || CONTENT_TYPE_ATOM_XML.equalsIgnoreCase(contentType)) {
                bodyStartElementIndex = singleRawResponse.indexOf(OPEN_ANGULAR_BRACKET);
                bodyEndElementIndex = singleRawResponse.lastIndexOf(CLOSE_ANGULAR_BRACKET);
            } else {
                log.debug(() -> "Invalid content type found for response:" + singleRawResponse);
            }
            if (bodyStartElementIndex != -1 && bodyEndElementIndex != -1) {
                body = singleRawResponse.substring(bodyStartElementIndex, bodyEndElementIndex + 1);
            }

            final BatchSingleResponse batchSingleResponse = new BatchSingleResponse(httpStatusCode, httpStatusInfo, body, contentType);
            log.diag(() -> "Transformed batch single response " + batchSingleResponse);
            return batchSingleResponse;
        }

        return new BatchSingleResponse(httpStatusCode, httpStatusInfo, body, contentType);
    }

    /**
     * Extracts the boundary value
     * Sample Boundary Line in the response
     * Content-Type: multipart/mixed;boundary=175d9d8d-d1b9-426a-ac90-bb5dedc37cbd-1
     * The boundary extracted is '175d9d8d-d1b9-426a-ac90-bb5dedc37cbd-1'
     *
     * @param rawResponse The response to be processed
     * @return the extracted boundary
     */
    private String extractBoundaryValueFromResponse(String rawResponse) {
        String boundary = null;
        for (String line : rawResponse.split(SuccessFactorsConstants.NEW_LINE)) {
            if (line.startsWith("Content-Type") && line.contains("boundary")) {
                log.debug(() -> "found the line having boundary :" + line);
                // Everything after the first '=' is the boundary, as in the sample above.
                boundary = line.substring(line.indexOf("=") + 1);
                break;
            }
        }

        // A change set without a boundary line cannot be split, so parsing stops with the raw part
        // in the message.
        if (boundary == null) {
            String errorMessage = new Message("error_successfactors_acc_agg_null_boundary_in_changeset_response", rawResponse).getMessage();
            throw new WebServicesSdkException(errorMessage);
        }
        return boundary;
    }

    /**
     * Extracts the boundary value
     * Sample Boundary Line to be parsed from the HTTP Header
     * Content-Type:multipart/mixed;boundary=batch_id-1543403039330-1320
     * The boundary extracted is 'batch_id-1543403039330-1320'
     *
     * @param header The header to be processed
     * @return the extracted boundary
     */
    private String extractBoundaryValueFromHeader(Map<String, String> header) {
        return Optional.ofNullable(header)
                .map(headerMap -> headerMap.get("Content-Type"))
                .filter(Util::isNotNullOrEmpty)
                .map(str -> str.substring(str.indexOf("=") + 1))
                .orElseThrow(() -> new WebServicesSdkException(new Message(
                        "error_successfactors_acc_agg_null_boundary_in_response").getLocalizedMessage()));
    }

    /**
     * Extracts the inner attribute mapping for a nested key.
     * If the inner attribute mapping does not exist, a copy of the original attribute mappings is returned
     *
     * @param originalMap the original attribute mapping
     * @param innerMapKey the configuration key to be used to further extract the nested mapping. Includes the "xml" and "json" values
     * @return The transform map
     */
    private Map<String, String> getInnerAttributeMapping(Map<String, String> originalMap, String innerMapKey) {
        if (originalMap != null && originalMap.containsKey(innerMapKey)) {
            log.debug(() -> "Extracting inner attribute mapping for '" + innerMapKey + "' from" + originalMap);
            // The nested entry holds JSON text. If it parses to an empty map, the original
            // mappings are used instead.
            Map<String, Object> jsonMap = JsonUtil.toMap(originalMap.get(innerMapKey));
            // safe guard against empty mappings
            if (!Util.isEmpty(jsonMap)) {
                Map<String, String> transformMap = new HashMap<>();
                // Values are turned into strings and null values are kept as null, so the result
                // is a fresh map. Removing rootPath from it leaves the caller's map unchanged.
                jsonMap.forEach((key, value) -> transformMap.put(key, value != null ? value.toString() : null));
                return transformMap;
            }
        }
        return new HashMap<>(originalMap);
    }
}
