package branobex.connector.webservices.paging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the Web Services paginator.
 */
public class PagingConstants {

    /**
     * The format of the responses being paged, which decides how paging variables are read and set.
     */
    public enum PaginatorType {
        JSON, XML
    }

    /**
     * Operators of paging expressions whose operands are numbers.
     */
    public static final List<String> NUMERIC_OP_LIST = Collections
            .unmodifiableList(Arrays.asList("+", "-", "*", "/", ">", ">=", "<", "<="));
}
