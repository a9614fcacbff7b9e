package branobex.connector.webservices.paging;

import connector.common.logging.ConnectorLogger;

import java.security.NoSuchAlgorithmException;

import branobex.connector.webservices.paging.PagingConstants.PaginatorType;
import branobex.connector.webservices.paging.PagingExpressionEvaluator.EvaluationResult;

/**
 * This class is responsible for evaluating paging steps that are configured in
 * the rule. It will evaluate the steps sequentially unless the step is
 * configured to terminate. Once terminated, future steps are not evaluated. It
 * then applies the resulting values to the endpoint, request, or variable map
 * accordingly.
 *
 */
public class WebServicesPaginator {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServicesPaginator.class);

    /**
     * The page information used to configure variables and track pages.
     */
    private PaginationInfo paginationInfo;

    /**
     * The variable resolver.
     */
    private VariableResolver variableResolver;

    /**
     * The modifier that updates or removes namespaced configuration values.
     */
    private VariableModifer variableModifier;

    /**
     * The evaluator for paging step expressions.
     */
    private PagingExpressionEvaluator evaluator;

    /**
     * Create a web services paginator.
     *
     * @param type           - The paginator type to create (values can be
     *                       found in the {@link PagingConstants}
     *                       {@link PaginatorType} class.
     * @param paginationInfo - The pagination info that contains details
     *                       about current paging iteration
     */
    public WebServicesPaginator(final PaginatorType type, final PaginationInfo paginationInfo) {

        // The resolver and the modifier are both built over this same PaginationInfo, so values
        // written by one step can be read by the steps after it.
        this.paginationInfo = paginationInfo;

        // Create a variable resolver and variable modifier based on the
        // paginator type
        switch (type) {
        case JSON:
            variableResolver = new WebServicesJsonVariableResolver(paginationInfo);
            variableModifier = new WebServicesJsonVariableModifier(paginationInfo);
            break;
        case XML:
            variableResolver = new WebServicesXmlVariableResolver(paginationInfo);
            variableModifier = new WebServicesXmlVariableModifier(paginationInfo);
            break;
        default:
            break;
        }

        // Create the evaluator that will evaluate expressions using the
        // variable resolver
        this.evaluator = new DefaultPagingExpressionEvaluator(variableResolver);
    }

    /**
     * Steps through the paging configuration that is configured and evaluates
     * accordingly. If the step expression is configured to terminate the paging
     * process, this method will not continue Otherwise, this method will
     * continue to iterate through each step in teh configuration and will
     * evaluate accordingly.
     *
     * @param pagingStepExpressions
     *            the values from the configuration that should be used to page
     */
    public void evaluate(final String... pagingStepExpressions) {

        if (pagingStepExpressions == null || pagingStepExpressions.length == 0) {
            return;
        }

        // The data hash is computed once per call, before any step runs, so every step in this
        // call sees the same hash. The checked NoSuchAlgorithmException is rethrown unchecked so
        // callers need not declare it.
        try {
            // Initialize hash values from current data
            paginationInfo.calculateDataHash();
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // Iterate through each of the values from the configuration that
        // holds the evaluation steps
        for (String stepExpression : pagingStepExpressions) {

            // If the expression is null or blank, this is an invalid step
            // expression, continue
            if (stepExpression == null || stepExpression.trim().isEmpty()) {
                // Blank entries are skipped without touching the terminate flag.
                continue;
            }

            // Get the step expression to evaluate and trim the whitespace
            stepExpression = stepExpression.trim();

            // Lambdas below may only capture an effectively final variable, and stepExpression is
            // reassigned above, so the trimmed text is copied here.
            final String loggabeStepExpression = stepExpression;
            // Do not evaluate any further steps once the terminate condition
            // has been reached
            if (paginationInfo.isTerminate()) {
                // Termination is checked before each step, so a TERMINATE_IF that evaluates to
                // true stops all later steps. If the flag is already set when this method is
                // called, no step runs at all.
                LOGGER.debug(() -> "PAGING: Termination triggered! Unable to evaluate paging step: " + loggabeStepExpression);
                break;
            }

            LOGGER.debug(() -> "PAGING: Attempting to evaluate paging step: " + loggabeStepExpression);

            // If the expression is a REMOVE expression, then remove the
            // variable
            // or dynamic configuration value from the endpoint or paginator
            // configuration
            if (stepExpression.startsWith("REMOVE")) {

                // Remove the value referenced by the expression
                removeValue(stepExpression.substring(stepExpression.indexOf(' ')));

                // If the expression is a TERMINATE_IF expression, then this
                // logic should extract the condition of the termination and
                // evaluate
                // to determine if a terminate condition has been reached.
            } else if (stepExpression.startsWith("TERMINATE_IF")) {

                // Get the expression that should be evaluated (the
                // expression
                // after TERMINATE_IF)
                final String condition = stepExpression.substring(stepExpression.indexOf(' '));

                // Evaluate the termination condition and update the
                // indicator
                // for terminating the paging process
                final EvaluationResult result = evaluator.evaluate(condition);
                // Once this sets true, the check at the top of the loop stops every later step in
                // this call.
                paginationInfo.setTerminate((Boolean) result.getValue());

                // Otherwise, the REMOVE or TERMINATE_IF conditions were not
                // configured, so
                // evaluate the configuration and update the appropriate
                // configuration object
            } else {

                // Evaluate the step expression and get the result
                final EvaluationResult result = evaluator.evaluate(stepExpression);

                // Update the variables accordingly based on the result
                // from the
                // expression evaluation
                updateValues(result);
            }
        }
    }

    /**
     * Using the prefix that may or may not be configured in the evaluation
     * result, the result will be placed accordingly. Values without a
     * recognized prefix are placed in the variable map.
     *
     * @param result
     *            the result of the expression evaluation
     */
    private void updateValues(final EvaluationResult result) {

        // Get the result key from the result after expression evaluation
        final String variableKey = result.getVariableKey();

        // A result with no target key changes nothing.
        if (variableKey != null && !variableKey.trim().isEmpty()) {

            // Split variable by '.' to determine what namespace is
            // configured
            final String[] variableElements = splitVariableElements(variableKey);

            // Only the first dotted element picks the namespace. "$request.offset$" goes to the
            // request body, while "$offset$" matches no case and falls to the variable map.
            switch (variableElements[0]) {

            case "application":
                variableModifier.updateApplication(variableElements, result.getValue());
                break;
            case "endpoint":
                variableModifier.updateEndpoint(variableElements, result.getValue());
                break;
            case "requestHeaders":
                // Header values are stored as the string form of the result, unlike the other
                // namespaces, which take the raw object.
                variableModifier.updateRequestHeaders(variableElements, result.getValue().toString());
                break;
            case "request":
                variableModifier.updateRequestBody(variableElements, result.getValue());
                break;
            default:
                // The key is stored trimmed and with every '$' removed but with its dots kept, so
                // "$a.b$" is stored as "a.b". removeValue applies the same normalization, so the
                // keys match.
                paginationInfo.getVariableMap().put(variableKey.trim().replace("$", ""), result.getValue());
            }
        }
    }

    /**
     * Removes the provided key from the paging configuration object as
     * determined by the namespace that is configured in the expression.
     *
     * @param variableKey
     *            the full key with namespace
     */
    private void removeValue(final String variableKey) {

        // REMOVE passes the text from its first space onward, so a leading space is expected here
        // and is trimmed before splitting.
        if (variableKey != null && !variableKey.trim().isEmpty()) {

            // Split variable by '.' to determine what namespace is
            // configured
            final String[] variableElements = splitVariableElements(variableKey);

            switch (variableElements[0]) {

            case "application":
                variableModifier.removeFromApplication(variableElements);
                break;
            case "endpoint":
                variableModifier.removeFromEndpoint(variableElements);
                break;
            case "requestHeaders":
                variableModifier.removeFromRequestHeaders(variableElements);
                break;
            case "request":
                variableModifier.removeFromRequestBody(variableElements);
                break;
            default:
                // This uses the same trim and '$' stripping as updateValues, so a REMOVE finds the
                // key a step stored.
                paginationInfo.getVariableMap().remove(variableKey.trim().replace("$", ""));
            }
        }
    }

    /**
     * Splits the provided variable for a '.' in order to determine what
     * namespace is configured
     *
     * @param variable
     *            the full variable with the '.' deliminators
     * @return the variable broken up by the deliminators
     */
    private static String[] splitVariableElements(final String variable) {
        // The dot is escaped because split takes a regex, where a bare '.' matches any character.
        // For example, " $endpoint.fullUrl$" becomes ["endpoint", "fullUrl"].
        return variable.trim().replace("$", "").split("\\.");
    }
}
