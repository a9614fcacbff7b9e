package eldevan.connector;
import connector.common.Util;
import java.util.List;

import eldevan.AbstractConnector;
import org.apache.commons.logging.Log;

public class GoogleAppsDirect extends AbstractConnector {
    private static Log _log;

    /**
     * Adds the user to each of the given groups.
     */
    public void assignGroupsToUser(String user, List<String> groups) {
        // An empty group list sends no requests; otherwise one POST is sent for each group, in
        // list order.
        if (!Util.isEmpty(groups))
            for (int j = 0; j < groups.size(); j++)
                manageConnection(user, groups.get(j), "POST");
    }

    private void setConnectorLogObjectForStats() {
        statisticsCollector.setConnectorLogObject(_log);
    }

}
