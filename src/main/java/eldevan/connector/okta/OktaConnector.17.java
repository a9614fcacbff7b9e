package eldevan.connector.okta;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.InvalidConfigurationException;
import eldevan.Item;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Okta Connector.
 */
public class OktaConnector extends AbstractConnector {

    /** Logger instance for writting Okta Connector's logs. */
    private static ConnectorLogger log = ConnectorLogger.getLogger(OktaConnector.class);

    private CloseableHttpClient httpClient;

    /** Set containing group names to be filtered out. */
    private Set<String> filteredGroups;

    private Map<String, List<String>> groupCache;

    private Map<String, List<String>> appCache;

    /** For Okta rate limit statistics. */
    long duration =0;

    List<String> usersList ;

    @Override
    public void close() {
        // Clear in-memory cache to avoid any potential memory leak.
        groupCache = null;
        appCache = null;

        usersList = null;

        filteredGroups = null;

        // Release any connection held by HTTP client.
        if(httpClient != null) {
            try {
                httpClient.close();
            } catch(IOException e) {
                // A close failure is only logged, so the rest of close() still completes.
                log.warn(() -> "Failed to release the connection held by Okta REST client. ", e);
            }
        }

        // The duration total is reported in seconds.
        log.info(()->"Total time aggregation process sleep due to X-Rate limit exceeds : "+duration+" seconds.");
    }


    /**
     * Merges entitlements into the user's cached list, skipping ones already present. A new user
     * is stored with the caller's own list, so later merges also add to that list.
     */
    void addMemberShiptoCache(Map<String,List<String>> cacheName, String userId, List<String> userEntilement) {
        if(cacheName.containsKey(userId)) {
            List<String> currentEntilemnets = cacheName.get(userId);
            for(String entilement: userEntilement) {
                if(!currentEntilemnets.contains(entilement)) {
                    currentEntilemnets.add(entilement);
                }
            }
            cacheName.put(userId, currentEntilemnets);
        } else {
            cacheName.put(userId,userEntilement);
        }
    }

    /**
     * Appends one group ID with no duplicate check, so a repeated call stores it twice.
     */
    void addMemberShiptoCache(Map<String,List<String>> cacheName, String userId, String groupId) {
        if(cacheName.containsKey(userId)) {
            List<String> currentEntilemnets = cacheName.get(userId);
            currentEntilemnets.add(groupId);
            cacheName.put(userId, currentEntilemnets);
        } else {
            List<String> newEntilemnets = new ArrayList<String>();
            newEntilemnets.add(groupId);
            cacheName.put(userId,newEntilemnets);
        }
    }

    /**
     * Returns the value of the first item whose name matches regardless of case, or null if none
     * matches.
     */
    private Object getValue(String itemName, List<Item> items) {
        Object value = null;
        for(Item item : items) {
            if(item.getName().equalsIgnoreCase(itemName)) {
                value = item.getValue();
                break;
            }
        }
        return value;
    }


    /**
     * Returns 0 when the input is null or empty.
     */
    private int stoi(String property, String input) {
        int value = 0;

        if(input != null && input.length() > 0) {
            try {
                // Ignore the decimal part of a floating point number.
                int decimalPos = input.indexOf('.');
                // Keeps the part before the first dot, so "12.7" becomes 12. A leading dot such as
                // ".5" is not stripped.
                if(decimalPos > 0) {
                    input = input.substring(0, decimalPos);
                }

                value = Integer.parseInt(input);
            }catch(NumberFormatException e) {
               InvalidConfigurationException ice = new InvalidConfigurationException(e);
               ice.setDetailedError("The '" + property + "' provided is incorrect." + e.getMessage());
               ice.setPossibleSuggestion("Provide numeric value for the '" + property + "'");
            }
        }

        return value;
    }

}
