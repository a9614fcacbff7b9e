package eldevan.connector.scim2;

import connector.common.Util;

import java.util.Date;

import eldevan.ConnectorException;
import eldevan.Filter;

import branobex.scim.common.SCIMTypeConverter;

public class SCIM2FilterBuilder {

    /**
     * This class is just used statically to build the filters
     * so don't allow construction.
     */
    private SCIM2FilterBuilder() {
        super();
    }

    
    /**
     * Return the SCIM filter specification for the given EldeVan
     * filter.
     * 
     * @param filter The EldeVan filter.
     * @return A SCIM filter string.
     * @throws ConnectorException If any unknown filter elements are encountered.
     */
    public static String buildFilter(Filter filter) {
        String string = "";
        // Only two or more sub-filters make a grouped expression. A single sub-filter, or none,
        // goes to buildSimpleFilter, which unwraps one level.
        if ((null != filter.getFilters()) && filter.getFilters().size() > 1) {
            string = buildComplexFilter(filter);
        } else {
            string = buildSimpleFilter(filter);
        }
        
        return string;
    }    
    
    /**
     * Return the filter specification for a complex filter that includes
     * a conjunct and sub-filters.
     * 
     * @param filter The EldeVan filter.
     * @return A SCIM filter string.
     * @throws ConnectorException If any unknown filter elements are encountered.
     */
    private static String buildComplexFilter(Filter filter) {
        String string = "";
        if (filter.isNegate()) {
            // "not" sits directly before the parenthesis, giving "not(a eq 1 or b eq 2)".
            string += "not";
        }

        string += "(";

        if (Util.isEmpty(filter.getFilters())) {
            throw new ConnectorException("Filter with a conjunct must have sub-filters");
        }

        String conjunct = "";
        for (Filter subFilter : filter.getFilters()) {
            string += (conjunct + buildFilter(subFilter));
            // The separator is set only after the first sub-filter is written, so it appears
            // between terms and never leads. For example, two children with AND give "(a eq 1 and
            // b eq 2)".
            conjunct = " " + getConjunct(filter.getConjunct()) + " ";
        }

        string += ")";

        return string;
    }
    
    /**
     * Return the conjunct for the given constant.
     * 
     * @param conjunct The filter conjunct EldeVan constant.
     * @return The SCIM filter conjunct string
     * @throws ConnectorException If an unknown conjunct is encountered.
     */
    private static String getConjunct(Filter.Conjunct conjunct) {
        String string;
        switch(conjunct) {
            case AND:
                string = "and";
                break;
            case OR:
                string = "or";
                break;
            default:
                throw new ConnectorException("Unknown conjunct: " + conjunct);
        }
        
        return string;
    }
    
    
    /**
     * Return the filter specification for a simple filter that includes
     * an optional attribute, operator and value.
     * 
     * @param filter The EldeVan filter.
     * @return A SCIM filter string.
     * @throws ConnectorException If any unknown filter elements are encountered.
     */
    private static String buildSimpleFilter(Filter filter) {
        // If there is just one sub-filter, use it.
        if ((null != filter.getFilters()) && (1 == filter.getFilters().size())) {
            // From here on, the child's property, operator, value and negation are used, and those
            // of the wrapping filter are ignored.
            filter = filter.getFilters().get(0);
        }
        
        // The property is written as given, followed by the space that separates it from the
        // operator.
        String string = filter.getProperty() + " ";
        
        string += getOperator(filter.getOp(), filter.isNegate());
        
        // "pr" takes no operand, so a NULL operator yields only "email pr" with no value appended.
        if (isBinaryOperator(filter.getOp())) {
            string += " " + convertValue(filter.getValue());
        }
        
        return string;
    }
    
    /**
     * Return the SCIM filter operator for the given EldeVan Operator
     * enum.
     * 
     * @param op The operator.
     * @param negated Indicates if the operator is negated.
     * @return The SCIM filter operator string.
     * @throws ConnectorException If there is an unknown operator.
     */
    private static String getOperator(Filter.Operator op, boolean negated) {
        String string;

        // Negation has a SCIM form only for EQ, which becomes "ne", and NULL, which becomes "pr".
        // Any other negated operator is rejected before the switch runs.
        if (negated && !(Filter.Operator.EQ.equals(op) || Filter.Operator.NULL.equals(op))) {
            throw new ConnectorException("Negated filters are only supported for 'not equals' and 'not null'");
        }
        
        switch (op) {
            case EQ:
                string = (negated) ? "ne" : "eq";
                break;
            case GT:
                string = "gt";
                break;
            case GE:
                string = "ge";
                break;
            case LT:
                string = "lt";
                break;
            case LE:
                string = "le";
                break;
            case STARTS_WITH:
                string = "sw";
                break;
            case ENDS_WITH:
                string = "ew";
                break;
            case SUBSTRING:
                string = "co";
                break;
            case NULL:
                if (!negated) {
                    // Can't support the 'is null' operator
                    throw new ConnectorException("The 'is null' filter is not supported");
                }
                // A negated NULL means "not null", which maps to the SCIM presence test.
                string = "pr";
                break;
            default:
                throw new ConnectorException("Unknown filter operator: " + op);
        }

        return string;
    }
    
    /**
     * Return whether the given operator is a binary operator - one that takes
     * a value.
     * 
     * @param op The operator.
     */
    private static boolean isBinaryOperator(Filter.Operator op) {
        return !Filter.Operator.NULL.equals(op);
    }
    
    
    /**
     * Convert the value to a SCIM filter value. Numbers and booleans
     * are left as is, strings and dates are quoted, null becomes the
     * null literal and any other type is rejected.
     * 
     * @param value The value to convert.
     * @return The SCIM filter value.
     */
    private static String convertValue(Object value) {
        String scimValue = null;
        
        if (value instanceof String) {
            // Escape backslashes and quotes so the value stays one literal
            scimValue = "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        else if (value instanceof Date) {
            // Dates are quoted like strings, in the text form produced by SCIMTypeConverter.
            scimValue = "\"" + SCIMTypeConverter.formatDate((Date)value) + "\""; 
        }
        else if (value == null) {
            // This check comes after the instanceof tests, which are all false for null, so a null
            // value reaches it and is written as the bare literal null.
            scimValue = "null";
        }
        else if (value instanceof Number || value instanceof Boolean) {
            scimValue = value.toString();
        }
        else {
            // Any other type is rejected, including characters and collections.
            throw new ConnectorException("Unhandled value type: " + value);
        }
        
        return scimValue;
    }
}
