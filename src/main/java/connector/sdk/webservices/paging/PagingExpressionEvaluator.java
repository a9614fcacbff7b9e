/*
 * Defines the contract for paging expression evaluators: evaluate turns an expression into an
 * EvaluationResult, using hasPrecedence and applyOperator as its building blocks.
 */
package connector.sdk.webservices.paging;

/**
 * Provides a framework for expression evaluators of paging.
 */
public abstract class PagingExpressionEvaluator {

    /**
     * A non-static inner class, so each instance needs an enclosing evaluator; variableKey is null
     * when the expression held no assignment.
     */
    public class EvaluationResult {

        private String variableKey;
        private Object value;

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
            return new StringBuilder("EvaluationResult [variableKey=").append(variableKey)
                    .append(", value=").append(value)
                    .append("]")
                    .toString();
        }
    }

    protected abstract boolean hasPrecedence(String operator1,
                                             String operator2);

    /**
     * Takes the right operand before the left, matching the order in which they come off the
     * operand stack.
     */
    protected abstract Object applyOperator(String operator,
                                            Object operand2,
                                            Object operand1);

    public abstract EvaluationResult evaluate(String expression);

}
