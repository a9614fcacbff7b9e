/*
 * Reads person and group documents of a Domino directory database over a Notes session and
 * provisions them, directly or through the IQService. Aggregation starts in iterateObjects, which
 * takes a first page from getObjectsMap (a full search) or getDeltaData (note IDs returned by the
 * service); PagingIterator then asks IterateNextPage or IterateDeltaNextPage for more pages,
 * steered by the shared fields first, stop and it. For each request that is not a create,
 * provision first calls getObject, which stores userFullName and vectorFullName, the names the
 * account handlers then act on. An account counts as disabled while listed in a GroupType 3 group.
 */
package branobex.connector;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.DocumentCollection;
import lotus.domino.Session;
import branobex.object.Filter;
import java.util.Arrays;
import java.util.HashMap;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import branobex.object.Application;
import lotus.domino.AdministrationProcess;
import lotus.domino.Document;
import lotus.domino.Item;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.ProvisioningPlan;
import lotus.domino.Name;
import java.util.ArrayList;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.CloseableIterator;
import java.util.ListIterator;
import lotus.domino.DateTime;
import lotus.domino.Registration;
import branobex.object.ProvisioningResult;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.Rule;


/**
 * Paging state (dc, it, first, stop and the two page maps) and the name of the account being
 * provisioned all live in instance fields, so overlapping calls on one instance would share and
 * overwrite them.
 */
public class LotusDomino extends AbstractIQserviceConnector {
    private static final String RPC_SERVICE = "LotusDominoConnector";

    /**
     * Connection settings are read by init from the required attributes hostName, adminName,
     * password, dbName and serverName; authenticate also sets hostName, dbName and serverName
     * before it opens the user's own session.
     */
    private String hostName;

    private String admin;

    private String password;

    private String dbName;

    private String serverName;

    /**
     * Search mode: Y, in any case, routes lookups through the formula field and getFTSearch, while
     * N routes them through database.search; the branches throughout test only these two values.
     */
    private String indxDb;

    /**
     * Seconds getFTSearch waits before its single retry. init sets it only when indxDb is Y and
     * the database is full-text indexed; 0, the value used when indxInterval is absent, turns the
     * retry off.
     */
    private int indxInterval;

    /**
     * Query handed to getFTSearch, which takes no argument: every caller assigns it just before
     * the call, so its value only means something for the very next full-text search.
     */
    private String formula;

    /**
     * Shared result of the latest search. getAccounts and getGroups page through it across calls
     * and remove each processed document, so it must stay untouched between the pages of a full
     * aggregation.
     */
    private DocumentCollection dc;

    /**
     * Names of the attribute requests create consumed during registration; modify skips these
     * names on a Create request so registration values are not written to the document a second
     * time.
     */
    private List<String> createAttributes;

    /**
     * Maximum number of objects per page, parsed from the required pageSize attribute in init and
     * used by both the full and the delta page builders.
     */
    private int pageSize;

    /**
     * Note IDs of changed documents returned by the delta RPC; getDeltaData removes each ID as it
     * reads it, so the list shrinks to empty over the pages of one run.
     */
    List<Integer> noteIDs;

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

    public static final String ARG_TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";

    Filter _filter;
	/**
	 * Set when the current source is used up: getAccounts and getGroups set it when the collection
	 * empties, getDeltaData when noteIDs runs out. The next-page methods then hand back the
	 * exhausted iterator instead of fetching again.
	 */
	boolean stop = false;
	/**
	 * True before the first page of a run: iterateObjects calls init only then, and getObjectsMap
	 * runs its searches only then. The next-page methods set it back once stop is seen, which
	 * readies the instance for the next run.
	 */
	boolean first = true;
	/**
	 * Abbreviated name of the account being worked on, written by getObject, getDeltaData, enable
	 * and create, and read by delete, disable, handleGroupRequest, modify, removeConnection and
	 * setPassword. Being shared, it always names whichever account was looked up or created last.
	 */
	private String userFullName = null;
	/**
	 * Every value of the FullName item of the last person document read by getObject or
	 * getDeltaData; enable, removeConnection and handleSetRequest walk all of these names, so a
	 * match under any of them counts.
	 */
	private Vector<String> vectorFullName = new Vector<>();
	/**
	 * Byte budget for a group's Members item, from the optional groupMembersSize attribute; 0, the
	 * starting value, switches the size check in handleGroupRequest off.
	 */
	private int memberSize = 0;
	/**
	 * Iterator over the current page, shared by iterateObjects, both next-page methods and
	 * PagingIterator, whose constructor and hasNext both assign it.
	 */
	Iterator<Map<String, Object>> it = null;
	/**
	 * Chosen per run from the deltaAggregation option; PagingIterator reads it to pick
	 * IterateDeltaNextPage over IterateNextPage when a page runs out.
	 */
	Boolean isDeltaAgg = false;
	/**
	 * From the twoPhaseDeltaAgg option: a group delta then starts from the stored account date,
	 * and saveLatestTime leaves the stored group date unchanged.
	 */
	boolean twoPhaseDeltaAgg = false;
	/**
	 * Attribute names whose values setPassword encodes with RPCService.encode before they go to
	 * the service; the match is exact and case-sensitive, and attribute requests marked secret are
	 * encoded as well.
	 */
	private static final List<String> ATTR_SECRET = Arrays.asList("password", "IDFileCurrentPassword",
			"currentPassword");

	private static ConnectorLogger log = ConnectorLogger.getLogger(LotusDomino.class);
	/**
	 * Current page of accounts. Full runs key it by abbreviated full name, delta runs by note ID;
	 * PagingIterator removes each entry as it reads it, so the map holds only unread accounts.
	 */
	private Map<String, Map<String, Object>> accounts = new HashMap<>();
	/**
	 * Current page of groups, keyed by ListName, or by hex note ID for deleted groups in a delta
	 * run; both page builders clear it before filling it.
	 */
	private Map<String, Map<String, Object>> groups = new HashMap<>();

	/**
	 * Returns the next full-aggregation page. When stop is set the source is exhausted: first is
	 * reset so the next run searches again, and the used-up iterator is returned, which makes
	 * PagingIterator.hasNext report false. stop itself is cleared later, by getObjectsMap on the
	 * next run's first page.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(String objectType) throws ConnectorException {
		try {
			if (stop == true) {
				log.debug(() -> {
					return "After if(stop == true)";
				});
				first = true;
				return it;
			}
			log.debug(() -> {
				return "IterateNextPage - Before getObjectsMap().values()";
			});
			// Iterates the live map rather than a copy, so PagingIterator.next can remove each
			// entry it reads and the map is empty when the next page is built.
			it = getObjectsMap(objectType).values().iterator();
			log.debug(() -> {
				return "IterateNextPage - After getObjectsMap().values()";
			});
			return it;
		} catch (Exception e) {
			log.error(() -> {
				return "Exception occurred while iterating Next page " + e;
			});
			throw new ConnectorException(e);
		}
	}

	/**
	 * Delta counterpart of IterateNextPage. On stop it clears both flags and only then saves the
	 * current time through saveLatestTime, so the new timestamp is written after the last delta
	 * page has been handed out rather than when the run starts.
	 */
	public Iterator<Map<String, Object>> IterateDeltaNextPage(String objectType) throws ConnectorException {
		try {
			if (stop == true) {
				log.debug(() -> {
					return "After if(stop == true)";
				});
				stop = false;
				first = true;
				// Saving here, at the end of the run, means a delta run that fails midway leaves
				// the previously stored timestamp in place for the next attempt.
				saveLatestTime(objectType);
				return it;
			}
			log.debug(() -> {
				return "IterateNextPage - Before getDeltaData().values()";
			});
			it = getDeltaData(objectType).values().iterator();
			log.debug(() -> {
				return "IterateNextPage - After getDeltaData().values()";
			});
			return it;
		} catch (Exception e) {
			log.error(() -> {
				return "Exception occurred while iterating for Delta Next page " + e;
			});
			throw new ConnectorException(e);
		}
	}

	/**
	 * Only hands the application to the parent; no session is opened until init runs.
	 */
	public LotusDomino(Application app) {
		super(app);
		log.debug(() -> {
			return "inside parameterised constructor of LotusDomino";
		});
	}

	/**
	 * Reads the connection attributes and opens the session and database that all later searches
	 * use. A NotesException becomes a ConnectorException carrying its text and a hint about the
	 * connection details; any other failure, such as a non-numeric pageSize or groupMembersSize,
	 * is wrapped with the same hint.
	 */
	private void init() throws ConnectorException {
		try {
			hostName = getRequiredStringAttribute("hostName");
			admin = getRequiredStringAttribute("adminName");
			password = getRequiredStringAttribute("password");
			dbName = getRequiredStringAttribute("dbName");
			serverName = getRequiredStringAttribute("serverName");
			log.debug(() -> {
				return "Opening a session";
			});
			// Signs in as the configured admin; the session and database fields are then shared by
			// every later call until a caller recycles the session.
			session = NotesFactory.createSession(hostName, admin, password);
			log.debug(() -> {
				return "Session opened successfully";
			});
			database = session.getDatabase(serverName, dbName);
			indxDb = getRequiredStringAttribute("indxDb");
			// indxInterval is parsed only for an indexed database in Y mode; with indxDb Y on a
			// database without a full-text index the field keeps its previous value, 0 on a new
			// instance, and getFTSearch will not retry.
			if (indxDb.equalsIgnoreCase("Y") && database.isFTIndexed()) {
				String indx_int = getStringAttribute("indxInterval");
				if (indx_int != null) {
					indxInterval = Integer.parseInt(indx_int);
				} else {
					indxInterval = 0;
				}
			}
			// groupMembersSize is optional; when it is absent memberSize keeps its previous value,
			// 0 on a new instance.
			String groupMemberSize = getStringAttribute("groupMembersSize");
	           if (groupMemberSize != null) {
	              memberSize = Integer.parseInt(groupMemberSize);
	           } 
	           // Each init resets the delta flag; iterateObjects sets it again from the options
	           // right after calling init.
	           isDeltaAgg = false;
	           // A non-numeric pageSize throws NumberFormatException here, which the generic
	           // handler below reports as a ConnectorException.
	           pageSize = Integer.parseInt(getRequiredStringAttribute("pageSize"));
		} catch (NotesException e) {
			log.error(() -> {
				return "Notes Exception occurred" + e.text;
			});
			throw new ConnectorException(e.text + ". Please check the connection details.");
		} catch (Exception e) {
			log.error(() -> {
				return "Exception occurred. " + e;
			});
			throw new ConnectorException("Please check the connection details. " + e);
		}
	}

    /**
     * Static join point descriptors for the tracing aspect, one per traced method or traced log
     * supplier; ajc$preClinit fills all of them before any is used.
     */
    private static JoinPoint.StaticPart tjpDisableBeforeSearchLog;

    private static JoinPoint.StaticPart tjpDisableAfterSearchLog;

    private static JoinPoint.StaticPart tjpDisableBeforeFtLog;

    private static JoinPoint.StaticPart tjpDisableAfterFtLog;

    private static JoinPoint.StaticPart tjpDeleteInitLog;

    private static JoinPoint.StaticPart tjpDeleteAdpLog;

    private static JoinPoint.StaticPart tjpDeleteAccountLog;

    private static JoinPoint.StaticPart tjpDeleteGroupLog;

    private static JoinPoint.StaticPart tjpDeleteNotesErrorLog;

    private static JoinPoint.StaticPart tjpDeleteErrorLog;

    private static JoinPoint.StaticPart tjpDenyGroupCountLog;

    private static JoinPoint.StaticPart tjpDenyGroupFullLog;

    private static JoinPoint.StaticPart tjpAdminProcessLog;

    private static JoinPoint.StaticPart tjpAddedToDenyGroupLog;

    private static JoinPoint.StaticPart tjpAddDenyGroupErrorLog;

    private static JoinPoint.StaticPart tjpDenyFullErrorLog;

    private static JoinPoint.StaticPart tjpDisableNotesErrorLog;

    private static JoinPoint.StaticPart tjpDisableErrorLog;

    private static JoinPoint.StaticPart tjpGetSupportedFeatures;

    private static JoinPoint.StaticPart tjpGetFTSearch;

    private static JoinPoint.StaticPart tjpDelete;

    private static JoinPoint.StaticPart tjpDisable;

    /**
     * Single tracing aspect instance for this class, created in the static initializer and
     * returned by localTracingAspect to every traced method.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    private static JoinPoint.StaticPart ajc$staticInitJoinPoint;

    static {
        // Order matters: the descriptors must exist before initLogger receives
        // ajc$staticInitJoinPoint, and the aspect instance must exist before localTracingAspect is
        // called.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.LotusDomino");
        localTracingAspect().initLogger(ajc$staticInitJoinPoint);
    }

    private static ConnectorTracingAspect localTracingAspect() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Builds each descriptor from a method signature: modifiers, name, declaring class, parameter
     * types and names, thrown types and return type of the method or lambda it describes.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("LotusDomino.java", LotusDomino.class);
        tjpGetSupportedFeatures = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedFeatures", "branobex.connector.LotusDomino", "java.lang.String", "type", "", "java.util.List"), 280);
        tjpGetFTSearch = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getFTSearch", "branobex.connector.LotusDomino", "", "", "java.lang.Exception", "lotus.domino.DocumentCollection"), 302);
        tjpDelete = factory.makeSJP("method-execution", factory.makeMethodSig("2", "delete", "branobex.connector.LotusDomino", "branobex.object.ProvisioningPlan$AbstractRequest", "object", "branobex.connector.ConnectorException", "void"), 335);
        tjpDeleteInitLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$delete$0", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 342);
        tjpDeleteAdpLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$delete$1", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 356);
        tjpDeleteAccountLog = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$delete$2", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 374);
        tjpDeleteGroupLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$delete$3", "branobex.connector.LotusDomino", "branobex.object.ProvisioningPlan$AbstractRequest", "object", "", "java.lang.String"), 390);
        tjpDeleteNotesErrorLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$delete$4", "branobex.connector.LotusDomino", "lotus.domino.NotesException", "e", "", "java.lang.String"), 405);
        tjpDeleteErrorLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$delete$5", "branobex.connector.LotusDomino", "java.lang.Exception", "e2", "", "java.lang.String"), 420);
        tjpDisable = factory.makeSJP("method-execution", factory.makeMethodSig("2", "disable", "branobex.connector.LotusDomino", "branobex.object.ProvisioningPlan$AccountRequest", "account", "branobex.connector.ConnectorException", "void"), 446);
        tjpDisableBeforeSearchLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$6", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 454);
        tjpDisableAfterSearchLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$7", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 469);
        tjpDisableBeforeFtLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$8", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 486);
        tjpDisableAfterFtLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$9", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 499);
        tjpDenyGroupCountLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$10", "branobex.connector.LotusDomino", "int", "numberOfDenyGroups", "", "java.lang.String"), 515);
        tjpDenyGroupFullLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$11", "branobex.connector.LotusDomino", "java.lang.String", "denyGroupName", "", "java.lang.String"), 541);
        tjpAdminProcessLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$12", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 563);
        tjpAddedToDenyGroupLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$13", "branobex.connector.LotusDomino", "java.lang.String", "denyGroupName", "", "java.lang.String"), 577);
        tjpAddDenyGroupErrorLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$14", "branobex.connector.LotusDomino", "java.lang.String", "denyGroupName", "", "java.lang.String"), 592);
        tjpDenyFullErrorLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$15", "branobex.connector.LotusDomino", "", "", "", "java.lang.String"), 623);
        tjpDisableNotesErrorLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$16", "branobex.connector.LotusDomino", "lotus.domino.NotesException", "e", "", "java.lang.String"), 641);
        tjpDisableErrorLog = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$disable$17", "branobex.connector.LotusDomino", "java.lang.Exception", "e2", "", "java.lang.String"), 656);
        ajc$staticInitJoinPoint = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.LotusDomino"), 0);
    }

    /**
     * Advertises every Application.Feature value for any object type; the type argument is only
     * recorded in the trace.
     */
    public List<Application.Feature> getSupportedFeatures(String type) {
        // Traced-method pattern used here and below: a join point carrying this and the arguments
        // is built, entry is recorded, the result is recorded at exit, and any Throwable is
        // recorded and rethrown unchanged.
        final JoinPoint point = Factory.makeJP(tjpGetSupportedFeatures, this, this, type);
        try {
            localTracingAspect().traceMethodEntry(point);
            final List<Application.Feature> t = Arrays.asList(Application.Feature.values());
            localTracingAspect().traceMethodExit(point, t);
            return t;
        }
        catch (Throwable t2) {
            localTracingAspect().traceMethodThrow(point, t2);
            throw t2;
        }
    }

    /**
     * Runs a full-text search with the formula field. A failure whose text mentions the index
     * being in use is retried once after indxInterval seconds, for example a value of 5 means
     * sleeping 5000 ms; a failure of that second attempt, or any other failure, reaches the
     * caller.
     */
    DocumentCollection getFTSearch() throws Exception {
        final JoinPoint point = Factory.makeJP(tjpGetFTSearch, this, this);
        try {
            localTracingAspect().traceMethodEntry(point);
            DocumentCollection dcTemp = null;
            try {
                dcTemp = database.FTSearch(this.formula);
            }
            catch (Exception e) {
                // retry once after a pause while the full text index is busy
                if (e.toString().contains("The full text index for this database is in use") && this.indxInterval > 0) {
                    Thread.sleep(this.indxInterval * 1000);
                    dcTemp = database.FTSearch(this.formula);
                }
                else {
                    throw e;
                }
            }
            final DocumentCollection dc = dcTemp;
            localTracingAspect().traceMethodExit(point, dc);
            return dc;
        }
        catch (Throwable t) {
            localTracingAspect().traceMethodThrow(point, t);
            throw t;
        }
    }

    /**
     * Deletes through an AdministrationProcess on serverName. An account request deletes
     * userFullName, the name left by the preceding getObject, not the request's native identity,
     * while a group request deletes the group named by the native identity. A request that is
     * neither does nothing.
     */
    private void delete(final ProvisioningPlan.AbstractRequest object) throws ConnectorException {
        final JoinPoint point = Factory.makeJP(tjpDelete, this, this, object);
        try {
            localTracingAspect().traceMethodEntry(point);
            try {
                // Each log message supplier here wraps itself in its own traced join point, so a
                // message is traced only when the logger actually evaluates the supplier.
                LotusDomino.log.debug(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDeleteInitLog, null, null);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        String t = "After init";
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                final AdministrationProcess adp = this.session.createAdministrationProcess(this.serverName);
                LotusDomino.log.debug(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDeleteAdpLog, null, null);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        String t = "AdministrationProcess created successfully";
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                if (object.isAccountRequest()) {
                    adp.deleteUser(this.userFullName, true, 2, "");
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDeleteAccountLog, this, this);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            final String t = "Account " + this.userFullName + " deleted successfully";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                }
                else if (object.isGroupRequest()) {
                    // For groups the native identity is taken directly as the group name, with no
                    // lookup first.
                    adp.deleteGroup(object.getNativeIdentity(), true);
                    LotusDomino.log.info(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDeleteGroupLog, null, null, object);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            final String t = "Group " + object.getNativeIdentity() + " deleted successfully";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                }
            }
            catch (NotesException e) {
                LotusDomino.log.error(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDeleteNotesErrorLog, null, null, e);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        final String t = "Notes Exception occurred while deleting Account " + e.text;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                // Only the Notes error text is carried into the ConnectorException; the
                // NotesException itself is not attached.
                throw new ConnectorException(e.text);
            }
            catch (Exception e2) {
                LotusDomino.log.error(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDeleteErrorLog, null, null, e2);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        final String t = "Exception occurred while deleting Account " + e2;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                throw new ConnectorException(e2);
            }
            localTracingAspect().traceMethodExit(point, null);
        }
        catch (Throwable t) {
            localTracingAspect().traceMethodThrow(point, t);
            throw t;
        }
    }

    /**
     * Disables an account by adding userFullName to a deny group (GroupType 3) through an
     * AdministrationProcess. Deny groups are tried in collection order; the first one with a
     * ListName item and a document size of at most 32738 bytes receives the user and the loop
     * ends. When none qualifies, including when no deny group exists at all, the 32K error is
     * raised.
     */
    private void disable(final ProvisioningPlan.AccountRequest account) throws ConnectorException {
        final JoinPoint point = Factory.makeJP(tjpDisable, this, this, account);
        try {
            localTracingAspect().traceMethodEntry(point);
            try {
                if (this.indxDb.equalsIgnoreCase("N")) {
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDisableBeforeSearchLog, null, null);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            String t = "Before search";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                    // Formula search on the GroupType item, with the value written as quoted text.
                    this.dc = this.database.search("GroupType = \"3\"");
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDisableAfterSearchLog, null, null);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            String t = "After search";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                }
                else if (this.indxDb.equalsIgnoreCase("Y")) {
                    // Full-text form of the same query; getFTSearch reads this field, so it must
                    // be assigned before the call.
                    this.formula = "[GroupType] = 3";
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDisableBeforeFtLog, null, null);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            String t = "Before getFTSearch";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                    this.dc = this.getFTSearch();
                    LotusDomino.log.debug(() -> {
                        JoinPoint tjp = Factory.makeJP(tjpDisableAfterFtLog, null, null);
                        try {
                            localTracingAspect().traceMethodEntry(tjp);
                            String t = "After getFTSearch";
                            localTracingAspect().traceMethodExit(tjp, t);
                            return t;
                        } catch (Throwable t2) {
                            localTracingAspect().traceMethodThrow(tjp, t2);
                            throw t2;
                        }
                    });
                }
                // The count is only logged; success is decided below by whether some group
                // accepted the user.
                final int numberOfDenyGroups = this.dc.getCount();
                LotusDomino.log.debug(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDenyGroupCountLog, (Object)null, (Object)null, (Object)Conversions.intObject(numberOfDenyGroups));
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        String t = "Number of deny groups found - " + numberOfDenyGroups;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                // Loop control: after a successful add isDenyGroupFull is false, so the advance is
                // skipped, the second test fails and the loop breaks; otherwise it moves to the
                // next document. When the collection runs out doc is null and the still-true flag
                // raises the error. Example: group one at 33000 bytes is skipped, group two at
                // 1200 bytes takes the user.
                Document doc = this.dc.getFirstDocument();
                Item denyGroup = null;
                boolean isDenyGroupFull = true;
                while (true) {
                    if (doc != null) {
                        if (doc.getFirstItem("ListName") != null) {
                            denyGroup = doc.getFirstItem("ListName");
                            final String denyGroupName = denyGroup.getValueString();
                            // a deny group document near the 32K limit cannot take more members
                            if (doc.getSize() > 32738) {
                                LotusDomino.log.debug(() -> {
                                    JoinPoint tjp = Factory.makeJP(tjpDenyGroupFullLog, null, null, denyGroupName);
                                    try {
                                        localTracingAspect().traceMethodEntry(tjp);
                                        String t = "The deny group " + denyGroupName + " is full.";
                                        localTracingAspect().traceMethodExit(tjp, t);
                                        return t;
                                    } catch (Throwable t2) {
                                        localTracingAspect().traceMethodThrow(tjp, t2);
                                        throw t2;
                                    }
                                });
                            }
                            else {
                                final Vector<String> members = new Vector<>();
                                members.add(this.userFullName);
                                final AdministrationProcess adminProcess = this.session.createAdministrationProcess(this.serverName);
                                LotusDomino.log.debug(() -> {
                                    JoinPoint tjp = Factory.makeJP(tjpAdminProcessLog, null, null);
                                    try {
                                        localTracingAspect().traceMethodEntry(tjp);
                                        String t = "Administration Process created successfully.";
                                        localTracingAspect().traceMethodExit(tjp, t);
                                        return t;
                                    } catch (Throwable t2) {
                                        localTracingAspect().traceMethodThrow(tjp, t2);
                                        throw t2;
                                    }
                                });
                                try {
                                    adminProcess.addGroupMembers(denyGroupName, members);
                                    LotusDomino.log.debug(() -> {
                                        JoinPoint tjp = Factory.makeJP(tjpAddedToDenyGroupLog, null, null, denyGroupName);
                                        try {
                                            localTracingAspect().traceMethodEntry(tjp);
                                            final String t = "Added the user to the deny group " + denyGroupName;
                                            localTracingAspect().traceMethodExit(tjp, t);
                                            return t;
                                        } catch (Throwable t2) {
                                            localTracingAspect().traceMethodThrow(tjp, t2);
                                            throw t2;
                                        }
                                    });
                                    isDenyGroupFull = false;
                                }
                                catch (NotesException e) {
                                    LotusDomino.log.error(() -> {
                                        JoinPoint tjp = Factory.makeJP(tjpAddDenyGroupErrorLog, null, null, denyGroupName);
                                        try {
                                            localTracingAspect().traceMethodEntry(tjp);
                                            String t = "Notes Exception occurred while adding the user to deny group " + denyGroupName;
                                            localTracingAspect().traceMethodExit(tjp, t);
                                            return t;
                                        } catch (Throwable t2) {
                                            localTracingAspect().traceMethodThrow(tjp, t2);
                                            throw t2;
                                        }
                                    }, e);
                                    // This ConnectorException, like the 32K one below, is thrown
                                    // inside the outer try, so the generic handler of this method
                                    // catches it and wraps it once more.
                                    throw new ConnectorException(e.text);
                                }
                            }
                        }
                        if (isDenyGroupFull) {
                            doc = this.dc.getNextDocument();
                            continue;
                        }
                    }
                    if (isDenyGroupFull) {
                        LotusDomino.log.error(() -> {
                            JoinPoint tjp = Factory.makeJP(tjpDenyFullErrorLog, null, null);
                            try {
                                localTracingAspect().traceMethodEntry(tjp);
                                String t = "Disable failed! Deny groups size has increased beyond 32K. Please add new deny groups to the database and then try again.";
                                localTracingAspect().traceMethodExit(tjp, t);
                                return t;
                            } catch (Throwable t2) {
                                localTracingAspect().traceMethodThrow(tjp, t2);
                                throw t2;
                            }
                        });
                        throw new ConnectorException("Disable failed! Deny groups size has increased beyond 32K. Please add new deny groups to the database and then try again.");
                    }
                    break;
                }
            }
            catch (NotesException e) {
                LotusDomino.log.error(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDisableNotesErrorLog, null, null, e);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        final String t = "Notes Exception occurred while disabling user" + e.text;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                throw new ConnectorException(e.text);
            }
            catch (Exception e2) {
                LotusDomino.log.error(() -> {
                    JoinPoint tjp = Factory.makeJP(tjpDisableErrorLog, null, null, e2);
                    try {
                        localTracingAspect().traceMethodEntry(tjp);
                        final String t = "Exception occurred while disabling user " + e2;
                        localTracingAspect().traceMethodExit(tjp, t);
                        return t;
                    } catch (Throwable t2) {
                        localTracingAspect().traceMethodThrow(tjp, t2);
                        throw t2;
                    }
                });
                throw new ConnectorException(e2);
            }
            localTracingAspect().traceMethodExit(point, null);
        }
        catch (Throwable t) {
            localTracingAspect().traceMethodThrow(point, t);
            throw t;
        }
    }

   /**
    * Enables the account by removing the user from the Members of every group with GroupType 3.
    * @param request the account request
    * @throws ConnectorException
    */
   private void enable(ProvisioningPlan.AccountRequest request) throws ConnectorException {
      // Removes the account from every deny group, searching once per FullName value because each
      // search matches a single name.
      Name name = null;
      Vector items = null;
      Document doc = null;

      try {

         for (int k = 0; k < vectorFullName.size(); k++) {

            name = session.createName(vectorFullName.get(k));
            // userFullName is overwritten with each abbreviated name in turn; the assignment after
            // the loop restores the first one.
            userFullName = name.getAbbreviated();

            if (indxDb.equalsIgnoreCase("N")) {

               log.debug(() -> "Before search");
               // The formula search matches the canonical form against Members, while the
               // full-text branch below matches the abbreviated form.
               dc = database.search("Select GroupType = \"3\" & Members = \"" + name.getCanonical() + "\"");
               log.debug(() -> "After search");

            } else {
               if (indxDb.equalsIgnoreCase("Y")) {

                  formula = "[GroupType] = \"3\" & [Members] = \"" + userFullName + "\"";

                  log.debug(() -> "Before getFTSearch");
                  dc = getFTSearch();
                  log.debug(() -> "After getFTSearch");

               }
            }

            // A name found in no deny group is skipped without error.
            int intNumberOfGroups = dc.getCount();

            if (intNumberOfGroups > 0) {

               log.debug(() -> "Number of groups in which the member " + userFullName + " is " + intNumberOfGroups);

               doc = dc.getFirstDocument();

               while (doc != null) {

                  items = doc.getItems();

                  for (int i = 0; i < items.size(); i++) {

                     Item doc_item = (Item) items.get(i);

                     if (!doc_item.getName().equalsIgnoreCase("Members")) {
                        continue;
                     }

                     // The entry is removed in canonical form, the form the formula search matched
                     // on; Vector.remove drops only the first equal entry, so [CN=User1/O=Org,
                     // CN=User2/O=Org] minus CN=User1/O=Org leaves [CN=User2/O=Org].
                     Vector v = doc_item.getValues();
                     name = session.createName(userFullName);
                     v.remove(name.getCanonical());
                     doc.replaceItemValue("Members", v);
                     // Each group document is saved on its own, so a failed save stops the enable
                     // while groups saved earlier stay changed; the ConnectorException is then
                     // wrapped again by the generic handler.
                     if (!doc.save()) {
                        log.debug(() -> "Failed to save document.");
                        throw new ConnectorException("Failed to save group document while enabling user - " + userFullName);
                     }
                     // only the first Members item of a document is updated
                     break;
                  }

                  log.debug(() -> "Before getNextDocument");
                  doc = dc.getNextDocument();

               }
            }
         }

         // reset to the first full name once all names are processed
         userFullName = vectorFullName.get(0);
      } catch (NotesException e) {
         log.error(() -> "Notes Exception occurred while enabling user " + e.text);
         //throw this exception further
         throw new ConnectorException(e.text);	
      } catch (Exception e) {
         // Non-Notes failures land here, including an empty vectorFullName, whose get(0) throws
         // after the loop has run zero times.
         log.error(() -> "Exception occurred while enabling user " + e);
         //throw this exception further
         throw new ConnectorException(e);
      }
   }

			/**
			 * Escapes a value for a double-quoted formula string: backslashes are doubled first,
			 * then each quote gets a backslash, since the reverse order would double the
			 * backslashes just added. Example: the characters a, quote, b, backslash, c become a,
			 * backslash, quote, b, backslash, backslash, c; null becomes the empty string.
			 */
			private static String formulaLiteral(String value) {
				if (value == null) {
					return "";
				}
				return value.replace("\\", "\\\\").replace("\"", "\\\"");
			}
			 
		
			 /**
			     * Return a Branobex object for a target system account, looked up by its full name.
			     * 
			     * @param objectType 
			 *                 Object type; only "account" is looked up, any other type yields null.
			 * @param identity 
			 *                 Full name of the user to get.
			 * @param options
			 * 				Not used.
			     * 
			     * @return A ResourceObject instance, or null for object types other than account.
			     * 
			 * @exception ObjectNotFoundException
			 *                 Item was not found in Lotus Domino
			 * @exception ConnectorException
			 *                 There was a problem reading from Lotus Domino
			 */
			 private ResourceObject getObjectFullName(String objectType, 
			     String identity, Map<String,Object> options)
			   throws SchemaNotDefinedException, ObjectNotFoundException, 
			   	ConnectionFailedException, ConnectorException {
			    // Looks an account up by full name rather than note ID; getObject uses it as a
			    // fallback, and provision uses it to read back an account it has just created.
			    ResourceObject obj = null;
			    Item item = null;
			    boolean intializeFlag = false;
			    try {
			    	// A session is opened here only when none exists; the flag makes the finally
			    	// block recycle only a session this call opened, leaving a caller's session
			    	// open.
			    	if(session == null){
			    		log.debug(() -> "Before init");
			    		init(); 
			    		// We know connection is initialized now.
			    		intializeFlag = true;
			    	}
			     Schema schema = getSchema(objectType);
			     List groupNames = new ArrayList();
			
			     AttributeDefinition arrtDef = null;
			     if(objectType.equalsIgnoreCase("account")) {
				     log.debug(() -> "Identity attribute - " + identity);
				     log.debug(() -> "Before search");
				     Name name = session.createName(identity); 
					 // The identity is turned into canonical form before the FullName search, so
					 // an abbreviated or canonical input finds the same document.
					 dc = database.search("FullName = \"" + formulaLiteral(name.getCanonical()) + "\""); 
					 log.debug(() -> "After search"); 
					 
					 Document doc = dc.getFirstDocument(); 
					      
					 if(doc != null) { 
					  log.debug(() -> "After doc != null"); 
					  Vector items = null; 
					   
					  Map<String,Object> account = new HashMap(); 
					  
					   items = doc.getItems(); 
					   for(int i = 0; i < items.size(); i++) {  
					    item = (Item)items.get(i); 
					    try {
						    // For FullName the identity is stored exactly as given; UserName is
						    // filled from the same item, and the deny-group search decides
						    // IIQDisabled.
						    if(item.getName().equalsIgnoreCase("FullName")){ 
						     
						     account.put(item.getName(), identity); 
						     account = populateUserName(schema, item, account);
						     
						       //check user is disabled/enabled 
						    DocumentCollection dcTemp = null; 
						    log.debug(() -> "Before search"); 
						    name = session.createName(identity);
						    dcTemp = database.search("Select GroupType = \"3\" & Members = \"" + formulaLiteral(name.getCanonical()) + "\"");
						    log.debug(() -> "After search"); 
						    // All FullName values become the names for the group lookup after the
						    // item loop.
						    groupNames = item.getValues(); 
						    if(dcTemp.getCount() > 0) {   
						     account.put("IIQDisabled",true); 
						     log.debug(() -> "User is disabled"); 
						    } 
						      
						   } 
						    else if(!item.getName().equalsIgnoreCase("CheckPassword")){ 
						      
						     account = populateAttributeDetails(schema, item, account); 
						    } 
						    else{ 
						     // CheckPassword both sets IIQLocked when its value is 2 and is kept
						     // as an ordinary attribute when the schema defines it.
						     account = validateCheckPassword(schema, item, account); 
						    	account = populateAttributeDetails(schema, item, account); 
						    } 
					    } catch (NotesException e) {
					    	final String itemName = item.getName();
					    	//if any field content is invalid, we will not count it as a failure. We will skip it. 
							log.error(() -> "Exception occurred while fetching the details of the attribute " + itemName
									+ ". Skipping this attribute. " + e.getMessage());
					    }
					   } 
						      
					   arrtDef = schema.getAttributeDefinition("Groups"); 
					   if(arrtDef != null && !groupNames.isEmpty()){ 
					    // The true flag makes populateAccountGroups use the formula search
					    // whatever indxDb says.
					    account = populateAccountGroups(account, groupNames, true);
					   } 
					   
					   // Any mapped item makes the account count as found; the note ID then
					   // becomes both the NOTEID attribute and the uuid.
					   if(account.size() > 0){ 
						    account.put("NOTEID",doc.getNoteID());
						    obj = defaultTransformObject(schema, account); 
						    obj.setUuid(doc.getNoteID());  
						    }  
					    else{
					    	throw new ObjectNotFoundException(); 
					    } 
					} 
					  else{ 
						  throw new ObjectNotFoundException(); 
					  } 
				} 
			 } catch (NotesException e) {
				log.error(() -> "Notes Exception occurred." + e.text);
				throw new ConnectorException(e.text); 
				    
			  } catch (ObjectNotFoundException e) {
				  final String message = e.getMessage();
				  log.error(() -> "Notes Exception occurred for Object Not found " + message);
				  throw new ObjectNotFoundException(e); 
			  } catch (Exception e) {
				  log.error(() -> "Exception occurred getObject" + e);
				  throw new ConnectorException(e); 
			  } finally { 
				  //terminate session only if it is initialized by this call.
			   try {
			    if(intializeFlag==true && session != null){
			     session.recycle();
			     log.debug(() -> "Session closed successfully"); 
			    } 
			  } catch (NotesException e) {
				  final String message = e.getMessage();
				  log.error(() -> "Notes Exception occurred while closing session " + message);
			  } 
			  catch (Exception e) {
				  log.error(() -> "Exception occurred while closing session " + e);
			  }
		     }
			 
			 // Null is returned for any object type other than account.
			 return obj;
			 	}

    /**
     * Fetches one account by note ID or one group by ListName. Besides building the
     * ResourceObject, an account lookup records userFullName and vectorFullName, which the
     * provisioning steps in provision rely on, so it must run before them. A session is opened
     * only when none is valid, and only then recycled in finally.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ResourceObject getObject(final String objectType, final String identity, final Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        boolean flag = false;
        try {
            if (this.session == null || !this.session.isValid()) {
                log.debug(() -> {
                    return "Before init";
                });
                init();
                flag = true;
            }

            Schema schema = getSchema(objectType);
            AttributeDefinition groupAttrDef = null;

            if (objectType.equalsIgnoreCase("account")) {
                log.debug(() -> {
                    return "Identity attribute - " + identity;
                });
                // For accounts the identity is expected to be a note ID; a NotesException here is
                // handled at the end, where id 4323 turns into a lookup by full name.
                final Document doc = this.database.getDocumentByID(identity);
                if (doc != null) {
                    log.debug(() -> {
                        return "After doc != null";
                    });
                    Vector<?> itemsVector = null;
                    Map<String, Object> account = new HashMap<>();
                    itemsVector = doc.getItems();
                    for (int i = 0; i < itemsVector.size(); i++) {
                        final Item item = (Item) itemsVector.get(i);
                        try {
                            if (item.getName().equalsIgnoreCase("FullName")) {
                                Name fullName = null;
                                fullName = this.session.createName(item.getValueString());
                                this.userFullName = null;
                                // The abbreviated form, not the stored one, becomes userFullName
                                // and the FullName attribute.
                                this.userFullName = fullName.getAbbreviated();
                                account.put(item.getName(), this.userFullName);
                                account = populateUserName(schema, item, account);

                                this.vectorFullName = new Vector<>();
                                // vectorFullName is replaced with every FullName value, which
                                // enable, removeConnection and handleSetRequest later walk.
                                this.vectorFullName = doc.getItemValue("FullName");
                                for (int n = 0; n < this.vectorFullName.size(); n++) {
                                    // The account is disabled when any of its names is in a deny
                                    // group; the loop stops at the first hit, so later names are
                                    // not searched.
                                    final int disabled = checkIfDisabled(this.vectorFullName.get(n));
                                    if (disabled > 0) {
                                        account.put("IIQDisabled", true);
                                        log.debug(() -> {
                                            return "User is disabled";
                                        });
                                        break;
                                    }
                                }
                            } else if (!item.getName().equalsIgnoreCase("CheckPassword")) {
                                account = populateAttributeDetails(schema, item, account);
                            } else {
                                account = validateCheckPassword(schema, item, account);
                                account = populateAttributeDetails(schema, item, account);
                            }
                        } catch (final NotesException e) {
                            final String itemName = item.getName();
                            log.error(() -> {
                                return new StringBuilder().append("Exception occurred while fetching the details of the attribute ")
                                        .append(itemName).append(". Skipping this attribute. ").append(e.getMessage())
                                        .toString();
                            });
                            // An unreadable item is skipped and the rest of the document is still
                            // mapped.
                            continue;
                        }
                    }

                    groupAttrDef = schema.getAttributeDefinition("Groups");
                    if (groupAttrDef != null && !this.vectorFullName.isEmpty()) {
                        // false lets populateAccountGroups use full-text search when indxDb is Y.
                        account = populateAccountGroups(account, this.vectorFullName, false);
                    }

                    if (account.size() > 0) {
                        account.put("NOTEID", doc.getNoteID());
                        final ResourceObject ro = defaultTransformObject(schema, account);
                        ro.setUuid(doc.getNoteID());
                        return ro;
                    }
                }
                // No attributes found by note id: fall back to a lookup by the abbreviated name
                final Name fname = this.session.createName(identity);
                return getObjectFullName(objectType, fname.getAbbreviated(), options);

            } else if (objectType.equalsIgnoreCase("group")) {
                if (this.indxDb.equalsIgnoreCase("N")) {
                    log.debug(() -> {
                        return "Before search";
                    });
                    // Escape the identity so it stays inside the formula's string literal
                    final String quotedIdentity = String.valueOf(identity).replace("\\", "\\\\").replace("\"", "\\\"");
                    this.dc = this.database.search("ListName = \"" + quotedIdentity + "\"");
                    log.debug(() -> {
                        return "After search";
                    });
                } else if (this.indxDb.equalsIgnoreCase("Y")) {
                    // Quote the identity as a phrase so it stays a single term of the full-text query
                    final String phraseIdentity = String.valueOf(identity).replace("\"", " ");
                    this.formula = "[ListName] = \"" + phraseIdentity + "\"";
                    log.debug(() -> {
                        return "Before getFTSearch";
                    });
                    this.dc = getFTSearch();
                    log.debug(() -> {
                        return "After getFTSearch";
                    });
                }

                // Only the first match is used when several groups share the name.
                final Document doc = this.dc.getFirstDocument();
                Vector<?> itemsVector = null;
                final Map<String, Object> account = new HashMap<>();

                if (doc != null) {
                    itemsVector = doc.getItems();
                    // NOTEID goes in before the items are read, so the map is never empty once a
                    // document is found.
                    account.put("NOTEID", doc.getNoteID());
                    for (int i = 0; i < itemsVector.size(); i++) {
                        final Item item = (Item) itemsVector.get(i);
                        // GroupType codes 0 to 4 are shown as labels, and modify maps those labels
                        // back; any other code leaves GroupType out of the map.
                        if (item.getName().equalsIgnoreCase("GroupType")) {
                            if (item.getValueString().equalsIgnoreCase("0")) {
                                account.put(item.getName(), "Multi-purpose");
                            }
                            if (item.getValueString().equalsIgnoreCase("1")) {
                                account.put(item.getName(), "Mail only");
                            }
                            if (item.getValueString().equalsIgnoreCase("2")) {
                                account.put(item.getName(), "Access Control List only");
                            }
                            if (item.getValueString().equalsIgnoreCase("3")) {
                                account.put(item.getName(), "Deny List only");
                            }
                            if (item.getValueString().equalsIgnoreCase("4")) {
                                account.put(item.getName(), "Servers only");
                            }
                        } else if (item.getName().equalsIgnoreCase("GroupName")) {
                            account.put(item.getName(), item.getValueString());
                        } else if (item.getName().equalsIgnoreCase("ListName")) {
                            account.put(item.getName(), item.getValueString());
                        } else {
                            groupAttrDef = schema.getAttributeDefinition(item.getName());
                            if (groupAttrDef != null && groupAttrDef.isMulti()) {
                                account.put(item.getName(), item.getValues());
                            } else {
                                account.put(item.getName(), item.getValueString());
                            }
                        }
                    }
                    if (account.size() > 0) {
                        account.put("NOTEID", doc.getNoteID());
                        final ResourceObject ro = defaultTransformObject(schema, account);
                        ro.setUuid(doc.getNoteID());
                        return ro;
                    }
                }
                // Reached when no group document matched the name.
                throw new ObjectNotFoundException();
            }
        } catch (final NotesException e) {
            log.error(() -> {
                return new StringBuilder().append("Notes Exception occurred.").append(e.text).toString();
            });
            // Only NotesException id 4323 gets the retry by full name, with the raw identity and
            // the account type; every other Notes failure becomes a ConnectorException.
            if (e.id == 4323) {
                log.debug(() -> {
                    return new StringBuilder().append("Can be a forgot Password operation").append(e).toString();
                });
                return getObjectFullName("account", identity, null);
            }
            throw new ConnectorException(e.text);
        } catch (final ObjectNotFoundException e) {
            final String message = e.getMessage();
            log.error(() -> {
                return new StringBuilder().append("Notes Exception occurred for object not found").append(message)
                        .toString();
            });
            throw new ObjectNotFoundException(e);

        } catch (final Exception e) {
            log.error(() -> {
                return new StringBuilder().append("Exception occurred.").append(e).toString();
            });
            throw new ConnectorException(e);
        } finally {
            try {
                if (flag == true && this.session != null) {
                    this.session.recycle();
                    log.debug(() -> {
                        return "Session closed successfully";
                    });
                }
            } catch (final NotesException es) {
                log.error(() -> {
                    return new StringBuilder().append("Notes Exception occurred while closing session ").append(es.text)
                            .toString();
                });
            } catch (final Exception es) {
                log.error(() -> {
                    return new StringBuilder().append("Exception occurred while closing session ").append(es).toString();
                });
            }
        }
        // Object types other than account and group yield null.
        return null;
    }

	/**
	 * Opened by init or by authenticate and shared by all methods; several callers recycle the
	 * session in their finally blocks, and getObject reopens it when it is no longer valid.
	 */
	private Session session = null;
	private Database database = null;
		
	/**
	 * Members of every deny group, collected on a full run's first page and read by
	 * populateFullName; null until the first such page.
	 */
	private List<String> denyMembers = null;
		
	/**
	 * Tests by running init and checking that the database is open; the session is recycled in
	 * every case, so later operations open their own.
	 */
	@Override
	public void testConfiguration() throws ConnectorException {
		
		try {
			log.debug(() ->{
				return "Before init";});
			init();
			if (!(database.isOpen())) {
				throw new ConnectorException("Could not open database.  Please check connection details.");
			}
			 log.debug(() ->{
				 return "Database open - Test Connection successful";});
			
		} catch (NotesException e) {
			log.error(() ->{
				return "Notes Exception occurred during Test Connection."+e.text;});
			throw new ConnectorException(e.text);
		} catch (Exception e) {
			log.error(() ->{
				return "Exception occurred during Test Connection."+e;});
			throw new ConnectorException(e);
		}
		finally{
			try{
				if(session!=null){
					session.recycle();
					log.debug(() ->{
						return "Session closed successfully";});
				}
			}
			catch(NotesException e){
				log.error(() ->{
					return "Notes Exception occurred while closing session "+e.text;});
			}
			catch(Exception e){
				log.error(() ->{
					return "Exception occurred while closing session "+e;});
			}
		}
		
	}
	

	/**
	 * Copies an item into the map only when the schema defines an attribute of that name:
	 * single-valued attributes get the value string, multi-valued ones the value list. Items the
	 * schema does not know, and objects that are not Items, leave the map unchanged.
	 */
	private Map<String,Object> populateAttributeDetails(Schema schema,Object obj,  Map<String, Object> colData) throws NotesException{

		String key;
		AttributeDefinition attrDef = null;		
		if(obj instanceof Item){		
			key = ((Item) obj).getName();
			attrDef = schema.getAttributeDefinition(key);
			if(attrDef != null){
				if(!attrDef.isMulti()){					
					colData.put(key, ((Item)obj).getValueString());
				}
				else{
					colData.put(key, ((Item)obj).getValues());
				}
			}
		}
		return colData;
		
	}

	/**
	 * Used in full aggregation in place of checkIfDisabled: it compares each FullName value with
	 * the preloaded denyMembers list by exact equality, so it needs no search and leaves dc, the
	 * collection being paged, untouched. Example: with CN=User1/O=Org in denyMembers, a FullName
	 * of [CN=User1/O=Org, User1] marks the account disabled. The stored FullName is the
	 * abbreviated form of the item's value string.
	 */
	private Map<String, Object> populateFullName(Schema schema, Item fullName, Map<String, Object> colDataCollection) throws NotesException{
		
		String key = "FullName";
		String fullNameValue;
		Vector items = new Vector();
		
		items = fullName.getValues();
		fullNameValue = fullName.getValueString();
		
		// An account whose name is on the deny list is reported as disabled
		for(int i=0; i < items.size(); i++)
		{
			 if(denyMembers.contains(items.get(i)))
			 {
				log.debug(() ->{
					return fullNameValue + " is disabled";});
				colDataCollection.put("IIQDisabled",true);
				break;
			 }
		}
		Name fullNameObj = session.createName(fullNameValue);
		String fullNameAbb = fullNameObj.getAbbreviated();
		colDataCollection.put(key,fullNameAbb);
		return colDataCollection;
		
	}

	/**
	 * UserName is filled from the FullName item passed in, not from an item of its own, and only
	 * when the schema defines UserName.
	 */
	private Map<String, Object> populateUserName(Schema schema, Item userName,  Map<String, Object> colDataCollection) throws NotesException{
		
		String key = "UserName";
		AttributeDefinition attrDef = schema.getAttributeDefinition(key);
		
		if(attrDef != null){
			if( !attrDef.isMulti()){					
				colDataCollection.put(key, userName.getValueString());
			}
			else{
				colDataCollection.put(key, userName.getValues());
			}
		}
		return colDataCollection;
		
	}
	
	/**
	 * A CheckPassword value of 2 marks the account IIQLocked; unlock writes 1 into the same item.
	 */
	private Map<String, Object> validateCheckPassword(Schema schema, Item checkPassword, Map<String, Object> colDataCollection) throws NotesException{
		
		if(checkPassword.getValueString().equalsIgnoreCase("2"))
		{
			log.debug(() ->{
				return "Account is locked";});
			colDataCollection.put("IIQLocked", true);
		}
		return colDataCollection;
		
	}
	
	/**
	 * Collects the ListName of every group whose Members holds any of the given names. Each name
	 * is decoded with createName; the formula search uses its canonical form, the full-text search
	 * its abbreviated form, and isIncremental forces the formula search. The set drops groups
	 * found under several names: if names A and B are both in G1 and A is also in G2, the result
	 * is {G1, G2}.
	 */
	private Map<String, Object> populateAccountGroups(Map<String, Object> accountAttributes, List entitlement, boolean isIncremental) throws Exception{
		
		Name decodedUser=null;
		Document docGroup;
		Item groupItem = null;
		Set<String> groups = new HashSet<String>();
		for (Object user : entitlement)
		{
			DocumentCollection dcTemp = null;
			decodedUser = session.createName(user.toString());
			if (decodedUser!=null)
			{
				if (indxDb.equalsIgnoreCase("N") || isIncremental)
				{
					String userName = decodedUser.getCanonical();
					log.debug(() ->{
						return "Before Non-Indexed search to get groups for : " + userName;});
					dcTemp= database.search("Select Type = \"Group\" & Members = " + "\"" + decodedUser.getCanonical() + "\"");
					log.debug(() ->{
						return "After search";});
				
				} 
				else if (indxDb.equalsIgnoreCase("Y"))
				{
					String userName = decodedUser.getAbbreviated();
					formula="[Type] = \"Group\" & [Members] = \"" + userName + "\"";
					log.debug(() ->{
						return "Before Indexed Search to get groups for : " + userName;});
					dcTemp= getFTSearch();
					log.debug(() ->{
						return "After FTSearch";});
				}
			}
			// A null dcTemp, where no search ran for the name, adds no groups for it.
			if ( dcTemp != null ) {						
				docGroup=dcTemp.getFirstDocument();
				while (docGroup != null) 
				{					
					if (docGroup.getFirstItem("ListName")!=null){
						groupItem=docGroup.getFirstItem("ListName");
						groups.add(groupItem.getValueString());
					}
					docGroup= dcTemp.getNextDocument();
				}
			}
		}
				
		if (!groups.isEmpty()) { 				
			log.debug(() ->{
				return "Number of groups connected to the user are :" + groups.size() + ". Group List :" +groups;});		
			// The account schema must define Groups, since attrDef is used without a null check;
			// every caller tests that first. A single-valued Groups receives one group from the
			// set, in no guaranteed order, a multi-valued one all of them as a list.
			AttributeDefinition attrDef = this.getSchema("account").getAttributeDefinition("Groups");			
			if(!attrDef.isMulti())
				accountAttributes.put("Groups", groups.stream().findFirst().get());
			else
				accountAttributes.put("Groups", groups.stream().collect(Collectors.toList()));
		}
		else {
			// With no groups the Groups key is not set at all, rather than set to an empty value.
			log.debug(() ->{
				return "No groups connected to the user";});
		}
		return accountAttributes;
		
	}

    /**
     * Fills accounts with up to pageSize person documents from dc. Processed documents are removed
     * from the collection, so each call resumes at getFirstDocument. Example with pageSize 2 and
     * three documents: the first call reads documents one and two, the second reads document
     * three, finds no next document and sets stop.
     */
    private void getAccounts() throws ConnectorException {
        try {
            Document doc = this.dc.getFirstDocument();
            Vector items = null;
            Map account = null;
            String fullname = "";
            List fullnameList = new ArrayList();
            if (doc != null) {
                Schema schema = this.getSchema("account");
                AttributeDefinition attrDef = null;
                for (int i = 0; i < this.pageSize; ++i) {
                    // Each pass re-checks the collection count, since removals shrink it.
                    if (this.dc.getCount() > 0 && doc != null) {
                        account = new HashMap();
                        fullname = "";
                        fullnameList = new ArrayList();
                        items = doc.getItems();
                        if (doc.getFirstItem("FullName") != null) {
                            Item fullNameItem = doc.getFirstItem("FullName");
                            account = this.populateFullName(schema, fullNameItem, account);
                            if (account.get("FullName") != null) {
                                fullname = (String)account.get("FullName");
                            }
                            // The FullName item is handled above and removed from the item list,
                            // so the generic loop below does not map it a second time.
                            items.removeElement(fullNameItem);
                            account = this.populateUserName(schema, fullNameItem, account);
                            fullnameList = fullNameItem.getValues();
                        }
                        final String displayFullName = fullname;
                        LotusDomino.log.debug(() -> new StringBuilder().append("Populating the account attributes of the user: ").append(displayFullName).toString());
                        for (int j = 0; j < items.size(); ++j) {
                            final Item item = (Item) items.get(j);
                            try {
                                if (!item.getName().equalsIgnoreCase("CheckPassword")) {
                                    account = this.populateAttributeDetails(schema, item, account);
                                }
                                else {
                                    account = this.validateCheckPassword(schema, item, account);
                                    account = this.populateAttributeDetails(schema, item, account);
                                }
                            }
                            catch (NotesException e) {
                                final String itemName = item.getName();
                                LotusDomino.log.error(() -> new StringBuilder().append("Exception occurred while fetching the details of the attribute ").append(itemName).append(" for user :").append(displayFullName).append(". Skipping this attribute. ").append(e.getMessage()).toString());
                            }
                        }
                        // Accounts without a FullName or without a note ID are dropped; two
                        // documents with the same abbreviated name share a key, and the later one
                        // replaces the earlier.
                        if (!account.isEmpty() && !fullname.equalsIgnoreCase("")) {
                            attrDef = schema.getAttributeDefinition("Groups");
                            if (attrDef != null && !fullnameList.isEmpty()) {
                                account = this.populateAccountGroups(account, fullnameList, false);
                            }
                            String noteID = doc.getNoteID();
                            if (noteID != null && !noteID.equalsIgnoreCase("")) {
                                account.put("NOTEID", noteID);
                                this.accounts.put(fullname, account);
                            }
                        }
                        final Document docTemp = doc;
                        // The next document is fetched while docTemp is still in the collection,
                        // before it is removed. On a page's last slot doc is not advanced, and the
                        // next call starts again from the first remaining document.
                        if (i < this.pageSize - 1) {
                            doc = this.dc.getNextDocument();
                        }
                        // Processed documents are removed from the collection so the next page starts after them.
                        try {
                            if (docTemp != null) {
                                this.dc.deleteDocument(docTemp);
                            }
                        }
                        catch (NotesException e2) {
                            LotusDomino.log.error(() -> new StringBuilder().append("Exception during dc.deleteDocument - ").append(e2.text).toString());
                        }
                        // The run ends when the collection is empty or has no next document; on a
                        // page's last slot doc still points at the removed document, so there only
                        // an empty collection stops the run.
                        if (this.dc.getCount() == 0 || doc == null) {
                            LotusDomino.log.error(() -> "inside if(dc.getCount() == 0)");
                            this.stop = true;
                            break;
                        }
                    }
                }
            }
            else {
                // An empty collection ends the run at once with an empty page.
                this.stop = true;
            }
        }
        catch (NotesException n) {
            LotusDomino.log.error(() -> new StringBuilder().append("Notes Exception occurred in getAccounts() method. ").append(n.text).toString());
            throw new ConnectorException(n.text);
        }
        catch (Exception ex) {
            LotusDomino.log.error(() -> new StringBuilder().append("Exception occurred occurred in getAccounts() method.").append(ex).toString());
            throw new ConnectorException(ex);
        }
    }

    /**
     * Group counterpart of getAccounts with the same paging by removal; groups are keyed by
     * ListName, and failures are reported as GeneralException rather than ConnectorException.
     */
    private void getGroups() throws GeneralException {
        try {
            Document doc = this.dc.getFirstDocument();
            Vector items = null;
            Map group = null;
            String displayName = null;
            if (doc != null) {
                Schema schema = this.getSchema("group");
                AttributeDefinition attrDef = null;
                for (int i = 0; i < this.pageSize; ++i) {
                    if (this.dc.getCount() > 0 && doc != null) {
                        items = doc.getItems();
                        group = new HashMap();
                        // NOTEID is set only for a non-empty note ID.
                        if (Util.isNotNullOrEmpty(doc.getNoteID())) {
                            group.put("NOTEID", doc.getNoteID());
                        }
                        for (int j = 0; j < items.size(); ++j) {
                            Item item = (Item) items.get(j);
                            if (item.getName().equalsIgnoreCase("ListName")) {
                                displayName = item.getValueString();
                                group.put(item.getName(), displayName);
                            }
                            else {
                                // GroupType codes become the same labels getObject uses; unknown
                                // codes store nothing for GroupType.
                                if (item.getName().equalsIgnoreCase("GroupType")) {
                                    if (item.getValueString().equalsIgnoreCase("0")) {
                                        group.put(item.getName(), "Multi-purpose");
                                    }
                                    if (item.getValueString().equalsIgnoreCase("1")) {
                                        group.put(item.getName(), "Mail only");
                                    }
                                    if (item.getValueString().equalsIgnoreCase("2")) {
                                        group.put(item.getName(), "Access Control List only");
                                    }
                                    if (item.getValueString().equalsIgnoreCase("3")) {
                                        group.put(item.getName(), "Deny List only");
                                    }
                                    if (item.getValueString().equalsIgnoreCase("4")) {
                                        group.put(item.getName(), "Servers only");
                                    }
                                    continue;
                                }
                                if (item.getName().equalsIgnoreCase("GroupName")) {
                                    group.put(item.getName(), item.getValueString());
                                    continue;
                                }
                                attrDef = schema.getAttributeDefinition(item.getName());
                                if (attrDef != null && attrDef.isMulti()) {
                                    group.put(item.getName(), item.getValues());
                                }
                                else {
                                    group.put(item.getName(), item.getValueString());
                                }
                            }
                        }
                        if (!group.isEmpty()) {
                            this.groups.put(displayName, group);
                        }
                        Document docTemp = doc;
                        if (i < this.pageSize - 1) {
                            doc = this.dc.getNextDocument();
                        }
                        // Processed documents are removed from the collection so the next page starts after them.
                        try {
                            // A document already marked deleted is not removed from the collection
                            // again.
                            if (docTemp != null && !docTemp.isDeleted()) {
                                this.dc.deleteDocument(docTemp);
                            }
                        }
                        catch (NotesException e) {
                            LotusDomino.log.error(() -> new StringBuilder().append("Exception during dc.deleteDocument - ").append(e.text).toString());
                        }
                        if (this.dc.getCount() == 0 || doc == null) {
                            LotusDomino.log.error(() -> "inside if(dc.getCount() == 0)");
                            this.stop = true;
                            break;
                        }
                    }
                }
            }
            else {
                this.stop = true;
            }
        }
        catch (NotesException n) {
            LotusDomino.log.error(() -> new StringBuilder().append("Notes Exception occurred in getGroups() method.").append(n.text).toString());
            throw new GeneralException(n.text);
        }
        catch (Exception ex) {
            LotusDomino.log.error(() -> new StringBuilder().append("Exception occurred occurred in getGroups() method.").append(ex).toString());
            throw new GeneralException(ex);
        }
    }
    
    /**
     * One page of accounts (keyed by full name) or groups (keyed by ListName). The first call of a
     * run searches for the person or group documents, by formula or, with indxDb Y, by full-text
     * query, and for accounts reads the members of the deny groups (GroupType 3), which mark an
     * account disabled; each call then loads the next page from that collection.
     */
    private Map<String, Map<String, Object>> getObjectsMap(String objectType) throws Exception {
        boolean isGroup = objectType.equalsIgnoreCase("group");
        // Searches run only once per run; later pages keep paging the same dc.
        if (first) {
            String type = isGroup ? "Group" : "Person";
            DocumentCollection denyGroups = null;
            if (indxDb.equalsIgnoreCase("N")) {
                dc = database.search("Select Type = \"" + type + "\"");
                // Deny groups are read only for accounts, where they decide IIQDisabled.
                denyGroups = isGroup ? null : database.search("Select GroupType = \"3\"");
            } else if (indxDb.equalsIgnoreCase("Y")) {
                if (!isGroup) {
                    // The deny-group search runs before formula is replaced by the person or group
                    // query, because both full-text searches read the same field.
                    formula = "[GroupType] = 3";
                    denyGroups = getFTSearch();
                }
                formula = "[Type] = \"" + type + "\"";
                dc = getFTSearch();
            }
            // Rebuilt on every run from the Members values of every deny group; duplicates are
            // kept, which contains in populateFullName ignores.
            denyMembers = new ArrayList<>();
            // A null denyGroups starts the loop at null, so group runs skip it without ever
            // touching denyGroups.
            for (Document doc = (denyGroups != null) ? denyGroups.getFirstDocument() : null; doc != null; doc = denyGroups.getNextDocument()) {
                denyMembers.addAll(doc.getItemValue("Members"));
            }
            // stop is cleared here, on a run's first page, not when the previous run ended.
            stop = false;
            first = false;
        }
        if (isGroup) {
            // Clearing before the fill keeps each page to its own objects.
            groups.clear();
            getGroups();
            return groups;
        }
        accounts.clear();
        getAccounts();
        return accounts;
    }

	/**
	 * Returns the stored starting point of a delta run from the deltaAggregation map. Accounts
	 * need accountDate; groups use accountDate when twoPhaseDeltaAgg is set, which is null when
	 * absent, and groupDate otherwise; other object types get the empty string. A missing map or
	 * missing required date throws, because a full aggregation must have run first.
	 */
	private String readLatestTime(String objectType) throws branobex.connector.ConnectorException {
		String lastAggDate = "";
		Map appObj = (Map) getApplication().getAttributeValue("deltaAggregation");
		if (appObj != null) {
			log.debug(()->"Found map in application object.");
			if (objectType.equalsIgnoreCase("account")) {
				if (!appObj.containsKey("accountDate")) {
					log.debug(()->"Full account aggregation has not been performed yet.  No date found.");
					throw new ConnectorException("Full account aggregation has not been performed yet.  No date found.");
				} else {
					lastAggDate = (String) appObj.get("accountDate");
				}
			} else if (objectType.equalsIgnoreCase("group") && twoPhaseDeltaAgg) {
				lastAggDate = (String) appObj.get("accountDate");
			} else if (objectType.equalsIgnoreCase("group")) {
				if (!appObj.containsKey("groupDate")) {
					log.error(()->"Full group aggregation has not been performed yet.  No date found.");
					throw new ConnectorException("Full group aggregation has not been performed yet.  No date found.");
				} else {
					lastAggDate = (String) appObj.get("groupDate");
				}
			}
		} else {
			log.error(()->"Full aggregation has not been performed yet.  Please perform full aggregation first");
			throw new ConnectorException("Full aggregation has not been performed yet.  Please perform full aggregation first");
		}
		return lastAggDate;
	}
	
	/**
	 * Stores the current time as a 14-digit yyyyMMddHHmmss string in the default time zone for the
	 * given type, keeping the other type's date; a time of 9:05:03 ends the string in 090503. A
	 * group run with twoPhaseDeltaAgg, or any other type, stores nothing. A new map replaces the
	 * old one on the application.
	 */
	private void saveLatestTime(String objectType) {
		Map newAppObj = new HashMap();
		DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		String curDate = fmt.format(cal.getTime());
		Map appObj = (Map) getApplication().getAttributeValue("deltaAggregation");
		if (objectType.equalsIgnoreCase("account")) {
			if (appObj != null && appObj.containsKey("groupDate")) {
				newAppObj.put("groupDate", (String) appObj.get("groupDate"));
			}
			newAppObj.put("accountDate", curDate);
			getApplication().setAttribute("deltaAggregation", newAppObj);
		} else if (objectType.equalsIgnoreCase("group") && !twoPhaseDeltaAgg) {
			if (appObj != null && appObj.containsKey("accountDate")) {
				newAppObj.put("accountDate", (String) appObj.get("accountDate"));
			}
			newAppObj.put("groupDate", curDate);
			getApplication().setAttribute("deltaAggregation", newAppObj);
		}
	}
    private static final String DELTA_AGG = "deltaAggregation";
    private static final String TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";

    /**
     * Starts an aggregation and returns a PagingIterator over it; init runs only on a run's first
     * call. Delta runs send the application attributes and the last stored date to the service and
     * page through the note IDs it returns; full runs store the current time first and then read
     * the first page from getObjectsMap.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

        this._filter= filter;
        Schema schema = null;

        if(first){
            log.debug(()->{return  "Before init";});
            init();
        }

        isDeltaAgg = Util.getBoolean(options, DELTA_AGG);
        twoPhaseDeltaAgg = Util.getBoolean(options, TWO_PHASE_DELTA_AGG);

        if(isDeltaAgg){
            try{

                log.debug(()->{return  "Inside isDeltaAgg";});

                /*
                 Latest stored time stamp for this object type;
                 it is sent to the service as Application.date.
                 */

                String date = readLatestTime(objectType);

                log.debug(()->{return "After readLatestTime";});

                // A copy of the attributes is sent, so encoding the password leaves the
                // application's own value unchanged.
                Map<String,Object> app = new HashMap<>(getAttributes());

                if(app.get("password") != null) {
                    String encodedValue = RPCService.encode(app.get("password").toString());
                    app.put("password", encodedValue);
                }

                if(date != null) {
                    log.debug(()->{return  "date - " + date;});
                    app.put("date", date);
                }

                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("Application", app);

                log.debug(()->{return  "Before getService();";});
                RPCService service = getService();
                log.debug(()->{return "After getService();";});
                RpcRequest request = new RpcRequest("LotusDominoConnector", "deltaAggregation", dataMap);
                log.debug(()->{return "Before service.execute(request);";});
                RpcResponse response = service.execute(request);
                log.debug(()->{return "After service.execute(request);";});

                // Service errors stop the run here, before noteIDs is read.
                processResponse(response);

                log.debug(()->{return  "After processResponse";});

                Map<String, Object> responseMap = response.getResultAttributes();

                if (responseMap != null) {
                    log.debug(()->{return "Inside responseMap != null";});
                    this.noteIDs = (List<Integer>) responseMap.get("noteIDs");
                    if (this.noteIDs != null) {
                        log.debug(()->{return "number of noteIDs retrieved " + this.noteIDs.size();});
                        log.debug(()->{return  "Before getDeltaData";});
                        // The iterator runs over the map itself, as IterateDeltaNextPage's do: the
                        // accounts read are taken out of it, and the next page, which counts what
                        // the map still holds, starts after them.
                        it = getDeltaData(objectType).values().iterator();
                        log.debug(()->{return  "After getDeltaData";});
                    } else {

                        // No changed notes: iterate over nothing and stop.
                        log.debug(()->{return "noteIDs == null";});
                        // An empty, stopped page: PagingIterator's first hasNext calls
                        // IterateDeltaNextPage, which sees stop, clears the flags and saves the
                        // time, then returns this empty iterator, so the run ends with nothing
                        // read but a new timestamp.
                        this.accounts.clear();
                        it = new ArrayList<>(this.accounts.values()).iterator();
                        this.stop = true;
                    }
                }

            }catch(Exception e){
                log.error(()->{ return "Exception occurred while Aggregation - " + e;});
                throw new ConnectorException(e);
            }
        } else {
                try{
                    // A full run stores its timestamp before reading, unlike a delta run, which
                    // stores it after the last page.
                    saveLatestTime(objectType);

                    log.debug(()->{return  "Before getObjectsMap";});
                    // The first full page is iterated through a copy, so next's remove drops
                    // entries from the copy, not from accounts or groups; later pages iterate the
                    // maps themselves.
                    it = new ArrayList<>(getObjectsMap(objectType).values()).iterator();
                    log.debug(()->{return  "After getObjectsMap";});

                } catch(Exception e){
                    log.error(()->{ return "Exception occurred while getting objects Map - " + e;});
                    throw new ConnectorException(e);
                }
        }

        log.debug(()->{return  "Before getSchema";});

        schema = getSchema(objectType);

        log.debug(()->{return  "After getSchema";});

        // PagingIterator keeps working on the shared it field for every later page.
        return new PagingIterator(it, schema);

    }

    /**
     * Builds one delta page from noteIDs: each ID is read as a hex note ID and either mapped
     * (Person documents for accounts, Group documents for groups), ignored (any other form), or
     * reported as deleted when no document exists. Every ID read is removed from noteIDs, and stop
     * is set once the list is empty.
     */
    private Map<String, Map<String, Object>> getDeltaData( String objectType )
        throws ConnectorException
    {
        log.debug( () -> "Inside getDeltaData" );
     
        String noteIDString = "";
        Schema appSchema = getSchema( objectType );
        Item item = null;
        Document doc = null;
        AttributeDefinition attr = null;
        Vector formVector = null; 
        Vector items = null; 
        List<String> accObjectClasses = new ArrayList<>();

        Map<String, Map<String, Object>> result = null;

        try {

            if ( objectType.equalsIgnoreCase( "account" ) ) {

                Map<String, Object> account = null;

                int k = 0;

                Vector formAccount = new Vector();
                formAccount.add( "Person" );

                account = new HashMap<>();

                ListIterator iterate = noteIDs.listIterator();
                int noteID = 0;

                while ( iterate.hasNext() ) {

                    // The page is bounded by accounts.size(); entries PagingIterator has already
                    // read were removed from the map, so they do not count against it.
                    if ( this.accounts.size() >= pageSize ) {
                        break;
                    }

                    log.debug(() -> "Inside while loop");

                    noteID = ( Integer ) iterate.next();

                    final int displayNoteId = noteID;
                    log.debug( () -> "noteID - " + displayNoteId );

                    // getDocumentByID takes the hex form: note ID 2310 becomes 906, 2318 becomes
                    // 90e. With pageSize 2 and IDs 2310, 2318, 2326, the first page reads 906 and
                    // 90e, the second reads 916, empties the list and sets stop.
                    noteIDString = Integer.toHexString( noteID );
                    final String displaynoteIDString = noteIDString;
                    log.debug( () -> "noteIDString - " + displaynoteIDString );

                    try {
                        doc = this.database.getDocumentByID( noteIDString );
                    }
                    catch ( final NotesException e ) {
                        // the session was dropped: reinitialize the connector and retry getDocumentByID
                        if ( e.text.contains( "Session closed due to communications failure" ) ) {
                            // Only the account branch retries after a dropped session; the group
                            // branch lets the failure through.
                            this.init();
                            doc = this.database.getDocumentByID( noteIDString );
                        }
                        else {
                            throw e;
                        }
                    }

                    account = new HashMap<>();

                    if ( doc != null ) {
                        log.debug(() -> "Inside doc != null");

                        formVector = doc.getItemValue( "Form" ); 

                        // The Form must equal the one-value list Person; any other document is
                        // skipped, but its ID is still consumed.
                        if ( formVector.equals( formAccount ) ) {
                            log.debug( () -> "Inside formAccount" );

                            items = doc.getItems();

                            for ( int j = 0; j < items.size(); j++ ) {
                                item = ( Item ) items.get( j );

                                try {

                                    if ( item.getName().equalsIgnoreCase( "FullName" ) ) {
                                        Name name = session.createName( item.getValueString() );
                                        this.userFullName = null;
                                        this.userFullName = name.getAbbreviated();
                                        account.put( item.getName(), this.userFullName );
                                        account = this.populateUserName( appSchema, item, account );
                                        this.vectorFullName = new Vector();
                                        this.vectorFullName = doc.getItemValue( "FullName" );
                                        final String displayuserFullName = this.userFullName;
                                        log.debug(() ->"userFullName - " + displayuserFullName);

                                        for ( k = 0; k < vectorFullName.size(); k++ ) {

                                            // Unlike full runs, each name is checked here with its
                                            // own deny-group search through checkIfDisabled.
                                            if ( this.checkIfDisabled( vectorFullName.get( k ) ) > 0 ) 
                                            {
                                                account.put( "IIQDisabled", true );
                                                log.debug(() -> "User is disabled");
                                                break;
                                            }
                                        }

                                    }
                                    else {

                                        if ( !item.getName().equalsIgnoreCase( "CheckPassword" ) ) {
                                            account = this.populateAttributeDetails( appSchema, item, account );
                                        }
                                        else {
                                            account = this.validateCheckPassword( appSchema, item, account );
                                            account = this.populateAttributeDetails( appSchema, item, account );
                                        }
                                        
                                    }

                                }
                                catch ( final NotesException ne ) {
                                    final String itemName = item.getName();
                                    log.error(() -> "Exception occurred while fetching the details of the attribute " + itemName
                                                    + ". Skipping this attribute. " + ne.getMessage());
                                }

                            }

                            AttributeDefinition grpAttr = appSchema.getAttributeDefinition( "Groups" );

                            if ( grpAttr != null ) {

                                if ( !this.vectorFullName.isEmpty() ) {
                                    account = this.populateAccountGroups( account, vectorFullName, false );
                                }

                            }

                            if ( account.size() > 0 ) {
                                account.put( "NOTEID", doc.getNoteID() );
                                this.accounts.put( doc.getNoteID(), account );
                            }
                            else {
                                // A Person document that yields no attributes fails the whole page
                                // through this exception.
                                throw new ObjectNotFoundException();
                            }
                        }

                    }
                    else {
                        // the document no longer exists: report it as deleted
                        log.debug(() -> "Inside doc == null");
                        // Deleted accounts carry only NOTEID and isDeleted, keyed by the hex ID;
                        // PagingIterator turns isDeleted into the delete flag.
                        account.put( "NOTEID", noteIDString );
                        account.put( "isDeleted", true );
                        this.accounts.put( noteIDString, account );
                    }

                    // Removing the ID keeps it from being read again on the next page.
                    iterate.remove();

                }

                // When the page fills just as the last ID is used, stop is set already, so no
                // further fetch is made before the run ends.
                if ( ( !iterate.hasNext() ) ) {
                    log.debug( () -> "Before stop = true" );
                    this.stop = true;
                }
                this.first = false;

                result = this.accounts;

            }
            else if ( objectType.equalsIgnoreCase( "group" ) ) {

                // Unlike the account page, the group page map is cleared on each call.
                this.groups.clear();

                Vector formGroup = new Vector();

                formGroup.add( "Group" );

                Map<String, Object> group = new HashMap<>();

                item = null;
                String listName = "";
                ListIterator iterate = noteIDs.listIterator();
                int noteID = 0;

                while ( iterate.hasNext() ) {

                    if ( groups.size() >= pageSize ) {
                        break;
                    }

                    log.debug(() -> "Inside while loop");

                    noteID = ( Integer ) iterate.next();

                    final int displayNoteId = noteID;
                    log.debug( () -> "noteID - " + displayNoteId );

                    noteIDString = Integer.toHexString( noteID );

                    final String displayNoteIDString = noteIDString;
                    log.debug( () -> "noteIDString - " + displayNoteIDString );

                    doc = this.database.getDocumentByID( noteIDString );

                    log.debug(() -> "After getDocumentByID");

                    group = new HashMap<>();

                    if ( doc != null ) {

                        log.debug(() -> "After doc != null");

                        formVector = doc.getItemValue( "Form" ); 

                        if ( formVector.equals( formGroup ) ) {

                            items = doc.getItems();

                            group.put( "NOTEID", doc.getNoteID() );

                            for ( int j = 0; j < items.size(); j++ ) {

                                item = ( Item ) items.get( j );

                                if ( item.getName().equalsIgnoreCase( "ListName" ) ) {
                                    listName = item.getValueString();

                                    final String displayListName = listName;
                                    log.debug( () -> "listName - " + displayListName );

                                    group.put( item.getName(), listName );
                                }
                                else if ( item.getName().equalsIgnoreCase( "GroupType" ) ) {

                                    if ( item.getValueString().equalsIgnoreCase( "0" ) ) {
                                        group.put( item.getName(), "Multi-purpose" );
                                    }

                                    if ( item.getValueString().equalsIgnoreCase( "1" ) ) {
                                        group.put( item.getName(), "Mail only" );
                                    }

                                    if ( item.getValueString().equalsIgnoreCase( "2" ) ) {
                                        group.put( item.getName(), "Access Control List only" );
                                    }

                                    if ( item.getValueString().equalsIgnoreCase( "3" ) ) {
                                        group.put( item.getName(), "Deny List only" );
                                    }

                                    if ( item.getValueString().equalsIgnoreCase( "4" ) ) {
                                        group.put( item.getName(), "Servers only" );
                                    }

                                }
                                else if ( item.getName().equalsIgnoreCase( "GroupName" ) ) {
                                    group.put( item.getName(), item.getValueString() );

                                }
                                else {
                                    attr = appSchema.getAttributeDefinition( item.getName() );

                                    if ( attr != null && attr.isMulti() ) {
                                        group.put( item.getName(), item.getValues() );
                                    }
                                    else {
                                        group.put( item.getName(), item.getValueString() );
                                    }
                                }
                            }

                            // Mapped groups are keyed by ListName, deleted ones by hex ID.
                            this.groups.put( listName, group );
                        }
                    }
                    else {
                        // the document no longer exists: report it as deleted
                        log.debug(() -> "Inside doc == null");
                        group.put( "NOTEID", noteIDString );
                        group.put( "isDeleted", true );
                        this.groups.put( noteIDString, group );
                    }

                    iterate.remove();
                }

                if ( ( !iterate.hasNext() ) ) {
                    log.debug(() -> "Before stop == true");
                    this.stop = true;
                }

                this.first = false;
                result = this.groups;

            }

        }
        catch ( final NotesException e ) {
            log.error( () -> "Notes Exception occurred while getting data for delta " + e.text);
            // Id 4323 is only logged here; the failure is still raised as a ConnectorException.
            if ( e.id == 4323 ) {
                log.debug( () -> "Can be a forgot Password operation" + e );
            }
            throw new ConnectorException( e.text );
        }
        catch ( final ObjectNotFoundException e ) {
            final String message = e.getMessage();
            log.error( () -> "Notes Exception occurred for object not found while getting data for delta" + message);
            throw new ObjectNotFoundException( e );
        }
        catch ( final Exception e ) {
            log.error( () -> "Exception occurred while getting data for delta " + e);
            throw new ConnectorException( e );
        }

        return result;

    }

	


	/**
	 * Returns the number of deny groups the user is a member of; 0 means the
	 * user is not disabled.
	 * 
	 * @param userName name of the user to check
	 * @return number of deny groups containing the user
	 * @throws Exception
	 */
	public int checkIfDisabled(String userName) throws Exception {
		// Searches for deny groups whose Members hold the canonical name and returns their count;
		// a positive count means disabled. The search overwrites the shared dc, which is why
		// full-page reads use populateFullName instead.
		int count = 0;
		try {
			log.debug(() -> "Before createName");
			Name inName = session.createName(userName);
			log.debug(() -> "After createName");

			// Quotes and backslashes are escaped so the name stays a single formula string
			dc = database.search("Select GroupType = \"3\" & Members = \""
					+ inName.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			log.debug(() -> "After searching if user is a part of deny group");
			count = dc.getCount();
		} catch (NotesException e) {
			log.error(() -> "Notes Exception while checking if username " + userName + " is disabled " + e.text);
			// Only NotesException is converted; other failures reach the caller unchanged.
			throw new ConnectorException(e);
		}
		return count;
	}

	/**
	 * Authenticates by opening a session with the user's own name and password, so a failed login
	 * surfaces from createSession and becomes AuthenticationFailedException. The resolved name is
	 * refused when it sits in a deny group, and otherwise looked up by canonical FullName to get
	 * the note ID passed to getObject.
	 */
	public ResourceObject authenticate(String userName, String password)
			throws ConnectorException, ObjectNotFoundException, SchemaNotDefinedException {

		new HashMap<String, String>();
		String docId = null;

		try {
			hostName = getRequiredStringAttribute("hostName");
			// This replaces the session field, so getObject below runs on the user's session and,
			// finding it valid, does not recycle it; the finally block here does.
			session = NotesFactory.createSession(hostName, userName, password);
			// Prefers the abbreviated name of the signed-in user, then the session's user name,
			// then the name that was passed in.
			userName = (session.getUserNameObject().getAbbreviated() != null)
					? session.getUserNameObject().getAbbreviated()
					: (session.getUserName() != null ? session.getUserName() : userName);

			String displayUserName = userName;
			log.debug(() -> "Session for user " + displayUserName + " created successfully");

			indxDb = getRequiredStringAttribute("indxDb");

			dbName = getRequiredStringAttribute("dbName");
			serverName = getRequiredStringAttribute("serverName");

			database = session.getDatabase(serverName, dbName);

			int disabled = checkIfDisabled(userName);
			if (disabled > 0) {
				log.debug(() -> "The user is disabled.  Cannot login into IIQ");
				// Thrown inside the try, so the generic handler below catches it and wraps it in a
				// new AuthenticationFailedException.
				throw new AuthenticationFailedException("The user is disabled.  Cannot login into IIQ");
			}

			log.debug(() -> "Before search");
			Name inName = session.createName(userName);
			dc = database.search("FullName = \""
					+ inName.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			log.debug(() -> "After search");

			
			Document doc = dc.getFirstDocument();
			if (doc != null) {
				log.debug(() -> "After doc != null");

				docId = doc.getNoteID();

			}
		} catch (NotesException e) {
			log.error(() -> "Notes Exception occurred while Authenticating user " + e.text);
			throw new AuthenticationFailedException(e.text);
		} catch (Exception e) {
			log.error(() -> "Exception occurred while Authenticating user " + e);
			throw new AuthenticationFailedException(e);
		}
		try {
			// docId stays null when no FullName document matched.
			return getObject("account", docId, null);
		} finally {
			try {
				if (session != null) {
					session.recycle();
				}
			} catch (NotesException e) {
				log.error(() -> "Notes Exception occurred while closing session " + e.text);
			}
		}
	}
	
	/**
	 * Unlock user account in domino
	 * 
	 * @param account account request containing data to be unlocked
	 * 
	 * @throws ConnectorException if the document is missing or cannot be saved
	 */
	private void unlock(ProvisioningPlan.AccountRequest account) throws ConnectorException {
		// The native identity is a note ID; writing CheckPassword 1 reverses the 2 that
		// validateCheckPassword reports as locked. Exceptions thrown inside this try, including
		// the save failure, are wrapped once more by the generic handler.
		try {
			Document doc = database.getDocumentByID(account.getNativeIdentity());
			if (doc == null) {
				log.debug(() -> "Document not found");
				throw new ConnectorException("Document does not exist.");
			}
			doc.replaceItemValue("CheckPassword", "1");
			if (!doc.save()) {
				log.debug(() -> "Failed to save document");
				throw new ConnectorException("Failed to save document, unlock failed.");
			}
			log.debug(() -> "Unlock successful");
		} catch (NotesException e) {
			log.error(() -> "Notes Exception occurred for unlock operation " + e.text);
			throw new ConnectorException(e.text);
		} catch (Exception e) {
			log.error(() -> "Exception occurred unlock operation " + e);
			throw new ConnectorException(e);
		}
	}

   /**
    * Registers a new account through a Registration, or creates a group through an
    * AdministrationProcess, from the request's attribute requests. Each attribute name consumed is
    * recorded in createAttributes, which modify reads after the create to skip those names. Values
    * are cast to String, so a value of another type fails the create with a ClassCastException
    * wrapped as ConnectorException.
    */
   private void create(ProvisioningPlan.AbstractRequest object)
      throws ConnectorException
   {
      Registration registration = null;
      // Reset on each create so modify skips only this request's names.
      createAttributes = new ArrayList<String>();

      //try (create) block for any exceptions that might occur.
      try
      {
         String userServer = "";
         String userCertIDFile = "";
         String userIDType = "";
         String userMinPasswordLen = "";
         String userNorthAmerican = "";
         String userRoamingUser = "";
         String userExpPeriod = "";
         String userRegLog = "";
         String userStoreIDinAddressbook = "";
         String userCreateMailDb = "";
         String userIDFilePath = "";
         String userLastName = "";
         String userMailServer = "";
         String userFirstName = "";
         String userMiddleInitial = "";
         String userCertPassword = "";
         String userMailDbName = "";
         String userEnforceUniqueShortName = "";
         String userMailAddress = "";
         String userMailSystem = "";
         String userMailTemplateName = "";
         String userPolicies = "";
         String userStoreIDinMailFile = "";
         String userSynchInternetPassword = "";
         String userIDPassword = "";
         String userMailForwardingAddress = "";
         String userACLManager = "";
         String userMailOwnerAccess = "";
         String userMailQuotaSizeLimit = "";
         String userMailQuotaWarningThreshold = "";
         String userShortName = "";
         String isCAEnabled = "";
         String userCertName = "";
         String userRoamingCleanupPeriod = "";
         String userRoamingCleanupSetting = "";
         String userRoamingServer = "";
         String userRoamingSubdir = "";

         //Vector objects where multiple values are required
         List replicaServerList = new ArrayList();
         Vector replicaServers = new Vector();

         List userGroupList = new ArrayList();

         List<ProvisioningPlan.AttributeRequest> attribRequestList = object.getAttributeRequests();

         //if it's a group request
         if (object.isGroupRequest())
         {
            // Only the ListName attribute matters for a group; without one nothing is created and
            // no error is raised.
            String groupName = "";

            if (Util.size(attribRequestList) == 0)
               throw new Exception("ObjectRequest for [" + object.getApplication() + "] did not have any attribute requests.");
            Iterator<ProvisioningPlan.AttributeRequest> iter = attribRequestList.iterator();
            while(iter.hasNext())
            {
               ProvisioningPlan.AttributeRequest attribReq = iter.next();

               if(attribReq.getName().equalsIgnoreCase("ListName")) //groupName
               {
                  createAttributes.add(attribReq.getName());
                  groupName = (String)attribReq.getValue();
                  // only the first ListName attribute is used
                  break;
               }
            }

            if(!groupName.equalsIgnoreCase(""))
            {
               AdministrationProcess adminp = session.createAdministrationProcess(serverName);
               log.debug(() -> "AdministrationProcess created successfully");

               Vector groupMembers = new Vector();
               groupMembers.add("");

               // create the group with a single empty member entry
               adminp.addGroupMembers(groupName, groupMembers);

               log.debug(() -> "After Add Group");
            }
         }
         else //else user Provision/Create
         {
            ProvisioningPlan.AttributeRequest attribReq = null;

            if (Util.size(attribRequestList) == 0)
               throw new Exception("AccountRequest for [" + object.getApplication() + "] did not have any attribute requests.");

            Iterator<ProvisioningPlan.AttributeRequest> iter = attribRequestList.iterator();
            // The checks below are independent ifs matched without regard to case: a repeated name
            // overwrites the earlier value and is recorded in createAttributes again.
            while(iter.hasNext())
            {
               attribReq = iter.next();

               if (attribReq.getName().equalsIgnoreCase("Groups"))
               {
                  Object attrValue = attribReq.getValue();

                  // Groups accepts a list or a single String; either ends up in userGroupList,
                  // which setGroupList receives below.
                  if(attrValue instanceof List)
                     userGroupList = (List)attrValue;
                  else
                     userGroupList.add((String) attrValue);

                  List displayGroup = userGroupList;
                  log.debug(() -> "group - " + displayGroup);
               }

               // Retrieve Full Name entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("FullName") )
               {
                  // FullName is not passed to registerNewUser; it is kept in userFullName for
                  // logging and for the getObjectFullName lookup provision runs after the create.
                  userFullName = (String)attribReq.getValue();
                  createAttributes.add(attribReq.getName());
                  String displayUser = userFullName;
                  log.debug(() -> "userFullName - " + displayUser);
               }

               // Retrieve ServerName entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("ServerName") )
               {
                  createAttributes.add(attribReq.getName());
                  userServer = (String)attribReq.getValue();
                  String displayServer = userServer;
                  log.debug(() -> "server - " + displayServer);
               }

               // Retrieve Certifier ID File entered on UI
               if ( attribReq.getName().equalsIgnoreCase("CertifierIDFile") )
               {
                  createAttributes.add(attribReq.getName());
                  userCertIDFile = (String)attribReq.getValue();
                  String displayCertIDFile = userCertIDFile;
                  log.debug(() -> "certIDFile - " + displayCertIDFile);
               }

               // Retrieve ID Type entered on UI
               if ( attribReq.getName().equalsIgnoreCase("IDType") )
               {
                  createAttributes.add(attribReq.getName());
                  userIDType = (String)attribReq.getValue();
                  String displayIDType = userIDType;
                  log.debug(() -> "idType - " + displayIDType);
               }

               // Retrieve Minimum Password Length entered on UI
               if ( attribReq.getName().equalsIgnoreCase("MinimumPasswordLength") )
               {
                  createAttributes.add(attribReq.getName());
                  userMinPasswordLen = (String)attribReq.getValue();
               }

               // Retrieve ID File North American flag enetered on UI
               if ( attribReq.getName().equalsIgnoreCase("IDFileIsNorthAmerican") )
               {
                  createAttributes.add(attribReq.getName());
                  userNorthAmerican = (String)attribReq.getValue();
               }

               // Retrieve Roaming User entered on UI
               if ( attribReq.getName().equalsIgnoreCase("RoamingUser") )
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingUser = (String)attribReq.getValue();
               }

               // Retrieve Expiration (in years) entered on UI
               if ( attribReq.getName().equalsIgnoreCase("ExpirationPeriod") )
               {
                  createAttributes.add(attribReq.getName());
                  userExpPeriod = (String)attribReq.getValue();
               }

               // Retrieve Registuration Log File Name entered on UI
               if ( attribReq.getName().equalsIgnoreCase("RegistrationLog") )
               {
                  createAttributes.add(attribReq.getName());
                  userRegLog = (String)attribReq.getValue();
               }

               // Retrieve Store User ID in Domino Directory flag entered on UI
               if ( attribReq.getName().equalsIgnoreCase("StoreIDInAddressbook") )
               {
                  createAttributes.add(attribReq.getName());
                  userStoreIDinAddressbook = (String)attribReq.getValue();
               }

               // Retrieve Create Mail Database flag entered on UI
               if ( attribReq.getName().equalsIgnoreCase("CreateMailDatabase") )
               {
                  createAttributes.add(attribReq.getName());
                  userCreateMailDb = (String)attribReq.getValue();
               }

               // Retrieve ID Filepath entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("IDFilePath") )
               {
                  createAttributes.add(attribReq.getName());
                  userIDFilePath = (String)attribReq.getValue();
               }

               // Retrieve Lastname of user entered on UI
               if ( attribReq.getName().equalsIgnoreCase("LastName") )
               {
                  createAttributes.add(attribReq.getName());
                  userLastName = (String)attribReq.getValue();
               }

               // Retrieve Mail Server of user entered on UI
               if ( attribReq.getName().equalsIgnoreCase("MailServer") )
               {
                  createAttributes.add(attribReq.getName());
                  userMailServer = (String)attribReq.getValue();
               }

               // Retrieve First Name of user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("FirstName"))
               {
                  createAttributes.add(attribReq.getName());
                  userFirstName = (String)attribReq.getValue();
               }

               // Retrieve Middle Initial of user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MiddleInitial"))
               {
                  createAttributes.add(attribReq.getName());
                  userMiddleInitial = (String)attribReq.getValue();
               }

               // Retrieve Certifier Password for certifier ID File
               if (attribReq.getName().equalsIgnoreCase("CertifierPassword"))
               {
                  createAttributes.add(attribReq.getName());
                  userCertPassword = (String)attribReq.getValue();
               }

               // Retrieve MailDB Name on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailFileName"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailDbName = (String)attribReq.getValue();
               }

               // Retrieve Enforce Unique Short Name flag on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("EnforceUniqueShortName"))
               {
                  createAttributes.add(attribReq.getName());
                  userEnforceUniqueShortName = (String)attribReq.getValue();
               }

               // Retrieve Mail InternetAddress on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailInternetAddress"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailAddress = (String)attribReq.getValue();
               }

               // Retrieve Mail System on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailSystem"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailSystem = (String)attribReq.getValue();
               }

               // Retrieve  Mail Template Name flag on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailTemplateName"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailTemplateName = (String)attribReq.getValue();
               }

               // Retrieve Policy Name on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("Policy") || attribReq.getName().equalsIgnoreCase("PolicyName" ))
               {
                  createAttributes.add(attribReq.getName());
                  userPolicies = (String)attribReq.getValue();
               }

               // Retrieve Synch Internet Password flag on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("SynchInternetPassword"))
               {
                  createAttributes.add(attribReq.getName());
                  userSynchInternetPassword = (String)attribReq.getValue();
               }

               // Retrieve Store ID in Mail file flag on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("StoreIDInMailFile"))
               {
                  createAttributes.add(attribReq.getName());
                  userStoreIDinMailFile = (String)attribReq.getValue();
               }

               // Retrieve UserIDFilePassword on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("UserIDFilePassword"))
               {
                  createAttributes.add(attribReq.getName());
                  userIDPassword = (String)attribReq.getValue();
               }

               // Retrieve MailForwardingAddress on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailForwardingAddress"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailForwardingAddress = (String)attribReq.getValue();
               }

               // Retrieve MailACLManager on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailACLManager"))
               {
                  createAttributes.add(attribReq.getName());
                  userACLManager = (String)attribReq.getValue();
               }

               // Retrieve MailOwnerAccess on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailOwnerAccess"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailOwnerAccess = (String)attribReq.getValue();
               }

               // Retrieve MailQuotaSizeLimit on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailQuotaSizeLimit"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailQuotaSizeLimit = (String)attribReq.getValue();
               }

               // Retrieve MailQuotaWarningThreshold on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailQuotaWarningThreshold"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailQuotaWarningThreshold = (String)attribReq.getValue();
               }

               // Retrieve Short Name Name on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("ShortName"))
               {
                  createAttributes.add(attribReq.getName());
                  userShortName = (String)attribReq.getValue();
               }

               // Retrieve Use CA Process flag entered on UI.
               if (attribReq.getName().equalsIgnoreCase("UseCAProcess"))
               {
                  createAttributes.add(attribReq.getName());
                  isCAEnabled = (String)attribReq.getValue();
               }

               // Retrieve CA Name (Certifier name) on user entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("CertifierName"))
               {
                  createAttributes.add(attribReq.getName());
                  userCertName = (String)attribReq.getValue();
               }

               // Retrieve Roaming Cleanup Period on user entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("RoamingCleanupPeriod"))
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingCleanupPeriod = (String)attribReq.getValue();
               }

               // Retrieve Roaming Cleanup Setting on user entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("RoamingCleanupSetting"))
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingCleanupSetting = (String)attribReq.getValue();
               }

               // Retrieve Roaming Server on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("RoamingServer"))
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingServer = (String)attribReq.getValue();
               }

               // Retrieve Roaming Subdir entered on UI.
               if (attribReq.getName().equalsIgnoreCase("RoamingSubdir"))
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingSubdir = (String)attribReq.getValue();
               }

               // Retrieve MailReplicaServer on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailReplicaServer"))
               {
                  createAttributes.add(attribReq.getName());
                  Object item = attribReq.getValue();

                  // MailReplicaServer accepts a list or a single String; a value of any other type
                  // leaves the list as it was.
                  if(item instanceof List)
                     replicaServerList = (List)attribReq.getValue();
                  else if(item instanceof String)
                     replicaServerList.add((String) attribReq.getValue());

                  replicaServers = new Vector(replicaServerList);
               }
            }

            // Creating Registration obj
            registration = session.createRegistration();
            // setUpdateAddressBook(true) asks the registration to update the address book with the
            // new user.
            registration.setUpdateAddressBook(true);

            // Setting registration properties

            // User ID Type
            if (!userIDType.equalsIgnoreCase(""))
            {
               // ID types map to Registration codes: FLAT 171, HIERARCHICAL 172, CERTIFIER 173;
               // any other text keeps the Registration default.
               if(userIDType.equalsIgnoreCase("FLAT"))
               {
                  registration.setIDType(171);
               }

               if(userIDType.equalsIgnoreCase("HIERARCHICAL"))
               {
                  registration.setIDType(172);
               }

               if(userIDType.equalsIgnoreCase("CERTIFIER"))
               {
                  registration.setIDType(173);
               }
            }

            // User CA Enabled
            if(isCAEnabled.equalsIgnoreCase("Y"))
            {
               //Set registration process as CA based
               registration.setUseCertificateAuthority(true);
               //Certifier Name is mandatory for CA based registration.
               if(userCertName.equalsIgnoreCase(""))
               {
                  log.debug(() -> "CA process needs Certifier Name to be provided");
                  throw new ConnectorException("CA process needs Certifier Name to be provided");
               }
               else
                  registration.setCertifierName(userCertName);
            }

            // Certifier file path
            if(!userCertIDFile.equalsIgnoreCase(""))
            {
               registration.setCertifierIDFile(userCertIDFile);
            }

            // Registration server
            if(! userServer.equalsIgnoreCase(""))
               registration.setRegistrationServer(userServer);

            // MailReplicaServer
            if(replicaServers.size()>0)
            {
               registration.setMailReplicaServers(replicaServers);
            }

            if(! userMinPasswordLen.equalsIgnoreCase(""))
            {
               // If user supplies minimum password length, then set it
               int pwdLen = Integer.parseInt(userMinPasswordLen);
               // A non-numeric length throws NumberFormatException, which the generic handler
               // reports as a ConnectorException.
               registration.setMinPasswordLength(pwdLen);
            }

            // NorthAmerican ( Y or N)
            if(userNorthAmerican.equalsIgnoreCase("N"))
            {
               // Only N changes the flag; Y or any other text leaves the Registration default.
               registration.setNorthAmerican(false);
            }

            // Expiration Priod
            if(! userExpPeriod.equalsIgnoreCase(""))
            {
               // The expiration is now plus the given whole years: ExpirationPeriod 2 gives a date
               // two years ahead.
               DateTime expDT = session.createDateTime("Today");
               expDT.setNow();
               expDT.adjustYear(Integer.parseInt(userExpPeriod));
               registration.setExpiration(expDT);
            }

            // RoamingServer
            if(! userRoamingServer.equalsIgnoreCase(""))
            {
               registration.setRoamingServer(userRoamingServer);
            }

            // RoamingSubdir
            if(! userRoamingSubdir.equalsIgnoreCase(""))
            {
               registration.setRoamingSubdir(userRoamingSubdir);
            }

            // Roaming user
            if(! userRoamingUser.equalsIgnoreCase(""))
            {
               if(userRoamingUser.equalsIgnoreCase("Y"))
               {
                  // Cleanup settings apply only when RoamingUser is Y.
                  registration.setRoamingUser(true);

                  // Set Roaming Cleanup settings only when roaming user is true.
                  if(! userRoamingCleanupSetting.equalsIgnoreCase(""))
                  {
                     if(userRoamingCleanupSetting.equalsIgnoreCase("NEVER CLEANUP"))
                        registration.setRoamingCleanupSetting(0);

                     if(userRoamingCleanupSetting.equalsIgnoreCase("CLEANUP EVERY N DAYS"))
                        registration.setRoamingCleanupSetting(1);

                     if(userRoamingCleanupSetting.equalsIgnoreCase("CLEANUP AT SHUTDOWN"))
                        registration.setRoamingCleanupSetting(2);

                     if(userRoamingCleanupSetting.equalsIgnoreCase("CLEANUP PROMPT"))
                        registration.setRoamingCleanupSetting(3);
                  }

                  // Set Roaming CleanupPeriod only when roaming user is true.
                  if(! userRoamingCleanupPeriod.equalsIgnoreCase(""))
                  {
                     // A cleanup period forces setting 1, CLEANUP EVERY N DAYS, after any chosen
                     // setting: CLEANUP AT SHUTDOWN together with period 30 ends as setting 1 with
                     // period 30.
                     registration.setRoamingCleanupPeriod(Integer.parseInt(userRoamingCleanupPeriod));
                     registration.setRoamingCleanupSetting(1);
                  }
               }
            }

            // Create Registration Log
            if(! userRegLog.equalsIgnoreCase(""))
            {
               registration.setRegistrationLog(userRegLog);
            }

            // Create mail database for user
            // Parameter should be either to create or not to create mail database
            if(userCreateMailDb.equalsIgnoreCase("Y"))
            {
               registration.setCreateMailDb(true);
            }

            // Store the generated ID in Address Book Flag
            if(userStoreIDinAddressbook.equalsIgnoreCase("Y"))
            {
               registration.setStoreIDInAddressBook(true);
            }

            // Setting new user registration parameters

            // Unique Short Name
            if(!userEnforceUniqueShortName.equalsIgnoreCase(""))
            {
               if(userEnforceUniqueShortName.equalsIgnoreCase("Y"))
               {
                  registration.setEnforceUniqueShortName(true);
               }
            }

            // Short Name
            if(!userShortName.equalsIgnoreCase(""))
            {
               registration.setShortName(userShortName);
            }

            // Internet Address for Mail
            if (!userMailAddress.equalsIgnoreCase(""))
            {
               registration.setMailInternetAddress(userMailAddress);
            }

            //Set Mail System for user
            if (!userMailSystem.equalsIgnoreCase(""))
            {
               // Mail System - between 0-6
               if(userMailSystem.equalsIgnoreCase("NOTES"))
                  registration.setMailSystem(0);

               // Mail systems map NOTES 0, POP 1, IMAP 2, INOTES 3, INTERNET 4, OTHER 5, NONE 6;
               // an unlisted value sets nothing, while an empty one falls to the default 6 below.
               if(userMailSystem.equalsIgnoreCase("POP"))
                  registration.setMailSystem(1);

               if(userMailSystem.equalsIgnoreCase("IMAP"))
                  registration.setMailSystem(2);

               if(userMailSystem.equalsIgnoreCase("INOTES"))
                  registration.setMailSystem(3);

               if(userMailSystem.equalsIgnoreCase("INTERNET"))
                  registration.setMailSystem(4);

               if(userMailSystem.equalsIgnoreCase("OTHER"))
                  registration.setMailSystem(5);

               if(userMailSystem.equalsIgnoreCase("NONE"))
                  registration.setMailSystem(6);
            }
            else
            {
               // Default Mail System
               registration.setMailSystem(6);
            }

            // Mail Template Name
            if(! userMailTemplateName.equalsIgnoreCase(""))
            {
               registration.setMailTemplateName(userMailTemplateName);
            }

            // Policy name (Policy or PolicyName attribute)
            if(! userPolicies.equalsIgnoreCase(""))
            {
               registration.setPolicyName(userPolicies);
            }

            // Setting User Credentials attributes

            // Syn Internet Password
            if(! userSynchInternetPassword.equalsIgnoreCase(""))
            {
               if(userSynchInternetPassword.equalsIgnoreCase("Y"))
                  registration.setSynchInternetPassword(true);
            }

            if(! userStoreIDinMailFile.equalsIgnoreCase(""))
            {
               if(userStoreIDinMailFile.equalsIgnoreCase("Y"))
                  registration.setStoreIDInMailfile(true);
            }

            //Groups is being set in setGroupList
            if(!userGroupList.isEmpty())
            {
               // Groups are joined at registration, which is why provision does not run
               // handleGroupRequest for a create.
               registration.setGroupList(new Vector(userGroupList));
            }

            // Setting Mail objects attribute

            // ACLManager is being set
            if (!userACLManager.equalsIgnoreCase(""))
               registration.setMailACLManager(userACLManager);

            // MailOwnerAccess is being set
            if (!userMailOwnerAccess.equalsIgnoreCase(""))
            {
               // MailOwnerAccess maps DESIGNER 1, MANAGER 0, EDITOR 2; other text sets nothing.
               if(userMailOwnerAccess.equalsIgnoreCase("DESIGNER"))
                  registration.setMailOwnerAccess(1);

               if(userMailOwnerAccess.equalsIgnoreCase("MANAGER"))
                  registration.setMailOwnerAccess(0);

               if(userMailOwnerAccess.equalsIgnoreCase("EDITOR"))
                  registration.setMailOwnerAccess(2);
            }

            // MailQuotaSizeLimit is being set
            if(!userMailQuotaSizeLimit.equalsIgnoreCase(""))
               registration.setMailQuotaSizeLimit(Integer.parseInt(userMailQuotaSizeLimit));

            // MailQuotaWarningThreshold is being set
            if(!userMailQuotaWarningThreshold.equalsIgnoreCase(""))
               registration.setMailQuotaWarningThreshold(Integer.parseInt(userMailQuotaWarningThreshold));

            //Registering New User
            if(registration.registerNewUser(userLastName,userIDFilePath,userMailServer,userFirstName,userMiddleInitial,userCertPassword,"","",userMailDbName,userMailForwardingAddress,userIDPassword))
            {
               // registerNewUser takes its values by position: last name, ID file path, mail
               // server, first name, middle initial, certifier password, two empty strings, mail
               // database name, forwarding address and ID password, and returns whether
               // registration succeeded.
               log.info(() -> "User registered successfully.");
            }
            else
            {
               log.error(() -> "User Registration failed for user : "+userFullName);
               throw new ConnectorException("User Registration failed!");
            }
         }
      }
      // Catch any types of domino exceptions here. Catch block is for all other generic
      // non-domino exceptions
      catch (NotesException x)
      {
         log.error(() -> "Notes Exception occurred while creating user " + userFullName + x.text);
         throw new ConnectorException(x.text);
      }
      catch (Exception e)
      {
         log.error(() -> "Exception occurred while creating user : "+ userFullName + e);
         throw new ConnectorException(e);
      }
      return;
   }

	/**
	 * Runs every request of the plan and returns one result shared by all of them. A deep copy
	 * with secret values masked is logged; the original requests are cloned and processed, and the
	 * session opened by init serves the whole plan and is recycled at the end.
	 */
	@Override
	public ProvisioningResult provision(final ProvisioningPlan plan) throws ObjectNotFoundException
	{
		final ProvisioningResult result = new ProvisioningResult();
		List<ProvisioningPlan.AbstractRequest> objects;
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		try
		{
			if(null != plan)
			{
				// Masking is applied to the copy, which exists only for the log line; the plan's
				// own requests keep their values for provisioning.
				final ProvisioningPlan planCopy = (ProvisioningPlan)getConnectorServices().deepCopy(plan);
				final List<ProvisioningPlan.AbstractRequest> requests = planCopy.getAllRequests();
				if(Util.size(requests) > 0)
				{
					for(final ProvisioningPlan.AbstractRequest req: requests)
					{
						final List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
						if(attrRequests != null && attrRequests.size() > 0)
						{
							final ListIterator<ProvisioningPlan.AttributeRequest> iterator = attrRequests
									.listIterator();
							// Making sure password value in AttributeRequest
							// object is hidden in logs
							ProvisioningPlan.AttributeRequest attrReq;
							while(iterator.hasNext())
							{
								attrReq = iterator.next();
								if("password".equalsIgnoreCase(attrReq.getName())
										|| "*password*".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
									if(null != attrReq.getArgs() &&
										attrReq.getArgs().containsKey("currentPassword"))
									{
										attrReq.getArgs().put("currentPassword", "*****");
									}
								}
								if("UserIDFilePassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
								if("CertifierPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}

								if("AC_certifierPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}

								if("AC_currentCertifierPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
								if("IDFilePassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
								if("AC_targetCertifierPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
								if("IDFileCurrentPassword".equalsIgnoreCase(attrReq.getName()))
								{
									attrReq.setValue("*****");
								}
							}
							// Replacing the plain password with ****
							// Send it as a whole to log only if debug is
							// enabled
						}
					}
				}
				final String planToXML = planCopy.toXml();
				log.debug(() -> "Provisioning plan: " + planToXML);
				objects = plan.getAllRequests();
				log.debug(() -> "Before init");
				// One init per provision call; getObject then finds a valid session and leaves it
				// open for the following steps.
				init(); // initialize connection
				if(Util.size(objects) > 0)
				{
					boolean setFlag = false;
					final List<String> groupList = new ArrayList<String>();
					ProvisioningPlan.ObjectOperation operation = null;
					for(final ProvisioningPlan.AbstractRequest obj: objects)
					{
						ProvisioningPlan.AbstractRequest object = null;
						try
						{
							object = obj.cloneRequest();
							operation = object.getOp();

							// Every request except a create must match an existing object; the
							// lookup also sets userFullName and vectorFullName for the steps
							// below.
							if(!operation.equals(ProvisioningPlan.ObjectOperation.Create))
							{
								// look up the existing object
								if(object.isAccountRequest())
								{
									getObject("account", object.getNativeIdentity(), null);
								}
								else if(object.isGroupRequest())
								{
									getObject("group", object.getNativeIdentity(), null);
								}
							}

							// checks if the attribute request contains
							// group name.
							final ProvisioningPlan.AttributeRequest attrReq = object.getAttributeRequest("Groups");

							// With a Groups attribute, a create registers with its groups, a Set
							// is deferred, and any other operation goes through
							// handleGroupRequest, which takes the Add and Remove Groups requests
							// it handled out of the list before handleObjectRequest sees the rest.
							if(null != attrReq)
							{
								if(operation.equals(ProvisioningPlan.ObjectOperation.Create))
								{
									create(object);
								}
								else if(attrReq.getOp().equals(ProvisioningPlan.Operation.Set))
								{
									log.debug(() -> "Set Operation");
									// Set requests are collected across the whole plan and applied
									// once after the loop.
									setFlag = true;

									final List<ProvisioningPlan.AttributeRequest> attrReqList = object
											.getAttributeRequests();
									ProvisioningPlan.AttributeRequest attrRequest = null;
									if(null != attrReqList)
									{
										final ListIterator<ProvisioningPlan.AttributeRequest> iterator = attrReqList
												.listIterator();

										while(iterator.hasNext())
										{
											attrRequest = iterator.next();

											// iterating over list of
											// requests and getting value
											final String check = (String)attrRequest.getValue();
											// The String value of every attribute request of the
											// object is collected; null values are skipped.
											if(check != null)
											{
												groupList.add((String)attrRequest.getValue());
											}
										}
										log.debug(() -> "Size of groupList - " + groupList.size());
									}
								}
								else
								{
									handleGroupRequest(((ProvisioningPlan.AccountRequest)object));

									if(!object.isEmpty())
									{
										handleObjectRequest(object);
									}

								}
							}
							else
							{
								handleObjectRequest(object);
							}
							// After a create, modify writes the attributes registration did not
							// take, and a failure there is only a warning. The created account is
							// then read back by full name and set on the result.
							if(operation.equals(ProvisioningPlan.ObjectOperation.Create))
							{

								try
								{
									log.debug(() -> "Before modify operation");
									modify(object);
									log.debug(() -> "After modify operation");
								}
								catch(final Exception e)
								{
									result.addWarning(e.getMessage());
								}

								if(object.isAccountRequest())
								{
									// setting the created account on the result
									result.setObject(getObjectFullName("account", userFullName, null));
								}
							}

						}
						catch(final ObjectNotFoundException e)
						{
							final String message = e.getMessage();
							log.debug(() -> e.getMessage() + message);
							result.setStatus(ProvisioningResult.STATUS_FAILED);
							// This new exception leaves the loop and is caught by the outer
							// handler, which records it; the remaining requests are skipped, after
							// the status was set to failed.
							throw new ObjectNotFoundException("Object does not exist");
						}
						catch(final Exception e)
						{
							// Putting retry logic through this exception
							log.debug(() -> e.getMessage() + e);
							// Other failures are recorded on the shared result and the loop goes
							// on with the next request.
							result.addError(e.toString());
							shouldRetry(e, null, result);
						}
						// Each processed request receives the same result object.
						obj.setResult(result);
					}

					// The deferred Set uses userFullName from the last lookup, so it applies to
					// the last account handled in the plan.
					if(setFlag)
					{
						// Bulk process with the final list of groups
						handleSetRequest(userFullName, groupList);
					}
				}
			}
		}
		catch(final Exception e)
		{
			log.error(() -> e.getMessage() + e);
			result.addError(e.toString());
			shouldRetry(e, null, result);
		}
		finally
		{
			try
			{

				if(null != session)
				{
					session.recycle();
					log.debug(() -> "Session closed successfully");
				}
			}
			catch(final NotesException e)
			{
				log.error(
						() -> "Notes Exception occurred closing  session for Provisioing operation " + e.text);
			}
			catch(final Exception e)
			{
				log.error(() -> "Exception occurred closing session for Provisioing operation " + e);
			}
		}
		return result;
	}
	/**
	 * Same escaping as formulaLiteral, used by handleSetRequest and handleGroupRequest:
	 * backslashes are doubled before quotes are escaped, and null gives the empty string.
	 */
	private static String formulaText(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
  	/**
  	 * Makes the account's groups equal the requested list. It collects every group that holds any
  	 * of the account's FullName values, drops the groups present on both sides, adds the account
  	 * to what remains of the request and removes it from what remains of the current groups.
  	 * Example: current {A, B}, requested {B, C}: C is added, A removed, B left alone.
  	 */
  	private void handleSetRequest(String nativeIdentifier,List<String> groupList) throws GeneralException {
		try{
 			List <String> groupConnected=new ArrayList<>(); 
  			Name name = null;
			Document docGroup=null;
 			DocumentCollection dcTemp = null;
 			Vector items=null;
			Vector member=null;
 			String nameAbbreviated= null;
			for(int i=0;i<vectorFullName.size();i++)
			{
 				name = session.createName(vectorFullName.get(i));
     		    nameAbbreviated=name.getAbbreviated();
 			if(indxDb.equalsIgnoreCase("N"))
 			{
 				log.debug(()->
 				{
	 				return "Before search"; 
 				}); 
				dcTemp = database.search("Select Type = \"Group\" & Members = \""+formulaText(name.getCanonical())+"\"");
 				log.debug(()->
				{
					return "After search"; 
 				}); 
			}
			else if(indxDb.equalsIgnoreCase("Y"))
			{
 				formula = "[Type] = \"Group\"" +" & "+"[Members] = \""+formulaText(nameAbbreviated)+"\"";
 				log.debug(()->
				{
					return "Before getFTSearch"; 
 				}); 
				dcTemp = getFTSearch();
 				log.debug(()->
				{
					return "After getFTSearch"; 
 				});
 			}
 			final int intDCTemp=dcTemp.getCount();
			final String str=nameAbbreviated;
 			log.debug(()->
			{
				return "Number of groups connected to the user "+str+" are - "+intDCTemp; 
 			});
  			docGroup = dcTemp.getFirstDocument(); 
  			while(docGroup!=null)
			{
  				items = docGroup.getItems();
  				// Only the first ListName item of each group document is taken
  				for(int j=0;j<items.size();j++)
				{
 					Item item =(Item)items.get(j);
  					if(item.getName().equalsIgnoreCase("ListName")){
   						groupConnected.add(item.getValueString());
   						break;
  					}
 				}
  				docGroup=dcTemp.getNextDocument();
  			} 
 		}
 		if(groupList.size()>0)
		{
 			 List <String> groupTemp=new ArrayList<String>(groupConnected);
 			 // The overlap is taken out of both lists; removeAll drops every copy, including
 			 // duplicates collected under several names, and changes the caller's groupList in
 			 // place.
 			 groupTemp.retainAll(groupList);
  		    /* Retaining groups that do not needs to be provisioned*/
 			 if(groupTemp.size()>0){
 			 groupList.removeAll(groupTemp);
 			 groupConnected.removeAll(groupTemp);
 			 }//end if
 			 for(int x=0;x<groupList.size();x++)
			 {
 				 AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
  				 log.debug(()->
					{
						return "AdministrationProcess created successfully"; 
  					});  
 				   member = new Vector<>();
  			  	   // The added member is nativeIdentifier, which provision passes as userFullName.
  			  	   member.add(nativeIdentifier);
 				   //Verifying whether the group is empty or not
 				   if(!groupList.get(x).equalsIgnoreCase(""))
				   {
 					   //Connecting the group to the user
  					  	adminProcess.addGroupMembers(groupList.get(x),member);
   					   log.debug(()->
						{
						   return "After adminProcess.addGroupMembers"; 
 						});   
                   }
				   else
					{
  					  log.debug(()->
					   {
	  					  return "groupList value is empty."; 
 					   });  
 				    }
 			 } 
 	}//end if
  		// Duplicates are dropped before removal so each group document is updated once.
  		HashSet<String> hash = new HashSet<String>();
 		hash.addAll(groupConnected);
 		groupConnected.clear();
 		groupConnected.addAll(hash);
  		for(int x=0;x<groupConnected.size();x++)
		{
 			// removeConnection strips all of the account's names from each remaining group.
 			removeConnection(groupConnected.get(x)); 
  		}
 	}//end try
 		catch(NotesException e)
		{
			log.error(()->
			{
 				return "Notes Exception occurred for handleSetRequest() "+e.text; 
			});
 			throw new GeneralException(e.text);
 		}
		catch(Exception e)
		{
			log.error(()->
			{
 				return "Exception occurred for handleSetRequest() "+e; 
			});
 			throw new GeneralException(e);
 		}
	}

	   /**
	    * Applies Add and Remove requests on Groups for userFullName and takes each handled request
	    * out of the list, so later steps see only the rest; other operations on Groups stay in the
	    * list. userFullName must come from a prior lookup, or the method throws.
	    */
	   private void handleGroupRequest(ProvisioningPlan.AccountRequest accountReq) throws Exception
	   {
		   
		   List attrReq;
		   ListIterator iter;
		   ProvisioningPlan.AttributeRequest req = null;
		   Document doc;
		   
		   if(accountReq!=null)
		   {
			   
			   attrReq = accountReq.getAttributeRequests();
			   iter = attrReq.listIterator();
			   
			   if(Util.isNullOrEmpty(userFullName))
				{
					log.debug(()->{
						return "User's Full Name is null.  Could not add entitlement";
					});
					throw new ConnectorException("User's Full Name is null.  Could not add entitlement");
				}
			   
			   while(iter.hasNext())
			   {
				   req = (ProvisioningPlan.AttributeRequest)iter.next();
				   if(req.getOp().equals(ProvisioningPlan.Operation.Add) && req.getName().equalsIgnoreCase("Groups"))
				   {
					   Object group = req.getValue();
					   List groupList =  new ArrayList();
					   if(group instanceof java.util.List)
						    groupList = (List)group;
						   else
						    groupList.add(group);
					   
					   // checks that each group exists and that its Members attribute can take one more member
					   if(memberSize>0)
					   {
						   
						   // When memberSize is set, every requested group is checked before any
						   // is changed, so one oversized or missing group blocks the whole add.
						   for(int i=0; i<groupList.size(); i++)
						   { 
							   log.debug(()->{
									return "Before search";
								});
							   StringBuilder str = new StringBuilder("");
							   str.append("ListName = \"").append(formulaText(String.valueOf(groupList.get(i)))).append("\"");
							   // The size check always finds the group with a formula search on
							   // ListName, whatever indxDb says.
							   dc = database.search(str.toString());
							   log.debug(()->{
									return "After search";
								});
							   doc = dc.getFirstDocument();
							   String num_members;
							   Vector items = null;
							   Vector members = null;
							   int j=0;
							   
							  
							   if(doc!=null)
							   {
								   items = doc.getItems();
								   while(j<items.size())
								   {
									    Item item = (Item)items.get(j);
									    if(item.getName().equalsIgnoreCase("Members"))
									    {
									        members= item.getValues();
									        break; //break after Members attribute is found
									    }
									    
									    j++;
								   }
								   
								// A group with no Members item, or an empty one, passes without a
								// size check.
								if(members!=null && !members.isEmpty())
								{
									   // The size is the UTF-8 byte length of the member list's
									   // text form plus the new name. Example: [CN=U1/O=Org,
									   // CN=U2/O=Org] is 26 bytes, and adding U3/Org makes 32,
									   // which is refused whenever memberSize is 32 or less.
									   num_members = members.toString();
									   num_members = num_members + userFullName;
									   byte [] b = num_members.getBytes("UTF-8");	

									   //getting the member attribute size of group
										final int memberLength = b.length;
										log.debug(()->{
											return "group Members attribute size is - "+memberLength;
										});

									
									   if(memberLength >= memberSize)
									   {
										   log.debug(()->{
												return "Member cannot be added to group, group size too large";
											});
										   throw new ConnectorException("Member cannot be added to group, group size too large.");
									   }
									}
								}
								else
								{
									log.debug(()->{
										return "Group "+group+" not found";
									});
									   
									throw new ConnectorException("Group "+group+" not found");
								}
							   
						   }
					   }

					   log.debug(()->{
							return "Inside Add connection, before add account to group";
						});
						AdministrationProcess ap = session.createAdministrationProcess(serverName);
						 log.debug(()->{
							return "AdministrationProcess created successfully";
						});
						Vector members = new Vector();
						members.add(userFullName);
						log.debug(()->{
							return "Adding user to groups";
						});
						// The account is added to each group in list order; a failure partway
						// leaves the earlier groups changed.
						for(int i=0; i<groupList.size(); i++)
						{
							ap.addGroupMembers((String)groupList.get(i), members);
							final String displaygroup = (String)groupList.get(i);
							log.debug(()->{
								return "Added user to group - "+displaygroup;
						  });
						}
						log.debug(()->{
							return "After add account to group";
						});
					
					   // The handled request is taken out so modify and handleObjectRequest do not
					   // see it.
					   iter.remove();
					   
					 }
				   else if(req.getOp().equals(ProvisioningPlan.Operation.Remove) && req.getName().equalsIgnoreCase("Groups"))
				   {
					    log.debug(()->{
							return "Inside Remove connection, before remove account from group";
						});
						Object group = req.getValue(); 
						List groupList =  new ArrayList();
						
						// A null value removes nothing, but the request is still taken out of the
						// list.
						if(group!=null)
						{ 
							if(group instanceof java.util.List)
							  groupList = (List)group;
							else
							  groupList.add((String)group);
							
							Iterator itr = groupList.iterator();
							while(itr.hasNext())
							{
								final String groups = (String)itr.next();
								removeConnection(groups);
							    log.debug(()->{
									return "Removed user to group - "+groups; 
								});
							}
							log.debug(()->{
								return "After remove account from group";
							});
						}
						iter.remove();
				   }

			   }	 
		   }
	   }

	/**
	 * Dispatches one request by its operation. A password attribute request takes precedence, and
	 * the operation is then not run. Disable, Enable and Unlock also pass any remaining attribute
	 * requests to modify; Create only registers, since provision calls modify after it.
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
		// Each request gets a fresh result here; provision later sets its shared result on the
		// original request.
		objectReq.setResult(result);
        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
    
        // A password request is handled on its own; the operation is not
        // processed in that case.
        ProvisioningPlan.AttributeRequest attrReqst = objectReq.getAttributeRequest("password");
        if (attrReqst != null) {
            log.debug(() -> "Before setPassword((AccountRequest) objectReq);");
            setPassword((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After setPassword((AccountRequest) objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Create)) {
            log.debug(() -> "Before create(objectReq);");            
            create(objectReq);
            log.debug(() -> "After create(objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Delete)) {
            log.debug(() -> "Before delete(objectReq);");
            delete(objectReq);
            log.debug(() -> "After delete(objectReq);");            
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Disable)) {
            log.debug(() -> "Before disable((AccountRequest)objectReq);");            
            disable((ProvisioningPlan.AccountRequest)objectReq);
            log.debug(() -> "After disable((AccountRequest)objectReq);");
            // Process any attr requests (modify on disable)
            if (null != objectReq.getAttributeRequests() && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");
            }            
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Enable)) {
            log.debug(() -> "Before enable((AccountRequest)objectReq);");
            enable((ProvisioningPlan.AccountRequest)objectReq);
            log.debug(() -> "After enable((AccountRequest)objectReq);");
            
            // Process any attr requests (modify on enable)
            if (null != objectReq.getAttributeRequests() && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");                
            }            
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Unlock)) {
            log.debug(() -> "Before unlock((AccountRequest)objectReq);");            
            unlock((ProvisioningPlan.AccountRequest)objectReq);
            log.debug(() -> "After unlock((AccountRequest)objectReq);");                
            
            // Process any attr requests (modify on unlock)
            if (null != objectReq.getAttributeRequests() && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");                
            }            
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Modify)) {
            log.debug(() -> "Before modify(objectReq);");
            modify(objectReq);
            log.debug(() -> "After modify(objectReq);");                
        }        
	}
    
    /**
	 * Overriding parent getService to add "password" attribute to be encrypted.	
     * @throws ConnectorException 
	 */
    @Override
    protected RPCService getService() throws ConnectorException {
    	// Adds password to the attributes the service encrypts, on every service obtained.
    	RPCService service = super.getService();
    	service.addEncryptedAttribute("password");
    	return service;
    }

    /**
     * Throws when the response has errors: the error list is joined into the message, or, when
     * errors are flagged but none are listed, the messages are. Flagged errors with neither errors
     * nor messages pass silently.
     */
    private void processResponse(RpcResponse response) throws GeneralException {
    	if ( response.hasErrors() ) { 
    		List errList = response.getErrors();
    		// Errors are flagged but none are listed, so any messages are reported as the error.
    		if ( ( null ==  errList ) || ( errList.size() == 0 ) ) {
        		List messageList = response.getMessages();
        		if ( ( null !=  messageList ) 
        			&& ( messageList.size() > 0 ) ) {
        			throw new GeneralException("Error(s) reported back from the IQService. " + Util.listToCsv(messageList));
        		}
    		} else {
    			String errStr = Util.listToCsv(errList);
    			throw new GeneralException("Error(s) reported back from the IQService. " + errStr);
    		}
    		
    	}
    }

    /**
     * Applies attribute changes to an existing account or group. For accounts, an Operation
     * request sends the whole request to the service; an AC_Operation request runs a rename,
     * recertify or move through an AdministrationProcess; otherwise each attribute is written to
     * the person document. Group attributes are written to the group document.
     */
    private void modify(ProvisioningPlan.AbstractRequest object) throws Exception {
        ProvisioningResult provResult = new ProvisioningResult();
        Document doc;
        if (object.isAccountRequest()) {
            List attrReq = object.getAttributeRequests();
            ProvisioningPlan.AttributeRequest attrRequestOp = object.getAttributeRequest("Operation");
            RpcResponse response;
            
            if(attrRequestOp != null) {
			    log.debug(()->"if(attrRequestOp != null)");

                Map dataMap = new HashMap();
                // The service receives a copy whose native identity is userFullName and whose
                // IDFilePassword is encoded; the caller's request is not changed.
                ProvisioningPlan.AbstractRequest account = (ProvisioningPlan.AbstractRequest) getConnectorServices().deepCopy((Object) object);
                account.setNativeIdentity(userFullName);
                List attrRequests = account.getAttributeRequests();
                if (attrRequests != null && attrRequests.size() > 0) {
                    ListIterator iterator = attrRequests.listIterator();
                    while (iterator.hasNext()) {
                        ProvisioningPlan.AttributeRequest attrReqs = (ProvisioningPlan.AttributeRequest) iterator.next();
                        if (attrReqs.getName().equalsIgnoreCase("IDFilePassword")) {
                            log.debug(()->"Encrypting ID file password");
                            String encodedValue = RPCService.encode(attrReqs.getValue().toString());
                            attrReqs.setValue((Object)encodedValue);
                        }
                    }
                }
                dataMap.put("Request", account);
                Map application = new HashMap(this.getAttributes());
                if (application.get("password") != null) {
                    String encodedValue = RPCService.encode(application.get("password").toString());
                    application.put("password", (Object)encodedValue);
                }
                dataMap.put("Application", application);
                log.debug(()-> "Before getService();");

                RPCService service = getService();
                log.debug(()-> "After getService();");

                RpcRequest request = new RpcRequest("LotusDominoConnector", "provision", dataMap);
                log.debug(()-> "Before service.execute(request);");

                response = service.execute(request);
                log.debug(()-> "After service.execute(request);");

                processResponse(response);
                object.setResult(provResult);
            } else if (attrReq != null) {
                log.debug(()-> "Modify account");
                ProvisioningPlan.AttributeRequest att = object.getAttributeRequest("AC_Operation");
                if (att != null) {
                    if (att.getValue().equals("Rename User")) {
    					log.debug(()-> "Inside Rename User");

                        String certifierFile = "";
                        String certifierPass = "";
                        // Name parts not supplied are passed as * to renameNotesUser; the
                        // alternate common name is always *.
                        String firstName = "*";
                        String lastName = "*";
                        String middleInitial = "*";
                        String orgUnit = "*";
                        String altCommonName = "*";
                        String altOrgUnit = "*";
                        String altLanguage = "*";
                        boolean renameWindowsUser = false;
                        Iterator iterator = attrReq.iterator();
                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                            if (attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath")) {
                                certifierFile = (String) attrRequest.getValue();
                                String displaycertifierFile = certifierFile;
                                log.debug(()-> new StringBuilder().append("certifierFile - ").append(displaycertifierFile).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_certifierPassword")) {
                                certifierPass = (String) attrRequest.getValue();
                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_lastName")) {
                                lastName = (String) attrRequest.getValue();
                                String displaylastName = lastName;
                                log.debug(()-> new StringBuilder().append("lastName - ").append(displaylastName).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_middleInitial")) {
                                middleInitial = (String) attrRequest.getValue();
                                String displaymiddleInitial = middleInitial;
            					log.debug(()-> new StringBuilder().append("middleInitial - ").append(displaymiddleInitial).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_firstName")) {
                                firstName = (String) attrRequest.getValue();
                                String displayfirstName = firstName;
            					log.debug(()-> new StringBuilder().append("firstName - ").append(displayfirstName).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_orgUnit")) {
                                orgUnit = (String) attrRequest.getValue();
                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_altOrgUnit")) {
                                altOrgUnit = (String) attrRequest.getValue();
                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_altLanguage")) {
                                altLanguage = (String) attrRequest.getValue();
                            }
                            if (!attrRequest.getName().equalsIgnoreCase("AC_renameWindowsUser")) continue;
                            renameWindowsUser = Boolean.parseBoolean((String) attrRequest.getValue());
                        }
                        // A rename needs both certifier values; without them it stops before any
                        // AdministrationProcess call.
                        if (certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase("")) {
        					log.debug(()-> "Certifier ID File or Password not specified");

                            throw new Exception("Certifier ID File or Password not specified");
                        }
                        AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                        log.debug(()-> "AdministrationProcess created successfully");

                        adminProcess.setCertifierFile(certifierFile);
                        adminProcess.setCertifierPassword(certifierPass);
                        String result = adminProcess.renameNotesUser(userFullName, lastName, firstName, middleInitial, orgUnit, altCommonName, altOrgUnit, altLanguage, renameWindowsUser);
                        // renameNotesUser returns a string compared with 0; only a different
                        // result is logged as success, and nothing is thrown when it is 0.
                        if (!result.equalsIgnoreCase("0")) {
        					log.info(()-> "User renamed successfully");
                        }
                        return;
                    }
                    if (att.getValue().equals("Recertify User")) {
                    	log.debug(()-> "Inside Recertify User");

                        String certifierFile = "";
                        String certifierPass = "";
                        Iterator iterator = attrReq.iterator();
                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                            if (attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath")) {
                                certifierFile = (String) attrRequest.getValue();
                                String displaycertifierFile = certifierFile;
                				log.debug(()-> new StringBuilder().append("certifierFile - ").append(displaycertifierFile).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_certifierPassword")) {
                                certifierPass = (String) attrRequest.getValue();
                            }
                        }
                        if (certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase("")) {
            				log.debug(()-> "Certifier ID File or Password not specified");

                            throw new Exception("Certifier ID File or Password not specified");
                        }
                        AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                        log.debug(()-> "AdministrationProcess created successfully");

                        adminProcess.setCertifierFile(certifierFile);
                        adminProcess.setCertifierPassword(certifierPass);
                        String result = adminProcess.recertifyUser(userFullName);
                        if (!result.equalsIgnoreCase("0")) {
            				log.info(()-> "User recertified successfully");
                        }
                        return;
                    }
                    if (att.getValue().equals("Move User")) {
            			log.debug(()-> "Inside Move User");

                        String currentCertifierFile = "";
                        String currentCertifierPassword = "";
                        String targetCertifierName = "";
                        String targetCertifierFilePath = "";
                        String targetCertifierPassword = "";
                        Iterator iterator = attrReq.iterator();
                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                            if (attrRequest.getName().equalsIgnoreCase("AC_currentCertifierFilePath")) {
                                currentCertifierFile = (String) attrRequest.getValue();
                                String displaycurrentCertifierFile = currentCertifierFile;
                				log.debug(()-> new StringBuilder().append("curentCertifierFile - ").append(displaycurrentCertifierFile).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_currentCertifierPassword")) {
                                currentCertifierPassword = (String) attrRequest.getValue();
                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_targetCertifierName")) {
                                targetCertifierName = (String) attrRequest.getValue();
                                String displaytargetCertifierName = targetCertifierName;
                				log.debug(()-> new StringBuilder().append("targetCertifierName - ").append(displaytargetCertifierName).toString());

                            }
                            if (attrRequest.getName().equalsIgnoreCase("AC_targetCertifierFilePath")) {
                                targetCertifierFilePath = (String) attrRequest.getValue();
                                String displaytargetCertifierFilePath = targetCertifierFilePath;
                				log.debug(()-> new StringBuilder().append("targetCertifierFilePath - ").append(displaytargetCertifierFilePath).toString());

                            }
                            if (!attrRequest.getName().equalsIgnoreCase("AC_targetCertifierPassword")) continue;
                            targetCertifierPassword = (String) attrRequest.getValue();
                        }
                        if (currentCertifierFile.equalsIgnoreCase("") || currentCertifierPassword.equalsIgnoreCase("") || targetCertifierFilePath.equalsIgnoreCase("") || targetCertifierName.equalsIgnoreCase("") || targetCertifierPassword.equalsIgnoreCase("")) {
                			log.error(()-> "Please specify Current/Target Certifier Path and Password and name of the Target Certifier");

                            throw new Exception("Please specify Current/Target Certifier Path and Password and name of the Target Certifier");
                        }
                        AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                        log.debug(()-> "AdministrationProcess created successfully");

                        adminProcess.setCertifierFile(currentCertifierFile);
                        adminProcess.setCertifierPassword(currentCertifierPassword);
                        adminProcess.setUseCertificateAuthority(false);
                        // A move is two steps: the request is made with the current certifier, and
                        // the note ID it returns is completed with the target certifier. A
                        // returned 0 is treated as failure.
                        String noteID = adminProcess.moveUserInHierarchyRequest(userFullName, targetCertifierName);
                        if (!noteID.equalsIgnoreCase("0")) {
                            adminProcess.setCertifierFile(targetCertifierFilePath);
                            adminProcess.setCertifierPassword(targetCertifierPassword);
                            adminProcess.moveUserInHierarchyComplete(noteID);
            				log.debug(()-> "Move User in Hierarchy complete");

                        } else {
                			log.debug(()-> "Move User in Hierarchy failed - Invalid NoteID");

                            throw new Exception("Move User in Hierarchy failed - Invalid NoteID");
                        }
                        // Each AC operation returns without touching the document; an AC_Operation
                        // value other than the three names does nothing.
                        return;
                    }
                } else {
                    if (indxDb.equalsIgnoreCase("N")) {
                    	log.debug(()-> "Before search");
                        Name name = session.createName(userFullName);
                        // Escape backslashes and quotes so the name stays inside the formula string literal
                        dc = database.search("FullName = \"" + String.valueOf(name.getCanonical()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            			log.debug(()-> "After search");
                    } else if (indxDb.equalsIgnoreCase("Y")) {
                    	// Escape backslashes and quotes so the name stays inside the quoted search phrase
                    	this.formula = "[FullName] = \"" + String.valueOf(userFullName).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            			log.debug(()-> "Before getFTSearch");

                        dc = this.getFTSearch();
            			log.debug(()-> "After getFTSearch");

                    }
                    // No matching person document means no change and no error.
                    doc = dc.getFirstDocument();
                    if (doc != null) {
                        Iterator iterator = attrReq.iterator();
                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                            String name = attrRequest.getName();
                            if (name == null) continue;
                            // On a create, attributes registration already took are skipped,
                            // Groups is always skipped here, and UserName is written into
                            // FullName.
                            if (object.getOp().equals((Object) ProvisioningPlan.ObjectOperation.Create) && this.createAttributes.contains(name)) continue;
                            if ("Groups".equalsIgnoreCase(name)) continue;
                            if ("UserName".equalsIgnoreCase(name)) {
                                name = "FullName";
                            }
                            String op = attrRequest.getOp().toString();
                            Object value = attrRequest.getValue();
                            Vector items = doc.getItemValue(name);
                            // A String value is appended under Add and replaces the item under
                            // Set; ShortName [a] with Add b becomes [a, b]. Other operations on a
                            // String write nothing but the document is still saved.
                            if (value instanceof String) {
                                if (op.equalsIgnoreCase("Add")) {
                                    items.add(value);
                                    doc.replaceItemValue(name, items);
                                } else if (op.equalsIgnoreCase("Set")) {
                                    doc.replaceItemValue(name, value);
                                }
                            }
                            // A list value replaces the item, or under Add is put in front of the
                            // existing values: [a] with Add [b, c] becomes [b, c, a].
                            if (value instanceof List) {
                                List listValue = (List) value;
                                Vector vectorValue = new Vector(listValue);
                                if (op.equalsIgnoreCase("Add")) {
                                    vectorValue.addAll(items);
                                }
                                doc.replaceItemValue(name, vectorValue);
                            }
                            // A null value clears the item to the empty string, whatever the
                            // operation.
                            if (value == null) {
                                doc.replaceItemValue(name, "");
                            }
                            // The document is saved after every attribute, so a failing save
                            // leaves earlier attributes saved.
                            if (doc.save()) continue;
                        	log.error(()-> "Failed to save document after updation");

                            throw new ConnectorException("Failed to save document after updation");
                        }
                    }
                }
            }
        } else if (object.isGroupRequest()) {
            List attrReq = object.getAttributeRequests();
            if (attrReq != null) {
            	log.debug(()-> "Modify group");
                if (indxDb.equalsIgnoreCase("N")) {
                	log.debug(()-> "Before search");
                    // Escape backslashes and quotes so the group name stays inside the formula string literal
                    dc = database.search("ListName = \"" + String.valueOf(object.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            		log.debug(()-> "After search");
                } else if (indxDb.equalsIgnoreCase("Y")) {
                	// Escape backslashes and quotes so the group name stays inside the quoted search phrase
                	this.formula = "[ListName] = \"" + String.valueOf(object.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            		log.debug(()-> "Before getFTSearch");

                    dc = this.getFTSearch();
            		log.debug(()-> "After getFTSearch");
                }
                doc = dc.getFirstDocument();
                if (doc != null) {
                    Iterator iterator = attrReq.iterator();
                    while (iterator.hasNext()) {
                        ProvisioningPlan.AttributeRequest attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
                        if (object.getOp().equals((Object) ProvisioningPlan.ObjectOperation.Create) && this.createAttributes.contains(attrRequest.getName())) continue;
                        // GroupType labels are mapped back to the codes getObject and getGroups
                        // turn into labels; an unknown label is written as given.
                        if (attrRequest.getName().equalsIgnoreCase("GroupType")) {
                            String value = (String) attrRequest.getValue();
                            if (value.equalsIgnoreCase("Multi-purpose")) {
                                value = "0";
                            }
                            if (value.equalsIgnoreCase("Mail only")) {
                                value = "1";
                            }
                            if (value.equalsIgnoreCase("Access Control List only")) {
                                value = "2";
                            }
                            if (value.equalsIgnoreCase("Deny List only")) {
                                value = "3";
                            }
                            if (value.equalsIgnoreCase("Servers only")) {
                                value = "4";
                            }
                            doc.replaceItemValue(attrRequest.getName(), (Object)value);
                            if (!doc.save()) {
        					log.debug(()-> "Failed to save document after updation");

                            throw new ConnectorException("Failed to save document after updation");
                            }
                        } else {
                            doc.replaceItemValue(attrRequest.getName(), attrRequest.getValue());
                        }
                        if (doc.save()) continue;
                    	log.error(()-> "Failed to save document after updation");

                        throw new ConnectorException("Failed to save document after updation");
                    }
                }
            }
        }
    }

	
	/**
	 * This method will get the password from the Request and Change the HTTP / ID file / Reset the HTTP password by passing it to getService 
	 * Also checks whether the IDFile is to be attached to mail and attaches to the Request
	 */
	private void setPassword(AccountRequest accountReq)
			throws ConnectorException, ObjectNotFoundException, GeneralException, NotesException {
		
		// Chooses between a direct write and the service. With no HTTP_PASSWORD_CHANGE,
		// RESET_PASSWORD or IDFilePath request, an HTTP change is assumed. An HTTP change with
		// neither a currentPassword nor a preExpire argument writes HTTPPassword on the person
		// document; with only currentPassword it proves that password with a session as the user
		// and calls changeHTTPPassword, or writes directly when ValidateHttpPassword is NO.
		// Everything else goes to the service.
		ProvisioningResult provResult = new ProvisioningResult();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		String currentPassword;
		
		AttributeRequest httpPass = accountReq.getAttributeRequest("HTTP_PASSWORD_CHANGE");
		AttributeRequest resetPass = accountReq.getAttributeRequest("RESET_PASSWORD");
		AttributeRequest idFilePath = accountReq.getAttributeRequest("IDFilePath");
		boolean httpSelfChange = false;
		
		AttributeRequest validateHttpPassword = accountReq.getAttributeRequest("ValidateHttpPassword");
		AbstractRequest account = null;
		
		try {
			account = (AbstractRequest) getConnectorServices().deepCopy(accountReq);
		} catch (Exception e) {
			throw new ConnectorException("Exception during account request deepCopy - " + e);
		}
		
		// The default is added to the copy only; the request itself keeps its attributes.
		if(httpPass == null && resetPass == null && idFilePath == null) {
			AttributeRequest httpPassChange = new AttributeRequest();
			httpPassChange.setName("HTTP_PASSWORD_CHANGE");
			httpPassChange.setValue("Yes");
			List attrReq = account.getAttributeRequests();
			attrReq.add(httpPassChange);
			account.setAttributeRequests(attrReq);
		}
		
		httpPass = account.getAttributeRequest("HTTP_PASSWORD_CHANGE");
			
		if(httpPass != null || resetPass != null || idFilePath != null) {
			if(httpPass != null && httpPass.getValue().equals("Yes")) {
				AttributeRequest passwordReq = accountReq.getAttributeRequest("password");
				Attributes passAttributes = passwordReq.getArguments();
				// A preExpire argument makes the local paths step aside: httpSelfChange stays
				// false and the service handles the change.
				if(passAttributes != null && (passAttributes.get("preExpire") != null || passAttributes.get("currentPassword") != null)) {
					if(passAttributes.get("preExpire") == null && passAttributes.get("currentPassword") != null) {
						if(validateHttpPassword != null && "NO".equalsIgnoreCase((String) validateHttpPassword.getValue())) {
							try {
								Document doc = database.getDocumentByID(accountReq.getNativeIdentity());
								if (doc != null) {					
									doc.replaceItemValue("HTTPPassword", (String) passwordReq.getValue());
									// computeWithForm recomputes the document with its form before
									// the save.
									doc.computeWithForm(false, false);
									doc.save(true, true);	
									doc.recycle();
								}
							}catch(Exception ex) {
								log.error(() -> "Exception occurred during change password - " + ex);
								throw new ConnectorException("Exception during Change Password - " + ex);
							}
						}else {
							currentPassword = (String) passAttributes.get("currentPassword");
							Session userSession = null;
							try{
								log.debug(()-> "Before createSession for user");
								// A login as the user with the current password proves it; a
								// failed login raises and the change is refused.
								userSession = NotesFactory.createSession(hostName, userFullName, currentPassword);
								if(userSession == null) {
									log.error(()-> "User Session is null, throwing an exception - Invalid User Name/Password");
									throw new ConnectorException("Invalid User Name/Password");
								}
								userSession.recycle();
								log.debug(()-> "User session closed successfully");
							}
							catch(Exception ex) {
								log.error(() -> "Exception occurred during user session creation - " + ex);
								throw new ConnectorException("Exception during Change Password - " + ex);
							}
							AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
							
							log.info(()-> "AdministrationProcess created successfully");
							
							String str = adminProcess.changeHTTPPassword(userFullName, currentPassword, (String) passwordReq.getValue());
							
							log.debug(() -> "After adminProcess.changeHTTPPassword - " + str);
						}
						httpSelfChange = true;
					}
				} else {
					try {
						Document doc = database.getDocumentByID(accountReq.getNativeIdentity());
						if (doc != null) {					
							doc.replaceItemValue("HTTPPassword", (String) passwordReq.getValue());
							doc.computeWithForm(false, false);
							doc.save(true, true);	
							doc.recycle();
						}
					}catch(Exception ex) {
						log.error(() -> "Exception occurred during change password - " + ex);
						throw new ConnectorException("Exception during Change Password - " + ex);
					}
					httpSelfChange = true;
				}
			}							
			
			// The service is called for an HTTP change not done locally, for a reset marked Yes,
			// or whenever IDFilePath is requested.
			if((httpPass != null && !httpSelfChange && httpPass.getValue().equals("Yes")) || (resetPass != null && resetPass.getValue().equals("Yes")) || (idFilePath != null)) {
				account.setNativeIdentity(userFullName);					
				List attrRequests = account.getAttributeRequests();	
				if(attrRequests != null && attrRequests.size() > 0) {
					ListIterator iterator = attrRequests.listIterator();		
					while(iterator.hasNext()) {
						AttributeRequest attrReqs = (AttributeRequest) iterator.next(); 
						if(attrReqs.getName().toString().equals("password")) {
							Attributes passAttributes = attrReqs.getArguments();
							if(passAttributes != null) {
								// The current password travels encoded, and every attribute named
								// in ATTR_SECRET or marked secret is encoded too.
								if(passAttributes.containsKey("currentPassword")) {
									String currPass = (String) passAttributes.get("currentPassword");
									currPass = RPCService.encode(currPass);
									passAttributes.remove("currentPassword");
									passAttributes.put("currentPassword", currPass);
								}							
							}
						}
						if(ATTR_SECRET.contains(attrReqs.getName().toString()) || attrReqs.isSecret()) {
							String passStr = attrReqs.getValue().toString();
							passStr = RPCService.encode(passStr);
							attrReqs.setValue(passStr);
						}
					}
				}
				// Attaching the ID to mail needs both MailServer and MailFile; when the request
				// lacks either, both are read from the person document, and an empty value stops
				// the change.
				if(idFilePath != null) {					
					AttributeRequest attachIDFile = accountReq.getAttributeRequest("ATTACH_ID_TO_MAIL");
					if(attachIDFile != null) {
						log.debug(()-> "Attach ID is Yes");
						AttributeRequest mailServerReq = accountReq.getAttributeRequest("MailServer");
						AttributeRequest mailFileReq = accountReq.getAttributeRequest("MailFile");
						String mailServer = "";
						String mailFile = "";										
						if(mailServerReq == null || mailFileReq == null) {
							log.debug(()-> "Mail Server and Mail File are null");
							Document userDocument = database.getDocumentByID(accountReq.getNativeIdentity());
							if(userDocument != null) {
								Vector items = userDocument.getItems();
								for(int j=0;j<items.size();j++) {
									Item item = (Item) items.get(j);
									if(item.getName().equalsIgnoreCase("MailServer"))
										mailServer = item.getValueString();
									if(item.getName().equalsIgnoreCase("MailFile"))
										mailFile = item.getValueString();
								}
								if(mailFile != null && !mailFile.isEmpty() && mailServer != null && !mailServer.isEmpty()) {
									mailServerReq = new AttributeRequest();
									mailServerReq.setName("MailServer");
									mailServerReq.setValue(mailServer);
									mailFileReq = new AttributeRequest();
									mailFileReq.setName("MailFile");
									mailFileReq.setValue(mailFile);
									List attrReq = account.getAttributeRequests();
									attrReq.add(mailServerReq);
									attrReq.add(mailFileReq);
									log.debug(()-> "Before account.setAttributeRequests(attrReq)");
									account.setAttributeRequests(attrReq);
									log.debug(()-> "After account.setAttributeRequests(attrReq)");
								}else {
									log.error(()-> "Mail Server and Mail File values are not present in the document");
									throw new ConnectorException("Please check if Mail Server and Mail File values are present for this user");
								}
							}else {
								log.error(()-> "Object does not exist");
								throw new ObjectNotFoundException();
							}
						}
					}
				}	
				
					
				dataMap.put("Request", account);
				
				try {
					// Rules named in nativeRules are attached as pre- and post-scripts for this
					// operation.
					IncludeRules(account.getOp().toString(), dataMap);
				}catch(Exception ex) {
					log.error(()-> "Exception occurred during including rules - " + ex);
					throw new ConnectorException("Exception occurred during including rules - " + ex);
				}					
					
				// Application attributes are copied before encoding, so the stored password stays
				// unchanged.
				Map application= new HashMap (this.getAttributes());
				if(application.get("password") != null) {
					String strEncPwd = application.get("password").toString();
					String pass = RPCService.encode(strEncPwd);
					application.put("password", pass);
				}				
				dataMap.put("Application", application);					
				
				log.debug(()-> "Before getService();");
				RPCService service = getService();
				log.debug(()-> "After getService();");					
								
				RpcRequest request = new RpcRequest("LotusDominoConnector", "provision", dataMap);
				
				log.debug(()-> "Before service.execute(request);");
				RpcResponse response = service.execute(request);
				log.debug(()-> "After service.execute(request);");
				processResponse(response);
			}
			// The result is set even when nothing was sent to the service.
			accountReq.setResult(provResult);				
		}	
	}

    /**
     * Attaches rules listed in the nativeRules attribute whose type message key matches
     * rule_type_before_ or rule_type_after_ plus the operation, ignoring case: for Modify, a rule
     * keyed rule_type_before_Modify becomes preScript. A later match replaces an earlier one, and
     * unknown rule names are skipped. Each rule is a deep copy whose password is decrypted and
     * re-encoded for the service.
     */
    private void IncludeRules(String Operation, Map<String, Object> Data) throws Exception {
        if(getAttributes().containsKey("nativeRules")) {
            String strPreScriptType = "rule_type_before_" + Operation;
            String strPostScriptType = "rule_type_after_" + Operation;

            ArrayList ruleNames = (ArrayList)getAttributes().get("nativeRules");
            for (Object strRuleName : ruleNames) {
                Rule ruleObj = (Rule) getConnectorServices().getObject(Rule.class, (String) strRuleName);
                if (ruleObj != null) {
                    Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);
                    final String ruleToXml = rule.toXml();
                    log.debug(() -> "Rule: " + ruleToXml);

                    Rule.Type ruleType = rule.getType();
                    String password = (String) rule.getAttributeValue("password");
                    if (password != null) {
                        rule.setAttribute("password", RPCService.encode(getConnectorServices().decrypt(password)));
                    }

                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        Data.put("preScript", rule);
                    }
                    else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    /**
     * Escapes for a quoted formula string like formulaLiteral, except that null becomes the four
     * letters null through String.valueOf.
     */
    private static String escapeFormulaString(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Removes every FullName value of the account from the first Members item of the named group
     * and saves the group. No matching group means nothing happens; a failed save raises.
     */
    private void removeConnection(String group) throws ConnectorException {

        try {
            Document docGroup = null;
            if (indxDb.equalsIgnoreCase("N")) {
                log.debug(() -> "Before search");
                dc = database.search("ListName = \"" + escapeFormulaString(group) + "\"");
                log.debug(() -> "After search");
            }
            else if (indxDb.equalsIgnoreCase("Y")) {
                formula = "[ListName] = \"" + escapeFormulaString(group) + "\"";
                log.debug(() -> "Before getFTSearch");
                dc = getFTSearch();
                log.debug(() -> "After getFTSearch");
            }

            docGroup = dc.getFirstDocument();
            Vector items = null;
            Vector members = null;
            if (docGroup != null) {
                items = docGroup.getItems();

                for (int j = 0; j < items.size(); j++) {
                    Item item = (Item) items.get(j);
                    if (item.getName().equalsIgnoreCase("Members")) {
                        members = item.getValues();
                        break;
                    }
                }
                session.createName(userFullName);
                // removeAll compares exact strings, so a name stored in Members in another form
                // than the FullName value stays.
                members.removeAll(vectorFullName);
                docGroup.replaceItemValue("Members", members);
                if (docGroup.save()) {
                    log.debug(() -> "Remove Connection successful");
                }
                else {
                    log.error(() -> "Failed to save document");
                    throw new ConnectorException("Remove Connection failed.  Document could not be saved.");
                }
            }
        }
        catch (NotesException e) {
            log.error(() -> "Notes Exception occurred while removing connection " + e.text);
            throw new ConnectorException(e.text);
        }
        catch (Exception e) {
            log.error(() -> "Exception occurred while removing connection " + e);
            throw new ConnectorException(e);
        }
    }

    /**
     * The objects of an aggregation, a page at a time: when a page is used up the next one is
     * fetched (IterateDeltaNextPage in a delta run, else IterateNextPage) until one comes back
     * empty. Each map becomes a ResourceObject of the schema, with its note ID as uuid (deleted when
     * the map says isDeleted), and is taken out of its page once read.
     */
    private class PagingIterator extends AbstractObjectIterator<ResourceObject> {

        /**
         * Stores the starting page in the outer it field rather than a field of its own, so the
         * page methods and this iterator share one position.
         */
        PagingIterator(Iterator<Map<String, Object>> iterator, Schema schema) {
            super(schema);
            it = iterator;
        }

        @Override
        public boolean hasNext() {
            // An exhausted page triggers a fetch; the run ends when a freshly fetched page is
            // empty as well. Checked exceptions cannot leave hasNext, so they are rethrown
            // unchecked.
            try {
                if (!it.hasNext()) {
                    it = isDeltaAgg ? IterateDeltaNextPage(_schema.getObjectType()) : IterateNextPage(_schema.getObjectType());
                }
                return it.hasNext();
            } catch (ConnectorException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public ResourceObject next() {
            Map<String, Object> object = it.next();
            // Removing the entry after reading keeps the page map holding only unread objects,
            // which the page-size check in getDeltaData relies on.
            it.remove();
            ResourceObject ro = defaultTransformObject(_schema, object);
            if (object.get("NOTEID") != null) {
                ro.setUuid(String.valueOf(object.get("NOTEID")));
            }
            // a delta run marks a document that no longer exists with isDeleted
            ro.setDelete(Util.getBoolean(object, "isDeleted"));
            return ro;
        }
    }

}
