package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import branobex.object.Application;

public class LotusDomino extends AbstractIQserviceConnector {
	private String hostName;
	private String admin;
	private String password;
	private String dbName;
	private String serverName;
	private String indxDb;
	private Session session;
	private Database database;
	private int indxInterval;
	boolean stop = false;
	boolean first = true;
	private String userFullName = null;
	private Vector<String> vectorFullName = null;
	private int pageSize;
	private int memberSize = 0;
	Iterator<Map<String, Object>> it = null;
	Boolean isDeltaAgg = false;
	boolean twoPhaseDeltaAgg = false;
	private static final List<String> ATTR_SECRET = Arrays.asList("password", "IDFileCurrentPassword",
			"currentPassword");

	private static ConnectorLogger log = ConnectorLogger.getLogger(LotusDomino.class);
	private Map<String, Map<String, Object>> accounts = new HashMap<>();
	private Map<String, Map<String, Object>> groups = new HashMap<>();

	public Iterator<Map<String, Object>> IterateNextPage(String objectType) throws ConnectorException {
		try {
			// Once stop is set, no further page is fetched. The last iterator is handed back again
			// and first is reset for the next run, while stop stays set.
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

	public Iterator<Map<String, Object>> IterateDeltaNextPage(String objectType) throws ConnectorException {
		try {
			// On the final delta call the run is closed: stop and first are reset and the latest
			// time is saved before the last iterator is returned again.
			if (stop == true) {
				log.debug(() -> {
					return "After if(stop == true)";
				});
				stop = false;
				first = true;
				saveLatestTime(objectType);
				return it;
			}
			log.debug(() -> {
				return "IterateNextPage - Before getDeltaData().values()";
			});
			// Each call builds a new iterator over the current delta values and replaces the one
			// kept in it.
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

	public LotusDomino(Application app) {
		super(app);
		log.debug(() -> {
			return "inside parameterised constructor of LotusDomino";
		});
	}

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
			session = NotesFactory.createSession(hostName, admin, password);
			log.debug(() -> {
				return "Session opened successfully";
			});
			database = session.getDatabase(serverName, dbName);
			indxDb = getRequiredStringAttribute("indxDb");
			// The interval is read only for "Y" (in any case) on a full-text indexed database.
			// Otherwise indxInterval keeps its current value, which is 0 for a new instance.
			if (indxDb.equalsIgnoreCase("Y") && database.isFTIndexed()) {
				String indx_int = getStringAttribute("indxInterval");
				if (indx_int != null) {
					// A non-numeric value fails here and reaches the general catch as a
					// ConnectorException.
					indxInterval = Integer.parseInt(indx_int);
				} else {
					indxInterval = 0;
				}
			}
			String groupMemberSize = getStringAttribute("groupMembersSize");
	           // Without groupMembersSize, memberSize stays 0.
	           if (groupMemberSize != null) {
	              memberSize = Integer.parseInt(groupMemberSize);
	           } 
	           isDeltaAgg = false;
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
}
