package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;

/**
 * Connector for Lotus Domino.
 */
public class LotusDomino extends AbstractIQserviceConnector {
	private String hostName;
	private String dbName;
	private String serverName;
	private String indxDb;
	private Session session;
	private Database database;
	private DocumentCollection dc;


	/*************************** Logging Section **************************/

	private static ConnectorLogger log;

	


	/**
	 * Returns the number of deny groups the user is a member of; 0 means the
	 * user is not disabled.
	 * 
	 * @param userName name of the user to check
	 * @return number of deny groups containing the user
	 * @throws Exception
	 */
	public int checkIfDisabled(String userName) throws Exception {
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
			throw new ConnectorException(e);
		}
		return count;
	}

	public ResourceObject authenticate(String userName, String password)
			throws ConnectorException, ObjectNotFoundException, SchemaNotDefinedException {

		new HashMap<String, String>();
		String docId = null;

		try {
			hostName = getRequiredStringAttribute("hostName");
			// The session is opened with the caller's own credentials, so a failure here ends as
			// AuthenticationFailedException.
			session = NotesFactory.createSession(hostName, userName, password);
			// Later lookups use the name Domino resolved for the session: the abbreviated form if
			// present, else the session user name, else the name as supplied.
			userName = (session.getUserNameObject().getAbbreviated() != null)
					? session.getUserNameObject().getAbbreviated()
					: (session.getUserName() != null ? session.getUserName() : userName);

			String displayUserName = userName;
			log.debug(() -> "Session for user " + displayUserName + " created successfully");

			indxDb = getRequiredStringAttribute("indxDb");

			dbName = getRequiredStringAttribute("dbName");
			serverName = getRequiredStringAttribute("serverName");

			database = session.getDatabase(serverName, dbName);

			// The deny-group check runs before the account lookup, so a member of any such group
			// is refused even with a valid password.
			int disabled = checkIfDisabled(userName);
			if (disabled > 0) {
				log.debug(() -> "The user is disabled.  Cannot login into IIQ");
				throw new AuthenticationFailedException("The user is disabled.  Cannot login into IIQ");
			}

			log.debug(() -> "Before search");
			Name inName = session.createName(userName);
			// This uses the same escaping as the deny-group search, keeping the canonical name a
			// single formula string.
			dc = database.search("FullName = \""
					+ inName.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			log.debug(() -> "After search");

			
			// Only the first matching document is used; with no match, docId stays null and
			// getObject is called with null.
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
		return getObject("account", docId, null);
	}
	
	/**
	 * Unlock user account in domino
	 * 
	 * @param account account request containing data to be unlocked
	 * 
	 * @throws ConnectorException if the document is missing or cannot be saved
	 */
	private void unlock(ProvisioningPlan.AccountRequest account) throws ConnectorException {
		try {
			// The native identity is treated as a Notes note ID.
			Document doc = database.getDocumentByID(account.getNativeIdentity());
			if (doc == null) {
				log.debug(() -> "Document not found");
				throw new ConnectorException("Document does not exist.");
			}
			doc.replaceItemValue("CheckPassword", "1");
			// The item change is kept only when save reports success; otherwise unlock fails.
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


}
