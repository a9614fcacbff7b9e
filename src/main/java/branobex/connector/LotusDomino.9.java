package branobex.connector;

import connector.common.logging.ConnectorLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * IQService connector for Lotus Domino.
 * 
 * Delta aggregation keeps its state in the "deltaAggregation" application
 * attribute, a map with the string entries accountDate and groupDate.  Delta
 * aggregation of accounts needs accountDate and delta aggregation of groups
 * needs groupDate.
 * 
 * With twoPhaseDeltaAgg set, group delta aggregation reads accountDate and
 * does not save a groupDate of its own.
 */
public class LotusDomino extends AbstractIQserviceConnector {
		
	boolean twoPhaseDeltaAgg;
	
    private static ConnectorLogger log;
    
	/**
	 * Returns the stored date string for the object type, or an empty string for a type other than
	 * account or group. Throws when no full aggregation has stored the needed date.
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
				// In two-phase mode groups share the account timestamp, since no groupDate is
				// saved then.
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
	
	private void saveLatestTime(String objectType) {
		// A fresh map replaces the attribute, so the other type's date is copied over to keep it.
		Map newAppObj = new HashMap();
		// Fourteen digits in local time on a 24-hour clock, so the strings sort in time order.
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

}
