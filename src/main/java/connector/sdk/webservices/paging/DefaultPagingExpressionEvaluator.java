/*
 * Evaluates paging expressions built from $-delimited variables, integer literals, and plain or
 * quoted text, using an operand stack and an operator stack. evaluate tokenizes the string and
 * reduces operators as it goes, asking hasPrecedence when to reduce and applyOperator how to
 * combine two operands. Both applyOperator and the final step hand String operands to the shared
 * VariableResolver, so the resolver decides what each variable and text means. An assignment
 * yields its left side's raw text as key and the resolved right side as value; any other
 * expression yields a null key.
 */
package connector.sdk.webservices.paging;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Expression evaluator for paging related expressions.
 * The expression would look like $session.products[0].Id$ = 1234 <i>or</i> $application.attributes.accessToken$ = $response.salesforceAccess.accessToken$
 */
public class DefaultPagingExpressionEvaluator extends PagingExpressionEvaluator {

    private static final char OPERATOR_EQUAL = '=';
    private static final char OPERATOR_PLUS = '+';
    private static final char OPERATOR_MINUS = '-';
    private static final char OPERATOR_MULTIPLY = '*';
    private static final char OPERATOR_DIVIDE = '/';
    private static final char OPERATOR_BRACKET_OPEN = '(';
    private static final char OPERATOR_BRACKET_CLOSE = ')';

    /**
     * A single & or | only starts a logical operator; evaluate reads the next character to form &&
     * or ||.
     */
    private static final char OPERATOR_AND = '&';
    private static final char OPERATOR_OR = '|';

    /**
     * Only the space character separates tokens; other whitespace is read as part of operand text.
     */
    private static final char BLANK = ' ';

    /**
     * Resolves String operands in applyOperator and the final value returned by evaluate.
     */
    private VariableResolver variableResolver;

    /**
     * Supported expression operators along with their precedence level - higher the number, greater is the precedence.
     * Operators of equal precedence are evaluated from left to right.
     */
    enum OperatorPrecedence {

        /**
         * Lowest level, so hasPrecedence never lets an arriving operator other than another =
         * reduce it; in "$a$ = 2 + 3" the sum is computed before the assignment.
         */
        ASSIGNMENT("=", 0x01),

        LOGICAL_OR("||", 0x03),
        LOGICAL_AND("&&", 0x04),

        EQUALS("==", 0x08),
        NOT_EQUALS("!=", 0x08),

        GREATER_THAN(">", 0x09),
        GREATER_THAN_EQUAL(">=", 0x09),
        LESS_THAN("<", 0x09),
        LESS_THAN_EQUAL("<=", 0x09),

        PLUS("+", 0x0B),
        MINUS("-", 0x0B),

        MULTIPLY("*", 0x0C),
        DIVIDE("/", 0x0C),

        /**
         * Bracket levels are never compared: evaluate pushes ( directly, and hasPrecedence returns
         * false whenever a bracket is on top of the stack.
         */
        BRACKET_OPEN("(", 0x10),
        BRACKET_CLOSE("(", 0x10);

        String operatorString;
        int precedenceLevel;

        /**
         * Lookup table from operator text to level, filled once by the static block from all enum
         * constants.
         */
        private static final Map<String, Integer> operatorToPrcedenceLevelMappings = new HashMap<>();

        static {
            for (OperatorPrecedence oprPrecedence : values()) {
                operatorToPrcedenceLevelMappings.put(oprPrecedence.operatorString, oprPrecedence.precedenceLevel);
            }
        }

        private OperatorPrecedence(String operatorString, int precedenceLevel) {
            this.operatorString = operatorString;
            this.precedenceLevel = precedenceLevel;
        }

        public static int getPrecedence(String operatorString) {
            // The operator must be a key of the table; an unknown string makes the Integer
            // unboxing throw NullPointerException.
            return operatorToPrcedenceLevelMappings.get(operatorString);
        }
    }

    /**
     * Constructor.
     *
     * @param variableResolver {@link VariableResolver} instance for resolving variables
     */
    public DefaultPagingExpressionEvaluator(VariableResolver variableResolver) {
        this.variableResolver = variableResolver;
    }

    public VariableResolver getVariableResolver() {
        return variableResolver;
    }

    /**
     * Evaluates the provided <i>expression</i> - either for a {@code value} or for a {@code boolean} result.
     *
     * @param expression operation expression that contains input and output variables
     * @return {@link EvaluationResult}
     * @see EvaluationResult
     */
    @Override
    public EvaluationResult evaluate(String expression) {

        // Scans character by character. variables holds unresolved operand text and Integers, and
        // operators holds operator strings. Operators reduce stacked operators that bind at least
        // as tightly when they arrive; whatever remains is applied after the scan, starting from
        // the right end.
        char[] tokens = expression.toCharArray();

        Stack<Object> variables = new Stack<>();
        Stack<String> operators = new Stack<>();

        // Branches that read several characters advance i themselves and leave it on the last
        // character they consumed, so the loop's increment moves to the next unread one.
        for (int i = 0; i < tokens.length; i++) {

            if (tokens[i] == BLANK) {
                continue;
            }

            if (tokens[i] == '$') {
                StringBuilder sbuf = new StringBuilder();
                // read the variable up to its closing '$'
                sbuf.append(tokens[i++]);

                // Copies up to the closing $; without one, the rest of the expression becomes the
                // variable text.
                while ((i < tokens.length) && tokens[i] != '$') {
                    sbuf.append(tokens[i++]);
                }
                // Keeps the closing $ in the text and leaves i on it.
                if ((i < tokens.length) && tokens[i] == '$') {
                    sbuf.append(tokens[i]);
                }
                variables.push(sbuf.toString());

            } else if (tokens[i] >= '0' && tokens[i] <= '9') {

                StringBuilder sbuf = new StringBuilder();

                // there may be more than one digits in number
                while (i < tokens.length && tokens[i] >= '0' && tokens[i] <= '9') {
                    sbuf.append(tokens[i++]);
                }
                // The digit loop stops one past the last digit, e.g. on + in "12+", so i steps
                // back to keep that character for the next iteration.
                i--;
                // A digit run above 2147483647 makes parseInt throw NumberFormatException.
                variables.push(Integer.parseInt(sbuf.toString()));

            } else if (OPERATOR_BRACKET_OPEN == tokens[i]) {
                operators.push(String.valueOf(tokens[i]));
            } else if (OPERATOR_BRACKET_CLOSE == tokens[i]) {
                // Reduces everything pushed since the matching (, e.g. "( 2 + 3 ) * 4" computes 5
                // here before * is seen, giving 20.
                while (!"(".equals(operators.peek())) {
                    variables.push(applyOperator(operators.pop(), variables.pop(),
                            variables.pop()));
                }
                // Discards the ( itself so it never reaches applyOperator.
                operators.pop();
            }
            // check whether the current token is one of the operators - ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION
            else if (tokens[i] == OPERATOR_PLUS
                    || tokens[i] == OPERATOR_MINUS
                    || tokens[i] == OPERATOR_MULTIPLY
                    || tokens[i] == OPERATOR_DIVIDE) {
                // Reduces while the stacked operator binds at least as tightly: in "2 * 3 + 4" the
                // arriving + first turns 2 * 3 into 6, giving 10 at the end.
                while (!operators.empty() && hasPrecedence(String.valueOf(tokens[i]), operators.peek())) {
                    variables.push(applyOperator(operators.pop(), variables.pop(),
                            variables.pop()));
                }
                operators.push(String.valueOf(tokens[i]));
            }

            // More than equal to condition [1 character]
            else if (">".equals(String.valueOf(tokens[i])) ||
                    // Less than equal to condition [1 character]
                    "<".equals(String.valueOf(tokens[i])) ||
                    // assignment OR Equals To condition [1 character]
                    "=".equals(String.valueOf(tokens[i])) ||
                    "!".equals(String.valueOf(tokens[i]))) {

                StringBuilder condition = new StringBuilder();
                condition.append(tokens[i]);
                // Looks one character ahead: = followed directly by = becomes ==, while = followed
                // by anything else stays the assignment; the same applies to >=, <= and !=.
                char nextChar = tokens[i + 1];

                if ((nextChar != BLANK) && (nextChar == OPERATOR_EQUAL)) {
                    condition.append(nextChar);
                    i++;
                }

                while (!operators.empty() && hasPrecedence(condition.toString(), operators.peek())) {
                    variables.push(applyOperator(operators.pop(), variables.pop(),
                            variables.pop()));
                }
                operators.push(condition.toString());

            } else if (OPERATOR_AND == tokens[i] || OPERATOR_OR == tokens[i]) {

                StringBuilder condition = new StringBuilder();
                // i is advanced here, so nextChar is the character after & or |, and a matching
                // second character is consumed.
                condition.append(tokens[i++]);
                char nextChar = tokens[i];

                if (nextChar != BLANK) {
                    if (tokens[i - 1] == OPERATOR_AND && nextChar == OPERATOR_AND) {
                        condition.append(nextChar);
                    } else if (tokens[i - 1] == OPERATOR_OR && nextChar == OPERATOR_OR) {
                        condition.append(nextChar);
                    }
                }
                while (!operators.empty() && hasPrecedence(condition.toString(), operators.peek())) {
                    variables.push(applyOperator(operators.pop(), variables.pop(),
                            variables.pop()));
                }
                operators.push(condition.toString());

            } else {

                // Plain text runs until a space or an unquoted ), so it must be separated from
                // operators by spaces; "abc=1" is read as one operand.
                StringBuilder sbuf = new StringBuilder();

                boolean quotedText = false;

                while ((i < tokens.length)
                        && (quotedText
                        || (tokens[i] != BLANK))) {

                    if (tokens[i] == '"') {
                        // For operations such var="Value" or var=""
                        if (!quotedText) {
                            // The opening quote is skipped; inside quotes, spaces and ) belong to
                            // the text.
                            quotedText = true;
                            ++i;
                        } else {
                            // Ends on the closing quote with i left on it, so the loop skips it;
                            // var="" pushes an empty string that applyOperator later treats as
                            // null.
                            break;
                        }
                    } else if (!quotedText && (tokens[i] == OPERATOR_BRACKET_CLOSE)) {
                        // Steps back so the loop revisits ) and the bracket branch handles it.
                        --i;
                        break;
                    } else {
                        sbuf.append(tokens[i++]);
                    }
                }

                variables.push(sbuf.toString());
            }
        }

        // Remains null when the expression contains no assignment.
        EvaluationResult result = null;

        while (!operators.empty()) {

            // The right operand is on top, so it is popped first and passed as operand2.
            Object operand2 = variables.pop();
            Object operand1 = variables.pop();

            // Non-assignment operators push their result back for the next operator below them.
            if (!"=".equals(operators.peek())) {
                variables.push(applyOperator(operators.pop(), operand2, operand1));
            } else {

                operators.pop();
                // The key is the left side's raw text, e.g. "$a$", not its resolved value; the
                // right side is resolved, so "$a$ = 2 + 3" gives key "$a$" with resolve(5).
                result = new EvaluationResult(operand1.toString(), variableResolver.resolve(operand2));
            }
        }

        // With no assignment, e.g. a lone "$x$" or "$x$ > 5", the single remaining value is
        // resolved and returned with a null key.
        return result == null
                ? new EvaluationResult(null, variableResolver.resolve(variables.pop()))
                : result;
    }

    /**
     * Determines operator precedence.
     */
    @Override
    protected boolean hasPrecedence(String operator1,
                                    String operator2) {

        // An open bracket on the stack blocks reduction, so operators inside parentheses wait for
        // the closing bracket.
        if (("(".equals(operator2)) || (")".equals(operator2))) {
            return false;
        }
        // True when the stacked operator's level is at least the arriving one's; equal levels
        // reduce early, so "8 - 3 - 2" gives 5 - 2 = 3.
        return OperatorPrecedence.getPrecedence(operator2) >= OperatorPrecedence.getPrecedence(operator1);
    }

    /**
     * Applies the operator between the operands provided.
     */
    @Override
    public Object applyOperator(String operator,
                                Object operand2,
                                Object operand1) {

        // When both are null, comparison and logical operators yield true
        if (operand1 == null && operand2 == null
                && (">".equals(operator)
                || ">=".equals(operator)
                || "<".equals(operator)
                || "<=".equals(operator)
                || "&&".equals(operator)
                || "||".equals(operator)
                || "==".equals(operator)
                || "!=".equals(operator)
        )) {
            return Boolean.TRUE;
        }

        // Non-String operands, such as Integer literals or Boolean results of earlier operators,
        // pass through unchanged.
        Object resolvedOperand1 = operand1;
        Object resolvedOperand2 = operand2;

        if (operand1 != null) {

            if (operand1 instanceof String) {

                String opr1String = operand1.toString().trim();
                // Blank text and "NULL" in any case count as a missing value.
                if (opr1String.isEmpty() || opr1String.equalsIgnoreCase("NULL")) {
                    resolvedOperand1 = null;
                } else {
                    // Other text, including $-delimited variables, is trimmed and replaced by
                    // whatever the resolver returns for it.
                    resolvedOperand1 = variableResolver.resolve(opr1String);
                }

            }
        }

        if (operand2 != null) {

            if (operand2 instanceof String) {

                String opr2String = operand2.toString().trim();

                if (opr2String.isEmpty() || opr2String.equalsIgnoreCase("NULL")) {
                    resolvedOperand2 = null;
                } else {
                    resolvedOperand2 = variableResolver.resolve(opr2String);
                }
            }
        }

        if (resolvedOperand1 == null) {

            // A missing operand paired with an Integer becomes 0, so if the left side resolves to
            // null and the right is 5, + gives 5.
            if (resolvedOperand2 instanceof Integer) {
                resolvedOperand1 = new Integer(0);
            } else {
                resolvedOperand1 = null;
            }
        }
        if (resolvedOperand2 == null) {

            if (resolvedOperand1 instanceof Integer) {
                resolvedOperand2 = new Integer(0);
            } else {
                resolvedOperand2 = null;
            }
        }

        // if op1 is null and op2 is not null OR op1 is not null and op2 is null, then ordering comparisons and && return false
        if ((resolvedOperand1 == null && resolvedOperand2 != null) || (resolvedOperand1 != null && resolvedOperand2 == null)) {

            if (">".equals(operator)
                    || ">=".equals(operator)
                    || "<".equals(operator)
                    || "<=".equals(operator)
                    || "&&".equals(operator)
            ) {
                return Boolean.FALSE;
            }
        }

        // For operators in PagingConstants.NUMERIC_OP_LIST, numeric text such as "10" becomes the
        // Integer 10 before the switch.
        if (PagingConstants.NUMERIC_OP_LIST.contains(operator)) {
            if (resolvedOperand1 instanceof String) {
                try {
                    resolvedOperand1 = Integer.parseInt((String) resolvedOperand1);
                } catch (NumberFormatException nfe) {
                    // Do nothing - request dies with ClassCastException
                }
            }
            if (resolvedOperand2 instanceof String) {
                try {
                    resolvedOperand2 = Integer.parseInt((String) resolvedOperand2);
                } catch (NumberFormatException nfe) {
                    // Do nothing - request dies with ClassCastException
                }
            }
        }

        switch (operator) {
            case "+":
                // If either side is text, + concatenates left then right, e.g. "p" and 2 give
                // "p2"; otherwise it adds as ints.
                if ((resolvedOperand2 instanceof String) || (resolvedOperand1 instanceof String)) {
                    return resolvedOperand1 + "" + resolvedOperand2;
                } else {
                    return (int) resolvedOperand1 + (int) resolvedOperand2;
                }
            case "-":
                return (int) resolvedOperand1 - (int) resolvedOperand2;
            case "*":
                return (int) resolvedOperand1 * (int) resolvedOperand2;
            case "/":
                // Rejects a zero divisor; otherwise this is integer division, so 7 / 2 gives 3.
                if ((int) resolvedOperand2 == 0) {
                    throw new UnsupportedOperationException("Cannot divide by zero");
                }
                return (int) resolvedOperand1 / (int) resolvedOperand2;

            // Boolean operations - evaluated by compare and return boolean result
            case ">":
                // Ordering comparisons cast both sides to int after the numeric parsing above.
                return ((int) resolvedOperand1 > (int) resolvedOperand2) ? true : false;
            case ">=":
                return ((int) resolvedOperand1 >= (int) resolvedOperand2) ? true : false;
            case "<":
                return ((int) resolvedOperand1 < (int) resolvedOperand2) ? true : false;
            case "<=":
                return ((int) resolvedOperand1 <= (int) resolvedOperand2) ? true : false;

            case "||":
                // Boolean operands are kept; text becomes true only for "true" in any case, and a
                // null operand counts as false.
                resolvedOperand1 = covertOperandToBoolean(resolvedOperand1);
                resolvedOperand2 = covertOperandToBoolean(resolvedOperand2);
                return ((Boolean) resolvedOperand1) || ((Boolean) resolvedOperand2) ? true : false;

            case "&&":
                resolvedOperand1 = covertOperandToBoolean(resolvedOperand1);
                resolvedOperand2 = covertOperandToBoolean(resolvedOperand2);
                return ((Boolean) resolvedOperand1) && ((Boolean) resolvedOperand2) ? true : false;

            case "==":
                // Equality goes through compareForEquals, and != is its negation.
                return compareForEquals(resolvedOperand1, resolvedOperand2);
            case "!=":
                return !(compareForEquals(resolvedOperand1, resolvedOperand2));
            default:
                // Operators without a case return null.
                return null;
        }// end of switch
    }

    private static Object covertOperandToBoolean(Object resolvedOperand) {
        // Boolean.valueOf on a String is false for null and for any text other than "true"
        // ignoring case.
        return (resolvedOperand instanceof Boolean) ? resolvedOperand : Boolean.valueOf((String) resolvedOperand);
    }

    /**
     * Both null counts as equal; a single null is compared as "".
     */
    private Boolean compareForEquals(Object resolvedOperand1,
                                     Object resolvedOperand2) {

        if ((resolvedOperand1 == null && resolvedOperand2 == null)) {
            return true;
        }

        resolvedOperand1 = (resolvedOperand1 == null) ? "" : resolvedOperand1;
        resolvedOperand2 = (resolvedOperand2 == null) ? "" : resolvedOperand2;

        // Trimmed "true" or "false" in any case becomes a Boolean, so "TRUE " equals Boolean.TRUE.
        if (resolvedOperand1 instanceof String) {
            resolvedOperand1 = resolvedOperand1.toString().trim();
            resolvedOperand1 = ("TRUE".equalsIgnoreCase((String) resolvedOperand1) || "FALSE".equalsIgnoreCase((String) resolvedOperand1))
                    ? Boolean.valueOf(Boolean.parseBoolean(resolvedOperand1.toString()))
                    : resolvedOperand1;
        }
        if (resolvedOperand2 instanceof String) {
            resolvedOperand2 = resolvedOperand2.toString().trim();
            resolvedOperand2 = ("TRUE".equalsIgnoreCase((String) resolvedOperand2) || "FALSE".equalsIgnoreCase((String) resolvedOperand2))
                    ? Boolean.valueOf(Boolean.parseBoolean(resolvedOperand2.toString()))
                    : resolvedOperand2;
        }

        // Relies on equals, so an Integer never equals a String: 5 and "5" match only if both were
        // already parsed to Integers.
        return resolvedOperand1.equals(resolvedOperand2);
    }
}
