package branobex.connector.webservices.v2;

import connector.common.LoggingUtil;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an evalPattern("pattern","delimiter",count) expression and expands the pattern once per
 * resource, joined by the delimiter.
 */
public class EvaluationPattern {

    private static final Class<EvaluationPattern> CLASS = EvaluationPattern.class;

    private String contents;

    private String pattern;
    private String delimiter;
    private String resolutionId;

    private boolean isQueryPattern;
    private int count;

    public EvaluationPattern(String toBeEvaluate, boolean isQueryPattern) throws WebServicesSdkException {
        this.isQueryPattern = isQueryPattern;
        this.contents = toBeEvaluate;

        // Format: evalPattern("pattern","delimiter",count), count is optional.
        toBeEvaluate = toBeEvaluate.substring(toBeEvaluate.indexOf("evalPattern") + "evalPattern".length());
        // Only the text up to the first ')' after the keyword is matched.
        toBeEvaluate = toBeEvaluate.substring(0, toBeEvaluate.indexOf(')') + 1);

        // Group 1 is the pattern, group 3 the delimiter, and group 5 the optional ",count" suffix.
        Pattern p = Pattern.compile("\\(\"(([\\w\\W])*)\"\\,\"(([\\w\\W])*)\"(\\,(\\d)+)?\\)");
        Matcher m = p.matcher(toBeEvaluate);

        if (m.find()) {
            this.pattern = m.group(1);
            this.delimiter = m.group(3);
            try {
                // substring(1) drops the leading comma. An absent count leaves group 5 null, so
                // the NPE selects the default. A value beyond int range throws
                // NumberFormatException, which is not caught here.
                this.count = Integer.parseInt(m.group(5).substring(1));
                if (count <= 0) {
                    throw new WebServicesSdkException("Count parameter in evaluation pattern must be greater than 0.");
                }
            } catch (NullPointerException e) {
                // If no count parameter is supplied, default to 50 for fetch, 10 for query.
                count = isQueryPattern ? 10 : 50;
            }

            LoggingUtil.debug(CLASS, "Evaluation pattern Found, " + toString(), null);
        } else {
            throw new WebServicesSdkException("Evaluation pattern incorrect: " + toBeEvaluate);
        }
    }

    /**
     * Evaluate the endpoint given current resources.
     *
     * @param currentResources List of current resources.
     * @return Evaluated endpoint.
     */
    public String evaluateEndpoint(List<Map<String, Object>> currentResources) {
        // FORMAT: evalPattern("PATTERN","DELIMITER",COUNT). COUNT parameter is optional.
        String toReplace = contents;

        toReplace = toReplace.replaceFirst("evalPattern", "");

        LoggingUtil.debug(CLASS, "Evaluating Current Resources: {0}", new Object[]{currentResources});

        toReplace = toReplace.replaceFirst("\\(\"(([\\w\\W])*)\"\\,\"(([\\w\\W])*)\"(\\,(\\d)+)?\\)", Matcher.quoteReplacement(getEvaluatedString(currentResources)));

        LoggingUtil.debug(CLASS, "Evaluated String to be replaced for Current Resources: {0}", new Object[]{toReplace});

        return toReplace;
    }

    /**
     * Get evaluated string.
     *
     * @param currentResources List of current resources.
     * @return Evaluated string.
     */
    public String getEvaluatedString(List<Map<String, Object>> currentResources) {
        // The first resource is expanded without a delimiter, and an empty list throws. Example:
        // pattern "id=$response.id$", delimiter "&", ids 1 and 2 give "id=1&id=2".
        String repeat = pattern, evalString = replacePlaceholders(pattern, currentResources.get(0));

        for (int i = 1; i < currentResources.size(); i++) {
            repeat = replacePlaceholders(repeat, currentResources.get(i));
            evalString += delimiter + repeat;
            repeat = pattern; // Reset new patten to evaluate.
        }

        return evalString;
    }

    /**
     * Replace placeholders in Evaluate endpoint string with the value from the
     * current resource map for the corresponding key string.
     *
     * @param repeat Pattern to replace placeholders for.
     * @param resource Current resource map.
     */
    private String replacePlaceholders(String repeat, Map<String, Object> resource) {
        String result = repeat;

        // REGEX Pattern: $response.[\\w]*$
        Pattern p = Pattern.compile("\\$response\\.(([\\w])*)\\$");
        Matcher m = p.matcher(result);

        while (m.find()) {
            String placeholder = m.group(0);

            // Strips the enclosing '$' and splits on '.', so "$response.id$" yields key "id".
            String[] pair = placeholder.substring(1, placeholder.length() - 1).split("\\.");
            String key = pair[1];

            // Only the first key seen across all calls becomes the resolution id.
            if (this.resolutionId == null) {
                this.resolutionId = key;
                LoggingUtil.debug(CLASS, "ResolutionID for MergeResourceByIdStrategy: {0}", new Object[]{this.resolutionId});
            }

            // Replaces every occurrence of the placeholder. A key missing from the resource
            // inserts the text "null".
            result = result.replace(placeholder, String.valueOf(resource.get(key)));
        }

        return result;
    }

    /**
     * Get evaluation pattern count.
     *
     * @return Evaluation pattern count.
     */
    public int getCount() {
        return this.count;
    }

    public boolean getIsQueryPattern() {
        return this.isQueryPattern;
    }

    public String getPattern() {
        return this.pattern;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public String getResolutionID() {
        return this.resolutionId;
    }

    public String toString() {
        return "EvaluationPattern [Pattern=" + this.pattern + ", Delimiter=" + this.delimiter + ", Count=" + this.count + "]";
    }
}
