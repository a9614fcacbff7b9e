package branobex.connector.webservices.v2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.exception.WebServicesSdkRequestException;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.request.HttpRequestBuilder;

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

public abstract class AbstractHttpRequestBuilder implements HttpRequestBuilder {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AbstractHttpRequestBuilder.class);

	protected RequestConfig requestConfig;
	protected BasePagingProcessor pagingProcessor;

	protected Map<String, Object> applicationAttributes;
	protected Map<String, Object> planAttributes;
	protected Map<String, Object> previousResponse;
	protected Partition partition;

	protected ValueConverter valueConverter;

	/**
	 * Build a given URL from HttpEndPoint with required authorization headers and
	 * body if specified
	 */
	@Override
	public HttpRequestWrapper buildRequest(EndpointConfig endpointConfig, Map<String, Object> applicationAttributes,
			Map<String, Object> planAttributes, Map<String, Object> previousResponse, Partition partition)
			throws WebServicesSdkRequestException {
		// These fields must be set before the build steps below, because placeholder resolution
		// reads them.
		this.applicationAttributes = applicationAttributes;
		this.planAttributes = planAttributes;
		this.previousResponse = previousResponse;
		this.partition = partition;
		requestConfig = endpointConfig.getRequestConfig();
		pagingProcessor = endpointConfig.getPagingProcessor() != null ? endpointConfig.getPagingProcessor() : null;

		String url;
		try {
			url = buildUrl();
		} catch (UnsupportedEncodingException e) {
			throw new WebServicesSdkRequestException("Exception while preparing endpoint URL.", e);
		}
		Map<String, String> headers = buildHeaders();
		Object body = buildBody();
		ResponseConfig responseConfig = endpointConfig.getResponseConfig();
		Set<String> successCodes = responseConfig.getSuccessCodes();

		// The HTTP method name must match a HttpRequestWrapper.Type constant, or valueOf throws.
		// An empty success-code set is passed as null.
		return new HttpRequestWrapper(HttpRequestWrapper.Type.valueOf(requestConfig.getHttpMethod().toString()), url,
				headers, body, Util.isEmpty(successCodes) ? null : successCodes.toArray(new String[0]),
				responseConfig.getPossibleHttpErrorCodes(), responseConfig.getPossibleHttpErrorMessages());
	}

	protected String buildUrl() throws UnsupportedEncodingException {
		// Unescaping runs before placeholder extraction, so "&amp;" in the configured URL is sent
		// as "&".
		String url = StringEscapeUtils.unescapeXml(requestConfig.getUrl().toString());
		Set<String> placeholderKeys = extractPlaceholderKeys(url);

		if (!Util.isEmpty(placeholderKeys)) {
			for (String placeholderKey : placeholderKeys) {
				Object value = determinePlaceholderValue(placeholderKey);
				if (value != null) {
					// An empty resolved value still removes the placeholder from the URL. The
					// whole value is form-encoded, so "a b/c" becomes "a+b%2Fc".
					url = url.replace("$" + placeholderKey + "$",
							URLEncoder.encode(value.toString(), StandardCharsets.UTF_8.name()));
				}
			}
		}
		final String loggableUrl = url;
		LOGGER.debug(() -> "URL after replacing place holders :" + loggableUrl);
		return url;
	}

	/**
	 * Build request headers
	 * 
	 * @return the headers with placeholders resolved and empty values removed
	 */
	protected Map<String, String> buildHeaders() {
		Map<String, String> headersMap = requestConfig.getHeaders();
		Map<String, String> processedHeadersMap = new HashMap<>();

		if (!Util.isEmpty(headersMap)) {
			// This writes the unescaped values back into the request config's own header map, so
			// later builds see already-unescaped text.
			headersMap.entrySet().stream().forEach(entry -> entry.setValue(StringEscapeUtils.unescapeXml(entry.getValue())));
			for (Map.Entry<String, String> entry : headersMap.entrySet()) {
				String value = entry.getValue();
				if (Util.isEmpty(value)) {
					// headers without a value are skipped
				} else if (value.contains("$")) {

					Object tokenValue = null;

					/*
					 * check if we have place holders in the value
					 */
					Set<String> placeholderKeys = extractPlaceholderKeys(value);

					if (!Util.isEmpty(placeholderKeys)) {
						/*
						 * if header is not authorization then value is tokenValue. Else token value is
						 * associated with placeholder.
						 */
						if (!"Authorization".equals(entry.getKey())) {
							tokenValue = value;
							for (String placeHolder : placeholderKeys) {
								Object determinePlaceholderValue = determinePlaceholderValue(placeHolder);
								if (isObjectNotNullorEmptyString(determinePlaceholderValue)) {
									tokenValue = tokenValue.toString().replace("$" + placeHolder + "$",
											determinePlaceholderValue.toString());
								} else {
									// A missing value removes its placeholder. The whitespace
									// collapse that follows absorbs the gap, so "Bearer $a$ $b$"
									// with b missing becomes "Bearer X".
									tokenValue = tokenValue.toString()
											.replace("$" + placeHolder + "$", "");
								}
							}

							/*
							 * "Replace spaces with single space"
							 */
							tokenValue = tokenValue.toString().replaceAll("\\s+", " ").trim();
						} else {

							/*
							 * Forwarding Resolveddefault refs from application/module. Example:
							 * <code>Bearer $application.accesstoken$</code>.
							 */
							String[] split = entry.getValue().trim().split(" ");
							// A configured value of exactly two words, such as "Bearer
							// $application.accesstoken$", forces its first word as the token type.
							// A resolved value of "abc", "Token abc" or "Bearer abc" all become
							// "Bearer abc". A resolved value of three or more words keeps only its
							// first word.
							boolean appendTokenType = false;
							String tokenType = null;
							if (split.length == 2) {
								tokenType = split[0];
								appendTokenType = true;
							}

							/*
							 * If we need to prepend tokenType to resolved value of placeholder, prepends
							 * tokenType only once.
							 */
							tokenValue = determinePlaceholderValue(placeholderKeys.iterator().next());
							tokenValue = isObjectNotNullorEmptyString(tokenValue) ? tokenValue : null;

							if (tokenValue != null && appendTokenType) {
								split = tokenValue.toString().split(" ");
								if (split.length == 2) {
									tokenValue = tokenType + " " + split[1];
								} else {
									tokenValue = tokenType + " " + split[0];
								}
							}
						}
					}
					// A value containing "$" but no well-formed placeholder leaves tokenValue
					// null, so the header becomes "" and is dropped by the filter below.
					processedHeadersMap.put(entry.getKey(), !Util.isEmpty((String) tokenValue) ? tokenValue.toString() : "");

				} else {
					processedHeadersMap.put(entry.getKey(), entry.getValue());
				}
			}
			/*
			 * Filter out headers with size zero
			 */
			processedHeadersMap = processedHeadersMap.entrySet().stream()
					.filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

		}
		return processedHeadersMap;
	}

	/**
	 * Get HttpRequest body
	 * 
	 * @return the processed form data or raw body, or null if there is no body
	 */
	protected Object buildBody() {
		Object body = requestConfig.getBody();
		Object processedBody = null;
		if (body != null) {
			if (body instanceof Map) {
				// An empty form map yields a null body.
				if (!Util.isEmpty((Map<String, Object>) body)) {
					Map<String, Object> formData = (Map<String, Object>) body;
					processedBody = prepareFormData(formData);
				}
			} else {
				// Any non-Map body must be a String.
				processedBody = prepareRawBody((String) body);
			}
		}
		return processedBody;
	}

	private Map<String, Object> prepareFormData(Map<String, Object> unprocessedFormData) {
		Map<String, Object> attributeMap = null;
		if (!Util.isEmpty(unprocessedFormData)) {
			attributeMap = new HashMap<>(unprocessedFormData.size());
			for (Map.Entry<String, Object> entry : unprocessedFormData.entrySet()) {
				Object entryValue = entry.getValue();
				if (entryValue == null) {
					LOGGER.debug(() -> "Value is 'null' for body parameter: " + entry.getKey());
					// handle null values getting for endpoint parameters evaluation
					attributeMap.put(entry.getKey(), "");
				} else {
					Set<String> placeholders = extractPlaceholderKeys(entryValue.toString());
					if (placeholders.isEmpty()) {
						LOGGER.debug(() -> "No placeholder to evaluate for body parameter: " + entry.getKey());
						attributeMap.put(entry.getKey(), entryValue);
					} else {
						/*
						 * Only the first placeholder is resolved
						 */
						String placeholderValue = placeholders.iterator().next();
						Object determinePlaceholderValue = determinePlaceholderValue(placeholderValue);
						if (!isObjectNotNullorEmptyString(determinePlaceholderValue)) {
							LOGGER.debug(() -> "Value is 'null' for palceholder: " + placeholders);
							/*
							 * handle null values getting for endpoint parameters evaluation
							 */
							attributeMap.put(entry.getKey(), "");
						} else {
							if (placeholderValue.contains("application.accesstoken")
									&& !Util.isEmpty(determinePlaceholderValue.toString())) {
								// A two-word token such as "Bearer abc" is reduced to "abc". Any
								// other shape is sent unchanged.
								String[] tokens = ((String) determinePlaceholderValue).split(" ");
								if (tokens.length == 2) {
									determinePlaceholderValue = tokens[1];
								}
							}
							LOGGER.debug(() -> "Placeholder ''" + placeholders + "'' value resovled.");
							attributeMap.put(entry.getKey(), determinePlaceholderValue);
						}
					}
				}
			}

			// Need to filter all the values that are blank
			final Map<String, Object> attributeMapToLog = attributeMap;
			LOGGER.debug(() -> "Attempting to remove empty values from: " + attributeMapToLog.keySet());
			// Entries set to "" above, from null values or unresolved placeholders, are removed
			// here, so no blank form field is sent.
			attributeMap = attributeMap.entrySet().stream().filter(e -> !"".equals(e.getValue()))
					.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
		}
		return attributeMap;
	}

	/**
	 * Get the parsed HttpRequest body
	 * 
	 * @param rawBody
	 * @return the body with resolved placeholders replaced
	 */
	protected String prepareRawBody(String rawBody) {
		if (Util.isNotNullOrEmpty(rawBody)) {

			/*
			 * check if we have place holders in the body
			 */
			Set<String> placeholders = extractPlaceholderKeys(rawBody);
			if (!Util.isEmpty(placeholders)) {
				Iterator<String> iterator = placeholders.iterator();
				while (iterator.hasNext()) {
					String placeholderKey = iterator.next();
					Object value = determinePlaceholderValue(placeholderKey);
					if (!isObjectNotNullorEmptyString(value)) {
						LOGGER.debug(() -> "Value for placeholder ''" + placeholderKey + "'' is empty. Skipping...");
					} else {
						// Access tokens drop a leading token type ("Bearer abc" becomes "abc") and
						// bypass valueConverter. Every other non-blank value goes through
						// valueConverter, which must be set by then.
						if (placeholderKey.contains("application.accesstoken") && !Util.isEmpty((String) value)) {
							String[] tokens = ((String) value).split(" ");
							if (tokens.length == 2) {
								value = tokens[1];
							}
						} else if (isObjectNotNullorEmptyString(value)) {
							value = valueConverter.convert(value);
						}
						rawBody = rawBody.replace("$" + placeholderKey + "$",
								value.toString());
						// Resolved keys are removed so that the set passed to
						// cleanupMissingPlaceholders holds only unresolved ones.
						iterator.remove();
					}
				}

				if (!placeholders.isEmpty() && valueConverter != null) {
					rawBody = (String) valueConverter.cleanupMissingPlaceholders(rawBody, placeholders);
				}
			}
		}
		return rawBody;
	}

	/**
	 * Utility method to extract place-holders from a given string
	 * 
	 * @param string
	 * @return the place-holder keys without the surrounding '$'
	 */
	protected static Set<String> extractPlaceholderKeys(String string) {
		Set<String> placeholderKeys = new HashSet<>();
		// Allowed key characters include whitespace and some punctuation. "$$" yields an empty
		// key. The Set removes duplicates, and String.replace substitutes every occurrence of a
		// key.
		Pattern pattern = Pattern.compile("\\$[a-zA-Z0-9\\.\\_\\s\\/@\\(\\)\\[\\]<>=\\:'\\*|-]*\\$");
		Matcher matcher = pattern.matcher(string);
		while (matcher.find()) {
			String key = matcher.group().replace("$", "");
			placeholderKeys.add(key);
		}
		return placeholderKeys;
	}

	/**
	 * Resolve values for placeholders
	 * 
	 * @param placeholderKey
	 * @return the resolved value, or null if none was found
	 */
	protected Object determinePlaceholderValue(String placeholderKey) {
		Object newValue = null;
		String firstToken = null;
		// The key is split on dots and everything after the first segment is rejoined as one
		// lookup key. For example, "response.data.id" is looked up as "data.id" in a flat map, not
		// as a nested path. A key with a single segment leaves firstToken null.
		String[] split = placeholderKey.split("\\.");
		if (split.length == 0) {
			LOGGER.debug(() -> "Skipping invalid placeholder value: " + placeholderKey);
		} else if (split.length == 2) {
			firstToken = split[1];
		} else {
			int j = 0;
			for (String strToken : split) {
				if (j > 0) {
					if (j == 1) {
						firstToken = strToken;
					} else {
						firstToken = firstToken + "." + strToken;
					}
				}
				j++;
			}
		}

		// Prefixes and offset/limit are matched case-insensitively, but firstToken keeps its
		// original case. The checks run in order: application, response (only when a previous
		// response exists), paging, partition, then plan attributes for anything else.
		String tempKey = placeholderKey.toLowerCase();
		if (tempKey.startsWith("application.")) {
			// objectToString turns a missing attribute into "", so these branches return "" rather
			// than null. Null is returned only when no branch applies.
			newValue = objectToString(applicationAttributes.get(firstToken));
		} else if (tempKey.startsWith("response.") && !Util.isEmpty(previousResponse)) {
			newValue = objectToString(previousResponse.get(firstToken));
		} else if ("offset".equalsIgnoreCase(tempKey) || "limit".equalsIgnoreCase(tempKey)) {
			if (pagingProcessor != null) {
				// A live paging variable takes precedence over the configured initial offset or
				// page size.
				Object val = pagingProcessor.getVariableMap().get(tempKey);
				if (val != null) {
					newValue = objectToString(val);
				} else {
					newValue = ("offset".equalsIgnoreCase(tempKey)) ? String.valueOf(pagingProcessor.getInitialPageOffset())
							: String.valueOf(pagingProcessor.getPageSize());
				}
			} else {
				// Without a paging processor, both offset and limit resolve to "0".
				newValue = String.valueOf(0);
			}
		} else if (partition != null && tempKey.startsWith("partition.")) {
			newValue = objectToString(partition.getString(firstToken));
		} else if (!Util.isEmpty(planAttributes)) {
			newValue = objectToString(planAttributes.get(firstToken));
		}
		return newValue;
	}

	/**
	 * Checks whether Object is null or empty string
	 * 
	 * @param value
	 * @return true if the value is neither null nor blank
	 */
	protected static boolean isObjectNotNullorEmptyString(Object value) {
		// Whitespace-only values count as empty.
		return value != null && !value.toString().trim().isEmpty();
	}

	/**
	 * Return string correspond to given object
	 * 
	 * @param object
	 * @return the string form, or an empty string for null
	 */
	protected String objectToString(Object object) {
		String strValue = new String();
		if (object != null) {
			if (object instanceof Boolean) {
				strValue = String.valueOf(object);
			} else if (object instanceof Integer) {
				strValue = Util.itoa((Integer) object);
			} else if (object instanceof Float) {
				strValue = Util.ftoa((Float) object);
			} else if (object instanceof Long) {
				strValue = Util.ltoa((Long) object);
			} else if (object instanceof List || object instanceof Map) {
				strValue = JsonUtil.toJson(object);
			} else {
				strValue = Util.otos(object);
			}
		}
		return strValue;
	}

	/**
	 * Converts resolved placeholder values and handles unresolved placeholders in
	 * raw bodies.
	 */
	protected abstract class ValueConverter {

		abstract Object convert(Object raw);

		/**
		 * Cleans up dangling/missing placeholders depending on how the consumer was
		 * configured.
		 * 
		 * @param rawBody     the text to evaluate for place-holders
		 * @param placeholders the unresolved place-holders
		 * @return the cleaned up body
		 */
		abstract Object cleanupMissingPlaceholders(String rawBody, Set<String> placeholders);
	}
}
