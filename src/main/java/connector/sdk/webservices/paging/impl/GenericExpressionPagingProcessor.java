/*
 * Runs a configured list of paging step expressions in list order to update or remove paging
 * variables and to decide when paging stops. Each step is a REMOVE, a TERMINATE_IF condition, or
 * an assignment evaluated by the expression evaluator. Assignments and removals are routed by the
 * first dot-separated segment of the variable key either to the VariableModifier, for request
 * headers, application, request body and endpoint, or else to the shared variable map. The builder
 * picks the resolver and modifier from the paginator type found in the request headers, and the
 * evaluator is given that same resolver.
 */
package connector.sdk.webservices.paging.impl;

import connector.common.LoggingUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.SdkUtils;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.DefaultPagingExpressionEvaluator;
import connector.sdk.webservices.paging.PagingConstants;
import connector.sdk.webservices.paging.PagingExpressionEvaluator;
import connector.sdk.webservices.paging.PagingFactory;
import connector.sdk.webservices.paging.VariableModifier;
import connector.sdk.webservices.paging.VariableResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class GenericExpressionPagingProcessor extends BasePagingProcessor {

	public static class GenericExpressionPagingBuilder extends PagingProcessorBuilder {

		private List<String> pagingSteps;

		private GenericExpressionPagingBuilder() {
			super();
		}

		public GenericExpressionPagingBuilder pagingSteps(List<String> pagingSteps) {
			this.pagingSteps = pagingSteps;
			return this;
		}

		/**
		 * The endpoint config must be set first; the paginator type read from its request headers
		 * decides which resolver and modifier implementations are paired with this processor.
		 */
		@Override
		public GenericExpressionPagingProcessor build() {
			Objects.requireNonNull(endpointConfig, "Endpoint config cannot be null.");
			PagingConstants.PaginatorType paginatorType = SdkUtils
					.getPagingType(endpointConfig.getRequestConfig().getHeaders());
			VariableResolver variableResolver = PagingFactory.getVariableResolver(paginatorType, endpointConfig);
			VariableModifier variableModifier = PagingFactory.getVariableModifier(paginatorType, endpointConfig);
			GenericExpressionPagingProcessor pagingProcessor = new GenericExpressionPagingProcessor(endpointConfig,
					variableResolver, variableModifier);

			// Offset, page size and steps are copied from the builder, so a null steps list just
			// makes process stop paging at once.
			pagingProcessor.setPageInitialOffset(this.pageInitialOffset);
			pagingProcessor.setPageSize(this.pageSize);

			pagingProcessor.setPagingSteps(pagingSteps);

			return pagingProcessor;
		}
	}

	private static final Class<GenericExpressionPagingProcessor> CLASS = GenericExpressionPagingProcessor.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	protected VariableResolver variableResolver;
	protected VariableModifier variableModifier;
	/**
	 * Built on the same resolver as variableResolver, so placeholders in step expressions are
	 * resolved against the current response and variable map.
	 */
	private DefaultPagingExpressionEvaluator evaluator;

	private List<String> pagingSteps;

	private GenericExpressionPagingProcessor(EndpointConfig endpointConfig, VariableResolver variableResolver,
			VariableModifier variableModifier) {
		super(endpointConfig);
		this.variableResolver = variableResolver;
		this.variableModifier = variableModifier;
		this.evaluator = new DefaultPagingExpressionEvaluator(variableResolver);
	}

	public static GenericExpressionPagingBuilder builder() {
		return new GenericExpressionPagingBuilder();
	}

	public List<String> getPagingSteps() {
		return pagingSteps;
	}

	public void setPagingSteps(List<String> pagingSteps) {
		this.pagingSteps = pagingSteps;
	}

	/**
	 * Stops paging immediately when no steps are configured. Blank steps are skipped and the
	 * terminate flag is checked before each step, so once a TERMINATE_IF step sets it, none of the
	 * steps that follow run.
	 */
	@Override
	public void process() {
		LoggingUtil.entering(CLASS, "process", new Object[] { Arrays.asList(pagingSteps) });
		if (pagingSteps == null || pagingSteps.isEmpty()) {
			LOGGER.debug(() -> "No paging steps configured for endpoint '"
					+ endpointConfig.getEndpointIdentifier() + "' of type '"
					+ endpointConfig.getOperationType() + ".");

			setTerminate(true);
			return;
		}

		for (String step : pagingSteps) {

			if (step == null || step.trim().isEmpty()) {
				continue;
			}

			step = step.trim();
			final String stepExprForLogging = step;

			if (isTerminate()) {
				LOGGER.debug(() -> "Termination triggered! Unable to evaluate paging step: " + stepExprForLogging);
				break;
			}

			LOGGER.debug(() -> "Attempting to evaluate paging step: " + stepExprForLogging);

			// The keyword and the expression are split at the first space, which a REMOVE or
			// TERMINATE_IF step must contain; the remainder keeps its leading space, which
			// removeValue trims.
			if (step.startsWith("REMOVE")) {
				removeValue(step.substring(step.indexOf(' ', 0)));
			} else if (step.startsWith("TERMINATE_IF")) {
				PagingExpressionEvaluator.EvaluationResult result = evaluator
						.evaluate(step.substring(step.indexOf(' ', 0)));
				// The condition must evaluate to a Boolean, since its value is cast directly into
				// the terminate flag.
				setTerminate((Boolean)result.getValue());
			} else {
				PagingExpressionEvaluator.EvaluationResult result = evaluator.evaluate(step);
				updateValues(result);
			}
		}
		LoggingUtil.exiting(CLASS, "process", new Object[] { Arrays.asList(pagingSteps) }, null);
	}

	/**
	 * Does nothing when the evaluation produced no variable key, for example a step that is only
	 * an expression.
	 */
	private void updateValues(PagingExpressionEvaluator.EvaluationResult result) {
		LoggingUtil.entering(CLASS, "updateValues", new Object[] { result });

		final String variableKey = result.getVariableKey();
		if (variableKey == null || variableKey.trim().isEmpty()) {
			LOGGER.debug(() -> "updateValues: Variable key is empty. Unable to evaluate, exiting.");
			return;
		}

		LOGGER.debug("updateValues: Attempting to update values for variable: {0}", () -> variableKey);

		final String[] variableElements = splitVariableElements(variableKey);

		LOGGER.debug("updateValues: Split of variables key elements: {0}", () -> Arrays.asList(variableElements));

		switch (variableElements[0]) {
		case "requestHeaders":
			// Header values are stored as text, so the result is converted with toString.
			variableModifier.updateRequestHeaders(variableElements, result.getValue().toString());
			break;
		case "application":
			variableModifier.updateApplication(variableElements, result.getValue());
			break;
		case "request":
			variableModifier.updateRequestBody(variableElements, result.getValue());
			break;
		case "endpoint":
			variableModifier.updateEndpoint(variableElements, result.getValue());
			break;
		default:
			// Custom variables are stored trimmed and without dollar signs, e.g. " $nextToken$"
			// becomes nextToken, the same form removeValue deletes.
			getVariableMap().put(variableKey.trim().replace("$", ""), result.getValue());
			break;
		}

		LoggingUtil.exiting(CLASS, "updateValues", new Object[] { result }, null);
	}

	private void removeValue(String variableKey) {
		LoggingUtil.entering(CLASS, "removeValue", new Object[] { variableKey });

		if (variableKey == null || variableKey.trim().isEmpty()) {
			LOGGER.debug(() -> "removeValue: Variable key is empty. Unable to evaluate, exiting.");
			return;
		}

		LOGGER.debug("removeValue: Attempting to remove value for variable: {0}", () -> variableKey);

		final String[] variableElements = splitVariableElements(variableKey);

		LOGGER.debug("removeValue: Split of variables key elements: {0}", () -> Arrays.asList(variableElements));

		switch (variableElements[0]) {
		case "requestHeaders":
			variableModifier.removeFromRequestHeaders(variableElements);
			break;
		case "application":
			variableModifier.removeFromApplication(variableElements);
			break;
		case "request":
			variableModifier.removeFromRequestBody(variableElements);
			break;
		case "endpoint":
			variableModifier.removeFromEndpoint(variableElements);
			break;
		default:
			// keys are stored trimmed and without placeholder delimiters
			getVariableMap().remove(variableKey.trim().replace("$", ""));
			break;
		}

		LoggingUtil.exiting(CLASS, "removeValue", new Object[] { variableKey }, null);
	}

	/**
	 * For "$requestHeaders.Authorization$" this yields [requestHeaders, Authorization]; element 0
	 * selects the target in updateValues and removeValue.
	 */
	private static String[] splitVariableElements(String variableKey) {
		return variableKey.trim().replace("$", "").split("\\.");
	}
}
