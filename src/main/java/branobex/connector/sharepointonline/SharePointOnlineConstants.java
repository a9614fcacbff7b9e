package branobex.connector.sharepointonline;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the SharePoint Online connector.
 */
public class SharePointOnlineConstants {

	/**
	 * Users left out of aggregation when the application names no userExclusionList: the built-in
	 * principals of every site (the system account, the SharePoint app, "Everyone" and "Everyone
	 * except external users"), matched as a part of the login name or title.
	 */
	public static final List<String> userList = Collections.unmodifiableList(Arrays.asList(
			"SHAREPOINT\\system", "app@sharepoint", "c:0(.s|true", "spo-grid-all-users"));

	private SharePointOnlineConstants() {
	}
}
