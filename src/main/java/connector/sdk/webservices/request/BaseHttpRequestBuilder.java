/*
 * Turns an endpoint's configured request into an HttpRequestWrapper by filling "$key$"
 * placeholders in the URL, headers and body with values from application attributes, the previous
 * response, paging state or plan attributes. buildRequest first stores the attribute maps, paging
 * processor and request config in instance fields. Only then does it call buildUrl, buildHeaders
 * and buildBody, because every lookup in determinePlaceholderValue reads those fields. Each part
 * finds its keys with extractPlaceholderKeys and resolves them one by one. URL values are
 * URL-encoded, header and form values are inserted as text, and raw-body values pass through a
 * subclass-supplied ValueConverter.
 */
package connector.sdk.webservices.request;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.client.HttpRequestWrapper;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.exception.WebServicesSdkRequestException;
import connector.sdk.webservices.paging.BasePagingProcessor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

public abstract class BaseHttpRequestBuilder implements HttpRequestBuilder {
	private static final Class<BaseHttpRequestBuilder>	CLASS									= BaseHttpRequestBuilder.class;

	private static final LoggingUtil					LOGGER									= new LoggingUtil(CLASS);

	protected static final String						MSG_REMOVING_PLACEHOLDER_NOT_FOUND		= "Removing placeholders {0} with empty values in {1}.";
	protected static final String						MSG_SKIPPING_INVALID_PLACEHOLDER		= "Skipping invalid placeholder value: {0}";

	protected RequestConfig								requestConfig;
	protected BasePagingProcessor						pagingProcessor;
	protected Map<String, Object>						applicationAttributes;
	protected Map<String, Object>						planAttributes;							// attributes belonging to the plan
	/**
	 * Read only for keys starting with "response.", and only when this map is non-empty.
	 */
	protected Map<String, Object>						previousResponse;
	/**
	 * Never assigned in this class; subclasses set it, and prepareRawBody calls convert on it for
	 * every resolved value that is not an access token.
	 */
	protected ValueConverter							valueConverter;

	@Override
	public HttpRequestWrapper buildRequest(
			final EndpointConfig endpointConfig,
			final Map<String, Object> applicationAttributes,
			final Map<String, Object> planAttributes,
			final Map<String, Object> previousResponse,
			final Partition partition) throws WebServicesSdkRequestException {

		LoggingUtil.entering(CLASS, "buildRequest",
				new Object[] { endpointConfig, Util.isEmpty(applicationAttributes) ? null : applicationAttributes.keySet(), Util.isEmpty(planAttributes) ? null : planAttributes.keySet(), previousResponse });

		// set base values
		this.applicationAttributes = applicationAttributes;
		this.planAttributes = planAttributes;
		this.previousResponse = previousResponse;
		requestConfig = endpointConfig.getRequestConfig();
		// The paging processor may be null; determinePlaceholderValue then resolves offset and
		// limit to "0".
		pagingProcessor = endpointConfig.getPagingProcessor() != null ? endpointConfig.getPagingProcessor() : null;

		// build request with the base values
		final String url;
		// The fields above must be set before these build steps, since every placeholder lookup
		// reads them; URL encoding is the only step here that throws a checked exception, and it
		// is wrapped.
		try {
			url = this.buildUrl();
		} catch (UnsupportedEncodingException e) {
			throw new WebServicesSdkRequestException("Exception while preparing endpoint URL.", e);
		}

		final Map<String, String> headers = this.buildHeaders();
		final Object body = this.buildBody();
		final ResponseConfig responseConfig = endpointConfig.getResponseConfig();
		final Set<String> successCodes = responseConfig.getSuccessCodes();
		// The configured HTTP method's name must match a HttpRequestWrapper.Type constant or
		// valueOf throws IllegalArgumentException; an empty success-code set is passed as null
		// rather than as an empty array.
		final HttpRequestWrapper httpRequestWrapper = new HttpRequestWrapper(
				HttpRequestWrapper.Type.valueOf(requestConfig.getHttpMethod().toString()),
				url,
				headers,
				body,
				Util.isEmpty(successCodes) ? null : successCodes.toArray(new String[] {}),
				responseConfig.getPossibleHttpErrorCodes(),
				responseConfig.getPossibleHttpErrorMessages());

		LoggingUtil.exiting(CLASS, "buildRequest",
				new Object[] { endpointConfig, Util.isEmpty(applicationAttributes) ? null : applicationAttributes.keySet(), Util.isEmpty(planAttributes) ? null : planAttributes.keySet(), previousResponse }, httpRequestWrapper);
		return httpRequestWrapper;
	}

	protected String buildUrl() throws UnsupportedEncodingException {
		LoggingUtil.entering(CLASS, "buildUrl", null);
		// XML entities in the configured URL are decoded before placeholders are matched, so
		// "&amp;" becomes "&".
		String url = StringEscapeUtils.unescapeXml(requestConfig.getUrl().toString());
		// Keys come back deduplicated and without their dollar signs, so each distinct placeholder
		// is replaced everywhere it occurs in one pass.
		Set<String> placeholderKeys = this.extractPlaceholderKeys(url);

		if (!Util.isEmpty(placeholderKeys)) {
			LOGGER.debug("Attempting to replace placeholders ''{0}'' in request URL...", () -> placeholderKeys);

			for (final String placeholderKey : placeholderKeys) {
				final Object value = this.determinePlaceholderValue(placeholderKey);
				// A null value leaves the placeholder text in the URL, while objectToString turns
				// an absent attribute into an empty string, which removes it. Values are
				// form-encoded, so "a b&c" becomes "a+b%26c".
				if (value != null) {
					url = url.replace("$" + placeholderKey + "$",
							URLEncoder.encode(value.toString(), StandardCharsets.UTF_8.name()));
				}
			}
		}

		LoggingUtil.exiting(CLASS, "buildUrl", null, url);
		return url;
	}

	/**
	 * This method performs the following actions:
	 * 1. Fill in the header values which have a placeholder defined, with the correct values.
	 * 2. Remove all the headers for which the value is null or empty.
	 * 
	 * @return Map of processed headers.
	 */
	protected Map<String, String> buildHeaders() {
		LoggingUtil.entering(CLASS, "buildHeaders", null);
		// The values of this map are rewritten in place by the XML-decoding pass below.
		final Map<String, String> headersMap = requestConfig.getHeaders();
		LOGGER.debug("Building request headers using: {0}", () -> headersMap);

		Map<String, String> processedHeadersMap = new HashMap<>();
		if (Util.isEmpty(headersMap)) // if header map is null or empty, returns empty processed headers map
			return processedHeadersMap;
		// if header map is not empty, processes headers

		// decode XML entities in header values (ex. "&apos;")
        headersMap.entrySet().stream().forEach(headerEntry -> {
            String headerValue = StringEscapeUtils.unescapeXml(headerEntry.getValue());
            headerEntry.setValue(headerValue);
        });
        // remove headers with null or empty values from being processed
        Map<String, String> filteredHeadersMap = headersMap.entrySet().stream()
        .filter(e -> !Util.isEmpty(e.getValue()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // iterate over filtered headers map
        for (Iterator<Map.Entry<String, String>> it = filteredHeadersMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> headerEntry = it.next();
			String headerValue = headerEntry.getValue();

			// If the "$" forms no valid placeholder, as in "$5", placeholderKeys is empty,
			// tokenValue stays null, and the header is stored empty and then dropped by the final
			// filter.
			if (headerValue.contains("$")) {
				Object tokenValue = null;
				Set<String> placeholderKeys = this.extractPlaceholderKeys(headerValue);
				if (!Util.isEmpty(placeholderKeys)) {
					LOGGER.debug("Attempting to replace placeholders ''{0}'' in request header...", () -> placeholderKeys);
					// other headers get every placeholder replaced in place; the Authorization header keeps its configured prefix
					if (!"Authorization".equals(headerEntry.getKey())) {
						// Every placeholder is replaced, unresolved ones by nothing, and
						// whitespace is then collapsed. With token "abc" and plan.x empty, "Bearer
						// $application.token$ $plan.x$" becomes "Bearer abc".
						tokenValue = headerValue;
						for (String placeholder : placeholderKeys) {
							final Object determinedValue = determinePlaceholderValue(placeholder);
							if (isObjectNotNullorEmptyString(determinedValue)) {
								tokenValue = tokenValue.toString().replace("$" + placeholder + "$", determinedValue.toString());
							} else {
								tokenValue = tokenValue.toString().replace("$" + placeholder + "$", "");
							}
						}
						tokenValue = tokenValue.toString().replaceAll("\\s+", " ").trim(); //this will remove any double space and if single space that start and ends at the end will be replaced with empty
					} else {
						// A configured value of exactly two space-separated words, such as "Bearer
						// $application.accesstoken$", keeps its first word as the scheme. Only one
						// placeholder is resolved, and when there are several, which one the
						// HashSet yields first is not fixed.
						String[] tokenSplit = headerEntry.getValue().trim().split(" ");
						boolean override = false;
						if (tokenSplit.length == 2) {
							headerValue = tokenSplit[1];
							override = true;
						}

						tokenValue = determinePlaceholderValue(placeholderKeys.iterator().next());
						tokenValue = isObjectNotNullorEmptyString(tokenValue) ? tokenValue : null;
						if (tokenValue != null) {
							// With a configured "Bearer" scheme, a resolved "bearer xyz" and a
							// bare "xyz" both give "Bearer xyz". Without a scheme the resolved
							// value is used unchanged, and an empty one leaves tokenValue null, so
							// the header is dropped.
							if (override) {
								String[] internalSplit = tokenValue.toString().split(" ");
								tokenValue = internalSplit.length == 2 ?
										tokenSplit[0] + " " + internalSplit[1] : tokenSplit[0] + " " + internalSplit[0];
							}
						}
					}
				}
				processedHeadersMap.put(headerEntry.getKey(), (Util.isEmpty((String) tokenValue) ? "" : tokenValue.toString()));
			} else {
				processedHeadersMap.put(headerEntry.getKey(), headerEntry.getValue());
			}
		}

        // filter out header with null or empty value again
        processedHeadersMap = processedHeadersMap.entrySet().stream()
                .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // return processed headers map
		LoggingUtil.exiting(CLASS, "buildHeaders", null, processedHeadersMap);
		return processedHeadersMap;
	}

	/**
	 * Body can be either a Map if body parameters are configured in Web Services SDK UI or a String if body is configured in as RAW input. 
	 * It returns an Object that could either be a Map or a String.
	 * 
	 * @return Object {Map|String}
	 */
	protected Object buildBody() {
		LoggingUtil.entering(CLASS, "buildBody", null);
		final Object body = requestConfig.getBody();
		Object processedBody = null;

		// A null body and an empty form-data map both give a null result; any body that is not a
		// Map is treated as a raw String.
		if (body != null) {
			if (body instanceof Map) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> formData = (Map<String, Object>) body;
				if (!Util.isEmpty(formData)) { // clean up
					LOGGER.debug("Preparing request body of type form data...");
					processedBody = this.prepareFormData(formData);
				}
			} else { // body is a String with a raw value defined in the UI
				LOGGER.debug("Preparing request body of type raw...");
				processedBody = this.prepareRawBody((String) body);
			}
		}
		LoggingUtil.exiting(CLASS, "buildBody", null, processedBody);
		return processedBody;
	}

	/**
	 * This method takes the unProcessed body as Map, remove the empty and null values and returns the processed map
	 *
	 * @param unprocessedFormData
	 * @return Map<String,Object>
	 */
	private Map<String, Object> prepareFormData(final Map<String, Object> unprocessedFormData) {
		LoggingUtil.entering(CLASS, "prepareFormData", new Object[] { unprocessedFormData });
		Map<String, Object> attributeMap = null;
		if (!Util.isEmpty(unprocessedFormData)) {
			attributeMap = new HashMap<>(unprocessedFormData.size());

			for (Iterator<Map.Entry<String, Object>> it = unprocessedFormData.entrySet().iterator(); it.hasNext();) {

				final Map.Entry<String, Object> entry = it.next();
				final Object entryValue = entry.getValue();

				// Null or blank values are stored as "" here and removed by the final filter, so
				// such parameters are left out of the body.
				if (!isObjectNotNullorEmptyString(entryValue)) {
					LOGGER.debug("Value is 'null' for body parameter: {0}", () -> entry.getKey());
					attributeMap.put(entry.getKey(), "");
					continue;
				}

				final Set<String> placeholders = this.extractPlaceholderKeys(entryValue.toString());

				if (placeholders.isEmpty()) {
					LOGGER.debug("No placeholder to evaluate for body parameter: {0}", () -> entry.getKey());
					attributeMap.put(entry.getKey(), entryValue);
					continue;
				}

				// Only one placeholder per parameter is resolved, and its value replaces the whole
				// parameter value rather than being substituted into it: "id-$plan.id$" becomes
				// just the id.
				final String placeholder = placeholders.iterator().next();
				LOGGER.debug("Attempting to resolve placeholder: {0}", () -> placeholders);

				Object value = this.determinePlaceholderValue(placeholder);

				if (!isObjectNotNullorEmptyString(value)) {
					LOGGER.debug("Value is 'null' for palceholder: {0}", () -> placeholders);
					attributeMap.put(entry.getKey(), "");
					continue;
				}

				// The key check is case-sensitive; "Bearer abc" becomes "abc", while a value with
				// more or fewer than two words is kept whole.
				if (placeholder.contains("application.accesstoken")
						&& !Util.isEmpty(value.toString())) {
					// token is the second part of the value (first part is token type)
					String[] split = ((String) value).split(" ");
					if (split.length == 2) {
						value = split[1];
					}
				}

				LOGGER.debug("Placeholder ''{0}'' value resovled.", () -> placeholders);
				attributeMap.put(entry.getKey(), value);
			}

			final Map<String, Object> attributeMapToLog = attributeMap;
			LoggingUtil.debug(CLASS, "Attempting to remove empty values from: {0}", attributeMapToLog);

			// Collectors.toMap rejects null values, which cannot reach it because every branch
			// above stores "" or a non-empty value.
			attributeMap = attributeMap.entrySet().stream()
					.filter(e -> !"".equals(e.getValue()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}

		LoggingUtil.exiting(CLASS, "prepareFormData", new Object[] { unprocessedFormData }, attributeMap);
		return attributeMap;
	}

	protected String prepareRawBody(String rawBody) {
		LoggingUtil.entering(CLASS, "prepareRawBody", new Object[] { rawBody });
		String result = rawBody;

		if (Util.isNotNullOrEmpty(rawBody)) {
			final String rawBodyForLogging = rawBody;
			LOGGER.debug("Attempting to extract placeholders from {0}", () -> rawBodyForLogging);
			final Set<String> placeholders = this.extractPlaceholderKeys(rawBody);
			if (!Util.isEmpty(placeholders)) {
				LOGGER.debug("Placeholders extracted are: {0}", () -> placeholders);
				// Resolved placeholders are removed from the set through the iterator, so after
				// the loop it holds only those that resolved to nothing.
				for (final Iterator<String> it = placeholders.iterator(); it.hasNext();) {
					final String placeholder = it.next();
					Object value = this.determinePlaceholderValue(placeholder);
					// Skipped placeholders stay in the body text until the cleanup below.
					if (!isObjectNotNullorEmptyString(value)) {
						LOGGER.debug("Value for placeholder ''{0}'' is empty. Skipping...", () -> placeholder);
						continue;
					}

					final Object valueForLogging = value;
					LOGGER.debug("Value for placeholder ''{0}'' is ''{1}''.", () -> placeholder,
							() -> valueForLogging);

					// Access-token values lose their scheme word and bypass the converter; every
					// other value goes through valueConverter.convert, so a converter must be set
					// whenever such a value occurs.
					if (placeholder.contains("application.accesstoken")
							&& !Util.isEmpty((String) value)) {
						// token is the second part of the value (first part is token type)
						String[] split = ((String) value).split(" ");
						if (split.length == 2) {
							value = split[1];
						}
					} else if (isObjectNotNullorEmptyString(value)) {
						value = this.valueConverter.convert(value);
					}

					final Object valueReplacedForLogging = value;
					LOGGER.debug("Replacing placeholder ''{0}'' with value ''{1}''.",
							() -> placeholder, () -> valueReplacedForLogging);
					// String.replace substitutes every occurrence, so a key used twice in the body
					// is filled in both places.
					rawBody = rawBody.replace("$" + placeholder + "$", value.toString());
					it.remove(); // remove placeholder from set
				}
				if (!placeholders.isEmpty()) { // clean up placeholders with no values assigned
					// Without a converter, unresolved placeholders stay in the body as written.
					if (this.valueConverter != null) {
						LOGGER.debug("Attempting to cleanup missing placeholders: {0}...",
								() -> placeholders);
						rawBody = (String) this.valueConverter.cleanupMissingPlaceholders(rawBody, placeholders);
					}
				}
				// result changes only when the body held placeholders; otherwise the input is
				// returned as given.
				result = rawBody;
			}
		}
		LoggingUtil.exiting(CLASS, "prepareRawBody", new Object[] { rawBody }, result);
		return result;
	}

	protected static Set<String> extractPlaceholderKeys(final String value) {
		LoggingUtil.entering(CLASS, "extractPlaceholderKeys", new Object[] { value });

		Set<String> placeholderKeys = new HashSet<>(); // ex. $[system].@(name|firstName)$
		// A placeholder is "$", a run of letters, digits, whitespace or the listed symbols, then
		// "$"; "$application.id$/items?x=$response.next$" yields application.id and response.next.
		final Pattern pattern = Pattern.compile("\\$[a-zA-Z0-9\\.\\_\\s\\/@\\(\\)\\[\\]<>=\\:'\\*|-]*\\$");
		final Matcher matcher = pattern.matcher(value);

		while (matcher.find()) { // get all '$' patterns in the input value
			// The character class excludes "$", so removing every "$" strips only the two
			// delimiters.
			String placeholder = matcher.group().replace("$", ""); // remove '$' from placeholder
			LOGGER.debug(() -> "Placeholder found: " + placeholder);
			placeholderKeys.add(placeholder);
		}

		LoggingUtil.exiting(CLASS, "extractPlaceholderKeys", new Object[] { value }, placeholderKeys);
		return placeholderKeys;
	}

	/**
	 * Determines placeholder value - everything after the first '.' is the attribute name (ex. $application.attribute$ or $application.attributes.key$)
	 *
	 * @param placeholderKey
	 * @return String
	 */
	protected Object determinePlaceholderValue(final String placeholderKey) {
		LoggingUtil.entering(CLASS, "determinePlaceholderValue", new Object[] { placeholderKey });

		String attributeName = null;

		// The attribute name is everything after the first dot: "application.id" gives "id",
		// "application.attributes.key" gives "attributes.key", and a key without a dot leaves it
		// null.
		final String[] tokens = placeholderKey.split("\\.");
		if (tokens.length == 0) { // skip if placeholder token is invalid
			LOGGER.debug(MSG_SKIPPING_INVALID_PLACEHOLDER, () -> placeholderKey);
		} else if (tokens.length != 2) {
			int position = 0;
			for (String strToken : tokens) {
				if (position > 0) {
					if (position == 1)
						attributeName = strToken;
					else
						attributeName += "." + strToken;
				}

				position++;
			}
		} else {
			attributeName = tokens[1]; // the prefix at position 0 is skipped
		}

		Object newValue = null;
		// The source is chosen by a case-insensitive prefix. A "response." key with no previous
		// response falls through to the later branches and is looked up in the plan attributes.
		final String lowerCaseValue = placeholderKey.toLowerCase();
		if (lowerCaseValue.startsWith("application.")) {
			newValue = this.objectToString(applicationAttributes.get(attributeName));
		} else if (lowerCaseValue.startsWith("response.") && !Util.isEmpty(previousResponse)) {
			newValue = this.objectToString(previousResponse.get(attributeName));
		} else if ("offset".equalsIgnoreCase(lowerCaseValue) || "limit".equalsIgnoreCase(lowerCaseValue)) { 
			// paging, return the appropriate value
			if (pagingProcessor != null) {
				// Only the exact keys offset and limit reach here. A value in the processor's
				// variable map wins; otherwise offset falls back to the initial page offset and
				// limit to the page size.
				final Object val = pagingProcessor.getVariableMap().get(lowerCaseValue);
				if (val != null) {
					newValue = this.objectToString(val);
				} else {
					newValue = "offset".equalsIgnoreCase(lowerCaseValue) ?
							String.valueOf(pagingProcessor.getInitialPageOffset()) :
							String.valueOf(pagingProcessor.getPageSize());
				}
			} else {
				// Without a paging processor both keys resolve to "0".
				newValue = String.valueOf(0);
			}
		} else if (!Util.isEmpty(planAttributes)) {
			// Any other key is read from the plan attributes by its post-dot name; null is
			// returned only when no branch applies.
			newValue = this.objectToString(planAttributes.get(attributeName));
		}

		LoggingUtil.exiting(CLASS, "determinePlaceholderValue", new Object[] { placeholderKey }, newValue);
		return newValue;
	}

	protected static boolean isObjectNotNullorEmptyString(Object tokenValue) {
		// Blank strings count as empty because of the trim; any other object is judged by its
		// toString.
		if (tokenValue != null && !tokenValue.toString().trim().isEmpty()) {
			return true;
		}
		return false;
	}

	protected String objectToString(Object object) {
		LoggingUtil.entering(CLASS, "objectToString", new Object[] { object });
		// A null object yields an empty string, which callers treat the same as a missing value.
		String strValue = new String();

		if (object != null) {
			// Lists and maps become JSON text; other types are formatted by the Util helpers.
			if (object instanceof Boolean)
				strValue = String.valueOf(object);
			else if (object instanceof Integer)
				strValue = Util.itoa((Integer) object);
			else if (object instanceof Float)
				strValue = Util.ftoa((Float) object);
			else if (object instanceof Long)
				strValue = Util.ltoa((Long) object);
			else if (object instanceof List || object instanceof Map)
				strValue = JsonUtil.toJson(object);
			else
				strValue = Util.otos(object);
		}

		LoggingUtil.exiting(CLASS, "objectToString", new Object[] { object }, strValue);
		return strValue;
	}

	/**
	 * Format-specific hooks for raw bodies: convert shapes one resolved value for insertion into
	 * the body text, and cleanupMissingPlaceholders receives the body and the keys left
	 * unresolved.
	 */
	protected abstract class ValueConverter {
		abstract Object convert(final Object o);
		abstract Object cleanupMissingPlaceholders(final String unprocessedRequestBody, final Set<String> placeholderKeys);
	}

}
