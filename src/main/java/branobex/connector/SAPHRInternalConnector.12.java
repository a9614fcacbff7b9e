package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;

import connector.common.Util;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;

public class SAPHRInternalConnector extends SAPInternalConnector {
	private static Log log;

	private final DateFormat _dateFormatter;
	private final DateFormat _serverDateFormatter;
	private String _applicationName;
	private Date _serverDate;
	private String _dateForAggregationBapi;
	public Date _intervalLow;
	public Date _intervalHigh;
	private Map<String, String> COMMUNICATION_MAP;

	enum ManagerRelationshipModel {
		SS, OOSP, CUSTOMRULE
	}

	private void executeFunction(JCoDestination destination,
			JCoFunction function, List<String> acceptErrors)
			throws ConnectorException {
		try {
			function.execute(destination);
			JCoStructure returnStructure = getStructure(function,
					"RETURN", false);
			if (returnStructure != null) {
				String msg = returnStructure.getString("MESSAGE");
				String returnType = returnStructure.getString("TYPE");
				if (isErrorType(returnType)) {
					String number = returnStructure.getString("NUMBER");
					// A null acceptErrors list means every error-type RETURN throws. Otherwise an
					// error is skipped only when its message NUMBER is listed.
					if (acceptErrors != null
							&& acceptErrors.contains(number)) {
						if (log.isDebugEnabled()) {
							log.debug(new StringBuilder("Skipping error code [").append(number).append("] for function[").append(function.getName())
									.append("]").toString());
						}
					} else {

						throw new ConnectorException(new StringBuilder("Exception executing function[")
								.append(function.getName()).append("] Msg [").append(msg).append("]").toString());
					}

				} else if (Util.getString(msg) != null
						&& returnType.equals("W")) {
					if (log.isWarnEnabled()) {
						log.warn(new StringBuilder("Warning from SAP while executing function [").append(function.getName()).append("]").append(msg).toString());
					}
				}
			}

		} catch (JCoException e) {
			// Transport-level JCo failures are rethrown as ConnectorException, so callers handle
			// one exception type.
			throw new ConnectorException(e);

		}
	}

	private void initializeServerDate(JCoDestination destination)
			throws ConnectorException {

		try {
			// Call the RFC that returns server's current date and time.
			JCoFunction getDetail = getFunction(destination, "MSS_GET_SY_DATE_TIME");
			// If the function is unavailable, _serverDate and _dateForAggregationBapi keep their
			// previous values. The interval getters then fall back to whatever _serverDate holds.
			if (null != getDetail) {
				executeFunction(destination, getDetail);
				_serverDate = (Date) getDetail.getExportParameterList()
						.getValue("SAPDATE");
				Date tempDate = (Date) getDetail.getExportParameterList()
						.getValue("SAPTIME");
				// Date and time come back as separate values. The hours, minutes and seconds of
				// the time value are copied onto the date value, so _serverDate holds both.
				_serverDate.setHours(tempDate.getHours());
				_serverDate.setMinutes((tempDate.getMinutes()));
				_serverDate.setSeconds(tempDate.getSeconds());

				_dateForAggregationBapi = _serverDateFormatter
						.format(_serverDate);

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Server's current Date is : ")
							.append(_dateForAggregationBapi).toString());
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Error occurred while fetching Server's Date", e);
			}
			throw new ConnectorException(new StringBuilder("Error occurred while fetching Server's Date ").append(e.getLocalizedMessage()).toString(),e);
		}
	}

	private void getLowInterval(JCoDestination destination)
			throws ConnectorException {
		String intervalLowStr = getStringAttribute("intervalStartDate");

		if (null != intervalLowStr) {
			try {
				_intervalLow = Util.stringToDate(intervalLowStr);
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn(new StringBuilder("Unable to parse TIMEINTERVALLOW. Defaulting to current Date.").append(intervalLowStr).toString(), e);
				}
				// A parse failure falls back to this JVM's clock. A missing attribute falls back
				// to the server date instead.
				_intervalLow = new Date();
			}
		} else {
			_intervalLow = _serverDate;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Low interval is set to ").append(_intervalLow).append(" for application ").append(_applicationName).toString());
		}
	}

	private void getHighInterval(JCoDestination destination)
			throws ConnectorException {
		String intervalHighStr = getStringAttribute("intervalEndDate");

		if (null != intervalHighStr) {
			try {
				_intervalHigh = Util.stringToDate(intervalHighStr);
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn(new StringBuilder("Unable to parse TIMEINTERVAHIGH. Defaulting to current Date.").append(intervalHighStr).toString(), e);
				}
				// As with the low interval, an unparsable value uses the local clock, not
				// _serverDate.
				_intervalHigh = new Date();
			}
		} else {
			_intervalHigh = _serverDate;
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("High interval is set to ").append(_intervalHigh).append(" for application ").append(_applicationName).toString());
		}
	}

	private String getTodaysDateFormatted() {
		// Formats the local JVM date, not the server date fetched by initializeServerDate.
		String formatted = _dateFormatter.format(new Date());
		return formatted;
	}

	private String getOneValue(List<String> listOfValues, String type,
			String id) {
		String val = null;
		if (Util.isEmpty(listOfValues)) {
			if (log.isWarnEnabled()) {
				log.warn(new StringBuilder("[").append(type).append("] not returned for[")
						.append(id).append("] was null").toString());
			}
			return val;
		}

		// Removes duplicates while keeping first-occurrence order. For example, ["A","B","A"]
		// becomes ["A","B"], which returns "A" and warns. ["A","A"] returns "A" with no warning.
		if (listOfValues.size() > 1) {
			// use a temporary list to maintain order ( using a set may
			// change the order to something that may not be
			// the same order as the data was returned )
			List<String> tempList = new ArrayList<String>();
			for (String v : listOfValues) {
				if (!tempList.contains(v)) {
					tempList.add(v);
				}
			}
			listOfValues = tempList;
		}

		if (listOfValues.size() > 0) {
			val = listOfValues.get(0);
		}

		if (listOfValues.size() > 1 && log.isWarnEnabled()) {
			log.warn(new StringBuilder("More than one value returned for[").append(type)
					.append("] (").append(Util.listToCsv(listOfValues))
					.append(") while processing id[").append(id).append("]").toString());
		}

		if (listOfValues.isEmpty() && log.isWarnEnabled()) {
			log.warn(new StringBuilder("[").append(type).append("] not returned for[")
					.append(id).append("]").toString());
		}
		return val;
	}

	private void executeAndComputeTime(JCoDestination destination,
			JCoFunction function, Boolean isDirectAPICall,
			List<String> allowErrors) throws ConnectorException, JCoException {
		StopWatch sw = null;
		if (log.isDebugEnabled()) {
			sw = new StopWatch();
			sw.start();
		}

		// A direct call skips the RETURN-structure check, so SAP-side errors do not throw and
		// allowErrors is ignored.
		if (isDirectAPICall) {
			function.execute(destination);
		} else {
			executeFunction(destination, function, allowErrors);
		}

		if (log.isDebugEnabled()) {
			sw.stop();
			log.debug(new StringBuilder("Time taken to execute BAPI ").append(function.getName()).append(" is ")
					.append(sw.getTime()).append(" MilliSeconds").toString());
		}

	}

	@SuppressWarnings("unchecked")
	private void updateCommunicationMap() {
		Map<String, String> commConfigMap = (Map<String, String>) getAttribute("commConfig");
		if (null != commConfigMap) {

			for (Map.Entry<String, String> entry : commConfigMap.entrySet()) {

				String key = entry.getKey();
				String value = entry.getValue();

				// Only keys already present in COMMUNICATION_MAP are overridden. Blank values keep
				// the existing entry, and unknown keys are ignored.
				if (Util.isNotNullOrEmpty(value)
						&& COMMUNICATION_MAP.containsKey(key)) {
					COMMUNICATION_MAP.put(key, value);
				}
			}

		}
	}

}
