package branobex.connector;

import java.util.concurrent.Callable;

import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;

/**
 * Loads users of one site collection on a thread of the connector's pool: the first page of a
 * site (a new SitesIterator), or, given the iterator of a site whose page is used up, its next
 * page.
 */
public class UserPropertiesLoader implements Callable<SitesIterator> {

	private String siteUrl;
	private O365SharepointOnlineConnector connector;
	private int pageSize;
	private String identity;
	private SitesIterator sitesIterator;
	private ApplicationConfigurationDetails configDetails;

	public UserPropertiesLoader(String siteUrl, O365SharepointOnlineConnector connector, int pageSize,
			String identity, SitesIterator sitesIterator, ApplicationConfigurationDetails configDetails) {
		this.siteUrl = siteUrl;
		this.connector = connector;
		this.pageSize = pageSize;
		this.identity = identity;
		this.sitesIterator = sitesIterator;
		this.configDetails = configDetails;
	}

	@Override
	public SitesIterator call() throws Exception {
		if (sitesIterator == null) {
			return new SitesIterator(siteUrl, connector, pageSize, identity, null, configDetails);
		}
		sitesIterator.getNextBatch(sitesIterator);
		return sitesIterator;
	}
}
