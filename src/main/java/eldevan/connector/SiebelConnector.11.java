package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Schema;

public class SiebelConnector extends AbstractConnector {

	String mvgBusComp;
	String curBusObj;
	String curBusComp;
	String curSrchAttr;
	private Iterator<Map<String, Object>> it;
	private List<Integer> errCodeInvalidRecordList;
	private static ConnectorLogger log;


	/**
	 * This class initializes the required attributes for Group/User
	 * aggregation operations in Siebel System.
	 *
	 */
	class SiebelAggregation
	{
		SiebelDataBean  m_dataBean 			= null;
		SiebelBusObject m_busObj   			= null;
		SiebelBusComp   m_busComp  			= null;
		SiebelBusComp   m_busCompPos 			= null;
		SiebelBusComp   m_busCompResp 		= null;
		SiebelPropertySet m_oPsDR_Header 	= null;
		SiebelPropertySet m_lPS_values 		= null;
		private String m_entityType;
		private boolean bInitStatus;
		boolean bRecordExist = false;
		Schema objSchema;
		List<Schema.Attribute> mappedAttrs;
		Iterator<Schema.Attribute> mappedAttrsIter;

		/*Initialize SiebelAggregation object with entity type : account or group.
		 */
		SiebelAggregation(String entityType) {
			this.m_entityType = entityType;
		}

		boolean isInitDone() {
			return this.bInitStatus;
		}

		/**
		 * The flag is set before login, so isInitDone returns true after any call to init, even
		 * one that threw.
		 */
		boolean init() throws SiebelException {
			this.bInitStatus = true;

			boolean bSiebelLogOn = false;
			m_dataBean = new SiebelDataBean();
			bSiebelLogOn = siebelLogin(m_dataBean);
			log.info(() -> "Successfully logged in to Siebel Server");
			if("account".equals(this.m_entityType))	{
				objSchema = config.getSchema("account");
				mappedAttrs = objSchema.getAttributes();

				try
				{
					m_busObj   = m_dataBean.getBusObject(config.getString("bo"));
					m_busComp  = m_busObj.getBusComp(config.getString("bc"));
				} catch(SiebelException e1)	{
					log.error(()->"Failed to get Business Object or Component. ", e1);
					throw e1;
				}
				//create property set object which contains the mapped attrs as the
				//key and the returned value as the value
				m_oPsDR_Header  = m_dataBean.newPropertySet();
				m_lPS_values  = m_dataBean.newPropertySet();
				mappedAttrsIter = mappedAttrs.iterator();
				while (mappedAttrsIter.hasNext()) {
					Schema.Attribute mappedAttr = mappedAttrsIter.next();
					// The header set holds only field names with empty values. It tells
					// activateMultipleFields which fields to load, and getMultipleFieldValues
					// fills m_lPS_values under the same names.
					m_oPsDR_Header.setProperty(mappedAttr.getName(), "");
				}
				//Get the list of all employees from siebel server (view mode 3)
				m_busComp.clearToQuery();
				m_busComp.setViewMode(3);
				m_busComp.activateMultipleFields(m_oPsDR_Header);
				m_busComp.executeQuery2(true, false);
				// If the query returns no rows, bRecordExist stays false and the first
				// getNextRecord call returns null.
				if (m_busComp.firstRecord()) {
					bRecordExist = true;
				}
				return bSiebelLogOn;
			}
			else if("group".equals(this.m_entityType)) {
				schema.getIdentityAttribute();
				config.getSchema("account");
				String groupAttr = getGroupAttribute();
				getMVGBusinessObjectDetails(groupAttr);

				objSchema = config.getSchema("group");
				mappedAttrs = objSchema.getAttributes();

				try
				{
					m_busObj   = m_dataBean.getBusObject(curBusObj);
					m_busComp  = m_busObj.getBusComp(curBusComp);
				} catch(SiebelException e1)	{
					log.error(()->"Failed to get Business Object or Component. ", e1);
					throw e1;
				}
				//create property set object which contains the mapped attrs as the
				//key and the returned value as the value
				m_oPsDR_Header  = m_dataBean.newPropertySet();
				m_lPS_values  = m_dataBean.newPropertySet();
				mappedAttrsIter = mappedAttrs.iterator();
				while (mappedAttrsIter.hasNext()) {
					Schema.Attribute mappedAttr = mappedAttrsIter.next();
					m_oPsDR_Header.setProperty(mappedAttr.getName(), "");
				}
				//Get the list of all group records from siebel server (view mode 3)
				m_busComp.clearToQuery();
				m_busComp.setViewMode(3);
				m_busComp.activateMultipleFields(m_oPsDR_Header);
				m_busComp.executeQuery2(true, false);
				if (m_busComp.firstRecord()) {
					bRecordExist = true;
				}
				return bSiebelLogOn;
			}
			return bSiebelLogOn;
		}

		/*
		 * function to get the record attributes from the data bean.
		 * return null if end of the recordset is reached.
		 */
		AggrObject getNextRecord() throws SiebelException
		{
			AggrObject aggObj  = null;

			if("account".equals(this.m_entityType))
			{
				if (bRecordExist)
				{
					String groupAttr = getGroupAttribute();
					Map<String,Object> attMap = new HashMap<String,Object>();
					m_busComp.getMultipleFieldValues(m_oPsDR_Header, m_lPS_values);
					mappedAttrsIter = mappedAttrs.iterator();
					while (mappedAttrsIter.hasNext())
					{
						Schema.Attribute mappedAttr = mappedAttrsIter.next();
						// The group attribute is read from a multi-value group and is stored as a
						// List of curSrchAttr values, not a single String.
						if(mappedAttr.getName().equalsIgnoreCase(groupAttr)) {

							getMVGBusinessObjectDetails(groupAttr);
							List<String> posList=new ArrayList<>();
							try {
								m_busCompPos = m_busComp.getMVGBusComp(mvgBusComp);
							}
							catch (SiebelException e) {
								// Error codes in errCodeInvalidRecordList mean "no record" and
								// only log a warning. Any other code is rethrown and ends the
								// aggregation.
								if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
									log.warn(()-> "No record found while calling getMVGBusComp for the attribute: "
											+ groupAttr + " , Error code: " + e.getErrorCode());
									break;
								}
								log.error(()-> "Error occurred while calling getMVGBusComp for the attribute: "
										+ groupAttr + " Error code: " + e.getErrorCode(), e);
								throw e;
							}
							// The do/while reads the record under the cursor before nextRecord is
							// tested, so a reachable MVG gives at least one entry.
							m_busCompPos.firstRecord();
							String namePos ="";
							try {
								do {
									try {
										// A null field value is added as an empty string rather
										// than skipped.
										namePos = m_busCompPos.getFieldValue(curSrchAttr)!=null?
												m_busCompPos.getFieldValue(curSrchAttr).toString().trim():"";
									}
									catch(SiebelException getFieldEx) {
										if(errCodeInvalidRecordList.contains(getFieldEx.getErrorCode())) {
											log.warn(()-> "Record not found or unknown attribute '"
													+ curSrchAttr + "'. Error code: " + getFieldEx.getErrorCode());
											break;
										}
										log.error(()->"Error occurred for getFieldValue. Error code: "
												+ getFieldEx.getErrorCode(), getFieldEx);
										throw getFieldEx;
									}

									posList.add(namePos);
								} while (m_busCompPos.nextRecord());
							}
							catch(SiebelException e) {
								if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
									log.warn(()-> "Record not found or unknown attribute '"
											+ curSrchAttr + "'. Error code: " + e.getErrorCode());
								}
								else {
									log.error(()-> "Error occurred while calling nextRecord. Error code: "
									+ e.getErrorCode(), e);
									throw e;
								}
							}
							attMap.put(mappedAttr.getName(), posList);
						}
						else if(isMultiAttribute(mappedAttr.getName())) {
							getMVGBusinessObjectDetails(mappedAttr.getName());
							List<String> respList=new ArrayList<>();
							try {
								m_busCompResp = m_busComp.getMVGBusComp(mvgBusComp);
								m_busCompResp.firstRecord();
							}
							catch(SiebelException e) {
								if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
									log.warn(()-> "No record found while calling getMVGBusComp for the attribute: "
											+ groupAttr + " Error code: " + e.getErrorCode());
									break;
								}
								log.error(()-> "Error occurred while calling getMVGBusComp for the attribute: "
										+ groupAttr + " Error code: " + e.getErrorCode(), e);
								throw e;
							}
							try {
								do {
									String nameResp;
									try {
										nameResp= m_busCompResp.getFieldValue(curSrchAttr).toString().trim();
									}
									catch(SiebelException getFieldEx) {
										if (errCodeInvalidRecordList.contains(getFieldEx.getErrorCode()))
										{
											log.warn(() -> "Record not found or unknown attribute '"
													+ curSrchAttr + "'. Error code: " + getFieldEx.getErrorCode());
											break;
										}
										log.error(() -> "Error occurred while calling getFieldValue. Error code: "
												+ getFieldEx.getErrorCode(), getFieldEx);
										throw getFieldEx;
									}
									final String effectiveFinalnameResp = nameResp;
									log.diag(()-> "Field '" + mvgBusComp + "' retreived with value '"
											+ effectiveFinalnameResp + "'");
									respList.add(nameResp);
								} while (m_busCompResp.nextRecord());
							}
							catch (SiebelException e) {
								if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
									log.warn(() -> "No record found while calling nextRecord. Error code: "
											+ e.getErrorCode());
								}
								else {
									log.error(() -> "Error occurred while calling nextRecord. Error code: "
													+ e.getErrorCode() + " , Error: " +  e.getMessage(), e);
									throw e;
								}
							}
							attMap.put(mappedAttr.getName(), respList);
						}
						else {
							// Empty values and the "No Match Row Id" placeholder are left out, so
							// the attribute is missing from the map rather than present with a
							// blank.
							String value = m_lPS_values.getProperty(mappedAttr.getName());
							if (value != null && !"".equals(value) && !value.equalsIgnoreCase("No Match Row Id"))
							{
								attMap.put(mappedAttr.getName(), value);
								log.diag(() -> "Field '" + mappedAttr.getName()
										+ "' retreived with value '" + value + "'");
							}

						}
					}

					// The account starts disabled. It is enabled only when Employment Status is
					// "Active", or when it is in activeStatusList if that setting is a List. For
					// example, with list ["Active","Leave"], "Leave" enables the account and
					// "Terminated" leaves it disabled.
					Boolean disabled = true;
					if(config.getAttribute("activeStatusList")!=null
							&& (config.getAttribute("activeStatusList") instanceof List)){
						List<String> activeEmploymentStatusList = (ArrayList<String>) config.getAttribute("activeStatusList");
						if (activeEmploymentStatusList.contains(m_lPS_values.getProperty("Employment Status")) ||
								m_lPS_values.getProperty("Employment Status").equals("Active")) {
							disabled = false;
						}
					}
					else {
						if (m_lPS_values.getProperty("Employment Status").equals("Active")) {
							disabled = false;
						}
					}
					// attMap values are a String, a List<String>, or this Boolean under the key
					// "*disabled*".
					attMap.put("*disabled*", disabled);
					aggObj = new AggrObject();
					String identityAttr = schema.getIdentityAttribute().trim();
					// The trimmed identity attribute name is looked up in the fetched values, so
					// identityAttr holds the record's value, not the name.
					aggObj.identityAttr=m_lPS_values.getProperty(identityAttr);
					aggObj.attMap = attMap;
					boolean isNextRecordPresent = false;
					try {
						isNextRecordPresent = m_busComp.nextRecord();
					}
					catch (SiebelException e) {
						if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
							log.warn(() -> "Next record not found for account aggregation. Error code: " + e.getErrorCode());
						}
						else {
							log.error(() -> "Error occurred while getting next record for account aggregation. Error code: "
											+ e.getErrorCode(), e);
							throw e;
						}
					}
					if (isNextRecordPresent) {
						bRecordExist = true;
						return aggObj;
					}
					// Release happens before the last object is returned, so nothing can be read
					// from m_busComp after this point.
					bRecordExist = false;
					release();

				}
			}
			else if("group".equals(this.m_entityType))
			{
				if (bRecordExist)
				{
					Map<String,Object> attMap = new HashMap<>();
					m_busComp.getMultipleFieldValues(m_oPsDR_Header, m_lPS_values);
					attMap.clear();
					mappedAttrsIter = mappedAttrs.iterator();
					while (mappedAttrsIter.hasNext())
					{
						Schema.Attribute mappedAttr = mappedAttrsIter.next();
						String value = m_lPS_values.getProperty(mappedAttr.getName());
						// Unlike accounts, group values are not filtered for "No Match Row Id".
						if (value != null && !"".equals(value))
						{
							attMap.put(mappedAttr.getName(), value);
							log.diag(()->"Field '" + mappedAttr.getName()
									+ "' retreived with value '" + value + "'");
						}
					}

					aggObj = new AggrObject();
					String identityAttr = schema.getIdentityAttribute().trim();
					aggObj.identityAttr=m_lPS_values.getProperty(identityAttr);
					aggObj.attMap = attMap;

					boolean isNextRecordPresent = false;
					try {
						isNextRecordPresent = m_busComp.nextRecord();
					}
					catch (SiebelException e) {
						if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
							log.debug(() -> "Next record not found for group aggregation. Error code: " + e );
						}
						else {
							log.error(() -> "Error occurred while getting next record for group aggregation. Error code: "
									+ e.getErrorCode(), e);
							throw e;
						}
					}
					if (isNextRecordPresent) {
						bRecordExist = true;
						return aggObj;
					}
					bRecordExist = false;
					release();
				}

			}
			return aggObj;
		}

		/*
		 * Destroys all associated objects of data bean
		 */
		private void release()
		{
			if (m_busCompResp  != null) {
				m_busCompResp.release();
				 m_busCompResp = null;
			}

			if (m_busCompPos  != null) {
				 m_busCompPos.release();
				 m_busCompPos = null;
			}

			if (m_busComp  != null) {
				 m_busComp.release();
				 m_busComp = null;
			}

			if (m_busObj   != null) {
				 m_busObj.release();
				 m_busObj = null;
			}

			try
			{
				if (m_dataBean != null) {m_dataBean.logoff(); m_dataBean = null;}
			}
			catch(SiebelException e) {
				log.error(() -> "Failed to logOff dataBean object. Error: " + e.getErrorMessage(), e);
			}
		}
	}

	/**
	 * When the current page runs out, hasNext loads the next page through IterateNextPage(null)
	 * into the shared field it. next() then removes each element it returns, so page iterators
	 * must support remove.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>>
	{
		private Iterator<Map<String, Object>> itc;
		Map<String , Object> obj;
		public PagingIterator(Iterator<Map<String, Object>> it1)
		{
			itc = it;
		}

		@Override
		public boolean hasNext() {

			if(!it.hasNext()) {

				it= IterateNextPage(null);
				boolean hasNext=it.hasNext();
				return hasNext;
			}

			return it.hasNext();
		}

		@Override
		public Map<String, Object> next() {
			obj = it.next();
			if (obj != null) {
				remove();
			}
			return obj;
		}

		@Override
		public void remove() {
			it.remove();
		}
	}

	/**
	 * Holds one aggregated record: the identity value and the attribute map built by
	 * getNextRecord.
	 */
	class AggrObject
	{
		String identityAttr;
		Map<String,Object> attMap;
	}

}
