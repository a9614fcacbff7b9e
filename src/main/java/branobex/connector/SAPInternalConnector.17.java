package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import connector.common.logging.Untraced;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import branobex.object.Attributes;
import branobex.tools.GeneralException;

/**
 * Runs SAP RFC calls through JCo to read tables, the server date and time and profile lists, and
 * builds the client connection properties.
 */
public class SAPInternalConnector extends AbstractConnector {
  private static Log log;

  public boolean _isAuthReq;

  public String _authUser;

  public String _authPasswd;

  public String _aggrDate;

  public String _aggrTime;

  private String serverDateTS;

  private DateFormat serverDateFormatter;

  private DateFormat serverTimeFormatter;

  private DateFormat dateFormatterTS;

  /**
   * Reads tableName through RFC_READ_TABLE, taking each result row from the WA field of the DATA
   * table.
   */
  public List<String> querySAPTableUsingConditionList(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String delimiter) throws ConnectorException {

    JCoFunction getDetail = getFunction(destination, "RFC_READ_TABLE");

    JCoParameterList param_list = null;

    List<String> result = null;
    try {
      param_list = getDetail.getImportParameterList();

      param_list.setValue("QUERY_TABLE", tableName);
    
    if(Util.isNotNullOrEmpty(delimiter))
    {
      param_list.setValue("DELIMITER", delimiter);
    }
    
      // Conditions go in as separate OPTIONS rows with nothing added, so a caller needing several
      // must write its own AND or OR into the text.
      if (!Util.isEmpty(conditions)) {
        JCoTable options = getTable(getDetail, "OPTIONS");
        for (int i = 0; i < conditions.size(); i++) {
          String query = conditions.get(i);
          options.appendRow();
          options.setValue("TEXT", query);
        }
      }
      if (!Util.isEmpty(fields)) {
        JCoTable tbl = getTable(getDetail, "FIELDS");
        for (String field : fields) {
          tbl.appendRow();
          tbl.setValue("FIELDNAME", field);
        }
      }
      executeFunction(destination, getDetail);
      
      List<String> columnValues = getColumnValues(getDetail, "DATA", "WA");
      
      // No rows gives null rather than an empty list, so callers must check for null.
      result = !Util.isEmpty(columnValues) ? columnValues : null;
    } catch (Exception e) {
      throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
    }

    return result;
  }

  /**
   * Same as querySAPTableUsingConditionList, except that conditions are AND-joined and rows come
   * from the table named by resultName.
   */
  public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String resultName, String delimiter) throws ConnectorException {

    JCoFunction getDetail = getFunction(destination, "RFC_READ_TABLE");

    JCoParameterList param_list = null;

    List<String> result = null;
    try {
      param_list = getDetail.getImportParameterList();

      param_list.setValue("QUERY_TABLE", tableName);
      
      if(Util.isNotNullOrEmpty(delimiter))
      {
        param_list.setValue("DELIMITER", delimiter);
      }

      if (!Util.isEmpty(conditions)) {
        JCoTable options = getTable(getDetail, "OPTIONS");
        for (int i = 0; i < conditions.size(); i++) {
          String query = conditions.get(i);
          options.appendRow();
          // every condition after the first is joined with AND
          String fqQuery = null;
          if (i > 0) {
            fqQuery = " AND " + query;
          } else {
            fqQuery = query;
          }
          options.setValue("TEXT", fqQuery);
        }
      }
      if (!Util.isEmpty(fields)) {
        JCoTable tbl = getTable(getDetail, "FIELDS");
        for (String field : fields) {
          tbl.appendRow();
          tbl.setValue("FIELDNAME", field);
        }
      }
      executeFunction(destination, getDetail);

      List<String> columnValues = getColumnValues(getDetail, resultName, "WA");
      result = !Util.isEmpty(columnValues) ? columnValues : null;
    } catch (Exception e) {
      throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
    }

    return result;
  }
  
  /**
   * Unlike the six-argument form, no delimiter is set, and failures while setting QUERY_TABLE
   * happen before the try, so their message carries no table name.
   */
  public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String resultName) throws ConnectorException {

    JCoFunction getDetail = getFunction(destination, "RFC_READ_TABLE");

    JCoParameterList param_list = null;

    param_list = getDetail.getImportParameterList();

    param_list.setValue("QUERY_TABLE", tableName);
    List<String> result = null;
    try {
      if (!Util.isEmpty(conditions)) {
        JCoTable options = getTable(getDetail, "OPTIONS");
        for (int i = 0; i < conditions.size(); i++) {
          String query = conditions.get(i);
          options.appendRow();
          // every condition after the first is joined with AND
          String fqQuery = null;
          if (i > 0) {
            fqQuery = " AND " + query;
          } else {
            fqQuery = query;
          }
          options.setValue("TEXT", fqQuery);
        }
      }
      if (!Util.isEmpty(fields)) {
        JCoTable tbl = getTable(getDetail, "FIELDS");
        for (String field : fields) {
          tbl.appendRow();
          tbl.setValue("FIELDNAME", field);
        }
      }
      executeFunction(destination, getDetail);

      List<String> columnValues = getColumnValues(getDetail, resultName, "WA");
      result = !Util.isEmpty(columnValues) ? columnValues : null;
    } catch (Exception e) {
      throw new ConnectorException(e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
    }

    return result;
  }
  
  public List<String> getSAPTableEntries(JCoDestination destination, String tableName, String resultKey) throws ConnectorException {

    JCoFunction getTableEntries = getFunction(destination, "RFC_GET_TABLE_ENTRIES");

    JCoParameterList param_list = getTableEntries.getImportParameterList();

    param_list.setValue("TABLE_NAME", tableName);

    executeFunction(destination, getTableEntries);

    List<String> vals = getColumnValues(getTableEntries, resultKey, "WA");
    
    // Same rule as the table queries: null, not an empty list, when nothing comes back.
    return !Util.isEmpty(vals) ? vals : null;

  }

  /**
   * Reads the server's date and time so that _aggrDate and _aggrTime reflect SAP time, not local
   * time.
   */
  public void getServerDateTime(JCoDestination destination) throws ConnectorException {

    JCoFunction getDetail = getFunction(destination, "MSS_GET_SY_DATE_TIME");

    // If the function is not found, the date and time fields keep their previous values.
    if (getDetail != null) {
      executeFunction(destination, getDetail);
      serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
      Object date = getDetail.getExportParameterList().getValue("SAPDATE");
      // Formatted as yyyy-MM-dd, always ten characters.
      _aggrDate = serverDateFormatter.format((Date) date);
      serverDateTS = dateFormatterTS.format((Date) date);
      if (log.isDebugEnabled()) {
        log.debug("Server's aggregation Date is " + _aggrDate);
      }

      Object time = getDetail.getExportParameterList().getValue("SAPTIME");
      serverTimeFormatter = new SimpleDateFormat("HH:mm:ss");
      // DateFormat.format(Object) accepts a Date or a Number; the result has the form 14:05:09.
      _aggrTime = serverTimeFormatter.format(time);
      if (log.isDebugEnabled()) {
        log.debug("Server's aggregation time is " + _aggrTime);
      }
    }
  }
  
  private Set<String> getCUARoleIds( JCoDestination destination) throws ConnectorException
  {
     List<String> conditions = new ArrayList<String>();
     Set<String> ids = new HashSet<String>();
     List<String> fields = new ArrayList<String>();
     fields.add("SUBSYSTEM");
     fields.add("AGR_NAME"); 
     fields.add("COL_AGR");
     // The Java literal is one backslash, so each returned row is SUBSYSTEM\AGR_NAME\COL_AGR as a
     // single string, and the set drops duplicate rows.
     String delimiter = "\\";
     
     if (log.isDebugEnabled()) {
        log.debug("Executing RFC_READ_TABLE call to USRSYSACT table");
     }
     // An empty condition list adds no OPTIONS rows, so the whole table is read.
     List<String> result = querySAPTable(destination, "USRSYSACT", conditions, fields, "DATA", delimiter);
     if(!Util.isEmpty(result)){
        ids.addAll(result);
     }
     
     return ids;
  }
  
  private Set<String> getCUAProfileIds( JCoDestination destination) throws ConnectorException
  {
     List<String> conditions = new ArrayList<String>();
     Set<String> ids = new HashSet<String>();
     
     // The OR stays inside one condition because querySAPTable puts AND in front of every
     // condition after the first.
     conditions.add("TYP = 'S' OR TYP = 'C'");
     
     List<String> fields = new ArrayList<String>();
     fields.add("SUBSYSTEM");
     fields.add("PROFN");
     fields.add("TYP");
     String delimiter = "\\";
     
     if (log.isDebugEnabled()) {
        log.debug("Executing RFC_READ_TABLE call to USRSYSACT table");
     }
     List<String> result = querySAPTable(destination, "USRSYSPRF", conditions, fields, "DATA", delimiter);
     if(!Util.isEmpty(result)){
        ids.addAll(result);
     }
     
     return ids;
  }
  
  /**
   * Lists active single or composite profile names through the BAPI_HELPVALUES_GET search help.
   */
  private List<String> getProfileIds(JCoDestination destination,
                                   boolean isSingleProfile) throws ConnectorException
  {
    List<String> profileIdList = new ArrayList<String>();
    if (log.isDebugEnabled())
      log.debug("Getting list of IDs of profile object, isSingleProfile = " + isSingleProfile); 
    JCoFunction functionHelpValuesGet = getFunction(destination, "BAPI_HELPVALUES_GET");

    functionHelpValuesGet.getImportParameterList().setValue("OBJTYPE","USER");
    functionHelpValuesGet.getImportParameterList().setValue("METHOD","GETDETAIL");
    functionHelpValuesGet.getImportParameterList().setValue("PARAMETER","PROFILES");
    JCoStructure returnStructure = getImportStructure(functionHelpValuesGet, "EXPLICIT_SHLP", false);
    // The search help name and the TYP filter below must agree: S for single, C for composite.
    if (isSingleProfile)
      returnStructure.setValue("SHLPNAME", "PROFILES_SINGLE_ACTIVE");
    else
      returnStructure.setValue("SHLPNAME", "PROFILES_COMPOSITE_ACTIVE");
    returnStructure.setValue("SHLPTYPE","SH");
 
    JCoTable options = getTable(functionHelpValuesGet, "SELECTION_FOR_HELPVALUES");

    options.appendRow();
    options.setValue("SELECT_FLD", "TYP");
    options.setValue("SIGN", "I");
    options.setValue("OPTION", "EQ");
    if (isSingleProfile)
      options.setValue("LOW", "S");
    else
      options.setValue("LOW", "C");
 
    executeFunction(destination, functionHelpValuesGet);
    JCoTable table = getTable(functionHelpValuesGet, "HELPVALUES");
    int tableSize = table.getNumRows();
    if (log.isDebugEnabled())
      log.debug("BAPI executed, now extracing ID of profiles, List size is : " + tableSize); 

    for (int i = 0; i < tableSize; i++) {
       table.setRow(i);
       String id = table.getString("HELPVALUES");
       if (Util.isNotNullOrEmpty(id)) {
          if (log.isDebugEnabled())
             log.debug("Fetching Profile : " + id);
          // the profile name is the first space-separated token
          String ids[] = id.split(" ");
          // A value of only spaces splits into an empty array, since trailing empty strings are
          // dropped, so such rows are skipped.
          if (Util.isEmpty(ids))
            continue;
          String profile = ids[0];
          if (log.isDebugEnabled())
            log.debug("Profile name extracted : " + profile);
          // Only single profiles are tagged, so a row "PROF1 text" gives "SINGLE#PROF1" while a
          // composite profile keeps the bare name.
          if(isSingleProfile)
            profile = "SINGLE#" + profile;
          
          profileIdList.add(profile);
       }
    }
    return profileIdList;
  }

  /**
   * Builds the JCo client properties from the application attributes; null attrs gives an empty
   * Properties.
   */
  private Properties getProperties(Attributes<String, Object> attrs) throws ConnectorException {
    Properties props = new Properties();

    if (attrs != null) {
      String host = null;
      
      boolean isLoadBalancerModeON = attrs.getBoolean("loadBalancerMode");
      if( log.isDebugEnabled() ) {
        log.debug("isLoadBalancerModeON : " + isLoadBalancerModeON);
      }
      // In load balancer mode host is not required and no application server host is set here.
      if(!isLoadBalancerModeON) {
        host = getRequiredStringAttributeFromAttrs("host", attrs);
        props.setProperty("jco.client.ashost", host);
      }
      
      // When an X.509 certificate attribute is set, no user or password property is written here
      // at all.
      String x509cert = getStringAttributeFromAttrs("jco.client.x509cert", attrs);
      if( Util.isNullOrEmpty(x509cert) ) {
        // Credentials held on this object win over the configured ones, but only when the flag is
        // on and both user and password are non-empty.
        if (_isAuthReq && Util.isNotNullOrEmpty(_authUser) && Util.isNotNullOrEmpty(_authPasswd)) {
          props.setProperty("jco.client.user", _authUser);
          props.setProperty("jco.client.passwd", _authPasswd);
        } else {
          String user = getStringAttributeFromAttrs("user", attrs);
          props.setProperty("jco.client.user", user);
          // User may be empty here, but the password is required and is decrypted before use; a
          // decrypt failure is rethrown as a ConnectorException.
          String password = getRequiredStringAttributeFromAttrs("password", attrs);
          String decryptedPassword = "";
          try {
            decryptedPassword = getDecryptedAttributeValue(password);
          } catch (GeneralException e) {
            throw new ConnectorException(e);
          }
          props.setProperty("jco.client.passwd", decryptedPassword);
        }
      }
      
      boolean isTraceOn = attrs.getBoolean("trace");
      if (isTraceOn) {
        props.setProperty("jco.client.trace", "1");
      } else {
        props.setProperty("jco.client.trace", "0");
      }
      // clientNumber and systemID are required, so a missing one throws instead of returning
      // partial properties.
      String clientNumber = getRequiredStringAttributeFromAttrs("clientNumber", attrs);
      props.setProperty("jco.client.client", clientNumber);
      String systemNumber = getRequiredStringAttributeFromAttrs("systemID", attrs);
      props.setProperty("jco.client.sysnr", systemNumber);
      String lang = getStringAttributeFromAttrs("clientLanguage", attrs);
      if(Util.isNullOrEmpty(lang)) {
        lang = "EN";
      }
      props.setProperty("jco.client.lang", lang);
      String router = getStringAttributeFromAttrs("router", attrs);
      if(Util.isNotNullOrEmpty(router)) {
        props.setProperty("jco.client.saprouter", router);
      }
      
      // any non-empty "jco." attribute is passed straight through to JCo
      Iterator keys = attrs.keySet().iterator();
      // These jco. keys are copied last, so they overwrite any property set above; a
      // "jco.client.lang" attribute replaces the clientLanguage value or the EN default.
      while(keys.hasNext()) {
        String key = (String)keys.next();
        if(key.startsWith("jco.")) {
          String val = attrs.getString(key);
          if(Util.isNotNullOrEmpty(val)) {
            props.setProperty(key, val);
          }
        }
      }   
    }
    return props;
  }

  @Untraced
  public String getRequiredStringAttributeFromAttrs(String name, Attributes<String, Object> attrs) throws ConnectorException {
    
    String value = getStringAttributeFromAttrs(name, attrs);
    // An empty value counts as missing; the message names the attribute but never shows a value.
    if( Util.isNullOrEmpty(value) ) {
      throw new ConnectorException("Required String attribute : " + name + " value was null. It " +
          "must have a valid value.");
    }
    return value;
  }

  /**
   * Returns null for a missing or empty value and for null or empty attrs, never an empty string.
   */
  @Untraced
  public String getStringAttributeFromAttrs(String name, Attributes<String, Object> attrs) {
    String str = null;
    if (!Util.isEmpty(attrs)) {
      String val = attrs.getString(name);
      if (Util.isNotNullOrEmpty(val) && val.length() > 0)
        str = val;
    }
    return str;
  }
  
}
