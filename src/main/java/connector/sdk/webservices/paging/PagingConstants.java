package connector.sdk.webservices.paging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the paging processors.
 */
public class PagingConstants {

    /**
     * The format of the responses being paged, which decides how paging variables are read and set.
     */
    public enum PaginatorType {
        JSON, XML
    }

    /**
     * Operators of paging expressions whose operands are numbers: String operands that hold a
     * number are converted before evaluation.
     */
    public static final List<String> NUMERIC_OP_LIST = Collections
            .unmodifiableList(Arrays.asList("+", "-", "*", "/", ">", ">=", "<", "<="));
}
