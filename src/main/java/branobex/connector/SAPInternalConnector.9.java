package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import connector.common.logging.ConnectorTracing;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * 
 * The class handles the query to SAP Tables
 */
public class SAPInternalConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(SAPInternalConnector.class);
	public String _descriptionLanguage;

    @ConnectorTracing
    public Attributes<String, Object> populateProfileObject(JCoDestination destination, String id, Attributes<String, Object> attrs, List<String> attrNames) throws ConnectorException {
    	List<String> queryCond = new ArrayList<String>();
        List<String> queryCloumns = new ArrayList();
    	boolean isSingleProfile = false;
    	String description = null;
    	
    	 //Strip SINGLE# prefix
		int pos = id.indexOf("SINGLE#");
		if(pos!=-1) {
			id = id.substring(7);
			isSingleProfile=true;
		}
		
    	// queryCond is shared. The Child Profiles query below runs with only this PROFN condition,
    	// and the LANGU condition is appended later for the Description query. Moving the
    	// description block up would add LANGU to the UST10C query.
    	queryCond.add("PROFN = '"+escapeLiteral(id)+"'");
		if(attrNames.contains("Name")) {
			attrs.put("Name", id);
		}
		
		if(attrNames.contains("Type")) {
			if(isSingleProfile){
				attrs.put("Type", "Single");
			}
			else {
				attrs.put("Type", "Composite");
				
				if(attrNames.contains("Child Profiles")) {
			     
			        List<String> childProfiles = new ArrayList<String>();
			        // queryCloumns is reused across queries and must hold only the column of the
			        // current query.
			        queryCloumns.clear();
			        queryCloumns.add("SUBPROF");
			        if(log.isDebugEnabled()) {
			          log.debug("Executing RFC_READ_TABLE call to UST10C table");
			        }
			        List<String> subProfiles = querySAPTable(destination, "UST10C", queryCond, queryCloumns, "DATA", "#");
			        if(!Util.isEmpty(subProfiles)) {
			        	String subProfDesc = null;
			        	List<String> mapQueryCols = null;
			        	List<String> mapLangCond = null;
			        	for(String prof : subProfiles) {
			        		subProfDesc = null;
			        		mapQueryCols = new ArrayList<String>();
			        		mapQueryCols.add("PTEXT");
			        		mapLangCond = new ArrayList<String>();
			        		mapLangCond.add("PROFN = '"+escapeLiteral(prof)+"'");
			        		// Child profile texts are always read in language 'E', even when
			        		// _descriptionLanguage is set for the main description.
			        		mapLangCond.add("LANGU = 'E'");
			        		//Now run the query to fetch exact description from USR11 table
			        		if(log.isDebugEnabled()) {
			        			log.debug("Executing RFC_READ_TABLE call to USR11 table");
			        		}
			        		List<String> subProfDescList = querySAPTable(destination, "USR11", mapLangCond, mapQueryCols, "DATA", "#");
			        		if(!Util.isEmpty(subProfDescList)) {
			        			subProfDesc = subProfDescList.get(0);
			        			if(Util.isNotNullOrEmpty(subProfDesc)){
			        				childProfiles.add(prof + " ("+subProfDesc+")");
			        				// Skips the bare-name add below, so each child appears once,
			        				// with or without its text.
			        				continue;
			        			}
			        		}
			        		childProfiles.add(prof);
			        	}
			        	// Set only when UST10C returns rows, so with no children the attribute
			        	// stays unset.
			        	attrs.put("Child Profiles", childProfiles);
			        }
				
			        
				}
			}
		}
		
		if(attrNames.contains("Description")) {
			queryCloumns.clear();
			queryCloumns.add("PTEXT");
			 if(Util.isNotNullOrEmpty(_descriptionLanguage)) {
			    queryCond.add("LANGU = '"+escapeLiteral(_descriptionLanguage)+"'");
			 }
			 else {
			    queryCond.add("LANGU = 'E'");
			 }
			if(log.isDebugEnabled()) {
				log.debug("Executing RFC_READ_TABLE call to USR11 table");
			}
			List<String> descList = querySAPTable(destination, "USR11", queryCond, queryCloumns, "DATA", "#");
			if(!Util.isEmpty(descList)){
				description = descList.get(0);
			}
			// Put even when USR11 has no row, so Description may be null.
			attrs.put("Description", description);
		}
		
		if(attrNames.contains("ID")) {
			// description is only fetched when "Description" is also requested. Otherwise ID is
			// the bare id with no text.
			id = Util.isNotNullOrEmpty(description) 
					? id + " (" + description + ")" : id;
			attrs.put("ID", id);
		}

        return attrs;
    }

	    @ConnectorTracing
	    @SuppressWarnings("unchecked")
	    public ResourceObject buildResourceObject(JCoDestination destination, Schema schema, Attributes<String, Object> attrs, Map<String, Object> state) throws ConnectorException { 
	    	Map map = null;
	        String buildRule = getStringAttribute("buildMapRule");
	        if (Util.isNotNullOrEmpty(buildRule)) {
	            Map ruleContext = new HashMap();
	            ruleContext.put("application", getApplication());
	            ruleContext.put("connector", this);
	            ruleContext.put("destination", destination);
	            ruleContext.put("schema", schema);
	            ruleContext.put("object", attrs);
	            ruleContext.put("state", state);
	
	            try {
	                Object result = runRule(buildRule, ruleContext);
	                // Only a Map result replaces attrs. Any other result, or null, leaves the
	                // input attrs for the default transform.
	                if (result != null && result instanceof Map) {
	                    map = (Map)result;
	                    attrs = new Attributes(map);
	                }
	            } catch (GeneralException ge) {
	                throw new ConnectorException(ge);
	            } 
	        }
	        return defaultTransformObject(schema, attrs);
	    }
	
		/**
		 * Determines whether a role is Single or Composite from the AGR_FLAGS table.
		 * 
	     * @param id role name for which the Role Type is being requested
	     * @param destination Connection from pool
	     * @return "Composite" if the role is flagged as a collective role, otherwise "Single"
	     * @throws ConnectorException
	     */
	    @ConnectorTracing
	    private String getRoleType(JCoDestination destination, String id) throws ConnectorException {
			// Any AGR_FLAGS row marking the role as a collective role makes it Composite. No row
			// means Single.
			String type = "Single";
	    	List<String> queryColumns = new ArrayList<String>();
	    	queryColumns.add("AGR_NAME");
			List<String> whereClause = new ArrayList<String>();
		    whereClause.add("AGR_NAME = '"+escapeLiteral(id)+"'");
		    whereClause.add("FLAG_TYPE = 'COLL_AGR'");
		    whereClause.add("FLAG_VALUE = 'X'"); 
			if(log.isDebugEnabled()) {
				log.debug("Executing RFC_READ_TABLE call to AGR_FLAGS table");
			}
	    	List<String> roleDescList = querySAPTable(destination, "AGR_FLAGS", whereClause, queryColumns, "DATA");
			int queryRetRecords = Util.size(roleDescList);
			if(queryRetRecords>0) { type = "Composite"; }
			
			return type;
	    }
	    
	   @ConnectorTracing
	   private void getDescriptionData(JCoDestination destination , String roleName, Attributes<String, Object> attrs,
	    	List<String> attrNames) throws ConnectorException {
	    	JCoFunction getLongDescRfc = null; 
	    	String val = null;
	    	String longDescription = null;
				 getLongDescRfc = getFunction(destination, "RFC_READ_TABLE");
				 getLongDescRfc.getImportParameterList().setValue("QUERY_TABLE", "AGR_TEXTS");
				 getLongDescRfc.getImportParameterList().setValue("DELIMITER", "#");
				 
				 //Setting field table first --only LINE and TEXT are required.
				 JCoTable fieldTable = getTable(getLongDescRfc, "FIELDS");
				 // appendRow moves the cursor to the new row, so each setValue fills the row just
				 // added.
				 fieldTable.appendRow();
				 fieldTable.setValue("FIELDNAME", "LINE");
				 fieldTable.appendRow();
				 fieldTable.setValue("FIELDNAME", "TEXT");
				 
				 //Setting option table
				 JCoTable optionTable = getTable(getLongDescRfc, "OPTIONS");
				 optionTable.appendRow();
				 optionTable.setValue("TEXT", "AGR_NAME = '"+escapeLiteral(roleName)+"'");
				 // RFC_READ_TABLE joins all OPTIONS rows into one WHERE clause, so this second row
				 // starts with a space and AND to continue the first row's condition.
				 optionTable.appendRow();
				 if(Util.isNotNullOrEmpty(_descriptionLanguage)){
					 optionTable.setValue("TEXT", " AND SPRAS = '"+escapeLiteral(_descriptionLanguage)+"'");
				 }
				 else {
				 	optionTable.setValue("TEXT", " AND SPRAS = 'E'");
				 }
				 
				 //Execute the RFC now
				 try {
						getLongDescRfc.execute(destination);
				} catch (JCoException e) {
					throw new ConnectorException(e);
				}	 
	                // Table Parameters, sorted by line number
	                TreeMap map= new TreeMap();
	                JCoTable ags = getTable(getLongDescRfc, "DATA");
	                int rowCount = ags.getNumRows();
	                for (int i = 0; i < rowCount; i++) {
	                    ags.setRow(i);
	                    val = ags.getString("WA");
	                    if(!Util.isEmpty(val)) {

	                        // With DELIMITER '#' and FIELDS set to LINE then TEXT, each row reads
	                        // "LINE#TEXT". Only the first '#' splits, so a '#' inside the text
	                        // stays in the value.
	                        int indexOfDelimeter =  val.indexOf("#");
							if(log.isDebugEnabled()) {
								log.debug("Row: "+i + " value :"+val);
							}	                            
	                        String lineNumber = val.substring(0,indexOfDelimeter).trim();
	                        String value = val.substring(indexOfDelimeter + 1).trim();
	                        map.put(Integer.parseInt(lineNumber), value);
	                    }
	                }

	                if(!Util.isEmpty(map)) {
						if(log.isDebugEnabled()) {
							log.debug("After sorting role description : "+map);
						}                	
	                	// The lowest line becomes Description and the rest join into Long
	                	// Description, each followed by a space. Lines {1:"A", 2:"B", 3:"C"} give
	                	// "A" and "B C ".
	                	List<String> values = new ArrayList<String>(map.values());
	                	if(attrNames.contains("Description") && Util.size(values)>0){
	                		String description = values.get(0);
	                		attrs.put("Description", description);
	                	}
	                	
	                	if(attrNames.contains("Long Description") && Util.size(values)> 1 ){
	                		int sizeOfValues = values.size();
	                		longDescription = "";
	                		for(int i = 1 ; i < sizeOfValues ; i++) {
	                			longDescription = longDescription + values.get(i) + " ";
	                		}
	                		if(Util.isNotNullOrEmpty(longDescription)){
	                			attrs.put("Long Description", longDescription);
	                		}
	                		
	                	}
	                }
			
	    }
	    
	    /*
	     * Get generated profile name.
	     * 
	     */
	    @ConnectorTracing
	    private String getGeneratedProfile(JCoDestination destination, String roleName) throws ConnectorException {//NOPMD
	    	String genProfileName = null;

	    	List<String> queryCol = new ArrayList<String>();
	    	queryCol.add("PROFILE");
	    	List<String>  queryCond = new ArrayList<String>();
	    	queryCond.add("AGR_NAME = '"+escapeLiteral(roleName)+"'");

	    	if(log.isDebugEnabled()) {
	    		log.debug("Executing RFC_READ_TABLE call to AGR_PROF table");
	    	}
			// With several generated profiles only the first row is used. Returns null when none
			// exists.
			List<String> genProfileList =  querySAPTable(destination, "AGR_PROF", queryCond, queryCol, "DATA", null);
			if(!Util.isEmpty(genProfileList)){
				genProfileName = genProfileList.get(0);
			}

	    	return genProfileName;
	    }
    
		/**
		 * This method is used to filter the duplicate tcodes. Tcodes contained
		 * in the directly assigned list are removed from the other list.
		 * 
		 * @param directAssignedTcodes
		 * @param allTcodes
		 * @return tcodes of allTcodes that are not in directAssignedTcodes
		 */
		@ConnectorTracing
		private List<String> filterDirectAssignedCodes(List<String> directAssignedTcodes, List<String> allTcodes) {
			// When either list is empty, allTcodes itself is returned, or null if it was null.
			// Otherwise a new list keeps allTcodes order and duplicates.
			List<String> tcodes = allTcodes;
			if(!Util.isEmpty(directAssignedTcodes) && !Util.isEmpty(allTcodes)) {

				tcodes = new ArrayList<String>();
				for(String tcode : allTcodes) {
					if(!directAssignedTcodes.contains(tcode)){
						tcodes.add(tcode);
					}
				}

			}
			
			return tcodes;
		}
		
	    @ConnectorTracing
	    private boolean isCompositeRole(branobex.object.Attributes<String, Object> obj) {
	    	boolean flag = false;
	    	String type = obj.getString("Type");
	    	// Only the exact string "Composite" counts. A null or other Type gives false.
	    	if("Composite".equals(type)) flag = true;
	    	return flag;
	    }
	    
	    @ConnectorTracing
	    protected List<String> getChildRoles(JCoDestination destination, String roleName) throws ConnectorException {
	    	List<String> childRolesList = null;
			try {
				JCoFunction getChildrenRoles = getFunction(destination, "COLL_ACTGROUPS_GET_ACTGROUPS");
				 
				getChildrenRoles.getImportParameterList().setValue("ACTIVITY_GROUP", roleName);
				// A blank flag is false in ABAP, so role texts are not read.
				getChildrenRoles.getImportParameterList().setValue("READ_TEXTS", " ");
				getChildrenRoles.execute(destination);
				checkForExceptions(getChildrenRoles);
				List<String> childroles = getColumnValues(getChildrenRoles, "ACTIVITY_GROUPS_ATTR", "CHILD_AGR");
				if(!Util.isEmpty(childroles)) {
					childRolesList = childroles;
				}
			} catch (JCoException e) {
				throw new ConnectorException(e);
			}

	    	// Null, not an empty list, when the role has no children.
	    	return childRolesList;
	    }
	    
	    
	    
	    /**
	     * Gets the tCodes for a role.
	     * 
	     * @param destination
	     * @param roleName
	     * @return List<String>
	     * @throws ConnectorException
	     */
	    @ConnectorTracing
	    protected List<String> getTcodes(JCoDestination destination, String roleName) throws ConnectorException {
	    	List<String> tcodes = null;

	    	JCoFunction  getTcodes = getFunction(destination, "MENU_AGR_TREE_READ_HIERARCHY");
	    	getTcodes.getImportParameterList().setValue("ACTIVITY_GROUP", roleName);
	    	JCoParameterList childParams = getTcodes.getTableParameterList();
	    	// Inactive JCo table parameters are not transferred, so only TCODES comes back.
	    	if (childParams != null) {
	    		childParams.setActive("URLS", false);
	    		childParams.setActive("TEXTS", false);
	    		childParams.setActive("ADD_DETAILS", false);
	    		childParams.setActive("NODES", false);
	    	}
	    	executeFunction(destination, getTcodes);

	    	List<String> tcodeList = getColumnValues(getTcodes, "TCODES", "TCODE");
	    	if(!Util.isEmpty(tcodeList)){
	    		tcodes = tcodeList;
	    	}

	    	// Null, not an empty list, when the role has no tcodes.
	    	return tcodes;
	    }
	    
	    @ConnectorTracing
	    protected List<String> getTcodesFromTable(JCoDestination destination, String roleName) throws ConnectorException {
	    	List<String> tcodes = null;
	    	List<String> queryColumn = new ArrayList<String>();
	    	queryColumn.add("TCODE");
	    	List<String> queryCondn = new ArrayList<String>();
	    	queryCondn.add("AGR_NAME = '"+escapeLiteral(roleName)+"'");
			if(log.isDebugEnabled()) {
				log.debug("Executing RFC_READ_TABLE call to AGR_TCODES table");
			}
	    	List<String> roleTcodesList = querySAPTable(destination, "AGR_TCODES", queryCondn, queryColumn, "DATA", null);  
	    	if(!Util.isEmpty(roleTcodesList)) {
	    		tcodes = roleTcodesList;
	    	}
	    	
	    	// Null when AGR_TCODES has no row for the role.
	    	return tcodes;
	    }
	    
	    @ConnectorTracing
	    protected String getLanguage() {
	    	String lang = getStringAttribute("clientLanguage");
	        if (Util.isNullOrEmpty(lang)) {
	        	// Falls back to "EN" when clientLanguage is unset or empty.
	        	lang = "EN";
	        }
	        return lang;
	    }
	    
	    /*
	     * Doubles single quotes so the value stays inside an ABAP string literal.
	     */
	    private static String escapeLiteral(String value) {
	    	// Doubling quotes keeps the value inside the quoted literal, e.g. A'B becomes A''B.
	    	// Null passes through as null.
	    	return value == null ? null : value.replace("'", "''");
	    }
	    
}
