package branobex.connector;

import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;

/**
 * The users of one site collection of SharePoint Online, read a page at a time through
 * O365SharepointOnlineConnector.getUsers. The users of the page in hand are kept by login name in
 * login name order, so that the connector can take the smallest login name of all sites and merge
 * one user's entries from every site that holds it.
 */
public class SitesIterator {

	private static ConnectorLogger _log = ConnectorLogger.getLogger(SitesIterator.class);

	String siteUrl;
	O365SharepointOnlineConnector connector;
	int pageSize;
	/** A login name when one user is looked up, else null. */
	String identity;
	/** The partition's first letters of the login names, or null. */
	String filter;
	ApplicationConfigurationDetails configDetails;

	/** The users of the page in hand not yet handed out, by login name. */
	Map<String, Object> allUsersMap;
	/** Where the next page starts. */
	int endRow;
	/** The site has no page left. */
	boolean isCompleted;
	/** A reload found no user left on the site, so the site can be dropped. */
	private boolean siteIteratorCleanUp;

	/**
	 * Reads the first page of the site's users.
	 */
	public SitesIterator(String siteUrl, O365SharepointOnlineConnector connector, int pageSize, String identity,
			String filter, ApplicationConfigurationDetails configDetails) throws IOException, ConnectorException {
		this.siteUrl = siteUrl;
		this.connector = connector;
		this.pageSize = pageSize;
		this.identity = identity;
		this.filter = filter;
		this.configDetails = configDetails;
		this.allUsersMap = new TreeMap<String, Object>();
		this.endRow = 0;
		this.isCompleted = false;
		getNextBatch(this);
	}

	/**
	 * Reads the next pages of the given site (the callers pass the iterator itself) until one holds
	 * a user that the exclusion list lets through, or the site has no page left. A page shorter than
	 * the page size is the last one.
	 *
	 * @return true if users were read
	 */
	@SuppressWarnings("unchecked")
	public boolean getNextBatch(SitesIterator site) throws IOException, ConnectorException {
		site.siteIteratorCleanUp = false;
		while (!site.isCompleted) {
			List<Object> users = site.connector.getUsers(site.siteUrl, site.pageSize, site.endRow, site.identity,
					site.filter);
			site.endRow += site.pageSize;
			if (users == null || users.size() < site.pageSize) {
				site.isCompleted = true;
			}
			if (users != null) {
				for (Object user : users) {
					Map<String, Object> userMap = site.connector.populateUserMap(user, site.siteUrl);
					if (!userMap.isEmpty()) {
						site.allUsersMap.put((String) userMap.get("LoginName"), userMap);
					}
				}
			}
			if (!site.allUsersMap.isEmpty()) {
				_log.debug(() -> "Users read from " + site.siteUrl + " : " + site.allUsersMap.size());
				return true;
			}
		}
		site.siteIteratorCleanUp = true;
		return false;
	}

	public boolean hasNext() {
		return allUsersMap != null && !allUsersMap.isEmpty();
	}

	/**
	 * The user of the given iterator with the smallest login name, or null when its page is used
	 * up.
	 */
	public Object getFirstElement(SitesIterator site) {
		if (site.allUsersMap == null || site.allUsersMap.isEmpty()) {
			return null;
		}
		return site.allUsersMap.values().iterator().next();
	}

	/** The user of the page in hand with this login name, or null. */
	public Object getObjectByLoginName(String loginName) {
		return allUsersMap == null ? null : allUsersMap.get(loginName);
	}

	public boolean isSiteIteratorCleanUp() {
		return siteIteratorCleanUp;
	}
}
