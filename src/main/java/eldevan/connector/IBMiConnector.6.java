package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.QSYSPermission;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;
import com.ibm.as400.access.UserObjectsOwnedList;
import com.ibm.as400.access.UserObjectsOwnedListEntry;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Permission;

/**
 * Class that implements the EldeVan interface to interact with an IBM iSeries target via AS400 API.
 */
public class IBMiConnector extends AbstractConnector {
	private static ConnectorLogger log;
	private String user;

	AS400 _system;
	Enumeration _userEnum;
	UserList _userList;
	Map<String, List<String>> authorizationListDetails;

	@Override
	public Map<String, Object> read(String nativeIdentifier) throws ConnectorException, IllegalArgumentException {
		Map obj = null;
		List autl = null;

		try {
			if (Util.isNullOrEmpty(nativeIdentifier))
				throw new ConnectorException("For read, nativeIdentifier is mandatory");
			// Uppercased before any lookup, so the user list and the authority queries all see the
			// same upper-case name.
			nativeIdentifier = nativeIdentifier.toUpperCase();
			String userInfo = getUserInfoParam();
			String groupInfo = getGroupInfoParam();

			if ("account".equals(objectType)) {
				// The lambda needs an effectively final copy because nativeIdentifier is
				// reassigned above.
				String effFinalNativeIdentifier = nativeIdentifier;
				log.debug(() -> "Calling refresh for account:  " + effFinalNativeIdentifier);
				getConnection();
				loadDefaultFunctions();
				this._userList = new UserList(this._system, userInfo, groupInfo, nativeIdentifier);

				this._userEnum = this._userList.getUsers();
				if ((this._userEnum == null) || (!this._userEnum.hasMoreElements())) {
					log.debug(() -> "User not found:" + effFinalNativeIdentifier);
					throw new ObjectNotFoundException();
				}

				// Fetching AUTL details
				this.schema = this.config.getSchema("account");

				if (schema != null) {
					List schemaList = this.schema.getAttributeNames();

					if (schemaList != null) {
						// Authorization lists are read only when the schema declares AUTL. This
						// must follow getConnection() because it uses _system.
						if (schemaList.contains("AUTL")) {
							autl = readAuthorizationList(nativeIdentifier);
						}
						buildAttributeMap(nativeIdentifier, schemaList);
					}
				}

				// Each pass replaces obj, so when several users match, only the last one's map is
				// returned.
				while ((this._userEnum != null) && (this._userEnum.hasMoreElements())) {
					User user = ((User) this._userEnum.nextElement());
					obj = buildMap(user, true, authorizationListDetails);
				}
				// Adding AUTL details to the output map
				if (autl != null && !autl.isEmpty()) {
					obj.put("AUTL", autl);
				}
			} else {
				getConnection();
				loadDefaultFunctions();

				// Groups are always listed with "*GROUP" in place of the configured user-info
				// selection.
				this._userList = new UserList(this._system, "*GROUP", groupInfo, nativeIdentifier);
				this._userEnum = this._userList.getUsers();

				String effFinalNativeIdentifier = nativeIdentifier;
				if ((this._userEnum == null) || (!this._userEnum.hasMoreElements())) {
					log.debug(() -> "Group not found:" + effFinalNativeIdentifier);
					throw new ObjectNotFoundException();
				}

				// Fetching AUTL details
				this.schema = this.config.getSchema("group");

				if (schema != null) {
					List schemaList = this.schema.getAttributeNames();

					if (schemaList != null) {
						if (schemaList.contains("AUTL")) {
							autl = readAuthorizationList(nativeIdentifier);
						}
						buildAttributeMap(nativeIdentifier, schemaList);
					}
				}
				while ((this._userEnum != null) && (this._userEnum.hasMoreElements())) {
					User user = ((User) this._userEnum.nextElement());
					obj = buildMap(user, false, authorizationListDetails);
				}
				// adding AUTL details to the output map
				if (autl != null && !autl.isEmpty()) {

					obj.put("AUTL", autl);
				}
			}

		} catch (ObjectDoesNotExistException e) {
			log.error(() -> "read failed. ", e);
			throw new ObjectNotFoundException(e.getMessage());
		} catch (ObjectNotFoundException e) {
			log.error(() -> "read failed. ", e);
			throw e;
		} catch (Exception e) {
			log.error(() -> "read failed. ", e);
			throw new ConnectorException(e);
		} finally {
			// Runs on every path, including not-found and failures.
			closeConnection();
		}
		return obj;
	}

	private List<String> readAuthorizationList(String nativeIdentifier) {
		List<String> autl = new ArrayList<String>();

		// AUTL reading is on unless enable.AUTL is set.
		boolean enableAUTL = true;
		if (this.config.getAttribute("enable.AUTL") != null) {
			enableAUTL = this.config.getBoolean("enable.AUTL");
		}

		if (enableAUTL) {
			try {
				UserObjectsOwnedList list = new UserObjectsOwnedList(this._system, nativeIdentifier, 0, 2);

				UserObjectsOwnedListEntry[] entries = list.getObjectList();

				for (int i = 0; i < entries.length; i++) {
					// Only owned objects of type *AUTL are reported.
					if (entries[i].getObjectType().equalsIgnoreCase("*AUTL")) {
						String autlName = entries[i].getObjectName();
						String libName = entries[i].getLibraryName();

						// " / ".trim() is "/". For library MYLIB and list PAYAUTL this gives
						// "/MYLIB.LIB/PAYAUTL.AUTL".
						String authPath = String.valueOf(" / ".trim()) + libName + ".LIB/" + autlName + "." + "AUTL";

						try {
							com.ibm.as400.access.Permission myPermission = new com.ibm.as400.access.Permission(this._system,
									authPath);
							QSYSPermission qsysPermission = (QSYSPermission) myPermission.getUserPermission(nativeIdentifier);

							String authority = qsysPermission.getObjectAuthority();

							// Appends the user's authority, e.g. "/MYLIB.LIB/PAYAUTL.AUTL / *ALL".
							authPath = String.valueOf(authPath) + " " + " / ".trim() + " " + authority;

							autl.add(authPath);
						} catch (Exception e) {
							String effFinalAuthPath = authPath;
							log.warn(() -> "User " + nativeIdentifier + " is the owner of authorization list "
									+ effFinalAuthPath + " ", e);
						}
					}
				}
				log.debug(() -> "AUTL list  :: " + Arrays.toString(autl.toArray()));
			} catch (Exception e) {
				log.error(() -> "Exception in readAuthorizationList ", e);
			}
		}

		return autl;
	}

	/**
	 * Returns the getter value of the last matching user. It returns null when no user matches or
	 * the getter yields null.
	 */
	public String getOldAccountAttributeValue(String userName, String key, Boolean account)
	{
		Object val = null;
		String value = null;
		log.debug(() -> "Calling  getOldAccountAttributeValue " + userName);
		try {
			getConnection();
			loadDefaultFunctions();

			String userInfo = getUserInfoParam();
			String groupInfo = getGroupInfoParam();
			this._userList = new UserList(this._system, userInfo, groupInfo, userName);
			this._userEnum = this._userList.getUsers();
			while ((this._userEnum != null) && (this._userEnum.hasMoreElements())) {
				User user = ((User) this._userEnum.nextElement());
				val = CallGetter(user, key);
				if (val != null) {

					if (val.getClass().isArray()) {
						log.debug(() -> "Attribute [" + key + "] is an array. value is :");
						Object[] vals = (Object[]) val;

						// Convert array to list and remove square brackets
						List<Object> objects = new ArrayList<>();

						if (vals != null) {
							for (Object v : vals) {
								objects.add(v);
							}
						}
						// An array {"A","B"} becomes "[A, B]" and then "A B". Brackets and ", "
						// inside elements are removed as well.
						value = Arrays.toString(objects.toArray())// Convert array to list and remove square brackets
								.replaceAll("\\[|\\]", "")// replace starting square bracket and ending square bracket with ""
								.replaceAll(", ", " ");// replace comma with space
						String effFinalValue = value;
						log.debug(() -> "After conversion value is :" + effFinalValue);
					} else {
						value = val.toString();
					}
				}
			}
		} catch (Exception e) {
			log.error(() -> "get old account value failed. ", e);
			throw new ConnectorException(e);
		}

		return value;
	}
}
