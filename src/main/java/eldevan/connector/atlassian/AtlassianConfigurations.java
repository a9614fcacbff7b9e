package eldevan.connector.atlassian;

import java.util.Map;

/**
 * The settings of one Atlassian connector run, read by the connector's init() and handed to every
 * helper: the site or server base URL, the credentials for basic authentication, the REST API
 * version, the SSL and timeout options, the page size, the thread count of the parallel loaders,
 * the delay before a created account is read back (milliseconds), and whether the target is a
 * cloud site (accounts by accountId) or a server (accounts by username). Cloud unless set off.
 */
public class AtlassianConfigurations {

	private String baseURL;
	private String username;
	private String password;
	private String apiVersion;
	private Map<String, Object> sslOptions;
	private int pageSize;
	private int threadCount;
	private int accSyncDelay;
	private boolean cloudConfig = true;

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public Map<String, Object> getSslOptions() {
		return sslOptions;
	}

	public void setSslOptions(Map<String, Object> sslOptions) {
		this.sslOptions = sslOptions;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getAccSyncDelay() {
		return accSyncDelay;
	}

	public void setAccSyncDelay(int accSyncDelay) {
		this.accSyncDelay = accSyncDelay;
	}

	public boolean isCloudConfig() {
		return cloudConfig;
	}

	public void setCloudConfig(boolean cloudConfig) {
		this.cloudConfig = cloudConfig;
	}
}
