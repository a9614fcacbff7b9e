package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import connector.common.Util;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SAPHRInternalConnector extends SAPInternalConnector {

	/**
	 * Logger Object for managing log.
	 */
	private static Log log;

	/** Formatter for parsing the input date. */
	private final DateFormat _dateFormatter;

	/** Formatter for formatting date according to the format used on SAP server. */
	private final DateFormat _serverDateFormatter;

	/** Map of Action Code and the Action Text. */
	private HashMap<String, String> _actionCodeActionTextMap;

	/** Map of Action Codes and the Reasons for each Action Code. */
	private HashMap<String, Object> _actionCodesActionReasonMap;

	/** Language condition used when querying SAP tables. */
	private StringBuilder _sprsl;

	/** Client condition used when querying SAP tables. */
	private StringBuilder _mandt;
	
	private static JoinPoint.StaticPart ajc$tjp_34;
	private static JoinPoint.StaticPart ajc$tjp_35;
	private static JoinPoint.StaticPart ajc$tjp_36;
	private static JoinPoint.StaticPart ajc$tjp_37;
	private static JoinPoint.StaticPart ajc$tjp_38;
	private static JoinPoint.StaticPart ajc$tjp_39;
	private static JoinPoint.StaticPart ajc$tjp_40;
	private static JoinPoint.StaticPart ajc$tjp_41;

	/**
	 * Function for populating Action Code and Action Name Map.
	 * @param destination
	 * @param actionCodeList
	 * @throws ConnectorException
	 */
	private void populateActionCodeAndActionTextData(JCoDestination destination, List<String> actionCodeList)
			throws ConnectorException {

		// The join point is built before the try, so entry, exit and throw tracing all refer to
		// the same call.
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_34,this,this,destination,actionCodeList);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		List actionCodeandActionTextResultData;
		_actionCodeActionTextMap = new HashMap<String, String>();

		// The field order makes each row "code#text", which the parsing below depends on.
		List fields = new ArrayList();
		fields.add("MASSN");
		fields.add("MNTXT");

		// This dereferences actionCodeList directly, so a null list is not accepted here, unlike
		// the Util.isEmpty check in the other methods.
		if (!actionCodeList.isEmpty()) {
			List actionCodeListModified = prepareQueryInClauseCondition(actionCodeList, "MASSN");
			try {
				for (String actionCode : (List<String>) actionCodeListModified) {
					
					List options = new ArrayList();
					// Every T529T query is limited by the language and client conditions. The
					// IN-clause bucket is added as the third condition.
					options.add(_sprsl.toString());
					options.add(_mandt.toString());
					options.add(actionCode);

					actionCodeandActionTextResultData = new ArrayList();
					actionCodeandActionTextResultData = querySAPTable(destination, "T529T", options, fields,
							"DATA", "#");

					if (!Util.isEmpty(actionCodeandActionTextResultData)) {

						if (log.isDebugEnabled()) {
							log.debug("Data received for Action Code " + actionCode + " is - "
									+ actionCodeandActionTextResultData);
						}

						for (String action : (List<String>) actionCodeandActionTextResultData) {
							if (Util.isNotNullOrEmpty(action)) {
								try {
									// Rows without '#' are skipped silently.
									if (action.contains("#")) {
										// Only the first '#' separates the two columns, so any
										// further '#' stays in the text. For example, "10#A#B"
										// maps "10" to "A#B".
										int delimiterIndex = action.indexOf("#");
										String actionTextName = (action.substring(delimiterIndex + 1, action.length()));
										String actionCodeValue = (action.substring(0, delimiterIndex));

										if (Util.isNotNullOrEmpty(actionCodeValue) && Util.isNotNullOrEmpty(actionTextName))
											_actionCodeActionTextMap.put(actionCodeValue, actionTextName);
									}
								} catch (Exception exception) {
									if (log.isWarnEnabled()) {
										log.warn(
												"Exception occured while populating ActionCodeAndActionTextMap "
														+ exception);
									}
								}
							}
						}
					}
				}
				if (log.isDebugEnabled()) {
					log.debug(
							"Map populated for Action Code and Action Name is " + _actionCodeActionTextMap);
				}
			} catch (ConnectorException e) {
					log.warn("SAP query 'IN Clause' doesn't work with range "+getQueryInClauseRange());
					if(handleSapInClauseException(e)) {
						// The retry rebuilds the whole map from the first bucket, because line 68
						// replaces it on every call. It repeats only while
						// handleSapInClauseException returns true; otherwise the exception is
						// swallowed and the map keeps whatever earlier buckets added.
						populateActionCodeAndActionTextData(destination, actionCodeList);
					}
			}
		} else if (log.isInfoEnabled()) {
			log.info("Action Code List is null");
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		}
		catch(Throwable e)
		{
			// The throw is recorded for tracing and the same throwable is rethrown unchanged.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
			throw e;
		}
		
	}

	/**
	 * Function for populating Action Codes and Reasons for each Action Code.
	 * @param destination
	 * @param actionCodeList
	 * @throws ConnectorException
	 */
	private void populateActionCodesWithActionReasonData(JCoDestination destination, List<String> actionCodeList)
			throws ConnectorException {

		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_35,this,this,destination,actionCodeList);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		_actionCodesActionReasonMap = new HashMap<String, Object>();
		String reasonOfActionName;
		String reasonOfActionCode;
		String actionType;
		
		// The field order makes each row "type#reason#text".
		List fields = new ArrayList();
		fields.add("MASSN");
		fields.add("MASSG");
		fields.add("MGTXT");

		if (!Util.isEmpty(actionCodeList)) {
			
			int actionTypeCounter;
			
			List actionCodeListModified = prepareQueryInClauseCondition(actionCodeList, "MASSN");
			
			for (String actionCode : (List<String>) actionCodeListModified) {
				// The type tracking restarts for each IN-clause bucket, so a type is never carried
				// over from the previous query.
				actionTypeCounter = 0;
				HashMap populateReasonTextandReasonCodeMap = new HashMap();
				String prevActionType = null;
				if(Util.isNotNullOrEmpty(actionCode))
				{
					List options = new ArrayList();
					options.add(_sprsl.toString());
					options.add(_mandt.toString());
					options.add(actionCode);
					
					if (log.isDebugEnabled()) {
						log.debug("options list for Action Code " + actionCode + " is - " + options);
					}
					
							List reasonCodeReasonTextList = querySAPTable(destination, "T530T", options,
									fields, "DATA", "#");
							if (!Util.isEmpty(reasonCodeReasonTextList)) {
								
								if (log.isDebugEnabled()) {
									log.debug("Data received for Action Code " + actionCode + " is - "
											+ reasonCodeReasonTextList);
								}
								
								for (String reasonCodeandReasonText : (List<String>) reasonCodeReasonTextList) {
									reasonOfActionName = null;
									reasonOfActionCode=null;
									actionType = null;
									if (Util.isNotNullOrEmpty(reasonCodeandReasonText)) {
										try {
											if (reasonCodeandReasonText.contains("#")) {
												// split drops trailing empty strings. For example,
												// "10#01#" gives only two parts, so it has no reason
												// text and is not stored. "10#01#X" maps reason "01"
												// to "X" under type "10".
												String[] reasonCodeResults = reasonCodeandReasonText
														.split("#");

												actionType = reasonCodeResults[0];

												if(actionTypeCounter == 0){
													prevActionType = reasonCodeResults[0];
													actionTypeCounter++;
												}
												
												// A new action type starts a new reason map
												if(!prevActionType.equals(reasonCodeResults[0])){
													prevActionType = reasonCodeResults[0];
													populateReasonTextandReasonCodeMap = new HashMap();
												}
												
												
												// With exactly two parts only the reason code is
												// known, and the entry is skipped at line 225.
												if (reasonCodeResults.length > 1) {
													reasonOfActionCode = reasonCodeResults[1];
												}
												
												if (reasonCodeResults.length > 2) {
													reasonOfActionCode = reasonCodeResults[1];
													reasonOfActionName = reasonCodeResults[2];
												}
												
												if (!Util.isEmpty(reasonOfActionCode)
														&& !Util.isEmpty(reasonOfActionName)) {
													populateReasonTextandReasonCodeMap.put(reasonOfActionCode,
															reasonOfActionName);
												}
											}
										} catch (Exception exception) {
											if (log.isErrorEnabled()) {
												log.error(
														"Exception occured while populating ActionCodesWithActionReasonDetailsMap "
																+ exception);
											}
										}
									}
									// This runs after every row, not once per type. Because it
									// puts the same map instance again, reasons added by later
									// rows show up under that action type too.
									if (!Util.isEmpty(populateReasonTextandReasonCodeMap)) {
										_actionCodesActionReasonMap.put(actionType,
												populateReasonTextandReasonCodeMap);
									}
								}
							}

					}
			}
			if (log.isDebugEnabled()) {
				log.debug("Map populated for Action Codes and its associated Reasons is "
						+ _actionCodesActionReasonMap);
			}
		} else if (log.isInfoEnabled()) {
			log.info("Action Code List is null");
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
	 }catch(Throwable e){
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
		throw e;}
	
	}

	/**
	 * Function for formatting the input date into the server date format.
	 * @param inputDate
	 * @return date
	 * @exception ConnectorException
	 */
	private String getFormattedDate(String inputDate) throws ConnectorException {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_36,this,this,inputDate);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			
		String tempDate = null;
		Date date = null;

		try {
			// This returns null for null, empty or unparseable input. Parse errors are logged, not
			// thrown.
			if (Util.isNotNullOrEmpty(inputDate)) {
				date = _dateFormatter.parse(inputDate);
				tempDate = _serverDateFormatter.format(date);
			}
		} catch (ParseException exception) {
			if (log.isErrorEnabled()) {
				log.error("ParseException occured while formatting date " + exception);
			}
		} catch (Exception exception) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured while formatting date" + exception);
			}
		}
	 	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, tempDate);	 
		return tempDate;

	} catch(Throwable e) {
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e); throw e;}
	}

	/**
	 * Function for getting the Action Details for Users.
	 * @param destination
	 * @param identity
	 * @param actionCodeList
	 * @param isJSON
	 * @return actionInfo0000DetailsList
	 * @throws ConnectorException
	 */
	 
	private List<String> getActionDetailsOfUser(JCoDestination destination, String identity,
			List<String> actionCodeList,final Boolean isJSON) throws ConnectorException {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_37,this,this,new Object[]{destination,identity,actionCodeList,isJSON});
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		StopWatch sw = null;
		// The field order makes each row "type#reason#begin#end". arrangeActionTypeResult depends
		// on the type being the first column.
		List fields = new ArrayList();
		fields.add("MASSN");
		fields.add("MASSG");
		fields.add("BEGDA");
		fields.add("ENDDA");

		List userActionInfoDetailsResult;
		List modifieduserActionInfoDetails;
		List actionInfo0000DetailsList = new ArrayList();
        final StringBuilder jsonString = new StringBuilder();
        String actionCSVRow;
		List options = new ArrayList();
		options.add(createQueryString("PERNR = '", identity));
		options.add(_mandt.toString());
		
        // In JSON mode all rows go into one header/footer-wrapped string, returned as a
        // single-element list. In CSV mode the list holds one entry per row. An empty code list in
        // JSON mode still yields the header and footer.
        if (isJSON) {
            prepareHeader("Actions", jsonString);
        }
        
		if (!Util.isEmpty(actionCodeList)) {
			try {
				List actionCodeListModified = prepareQueryInClauseCondition(actionCodeList, "MASSN");
				for (String actionCode : (List<String>) actionCodeListModified) {
					if (Util.isNotNullOrEmpty(actionCode)) {
						// The options list is shared across buckets. Each bucket's IN condition is
						// appended here and removed at line 369, so every query carries only the
						// PERNR and client conditions plus one bucket.
						options.add(actionCode);
						if (log.isDebugEnabled()) {
							log.debug("options list for Action Code " + actionCode + " is - " + options);
							// Timing runs only with debug logging on, so it adds no cost
							// otherwise.
							sw = new StopWatch();
							sw.start();
						}
						userActionInfoDetailsResult = querySAPTable(destination, "PA0000", options, fields,
								"DATA", "#");
						
						if (log.isDebugEnabled()) {
							sw.stop();
							log.debug("Data received for Action Code " + actionCode + " is - " + userActionInfoDetailsResult
									+ " time taken is " + sw.getTime() + " MiliSeconds");
						}

						if (!Util.isEmpty(userActionInfoDetailsResult)) {

							modifieduserActionInfoDetails = arrangeActionTypeResult(actionCode,
									userActionInfoDetailsResult);

							for (String userActionInfoRow : (List<String>) modifieduserActionInfoDetails) {
		                        if (isJSON) {
		                            prepareActionJSONData(userActionInfoRow, jsonString, identity);
		                        } else {
		                            actionCSVRow = prepareActionCSVData(userActionInfoRow);
		                            actionInfo0000DetailsList.add(actionCSVRow);
		                        }
							}
						}
						options.remove(actionCode);
					}
				}
			} catch (Exception exception) {
				if (log.isErrorEnabled()) {
					log.error("Exception occured while getting Action information for user " + identity
							+ " Exception " + exception);
				}
			}
		} else if (log.isInfoEnabled()) {
			log.info("Action Code List is null");
		}
		
        if (isJSON) {
            prepareFooter(jsonString);
            actionInfo0000DetailsList.add(jsonString.toString());

        }
		
		if (log.isDebugEnabled()) {
			log.debug("Action Details for user " + identity + " are - " + actionInfo0000DetailsList);
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, actionInfo0000DetailsList);
		return actionInfo0000DetailsList;
		}
		catch(Throwable e)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
			throw e;
		}
		}
		
	/**
	 * Function for getting the Action Details of an employee as JSON data.
	 * @param destination
	 * @param identity
	 * @param actionCodeList
	 * @return JSON string of the action details
	 * @throws ConnectorException
	 */
	private String getActionDetailsOfEmployees(JCoDestination destination, String identity,
			List<String> actionCodeList) throws ConnectorException {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_38,this,this,new Object[]{destination,identity,actionCodeList});
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		StopWatch sw = null;
		List fields = new ArrayList();
		fields.add("MASSN");
		fields.add("MASSG");
		fields.add("BEGDA");
		fields.add("ENDDA");

		List userActionInfoDetailsResult;
		List modifieduserActionInfoDetails;
        final StringBuilder jsonString = new StringBuilder();
		List options = new ArrayList();
		options.add(createQueryString("PERNR = '", identity));
		options.add(_mandt.toString());
		
		if (!Util.isEmpty(actionCodeList)) {
			try {
				List actionCodeListModified = prepareQueryInClauseCondition(actionCodeList, "MASSN");
				for (String actionCodeBucket : (List<String>) actionCodeListModified) {
					if (Util.isNotNullOrEmpty(actionCodeBucket)) {
						options.add(actionCodeBucket);
						if (log.isDebugEnabled()) {
							log.debug("options list for Action Code " + actionCodeBucket + " is - " + options);
							sw = new StopWatch();
							sw.start();
						}
						userActionInfoDetailsResult = querySAPTable(destination, "PA0000", options, fields,
								"DATA", "#");
						
						if (log.isDebugEnabled()) {
							sw.stop();
							log.debug("Data received for Action Code " + actionCodeBucket + " is - " + userActionInfoDetailsResult
									+ " time taken is " + sw.getTime() + " MiliSeconds");
						}

						if (!Util.isEmpty(userActionInfoDetailsResult)) {

							modifieduserActionInfoDetails = arrangeActionTypeResult(actionCodeBucket,
									userActionInfoDetailsResult);

							for (String userActionInfoRow : (List<String>) modifieduserActionInfoDetails) {
		                            prepareActionJSONData(userActionInfoRow, jsonString, identity);
		                    }
						}
						options.remove(actionCodeBucket);
					}
				}
			} catch (Exception exception) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occurred while getting Action information for user " + identity
							+ " Exception ", exception);
				}
			}
		} else if (log.isDebugEnabled()) {
			log.debug("Action Code List is null");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Action Details for user " + identity + " are - " + jsonString.toString());
		}
		// The traced exit value and the returned value are built from the same buffer, so they are
		// equal.
		String resultForExit = jsonString.toString();
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, resultForExit);
		return jsonString.toString();
		}
		catch(Throwable e)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
			throw e;
		}
		}

	/**
	 * Function that prepares actionType Result response for each action
	 * @param actionTypes
	 * @param userActionInfoRow
	 * @return result rows ordered by the action types of the condition
	 */
	private List<String> arrangeActionTypeResult(String actionTypes, List<String> userActionInfoRow) {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_39,this,this,actionTypes,userActionInfoRow);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		List arrangedUserInfoLs = new ArrayList();
		List actionTypels = actionTypesToList(actionTypes);
		MultiMap userInfoMap = prepareMapFromResultString(userActionInfoRow);
		// The output follows the action type order of the IN clause, not the order SAP returned.
		// Types with no rows are skipped. MultiValueMap keeps every row of a type in the order
		// they were added.
		for (String actionType : (List<String>) actionTypels) {
			if (userInfoMap.containsKey(actionType)) {
				List valueList = (List) userInfoMap.get(actionType);
				for (String value : (List<String>) valueList) {
					arrangedUserInfoLs.add(actionType + value);
				}
			}
		}
		 
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, arrangedUserInfoLs);
		return arrangedUserInfoLs;
		
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
			throw e;}
	}

	/**
	 * Extracts the action types listed between the parentheses of an IN clause condition.
	 * @param actionTypes
	 * @return list of action types
	 */
	private List<String> actionTypesToList(String actionTypes) {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_40,this,this,actionTypes);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		List actionTypeLs = new ArrayList();
		// The condition must contain '(' followed later by ')'. If ')' is missing, substring
		// throws. For example, "MASSN IN ('10','12')" hands "10,12" to Util.csvToList.
		int startIndex = actionTypes.indexOf('(');
		int endIndex = actionTypes.indexOf(')');
		String modifiedActionTypes = actionTypes.substring(startIndex + 1, endIndex);
		String actionTypesCSV = modifiedActionTypes.replace("'", "");
		actionTypeLs = Util.csvToList(actionTypesCSV);
		
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, actionTypeLs);
		return actionTypeLs;
		
		} catch(Throwable e) {
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
		throw e;}
	}

	/**
	 * Groups result rows by action type; each value keeps the rest of the row starting at the delimiter.
	 * @param userActionInfoRow
	 * @return map of action type to row remainders
	 */
	private MultiMap prepareMapFromResultString(List<String> userActionInfoRow) {
		
		org.aspectj.lang.JoinPoint point=Factory.makeJP(ajc$tjp_41,this,this,userActionInfoRow);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		
		MultiMap map = new MultiValueMap();
		for (String userActionInfo : (List<String>) userActionInfoRow) {
			// Every row must contain '#'. Otherwise indexOf returns -1 and substring(0, -1) throws
			// StringIndexOutOfBoundsException, which is traced and rethrown.
			int index = userActionInfo.indexOf("#");
			String actionType = userActionInfo.substring(0, index);
			// The value keeps the leading '#', so the caller can rebuild the row by putting the
			// type back in front. For example, "10#01#X#Y" gives key "10" and value "#01#X#Y".
			String reasonData = userActionInfo.substring(index);
			map.put(actionType, reasonData);
		}
		 
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, map);
		return map;
		
		} catch(Throwable e) {
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point,e);
		throw e;}
	}
}
