package branobex.connector;

import connector.common.Util;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.mozilla.universalchardet.UniversalDetector;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.tools.GeneralException;

public class SAPHRInternalConnector extends SAPInternalConnector
{

    private static Log log;

    private final DateFormat _dateFormatter;

    boolean isNativeIdentityCP;

    private HashMap<String, String> _supervisorCache;

    private HashMap<String, String> _supervisorJSONDataCache;

    private String _applicationName;

    private Date _serverDate;

    List<String> empIdsWithoutExternalId;

    List<String> cpIdsWithoutExternalId;

    /**
     * Employment status of an employee, mapped to its status code.
     * The employment status constants are as given below.
     * Active : 3
     * Retiree : 2
     * Inactive : 1
     * Withdrawn : 0
     * Future hire : 3 (This will behave same as status 3)
     */
    enum EmploymentStatus {

        ACTIVE("3"),
        INACTIVE("1"),
        WITHDRAWN("0"),
        RETIREE("2"),
        /**
         * Shares the code "3" with ACTIVE, so toString gives the same string for both and a status
         * code alone cannot tell them apart.
         */
        FUTURE("3");

        public String stat2Code = null;

        EmploymentStatus(String stat){
            this.stat2Code = stat;
        }

        @Override
        public String toString() {
            // String.valueOf gives "null" instead of throwing if the public stat2Code has been set
            // to null.
            return String.valueOf(this.stat2Code);
        }
    }

    enum ManagerRelationshipModel {
        SS, OOSP, CUSTOMRULE
    }

	/**************************************************************************************************************************
	 * 
	 * Aggregation
	 * 
	 **************************************************************************************************************************/

     protected class SAPHRIterator extends SAPJCOIterator {

         Set<Object> _employeeIdList;

         List<String> _skippedEmployeeIds;

         StringBuilder _aggregationErrorMessage;

         List<String> activeCentralPersonIds;

         List<String> inActiveCentralPersonIds;

         List<String> futureCentralPersonIds;

         List<String> skippedCentralPersonIds;

   
         @Override
         public void close() {
     		// Runs first and logs any failure instead of throwing, so the close steps after it
     		// still run.
     		setLastAggregationDate();
     		try {
     			cleanAllBapiHandles();
     			LoggerUtil.unsetNativeIdentity();
     		} catch (ConnectorException e) {
     			// A failed handle cleanup ends close here, so the audit summary and the
     			// connector-state save are skipped.
     			throw new RuntimeException("Exception in the clean bapi handles " +
     					e.getMessage()+ " for application " + _applicationName );
     		}
     		generateAuditSummary();
     		setConnectorState("queryInClauseRange",String.valueOf(getQueryInClauseRange()));
     		// The state is saved before any collected aggregation error is thrown, so it persists
     		// even when the run reports errors.
     		saveConnectorState();
     		try {
     			// The error buffer must not be null; any text in it fails the close with that
     			// message.
     			if (Util.isNotNullOrEmpty(_aggregationErrorMessage.toString()))
     			{
     				_aggregationErrorMessage.append(". Please check the logs for more details.");
     				throw new RuntimeException(_aggregationErrorMessage.toString());
     			}
     		} catch (RuntimeException e) {
     			throw e;
     		}
         }
           
   		public void generateAuditSummary() {
   			if (log.isDebugEnabled()) {
   				if(!Util.isEmpty(empIdsWithoutExternalId))
   					log.debug("External person ID not found for employees: "+ empIdsWithoutExternalId);

   				log.debug("Employee ids Skipped during aggregation of application " + _applicationName + " is: "+ _skippedEmployeeIds);
   			}

   			if (log.isInfoEnabled()) {
   				log.info("Employee ids count skipped during aggregation of application " + _applicationName + " is: "+ _skippedEmployeeIds.size());
   				// Example: 100 listed employee ids with 4 skipped logs a final count of 96.
   				int aggregatedEmployeeCount = ((_employeeIdList.size()) - (_skippedEmployeeIds.size()));
   				log.info("Final account aggregation count of application " + _applicationName + " is: "+ aggregatedEmployeeCount);
   			}

   			if (isNativeIdentityCP) {
   				if (log.isInfoEnabled()) {
   					log.info("Active Central Person ID's count of application " + _applicationName + " is: "+ activeCentralPersonIds.size());
   					log.info("InActive Central Person ID's count of application " + _applicationName + " is: "+ inActiveCentralPersonIds.size());
   					log.info("Future Central Person ID's count of application " + _applicationName + " is: "+ futureCentralPersonIds.size());
   					log.info("Central Person ID's count skipped during aggregation of application " + _applicationName + " is: "+ skippedCentralPersonIds.size());
					// In central-person mode a second final count is logged, this time subtracting
					// the skipped central person ids.
					int aggregatedEmployeeCount = ((_employeeIdList.size()) - (skippedCentralPersonIds.size()));
					log.info("Final account aggregation count of application " + _applicationName + " is: "+ aggregatedEmployeeCount);
   				}

   				if (log.isDebugEnabled()) {
   					if (!Util.isEmpty(cpIdsWithoutExternalId))
   						log.debug("External person ID not found for Central Person Ids: "+ cpIdsWithoutExternalId);

   					if (!Util.isEmpty(activeCentralPersonIds)) {
   						log.debug(" ****************** Active Central Person ID's of application "
   								+ _applicationName + " ******************");
   						log.debug(printList(activeCentralPersonIds));
   					}

   					if (!Util.isEmpty(inActiveCentralPersonIds)) {
   						log.debug(" ****************** InActive Central Person ID's of application "
   								+ _applicationName + " ******************");
   						log.debug(printList(inActiveCentralPersonIds));
   					}

   					if (!Util.isEmpty(futureCentralPersonIds)) {
   						log.debug(" ****************** Future Central Person ID's of application "
   								+ _applicationName + " ******************");
   						log.debug(printList(futureCentralPersonIds));
   					}

   					if (!Util.isEmpty(skippedCentralPersonIds)) {
   						log.debug(" ****************** Central Person ID's Skipped during aggregation of application "
   								+ _applicationName + " ****************** ");
   						log.debug(printList(skippedCentralPersonIds));
   					}

   				}
   			}
   
   			// The caches are released once the summary is written; later code must rebuild them or
   			// check for null.
   			if (_supervisorCache != null) {
   				_supervisorCache.clear();
   				_supervisorCache = null;
   			}
   
   			if (_supervisorJSONDataCache != null) {
   				_supervisorJSONDataCache.clear();
   				_supervisorJSONDataCache = null;
   			}
   
   		}

        public <T extends Iterable<String>> String printList(T list) {

            StringBuffer buffer = new StringBuffer();
            // With "<=" the limit lets 30 ids through; on reaching a 31st the output is cut. For
            // example, 35 ids print the first 30 followed by "...", and exactly 30 ids print in
            // full.
            int allowedLimit = 29;
            int concatenatedIdsCount = 0;
            boolean truncated = false;
            if (list != null) {
                for (String id : list) {
                    if (concatenatedIdsCount <= allowedLimit) {
                        concatenatedIdsCount++;
                        buffer.append(id).append(", ");
                    } else {
                        // Removes the ", " after the 30th id so "..." follows the id directly.
                        buffer.setLength(buffer.length() - 2);
                        buffer.append("...");
                        truncated = true;
                        break;
                    }
                }
            }
            // Drop the trailing separator when the list was not cut short
            if (concatenatedIdsCount > 0 && !truncated) {
                buffer.setLength(buffer.length() - 2);
            }
            return buffer.toString();
        }



		/**
		 * This updates the system date in which the employee is been aggregated in
		 * Application Settings for future delta Aggregation.
		 */
		public void setLastAggregationDate() {
			try {
				Application app = getApplication();
				Map<String, String> attrMap = new HashMap<String, String>();
				Attributes att = null;
				// A null _serverDate or any other failure is caught below and only logged.
				attrMap.put("lastAggregationDate", _dateFormatter.format(_serverDate));
				// Replaces the whole deltaAggregation map, so any other keys it held are dropped.
				app.setAttribute("deltaAggregation", attrMap);
				if(log.isDebugEnabled()) {
					att = app.getAttributes();
					if (att != null) {
						log.debug("Setting value for lastAggregationDate " + att.getString("deltaAggregation"));
					}
				}
			} catch (Exception e) {
				if(log.isErrorEnabled()) {
					log.error("Exception during close method " + e); 
	    		}
			}
		}

	  private String bytesToString(byte[] data) throws GeneralException {
      	String result = null;
      	// Null or empty input returns null, not an empty string.
      	if (data != null && data.length > 0) {
      		try {
      			result = new String(data,getDetectedCharset(data,"UTF-8"));
      		} catch (UnsupportedEncodingException ex) {
      			// Raised when the detector names a charset this JVM does not support.
      			throw new GeneralException(ex);
      		}
      	}
      	return result;
	  }

      private String getDetectedCharset(byte[] bytes, String defaultValue) {
    	   UniversalDetector universalDetector = new UniversalDetector(null);
     	   universalDetector.reset();
     	   // All bytes go in one call, and dataEnd must come before asking for the result.
     	   universalDetector.handleData(bytes, 0, bytes.length);
     	   universalDetector.dataEnd();

     	   String detectedCharset = universalDetector.getDetectedCharset();

     	   // The detector returns nothing when it cannot decide, so the caller's default is used.
     	   if (Util.isNullOrEmpty(detectedCharset)) {
     	         detectedCharset = defaultValue;
     	   }

     	   return detectedCharset;
      }
  
	}
}
