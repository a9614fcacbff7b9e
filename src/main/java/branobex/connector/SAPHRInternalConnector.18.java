package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import connector.common.Util;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAPHRInternalConnector extends SAPInternalConnector {

	    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);
	    private final DateFormat _dateFormatter;
	    boolean isNativeIdentityCP;
	    protected JCoDestination _destination;
	    public String _terminationOffset;
	    // Future offset is used to pick up records dated ahead of today
	    public String _futureOffset;
	    public String _lastAggregationDate;
	    private String _applicationName;
	    private Date _serverDate;
	    private String _dateForRangeTermination;
	    ManagerRelationshipModel managerRelationshipModel;
	    public boolean _skipTerminatedEmployeesInDelta;
	    private String _personExternalId;

	    protected class SAPHRIterator extends SAPInternalConnector.SAPJCOIterator {
	        Set<Object> _employeeIdList;

	        /**
	         * =============================================================================
	         * getPartitionAggregationIds()
	         * 
	         * This method get employee ids of a partition and return an iterator over it.
	         * 
	         * RETURN: Iterator<Object> >> Iterator over employee ids
	         * =============================================================================
	         */
	        @SuppressWarnings("unchecked")
	        private Iterator<Object> getPartitionAggregationIds() throws ConnectorException {
	            List<String> idList = null;
	            String idListDecompressed = null;

	            try {
	                String employeeIdList = (String)_partition.getAttribute("EmployeesPartition");
	                // The partition carries the employee ids as Base64-encoded CSV. A missing
	                // attribute or undecodable content ends up as a ConnectorException.
	                idListDecompressed = bytesToString(Base64.getDecoder().decode(employeeIdList.getBytes()));
	                idList = Util.csvToList(idListDecompressed);
	                // The set removes ids that appear more than once in the CSV.
	                Set<String> _employeeId = new HashSet<String>();
	                      _employeeId.addAll(idList);
	                      // The cast reuses the same set as Set<Object>, so later additions in
	                      // getDeltaAggregationIds go into this partition set.
	                      _employeeIdList = (Set<Object>) (Set<?>) _employeeId;
	                if (log.isDebugEnabled()) {
	                    log.debug("Employee ids found for partition " + _partition.getName() + " is: " + _employeeIdList.size());
	                }
	            } catch (Exception e) {
	                if (log.isErrorEnabled()) {
	                    log.error("Exception while decompressing the employeeIdList list. " + "Exception: " + e.toString());
	                }
	                throw new ConnectorException(e);
	            }
	            return _employeeIdList.iterator();
	        }

	        /**
	         * =============================================================================
	         * getDeltaAggregationIds()
	         * 
	         * This method get employee ids from getDeltaIds and return an
	         * iterator over it.
	         * 
	         * RETURN: Iterator<Object> >> Iterator over employee ids, null if none found
	         * =============================================================================
	         */
	        private Iterator<Object> getDeltaAggregationIds() throws ConnectorException {
	            log.debug("Invoked getDeltaAggregationIds ");
	            Iterator<Object> iterator = null;
	            List<Object> _employeeId = new ArrayList<Object>();
	            try {
	                // Get employeeIds of delta aggregation.
	                _employeeId = getDeltaIds(_destination);
	                // Returns null when the delta finds no ids. Found ids are also added to
	                // _employeeIdList, which must already be set.
	                if (!Util.isEmpty(_employeeId)) {
	                    // Add all the ids found to earlier set.
	                    _employeeIdList.addAll(_employeeId);
	                    if (log.isDebugEnabled()) {
	                        log.debug("Employees found during delta aggr " + _employeeId);
	                    }
	                    iterator = _employeeId.iterator();
	                }
	            } catch (Exception e) {
	                if (log.isErrorEnabled()) {
	                    log.error("Exception for getting delta iterator", e);
	                }
	                throw new ConnectorException(e);
	            }
	            return iterator;
	        }

	        /**
	         * This method extracts the employee userids that are to be captured in an
	         * account aggregation as an incremental
	         * 
	         * @param destination
	         * @return List<Object> UserIds Categories are : 1. userids whose records
	         *         were changed or began since the last aggregation 2. userids whose
	         *         records begin within the future offset 3. subordinates of the
	         *         userids found in HRP1001. Terminated userids that were not
	         *         rehired are removed when skipping terminated employees is enabled.
	         */
			@SuppressWarnings({ "rawtypes", "unchecked"})
			public List<Object> getDeltaIds(JCoDestination destination) throws Exception {
				List<String> userIds = new ArrayList<String>();
				List<String> fields = new ArrayList<String>();
				List<List> queryOptionLists = new ArrayList<List>();
				List<Object> optionList = new ArrayList<Object>();
				List<Object> optionList1 = new ArrayList<Object>();
				List<Object> optionList2 = new ArrayList<Object>();
				List<Object> optionList3 = new ArrayList<Object>();
				// Collects the ids from every table and every option list, so an id hit by several
				// queries is kept once. The returned list follows HashSet order, not query order.
				Set<String> distinctDeltaIds = new HashSet<>();
				queryOptionLists.add(optionList);
				queryOptionLists.add(optionList1);
				queryOptionLists.add(optionList2);
				queryOptionLists.add(optionList3);
				List tableList = new ArrayList();
				List<String> tempSubOrdinates = null;
				List<String> tempUserId = null;
				List<String> tempUserRehire = null;
				List<String> tempTerminatedUser=new ArrayList<String>();

				tableList.add("PA0000");
				tableList.add("PA0002");
				tableList.add("PA0001");
				tableList.add("PA0105");
				tableList.add("PA0006");
				//adding PA0709 table incase person external id attribute
				if(getApplication().getSchema("account").getAttributeDefinition(_personExternalId)!=null) {
					tableList.add("PA0709");
				}
				tableList.add("HRP1001");
				// The dates are based on the server date, not the local clock.
				String todayDate =_dateFormatter.format(_serverDate);
				String effectiveDateForDelta = todayDate;
				String lastEffectiveDateForDelta = todayDate;
				fields.add("PERNR");
				if(log.isDebugEnabled())
					log.debug("Application " +  _applicationName + " has Offset defined = " + _futureOffset);
				if(_futureOffset != null || !_futureOffset.equals("0")){
					effectiveDateForDelta = getCalculatedDate(null, _futureOffset, false) ;
					lastEffectiveDateForDelta = getCalculatedDate(_lastAggregationDate,_futureOffset,false);
				}
				
				
				
				// A termination offset of "-1" turns off the skipping of terminated employees.
				// Because the field is overwritten, the setting stays off for later calls as well.
				if(_terminationOffset.equals("-1")) {
					_skipTerminatedEmployeesInDelta = false;
				}
				// Records changed since the last aggregation
				optionList.add(createQueryString("AEDTM >= '", _lastAggregationDate));
				optionList.add(createQueryString("AEDTM <= '", effectiveDateForDelta));
				// Records beginning since the last aggregation
				optionList.add(createQueryString("BEGDA >= '",_lastAggregationDate));
				optionList.add(createQueryString("BEGDA <= '",effectiveDateForDelta));
				// Records beginning within the future offset
				optionList1.add(createQueryString("BEGDA >= '", lastEffectiveDateForDelta));
				optionList1.add(createQueryString("BEGDA <= '", effectiveDateForDelta));
				// Records changed since the last aggregation that began before it
				optionList2.add(createQueryString("AEDTM >= '", _lastAggregationDate));
				optionList2.add(createQueryString("BEGDA <= '", _lastAggregationDate));
				// Records beginning between the last aggregation and today
				optionList3.add(createQueryString("BEGDA >= '", _lastAggregationDate));
				optionList3.add(createQueryString("BEGDA <= '", todayDate));

				Iterator itr = tableList.iterator();
				while (itr.hasNext()) {
					String table = (String) itr.next();
					// HRP1001 is added to tableList last. That is why the fields can be switched
					// to SOBID and SCLAS = 'P' appended to the shared option lists here: no PA
					// table is queried after this. Moving HRP1001 earlier would carry these
					// conditions into the PA queries.
					if (table.equals("HRP1001")) {
						fields.clear();
						fields.add("SOBID");
						optionList.add("SCLAS = 'P'");
						optionList1.add("SCLAS = 'P'");
						optionList2.add("SCLAS = 'P'");
						optionList3.add("SCLAS = 'P'");
					}
					// Each table is queried once per option list, so with PA0709 present there are
					// seven tables times four lists, giving 28 querySAPTable calls.
					for (List opt : queryOptionLists) {
						if (log.isDebugEnabled())
							log.debug("Application : " + _applicationName + " : In getDeltaIds Applying option ==> " + opt
									+ " on table ==> " + table + ": to get fields ==> " + fields);
						try{
						tempUserId = (List<String>) (List<?>) querySAPTable(destination, table, opt, fields, "DATA", "#");	
						if(log.isDebugEnabled())
							log.debug("UserIds fetched are : " + tempUserId);
						}catch(ConnectorException ce){
							// Only a NOT_AUTHORIZED failure on PA0709 is logged and passed over.
							// Any other failure, or a denied read on another table, ends the delta
							// with the exception.
							if(ce.getMessage().contains("NOT_AUTHORIZED") && table.equals("PA0709")) {
								if (log.isWarnEnabled()) {
									log.warn("InsufficientPermissionException while populating delta for person external Id attribute. ");
								}
							}else {
								throw ce;
							}
						}
						if (!Util.isEmpty(tempUserId)) {
							distinctDeltaIds.addAll(tempUserId);
							if (table.equals("HRP1001")) {
								List<String> subordinateIds = null;
								// HRP1001 SOBID values are expanded to their subordinates using
								// the configured manager model. Any other model adds no
								// subordinates.
								switch(managerRelationshipModel) {
								case SubsetSPModel : 
									for (String id : tempUserId) {
										tempSubOrdinates = getListOfSubOrdinatesSSPModel(destination, id);

										// The first non-empty result becomes the accumulator, and
										// later results are appended to it.
										if (Util.isEmpty(subordinateIds)) {
											subordinateIds = tempSubOrdinates;
										} else {
											if(!Util.isEmpty(tempSubOrdinates))
												subordinateIds.addAll(tempSubOrdinates);
										}
									}
									break;
								case OOSPModel :
									for (String id : tempUserId) {
										tempSubOrdinates = getListOfSubordinatesOOSPPModel(destination, id);

										if (Util.isEmpty(subordinateIds)) {
											subordinateIds = tempSubOrdinates;
										} else {
											if(!Util.isEmpty(tempSubOrdinates))
												subordinateIds.addAll(tempSubOrdinates);
										}
									}
									break;
								default:
									break;
								}
									
								if(!Util.isEmpty(subordinateIds))
										distinctDeltaIds.addAll(subordinateIds);
								}
							}
						}
					}

				if(log.isDebugEnabled())
					log.debug("UserIds fetched in delta aggregation without termination offset are : " + distinctDeltaIds);
				// Drops delta ids whose PA0000 records have STAT2 0, 1 or 2, optionally only those
				// beginning before _dateForRangeTermination, unless the rehire query below finds
				// them again.
				if(_skipTerminatedEmployeesInDelta) {
					List<String> userActionInfoDetailsResult=null;
					List<String> optionList7;
					List<String> optionList5=new ArrayList<String>();
					optionList5.add("STAT2 IN ('0', '1', '2')");
					if(Util.isNotNullOrEmpty(_dateForRangeTermination)) {
						optionList5.add(createQueryString("BEGDA < '",_dateForRangeTermination));
					}
					List<String> fields1=new ArrayList<String>();
					fields1.add("PERNR");
					// The ids are split into IN-clause chunks so that each PA0000 query carries
					// only a part of the set.
					List<String> terminatedUserList=prepareQueryInClauseCondition(distinctDeltaIds,"PERNR");
					Iterator<String> itr3 = terminatedUserList.iterator();
					while(itr3.hasNext()) {
						String terminatedUser= itr3.next();
					  if(Util.isNotNullOrEmpty(terminatedUser))
					  {
					   //query for each employee in the chunk
					   optionList5.add(terminatedUser);
					   if(log.isDebugEnabled()) {
					   log.debug("options list for employeeids "+ terminatedUser+" is - " + optionList5);
					   }
					   userActionInfoDetailsResult=(List<String>) (List<?>) querySAPTable(destination,"PA0000",optionList5,fields1,"DATA","#");
					   //accumulate 
					   if(!Util.isEmpty(userActionInfoDetailsResult)) {
					    tempTerminatedUser.addAll(userActionInfoDetailsResult);
					   }
					   //reset query in clause condition
					   optionList5.remove(terminatedUser);
					  }
					}

					// Rehired employees are kept in the delta
					optionList7=new ArrayList<String>();
					optionList7.add(createQueryString("AEDTM >= '", _lastAggregationDate));
					optionList7.add(createQueryString("AEDTM <= '", effectiveDateForDelta));
					optionList7.add(createQueryString("BEGDA >= '", _lastAggregationDate));
					optionList7.add(createQueryString("BEGDA <= '", effectiveDateForDelta));
					optionList7.add(createQueryString("STAT2 = '", "3"));
					if(log.isDebugEnabled())			
						log.debug("Applying options list for  rehire is - " + optionList7);
					tempUserRehire = (List<String>) (List<?>) querySAPTable(destination, "PA0000", optionList7, fields1, "DATA", "#");
					// Rehired ids are taken out of the terminated list before it is subtracted. An
					// employee who has both an inactive record and a STAT2 = '3' record within the
					// window therefore stays in the delta.
					if(!Util.isEmpty(tempTerminatedUser) && !Util.isEmpty(tempUserRehire))
					tempTerminatedUser.removeAll(tempUserRehire);
					if(!Util.isEmpty(distinctDeltaIds) && !Util.isEmpty(tempTerminatedUser))
					distinctDeltaIds.removeAll(tempTerminatedUser);

				}			
					if(log.isInfoEnabled())
					log.info("UserIds fetched in delta aggregation are " + distinctDeltaIds);	
					// The conversion to central person ids runs after the termination filter,
					// because PA0000 is queried by PERNR. From here on the ids are HRP1001 SOBID
					// values.
					if(isNativeIdentityCP(getApplication().getSchema("account")) && !Util.isEmpty(distinctDeltaIds)) {
						distinctDeltaIds = getCPIdsfromPersonnelIds(distinctDeltaIds,destination);
						 if(log.isInfoEnabled()) {
							 log.info("Central Person Ids fetched in delta aggregation are "+ distinctDeltaIds);
						 }
					}
					if(!Util.isEmpty(distinctDeltaIds)) {
					userIds.addAll(distinctDeltaIds);
					}
					return (List<Object>) (List<?>) userIds;
			}
			

			@SuppressWarnings("unchecked")
			private Set<String> getCPIdsfromPersonnelIds(Set<String> personnelIds, JCoDestination destination) throws ConnectorException {
				
				// Personnel ids are sent in IN-clause chunks on OBJID. Each chunk is queried
				// together with the fixed OTYPE, PLVAR and SUBTY conditions.
				List<String> personnelIdSubsetList=prepareQueryInClauseCondition(personnelIds,"OBJID");
				List<String> options = new ArrayList<String>();
				List<String> fields = new ArrayList<String>();
				List<Object> resultDataList = null;
				Set<String> finalIds=new HashSet<String>();
				fields.add("SOBID");
				options.add("OTYPE = 'P'");
				options.add(" PLVAR = '01' ");
				options.add("SUBTY = 'A209'");
				Iterator<String> itr = personnelIdSubsetList.iterator();
				while(itr.hasNext()) {
					String personnelIdSubset = itr.next();
					options.add(personnelIdSubset);
				try {
					resultDataList = querySAPTable(destination, "HRP1001", options, fields, "DATA");
				} catch (Exception e) {
					// The failure message depends on whether a delta aggregation is running. In
					// both cases the whole conversion fails, not just one chunk.
					if(_isDeltaAggregation)
					throw new ConnectorException("Error in getting Central Person ID's during delta aggregation. ",e);
					else
					throw new ConnectorException("Error in getting Central Person ID's from personnel Ids ",e);
				}
				if(!Util.isEmpty(resultDataList))
				finalIds.addAll((List<String>) (List<?>) resultDataList);
				// Removing the chunk returns options to the three fixed conditions, so chunks do
				// not build up across iterations.
				options.remove(personnelIdSubset);
				}
			return finalIds;	
			}

			/**
			 * getListOfSubOrdinatesSSPModel:: Get the subordinates of all positions
			 * inline with the positions assigned to the given id.
			 * 
			 * @param destination
			 * @param id
			 * @return List<String> : A List Containing member userids of known manager.
			 */
			public List<String> getListOfSubOrdinatesSSPModel(JCoDestination destination, String id) {

				List<String> tempSubOrdinates = null;
				Set<String> inlinePositionSet = null;
				// Every position assigned to the id is expanded to its inline positions, and each
				// inline position is then expanded to its members.
				Set<String> positionSet = getAssignedPositions(destination, id);
				if (!Util.isEmpty(positionSet)) {
					Iterator posItr = positionSet.iterator();
					while (posItr.hasNext()) {
						String strPos = (String) posItr.next();
						// The first non-empty inline set is adopted as the accumulator, and later
						// sets are merged into it.
						if (Util.isEmpty(inlinePositionSet)) {
							inlinePositionSet = getInlinePositions(destination, strPos);
						} else {
							Set<String> inlinePosSet = getInlinePositions(destination, strPos);
							if(!Util.isEmpty(inlinePosSet))
							inlinePositionSet.addAll(inlinePosSet);
						}
					}
				}
				if (!Util.isEmpty(inlinePositionSet)) {
					Iterator<String> itrPos = inlinePositionSet.iterator();
					while (itrPos.hasNext()) {
						String inlinePosId = (String) itrPos.next();
						if (Util.isEmpty(tempSubOrdinates)) {
							tempSubOrdinates = getSubOrdinates(destination, inlinePosId);
						} else {
							List<String> subSet = getSubOrdinates(destination, inlinePosId);
							if(!Util.isEmpty(subSet))
							tempSubOrdinates.addAll(subSet);
						}
					}
				}
				// Returns null when the id has no positions or no inline position yields members.
				return tempSubOrdinates;
			}
        	
	    }	

}
