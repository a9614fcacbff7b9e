package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.DocumentCollection;
import lotus.domino.Session;

import branobex.object.Filter;

public class LotusDomino extends AbstractIQserviceConnector {
    private static final String RPC_SERVICE = "LotusDominoConnector";

    private String hostName;

    private String admin;

    private String password;

    private String dbName;

    private String serverName;

    private String indxDb;

    private Session session;

    private Database database;

    private int indxInterval;

    private String formula;

    private DocumentCollection dc;

    boolean stop;

    boolean first;

    private List<String> denyMembers;

    private List<String> createAttributes;

    private String userFullName;

    private Vector<String> vectorFullName;

    private int pageSize;

    private int memberSize;

    List<Integer> noteIDs;

    Iterator<Map<String, Object>> it;

    /**
     * Boxed Boolean, so it has a third state, null, apart from true and false; unboxing it while
     * null throws NullPointerException, so test for null first.
     */
    Boolean isDeltaAgg;

    boolean twoPhaseDeltaAgg;

    private static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";

    private static final String ATTR_ACCOUNT_DATE = "accountDate";

    private static final String ATTR_GROUP_DATE = "groupDate";

    private static final String ATTR_DATE = "date";

    private static final String ATTR_ATTACH_ID_TO_MAIL = "ATTACH_ID_TO_MAIL";

    private static final String ATTR_MAIL_SERVER = "MailServer";

    private static final String ATTR_MAIL_FILE = "MailFile";

    private static final String ATTR_FULL_NAME = "FullName";

    private static final String ATTR_USER_NAME = "UserName";

    private static final String ATTR_GROUPS = "Groups";

    /**
     * Public, unlike the other keys, so code outside this class can refer to the same
     * "twoPhaseDeltaAgg" name.
     */
    public static final String ARG_TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";

    // the secret fields
    private static final List<String> ATTR_SECRET;

    Filter _filter;

    /**
     * Static and not final, so one logger is shared by every instance and reassigning it affects
     * all of them.
     */
    private static ConnectorLogger log;

    private Map<String, Map<String, Object>> accounts;

    private Map<String, Map<String, Object>> groups;

}
