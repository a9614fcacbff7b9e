package branobex.connector.webservices.paging;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Custom expression evaluator for paging related expressions. <br>
 * Does not contain other than rudimentary check of operators and operands
 */
public class DefaultPagingExpressionEvaluator extends PagingExpressionEvaluator {

    private static final char OPERATOR_EQUAL = '=';

    // Arithmetic operators.
    private static final char OPERATOR_PLUS = '+';
    private static final char OPERATOR_MINUS = '-';
    private static final char OPERATOR_MULTIPLY = '*';
    private static final char OPERATOR_DIVIDE = '/';

    // Other operators
    private static final char OPERATOR_BRACKET_OPEN = '(';
    private static final char OPERATOR_BRACKET_CLOSE = ')';
    private static final char OPERATOR_AND = '&';
    private static final char OPERATOR_OR = '|';

    private static final char BLANK = ' ';

    /**
     * Variable Resolver for resolving variables and functions in any expression.
     */
    private VariableResolver variableResolver;

    /**
     * @return - the variable resolver used by this evaluator
     */
    public VariableResolver getVariableResolver() {
        return variableResolver;
    }

    public DefaultPagingExpressionEvaluator(VariableResolver variableResolver) {
        this.variableResolver = variableResolver;
    }

    /**
     * Evaluate the expression to get output parameter name and value.
     *
     * @param expression
     *            - Expression string
     * @return - Evaluation result with output parameter name and value
     */
    @Override
    public EvaluationResult evaluate(String expression) {
        // Two stacks, one for operands and one for operators: an operator on the stack is applied
        // once a later operator of lower or equal precedence, a ')' or the end of input arrives.
        char[] tokens = expression.toCharArray();
        Stack<Object> variables = new Stack<Object>();// To store variables and
        // function names
        Stack<String> operators = new Stack<String>();// To store the operators

        EvaluationResult evaluationResult = null;

        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] == BLANK) {
                // Ignore the blanks in the expression
            } else {
                // Check for variable enclosed in $
                if (tokens[i] == '$') {
                    StringBuilder sbuf = new StringBuilder();
                    // The leading '$' is kept, and so is the closing one when present, so the
                    // resolver receives "$name$" with its delimiters. If there is no closing '$',
                    // the variable runs to the end of the expression.
                    sbuf.append(tokens[i++]);
                    while (i < tokens.length && tokens[i] != '$') {
                        sbuf.append(tokens[i++]);
                    }
                    // check for $ at the end.
                    if (i < tokens.length && tokens[i] == '$') {
                        // The index is left on the closing '$' so the loop's own increment moves
                        // past it.
                        sbuf.append(tokens[i]);
                    }
                    variables.push(sbuf.toString());
                }
                // Check for Integer
                else if ((tokens[i] >= '0') && (tokens[i] <= '9')) {
                    StringBuilder sbuf = new StringBuilder();
                    // There may be more than one digits in number
                    while (i < tokens.length && (tokens[i] >= '0') && (tokens[i] <= '9')) {
                        sbuf.append(tokens[i++]);
                    }
                    // Step back one, because the inner loop already stopped past the last digit
                    // and the for loop will increment again.
                    i--;
                    variables.push(Integer.parseInt(sbuf.toString()));
                }
                else if ((OPERATOR_BRACKET_OPEN == tokens[i])) {
                    operators.push(String.valueOf(tokens[i]));
                } else if ((OPERATOR_BRACKET_CLOSE == tokens[i])) {
                    while (!(OPERATOR_BRACKET_OPEN + "").equals(operators.peek())) {
                        // Java evaluates arguments left to right, so the first pop is the
                        // right-hand operand. This matches applyOperator's (operator, operand2,
                        // operand1) order.
                        variables.push(applyOperator(operators.pop(), variables.pop(), variables.pop()));
                    }
                    // Remove last bracket
                    operators.pop();
                } else if (tokens[i] == OPERATOR_PLUS || tokens[i] == OPERATOR_MINUS || tokens[i] == OPERATOR_MULTIPLY || tokens[i] == OPERATOR_DIVIDE) {
                    // Operators of equal precedence are applied left to right, e.g. "8 - 3 - 2" is
                    // (8 - 3) - 2 = 3, not 8 - (3 - 2) = 7.
                    while (!operators.empty() && hasPrecedence(String.valueOf(tokens[i]), operators.peek())) {
                        variables.push(applyOperator(operators.pop(), variables.pop(), variables.pop()));
                    }

                    operators.push(String.valueOf(tokens[i]));
                } else if (">".equals(String.valueOf(tokens[i])) || "<".equals(String.valueOf(tokens[i])) || "=".equals(String.valueOf(tokens[i])) || "!".equals(String.valueOf(tokens[i]))) {
                    StringBuilder conditionBuffer = new StringBuilder();
                    conditionBuffer.append(tokens[i]);
                    char nextChar = tokens[i + 1];
                    // Only a following '=' makes a two-character operator (">=", "<=", "==",
                    // "!="). A lone '=' stays an assignment.
                    if (nextChar != BLANK && nextChar == OPERATOR_EQUAL) {
                        conditionBuffer.append(nextChar);
                        i++;
                    }

                    while (!operators.empty() && hasPrecedence(conditionBuffer.toString(), operators.peek())) {
                        variables.push(applyOperator(operators.pop(), variables.pop(), variables.pop()));
                    }
                    operators.push(conditionBuffer.toString());

                } else if (OPERATOR_AND == tokens[i] || OPERATOR_OR == tokens[i]) {
                    StringBuilder conditionBuffer = new StringBuilder();
                    conditionBuffer.append(tokens[i++]);
                    char nextChar = tokens[i];
                    if (nextChar != BLANK) {
                        // "&&" and "||" need both characters adjacent. The index is left on the
                        // second character.
                        if (tokens[i - 1] == OPERATOR_AND && nextChar == OPERATOR_AND) {
                            conditionBuffer.append(nextChar);
                        } else if (tokens[i - 1] == OPERATOR_OR && nextChar == OPERATOR_OR) {
                            conditionBuffer.append(nextChar);
                        }
                    }

                    while (!operators.empty() && hasPrecedence(conditionBuffer.toString(), operators.peek())) {
                        variables.push(applyOperator(operators.pop(), variables.pop(), variables.pop()));
                    }
                    operators.push(conditionBuffer.toString());
                } else // treat everything else as potentially a variable/constant
                {
                    // An unquoted word runs until a blank or ')', so operators must be separated
                    // by blanks: "offset+1" is one operand. Quoted text may hold blanks and ')',
                    // and the quotes themselves are dropped.
                    StringBuilder sbuf = new StringBuilder();
                    boolean quotedText = false;
                    // Read up to a blank, a close brace or the closing quote
                    while (i < tokens.length && ((quotedText) || (tokens[i] != BLANK))) {
                        if (tokens[i] == '"') {
                            if (!quotedText) {
                                quotedText = true;
                                i++;
                            } else {
                                break;
                            }
                        } else {

                            if ((quotedText) || (tokens[i] != OPERATOR_BRACKET_CLOSE)) {
                                sbuf.append(tokens[i++]);
                            } else {
                                // push back the close brace
                                i--;
                                break;
                            }
                        }

                    }

                    // push whatever this is as a string; the variable resolver can make sense with it later
                    variables.push(sbuf.toString());
                }
            }
        }

        // Entire expression has been parsed at this point, apply remaining
        // operators to remaining variables
        while (!operators.empty()) {
            Object operand2 = variables.pop();
            Object operand1 = variables.pop();
            // '=' has the lowest precedence, so it is reached after everything on its right is
            // reduced. The left side is used as a name and is not resolved. The right side is
            // resolved.
            if (!(OPERATOR_EQUAL + "").equals(operators.peek())) {
                variables.push(applyOperator(operators.pop(), operand2, operand1));
            } else {
                operators.pop();
                evaluationResult = new EvaluationResult(operand1.toString(), variableResolver.resolve(operand2));
            }
        }

        // Return variable/constant/substitution result as the result if
        // expression is not an assignment type.
        if (evaluationResult == null) {
            // Without an assignment, the single remaining operand is the result and the name stays
            // null.
            evaluationResult = new EvaluationResult(null, variableResolver.resolve(variables.pop()));
        }

        return evaluationResult;
    }

    /*
     * (non-Javadoc)
     * @see branobex.connector.webservices.paging.PagingExpressionEvaluator#applyOperator(java.lang.String, java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public Object applyOperator(String operator, Object operand2, Object operand1) {
        // Two absent operands compare as true for every comparison and logical operator, before
        // any resolution.
        if ((operand1 == null) && (operand2 == null) && (">".equals(operator) || ">=".equals(operator) || "<".equals(operator) || "<=".equals(operator) || "&&".equals(operator)
                        || "||".equals(operator) || "==".equals(operator) || "!=".equals(operator))) {
            return Boolean.TRUE;
        }

        Object resolvedOperand1 = operand1;
        Object resolvedOperand2 = operand2;

        // Text is trimmed. Blank text or "NULL" in any case means null, and any other text goes to
        // the resolver.
        if ((operand1 != null) && (operand1 instanceof String)) {
            String opr1String = operand1.toString().trim();
            if (opr1String.isEmpty() || opr1String.equalsIgnoreCase("NULL")) {
                resolvedOperand1 = null;
            } else {
                resolvedOperand1 = variableResolver.resolve(opr1String);
            }
        }

        if ((operand2 != null) && (operand2 instanceof String)) {
            String opr2String = operand2.toString().trim();
            if (opr2String.isEmpty() || opr2String.equalsIgnoreCase("NULL")) {
                resolvedOperand2 = null;
            } else {
                resolvedOperand2 = variableResolver.resolve(opr2String);
            }
        }

        // A null paired with an Integer becomes 0, e.g. null + 5 = 5 and null > 3 is false. A null
        // paired with text stays null.
        if (resolvedOperand1 == null) {
            resolvedOperand1 = (resolvedOperand2 instanceof Integer) ? new Integer(0) : null;
        }

        if (resolvedOperand2 == null) {
            resolvedOperand2 = (resolvedOperand1 instanceof Integer) ? new Integer(0) : null;
        }

        // if exactly one operand is null, ordering comparisons and && fail
        if (((resolvedOperand1 == null) && (resolvedOperand2 != null) || (resolvedOperand1 != null) && (resolvedOperand2 == null))
                        && (">".equals(operator) || ">=".equals(operator) || "<".equals(operator) || "<=".equals(operator) || "&&".equals(operator))) {
            return Boolean.FALSE;
        }

        // Text that does not parse as an int stays text.
        if (PagingConstants.NUMERIC_OP_LIST.contains(operator)) {
            // Attempt to convert to integers if possible
            try {
                if (resolvedOperand1 instanceof String) {
                    resolvedOperand1 = Integer.parseInt((String) resolvedOperand1);
                }
            } catch (NumberFormatException nfe) {
                // ignore, use it as string
            }
            try {
                if (resolvedOperand2 instanceof String) {
                    resolvedOperand2 = Integer.parseInt((String) resolvedOperand2);
                }
            } catch (NumberFormatException nfe) {
                // ignore, use it as string
            }
        }

        // Now apply all defined operators
        switch (operator) {
            case "+":
                // Either operand a string? then concatenate
                if ((resolvedOperand2 instanceof String) || (resolvedOperand1 instanceof String)) {
                    return String.valueOf(resolvedOperand1) + resolvedOperand2;
                }

                // Integer arithmetic wraps on overflow. A non-Integer operand here throws
                // ClassCastException.
                return ((Integer) resolvedOperand1 + (Integer) resolvedOperand2);

            case "-":
                return ((Integer) resolvedOperand1 - (Integer) resolvedOperand2);

            case "*":
                return ((Integer) resolvedOperand1 * (Integer) resolvedOperand2);

            case "/":
                // Integer division truncates toward zero, e.g. 7 / 2 = 3.
                if ((Integer) resolvedOperand2 == 0) {
                    throw new UnsupportedOperationException("Cannot divide by zero");
                } else {
                    return ((Integer) resolvedOperand1 / (Integer) resolvedOperand2);
                }

            case ">":
                // Ordering comparisons need both operands as Integers after conversion, otherwise
                // the cast throws ClassCastException.
                return ((Integer) resolvedOperand1 > (Integer) resolvedOperand2);
            case "<":
                return ((Integer) resolvedOperand1 < (Integer) resolvedOperand2);
            case ">=":
                return ((Integer) resolvedOperand1 >= (Integer) resolvedOperand2);

            case "<=":
                return ((Integer) resolvedOperand1 <= (Integer) resolvedOperand2);

            case "&&":
                // Need to confirm the values are boolean
                covertOperandsToBoolean(resolvedOperand1, resolvedOperand2);
                // Apply the condition
                return (toBoolean(resolvedOperand1) && toBoolean(resolvedOperand2));
            case "||":
                // Need to confirm the values are boolean
                covertOperandsToBoolean(resolvedOperand1, resolvedOperand2);
                // Apply the condition
                return (toBoolean(resolvedOperand1) || toBoolean(resolvedOperand2));
            // Equality goes through compareForEquals, where null matches an empty string and
            // "true"/"false" match Booleans.
            case "==":
                return compareForEquals(resolvedOperand1, resolvedOperand2);
            case "!=":
                return !compareForEquals(resolvedOperand1, resolvedOperand2);
            default:
                break;
        }

        // If everything falls through invalid
        return null;
    }

    /**
     * Static method. Common invocation for Boolean entities.
     *
     * @param resolvedOperand1
     *            - First operand
     * @param resolvedOperand2
     *            - Second operand
     */
    private static void covertOperandsToBoolean(Object resolvedOperand1, Object resolvedOperand2) {
        // Need to confirm the values are boolean
        resolvedOperand1 = (resolvedOperand1 instanceof Boolean) ? resolvedOperand1 : Boolean.valueOf((String) resolvedOperand1);
        resolvedOperand2 = (resolvedOperand2 instanceof Boolean) ? resolvedOperand2 : Boolean.valueOf((String) resolvedOperand2);

    }

    /**
     * Converts a resolved operand to a boolean value.
     *
     * @param resolvedOperand
     *            - operand, a Boolean or text
     * @return - boolean value of the operand
     */
    private static boolean toBoolean(Object resolvedOperand) {
        return (resolvedOperand instanceof Boolean) ? (Boolean) resolvedOperand : Boolean.valueOf((String) resolvedOperand);
    }

    /**
     * Common invocation for all equals checks.
     *
     * @param resolvedOperand1
     *            - First operand
     * @param resolvedOperand2
     *            - Second operand
     * @return - whether the operands are equal
     */
    private Boolean compareForEquals(Object resolvedOperand1, Object resolvedOperand2) {
        // both null ==> true
        if ((resolvedOperand1 == null) && (resolvedOperand2 == null)) {
            return true;
        }

        // From here one side at most is null, and it is treated as an empty string, so null == ""
        // is true.
        if (resolvedOperand1 == null) {
            resolvedOperand1 = "";
        }
        if (resolvedOperand2 == null) {
            resolvedOperand2 = "";
        }

        // convert if it is boolean
        if (resolvedOperand1 instanceof String) {
            resolvedOperand1 = resolvedOperand1.toString().trim();
            resolvedOperand1 = (("TRUE".equalsIgnoreCase((String) resolvedOperand1)) || "FALSE".equalsIgnoreCase((String) resolvedOperand1)) ? Boolean.parseBoolean(resolvedOperand1.toString()) : resolvedOperand1;
        }
        if (resolvedOperand2 instanceof String) {
            resolvedOperand2 = resolvedOperand2.toString().trim();
            resolvedOperand2 = (("TRUE".equalsIgnoreCase((String) resolvedOperand2)) || "FALSE".equalsIgnoreCase((String) resolvedOperand2)) ? Boolean.parseBoolean(resolvedOperand2.toString()) : resolvedOperand2;
        }
        // Values must also match in type: Integer 5 does not equal the text "5" unless conversion
        // already happened.
        return resolvedOperand1.equals(resolvedOperand2);

    }

    /*
     * (non-Javadoc)
     * @see branobex.connector.webservices.paging.PagingExpressionEvaluator#hasPrecedence(java.lang.String, java.lang.String)
     */
    @Override
    protected boolean hasPrecedence(String operator1, String operator2) {
        // An open bracket on the stack is never applied by precedence. Only a ')' removes it.
        if ("(".equals(operator2) || ")".equals(operator2)) {
            return false;
        } else {
            // getPrecedence unboxes the mapped value, so an operator string not in the map throws
            // NullPointerException.
            return (OperatorPrecedence.getPrecedence(operator2) >= OperatorPrecedence.getPrecedence(operator1));
        }
    }

    /**
     * Enum to support precedence levels among different operators.
     */
    enum OperatorPrecedence {

        // @formatter:off
        ASSIGNMENT("=", 1),

        /**
         * A higher level binds tighter, e.g. "$a$ + 1 > 3 && $b$" groups as ((a + 1) > 3) && b,
         * and '=' at level 1 is applied last.
         */
        LOGICAL_OR("||", 3),
        LOGICAL_AND("&&", 4),

        EQUALS("==", 8),
        NOT_EQUALS("!=", 8),

        GREATER_THAN(">", 9),
        GREATER_THAN_EQUAL(">=", 9),
        LESS_THAN("<", 9),
        LESS_THAN_EQUAL("<=", 9),

        PLUS("+", 11),
        MINUS("-", 11),

        MULTIPLY("*", 12),
        DIVIDE("/", 12),

        BRACKET_OPEN("(", 16),
        BRACKET_CLOSE("(", 16);
        // @formatter:on

        String operatorString;
        int precedenceLevel;

        /**
         * Quick access to precedence levels based on operator string.
         */
        private static final Map<String, Integer> operatorToPrcedenceLevelMappings = new HashMap<String, Integer>();

        static {
            // Keyed by operator string, so constants sharing a string leave only the last one's
            // level.
            for (OperatorPrecedence oprPrecedence : OperatorPrecedence.values()) {
                operatorToPrcedenceLevelMappings.put(oprPrecedence.operatorString, oprPrecedence.precedenceLevel);
            }
        }

        /**
         * Enum const.
         *
         * @param operatorString
         *            - operator string
         * @param precedenceLevel
         *            - level
         */
        private OperatorPrecedence(String operatorString, int precedenceLevel) {
            this.operatorString = operatorString;
            this.precedenceLevel = precedenceLevel;
        }

        /**
         * Get precedence for a particular operator.
         *
         * @param operatorString
         * @return - precedence level number
         */
        public static int getPrecedence(String operatorString) {
            return operatorToPrcedenceLevelMappings.get(operatorString);
        }

    }

}
