package connector.sdk.webservices.paging;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;

import java.util.Arrays;
import java.util.Map;

/**
 * Base for paging variable resolution. A string wrapped in $ is passed to resolveInternal, the
 * exact words "TRUE" and "FALSE" become a Boolean, and any other value is returned as given.
 */
public abstract class VariableResolver {

	private static final Class<VariableResolver> CLASS = VariableResolver.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	protected EndpointConfig endpointConfig;

	public VariableResolver(EndpointConfig endpointConfig) {
		this.endpointConfig = endpointConfig;
	}

	/**
	 * Processes and resolves any internal variables that represent a source of
	 * another attribute. Returns any other static value.
	 * 
	 * @param variable
	 * @return
	 */
	public final Object resolve(final Object variable) {
		LoggingUtil.entering(CLASS, "resolve", variable);

		Object resolvedValue = variable;

		// Resolve any internal variables using the supplied EndpointConfig
		if (variable != null && (variable instanceof String)) {

			final String oprString = variable.toString().trim();

			// The check runs after trimming, and both ends must be $. A lone "$" also passes both
			// checks.
			if (!oprString.isEmpty() && oprString.startsWith("$") && oprString.endsWith("$")) {

				resolvedValue = resolveInternal(oprString);
			} else if (oprString.equals("TRUE") || oprString.equals("FALSE")) {

				// Only the uppercase words match here, so "true" in lowercase is returned as the
				// original string.
				resolvedValue = Boolean.parseBoolean(oprString);
				Object rvForLogging = resolvedValue;
				LOGGER.debug("resolve: Resolved value for ''{0}'': {1}", () -> oprString, () -> rvForLogging);
			}
		}

		LoggingUtil.exiting(CLASS, "resolve", variable, resolvedValue);

		return resolvedValue;
	}

	/**
	 * Implementation specific method to parse and resolve internal variables.
	 * 
	 * @param variable - includes the leading and trailing $ symbols
	 * @return
	 */
	protected abstract Object resolveInternal(String variable);

	/**
	 * Processes and extracts raw data associated to input key, split into elements.
	 * Only supports elements under 'responseHeaders'
	 * 
	 * @param responseHeaders
	 * @param lexemeSplit
	 * @return
	 */
	protected static Object extractFromResponseHeaders(final Map<String, String> responseHeaders,
			final String[] lexemeSplit) {
		LoggingUtil.entering(CLASS, "extractFromResponseHeaders", responseHeaders,
				(Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit)));

		String tempValue = null;

		// Element 0 is the root keyword, so at least one header name must follow it. A null or
		// empty header map yields null.
		if (!Util.isEmpty(responseHeaders) && lexemeSplit.length >= 2) {

			for (int index = 1; index < lexemeSplit.length; index++) {

				// The first element names the header. Later elements only matter when the element
				// before them is "Link".
				if (index == 1) {

					// Get the value of the Header
					tempValue = responseHeaders.get(lexemeSplit[index]);
				} else if (!Util.isEmpty(tempValue)) {

					// Check if target value is Link header
					if (lexemeSplit[index - 1].equalsIgnoreCase("Link")) {

						// Example: `<a>; rel="prev", <b>; rel="next"` yields "b", the text between
						// the first < and the last > of the entry marked next.
						final String[] links = tempValue.split(",");
						if (!Util.isEmpty(links)) {

							boolean linkFound = false;
							// Search for link with 'next'
							for (final String link : links) {

								if (link.contains("rel=\"next\"")) {

									tempValue = link.substring(link.indexOf("<") + 1, link.lastIndexOf(">"));
									linkFound = true;
									break;
								}
							}

							// With no entry marked next, the result is null rather than the raw
							// header value.
							tempValue = (linkFound ? tempValue : null);
						} else {

							tempValue = null;
						}

						// Only one Link lookup is done, and any remaining elements are ignored.
						break;
					}
				} else {

					// A missing or empty header ends the walk, and that value is returned.
					break;
				}
			}
		}

		LoggingUtil.exiting(CLASS, "extractFromResponseHeaders", responseHeaders,
				(Util.isEmpty(lexemeSplit) ? null : Arrays.asList(lexemeSplit)), tempValue);

		return tempValue;
	}
}
