/*
 * Resolves paging placeholders against a JSON response: resolveInternal strips the $ delimiters,
 * splits the name on dots and picks a source by the first segment. response paths are walked
 * through the response body one segment at a time, and responseHeaders go to the inherited header
 * extractor. application and endpoint yield the base URL or the request URL, NO_RECORDS and
 * RECORDS_COUNT inspect the records under the configured root path, and any other name is looked
 * up in the paging processor's variable map. The EndpointConfig must already hold the raw response
 * before response-based names are resolved.
 */
package connector.sdk.webservices.paging;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Resolves variables only used when paging a Json response.
 */
public class WebServicesJsonVariableResolver extends VariableResolver {

	private static final Class<WebServicesJsonVariableResolver> CLASS = WebServicesJsonVariableResolver.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	/**
	 * JSONPath root, used when no root path is configured so that the whole response body is
	 * treated as the records.
	 */
	private static final String DEFAULT_ROOT_PATH = "$";

	public WebServicesJsonVariableResolver(EndpointConfig endpointConfig) {
		super(endpointConfig);
	}

	@Override
	protected Object resolveInternal(String oprString) {
		LoggingUtil.entering(CLASS, "resolveInternal", oprString);

		String oprStringForLogging = oprString;
		LOGGER.debug("resolveInternal: Attempting to resolve: {0}", () -> oprStringForLogging);

		// Removes every $, not only the delimiters, so $response.paging.next$ becomes
		// response.paging.next.
		oprString = oprString.replace("$", "");

		String oprReplacedForLogging = oprString;
		LOGGER.debug("resolveInternal: After removing placeholder delimiter: {0}", () -> oprReplacedForLogging);

		Object value = null;

		// Break down the variable value based-on lexeme
		final String[] lexemeSplit = oprString.split("\\.");

		LOGGER.debug("resolveInternal: Lexeme split over '.' length: {0}", () -> lexemeSplit.length);

		// An input such as $.$ reduces to ".", which split returns as an empty array, so this
		// guard leaves value null.
		if (lexemeSplit.length > 0) {

			if ("response".equals(lexemeSplit[0])) {

				// Get the response
				final String response = this.endpointConfig.getRawResponse().getResponse();

				LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response: {1}",
						() -> oprReplacedForLogging, () -> response);

				value = extractFromResponseBody(response, lexemeSplit);
			}
			else if ("responseHeaders".equals(lexemeSplit[0])) {

				// Get the response headers
				final Map<String, String> responseHeaders = this.endpointConfig.getRawResponse().getHeaders();

				LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response headers: {1}",
						() -> oprReplacedForLogging, () -> responseHeaders);

				value = extractFromResponseHeaders(responseHeaders, lexemeSplit);
			}
			// Resolve application values...
			else if ("application".equals(lexemeSplit[0])) {

				// Only baseUrl (case-insensitive) is recognised under application; any other or
				// missing second segment gives null.
				value = (lexemeSplit.length > 1 && "baseUrl".equalsIgnoreCase(lexemeSplit[1]) ? this.endpointConfig.getAttribute("baseUrl")
						: null);

				Object valueForLogging = value;
				LOGGER.debug("resolveInternal: Attempting to resolve application's base URL: {0}",
						() -> valueForLogging);
			}
			// Resolve endpoint values...
			else if ("endpoint".equals(lexemeSplit[0])) {

				value = (lexemeSplit.length > 1 && "url".equalsIgnoreCase(lexemeSplit[1]) ? this.endpointConfig.getRequestConfig().getUrl()
						: null);

				Object valueForLogging = value;
				LOGGER.debug("resolveInternal: Attempting to resolve endpoint URL: {0}", () -> valueForLogging);
			} else if ("request".equals(lexemeSplit[0])) {

				LOGGER.debug("PAGING: Variable resolution not supported for request body.");
			} else if ("requestHeaders".equals(lexemeSplit[0])) {

				LOGGER.debug("PAGING: Variable resolution not supported for request body.");
			} else if ("NO_RECORDS".equals(lexemeSplit[0]) || "RECORDS_COUNT".equals(lexemeSplit[0])) {

				final String response = this.endpointConfig.getRawResponse().getResponse();

				Object data = null;
				final boolean isResponseBodyEmpty = Util.isEmpty(response);
				if (!isResponseBodyEmpty) {

					// An empty body skips parsing and leaves data null, which makes NO_RECORDS
					// false and RECORDS_COUNT 0.
					data = extractRecordsFromRoot(oprReplacedForLogging, response);
				}
				
				if ("NO_RECORDS".equals(lexemeSplit[0])) {

					// True only when the root path yields a collection with no elements; a
					// non-collection or missing result counts as having records.
					value = (data instanceof Collection) && Util.isEmpty((Collection<?>) data);

					Object valueForLogging = value;
					LOGGER.debug("resolveInternal: Resolved value for NO_RECORDS: {0}", () -> valueForLogging);

					// Return number of records, if any.
				} else {

					value = new Integer(0);

					if (data instanceof Collection && !Util.isEmpty((Collection<?>) data)) {

						// For a root array of 25 items this yields 25; any non-collection result
						// keeps the default of 0.
						value = ((Collection<?>) data).size();
					}

					Object valueForLogging = value;
					LOGGER.debug("resolveInternal: Resolved value for  RECORDS_COUNT: {0}", () -> valueForLogging);
				}
			} else {

				// Variables stored during paging take precedence; offset and limit fall back to
				// the processor's initial offset and page size only when the map has no entry for
				// them.
				value = this.endpointConfig.getPagingProcessor().getVariableMap().get(lexemeSplit[0]);

				if (value == null && "offset".equals(lexemeSplit[0])) {

					value = this.endpointConfig.getPagingProcessor().getInitialPageOffset();
				} else if (value == null && "limit".equals(lexemeSplit[0])) {

					value = this.endpointConfig.getPagingProcessor().getPageSize();
				}

				Object valueForLogging = value;
				LOGGER.debug("resolveInternal: Resolved value from variable map for ''{0}'': {1}",
						() -> oprReplacedForLogging, () -> valueForLogging);
			}
		}

		LoggingUtil.exiting(CLASS, "resolveInternal", oprString, value);

		return value;
	}

	/**
	 * Processes and extracts raw data associated to input key, split into elements.
	 * Only supports elements under 'response'
	 * 
	 * @param response
	 * @param lexemeSplit
	 * @return
	 */
	private static Object extractFromResponseBody(String response, final String[] lexemeSplit) {
		LoggingUtil.entering(CLASS, "extractFromResponseBody", response,
				(Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit)));

		Object tempResponse = null;

		// Starts at 1 because segment 0 is the response keyword; each found value is re-serialised
		// to JSON so that the next segment is queried against that sub-document, e.g.
		// response.paging.next reads paging, then next within it. A missed segment returns null,
		// as does a bare response with no further segments.
		for (int index = 1; index < lexemeSplit.length; index++) {

			tempResponse = JsonUtil.get(response, lexemeSplit[index]);

			if (tempResponse != null) {

				response = JsonUtil.toJson(tempResponse);
			} else {

				break;
			}
		}

		LoggingUtil.exiting(CLASS, "extractFromResponseBody", response,
				(Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit)), tempResponse);

		return tempResponse;
	}

	/**
	 * Processes and extracts records under the configured root path of the Json
	 * response.
	 * 
	 * @param oprReplacedForLogging - used for logging only.
	 * @param response
	 * @return
	 */
	protected Object extractRecordsFromRoot(final String oprReplacedForLogging, final String response) {

		LOGGER.debug("resolveInternal: Attempting to resolve ''{0}'' using raw response: {1}",
				() -> oprReplacedForLogging, () -> response);

		// The root element configured for this stage, if any...
		String rootPath = this.endpointConfig.getResponseConfig().getRootPath();

		if (Util.isEmpty(rootPath)) {

			rootPath = DEFAULT_ROOT_PATH;
			LOGGER.debug("resolveInternal: Setting default root path: '$'");
		}
		
		// The result is whatever JsonUtil returns for the path; callers treat only a Collection as
		// a list of records.
		return JsonUtil.get(response, rootPath);
	}
}
