/*
 * Defines an abstract contract for evaluating paging expressions. Subclasses implement evaluation,
 * operator application and operator precedence, and report each outcome as an EvaluationResult
 * that pairs a variable key with a value.
 */
package branobex.connector.webservices.paging;

public abstract class PagingExpressionEvaluator {

	public abstract EvaluationResult evaluate(String expression);

	protected abstract Object applyOperator(String operator, Object left,
			Object right);

	protected abstract boolean hasPrecedence(String operator1, String operator2);

	/**
	 * Outcome of an evaluation: the variable the result belongs to and its
	 * value.
	 */
	public class EvaluationResult {

		/**
		 * EvaluationResult is a non-static inner class, so it can only be built through an
		 * enclosing evaluator instance, as in evaluator.new EvaluationResult(key, value).
		 */
		public EvaluationResult(String variableKey, Object value) {
			this.variableKey = variableKey;
			this.value = value;
		}

		public String getVariableKey() {
			return variableKey;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "EvaluationResult [variableKey=" + variableKey + ", value="
					+ value + "]";
		}

		private String variableKey;
		private Object value;
	}

	public PagingExpressionEvaluator() {
	}
}
