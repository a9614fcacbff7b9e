package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.logging.Log;
import branobex.object.Attributes;
import branobex.object.Schema;

/**
 * SAP HR Direct connector plugin does the following
 * 1. pull the company data if disdabled company property is set to
 * false.
 * 
 * 2. pull the Organization data.
 * 
 * 3. pull the Personal Information.
 * 
 * 4. Fills rest of the table attribute.
 */

public class SAPHRInternalConnector extends SAPInternalConnector {

  private static Log log;

  private final DateFormat _dateFormatter;

  private final DateFormat _serverDateFormatter;

  public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER;

  private String _applicationName;

  // Server Date
  private Date _serverDate;

  // Map of table column name to its attribute name
  public HashMap<String, String> _tableColumnAttributeMap;

  // date passed to the GET_DATA BAPI during aggregation
  private String _dateForAggregationBapi;
  // Flag for disable company Data
  private boolean _isdisableCmpnyData;

  // BAPI functions
  public JCoFunction _get_data_function;
  public JCoFunction _get_perns_data_getlist_function;
  public JCoFunction _get_perns_data_getdetail_function;
  public JCoFunction _get_cmpny_detail;

  // default time interval used when reading personal data
  public Date _intervalLow;
  public Date _intervalHigh;

  enum EmploymentStatus {
    /**
     * ACTIVE and FUTURE share the code "3", so the code alone cannot tell them apart. The FUTURE
     * handling below compares employee.getStatus() against the string "FUTURE" instead.
     */
    ACTIVE("3"), INACTIVE("1"), WITHDRAWN("0"), RETIREE("2"), FUTURE("3");

    public String stat2Code;

    private EmploymentStatus(String stat2Code) {
      this.stat2Code = stat2Code;
    }

    @Override
    public String toString() {
      return String.valueOf(this.stat2Code);
    }
  }

  /**
   * Method to get company data
   * 
   * @param companyCode
   *          Company Code
   * @param attrs
   *          Attribute read
   * @param destination
   *          JCo destination
   */
  public void getCompanyData(String companyCode,
      Attributes<String, Object> attrs, JCoDestination destination) {
    try {
      StringBuilder logmsg =
          new StringBuilder("Building company Data for ").append(companyCode);
      logApplicationNameAndEmployeeId(companyCode, logmsg);

      // BUKRS is stored before the BAPI call, so the company code is kept even when the lookup
      // fails and the exception is only logged.
      attrs.put(_tableColumnAttributeMap.get("BUKRS"),
          companyCode);
      // Set the company code
      _get_cmpny_detail.getImportParameterList().setValue(
          "COMPANYCODEID", companyCode);

      executeAndComputeTime(destination, _get_cmpny_detail, true, null);
      JCoStructure companyTableStructure =
          getStructure(_get_cmpny_detail, "COMPANYCODE_DETAIL", false);

      // retrieve the company name as well
      if (companyTableStructure != null) {
        String companyName = companyTableStructure.getString("COMP_NAME");
        if (Util.isNotNullOrEmpty(companyName)) {
          attrs.put(_tableColumnAttributeMap
              .get("COMP_NAME"), companyName);
        }
        // clear the company structure
        companyTableStructure.clear();
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log
            .error("Getting exception while reading company data for companyCode "
                + companyCode + ". Exception: " + e.getMessage());
      }
    }

  }

  /**
   * Fills the attributes from the '#' separated record, using the given field
   * names for its values.
   * 
   * @param attrs
   *          object of attributes
   * @param latestRecord
   *          record to parse
   * @param fields
   *          field names of the record values
   * @param destination
   *          JCo destination
   */
  public void fillAttribute(Attributes<String, Object> attrs,
      String latestRecord, List<String> fields, JCoDestination destination) {

    // local variable declaration
    String[] recordsArray = null;

    try {
      if (log.isDebugEnabled()) {
        log.debug("Filling table attribute for application "
            + this._applicationName);
      }

      // latest record is not null then procced
      if (Util.isNotNullOrEmpty(latestRecord)) {
        recordsArray = latestRecord.split("#");

        int recordLength = recordsArray.length;
        String key, value;

        for (int i = 0; i < recordLength; i++) {
          // Value i is stored under field name i. If the record has more values than there are
          // names, the lookup throws. The loop then stops, but attributes already put are kept.
          key = fields.get(i);
          value = recordsArray[i];

          if (key.equals("GBDAT")) {
            // reformat the birth date to the server date format
            Date birthDate = null;
            // This runs before the empty check below, so an empty or unparsable birth date throws.
            // That stops processing of every later field in the record.
            birthDate = _dateFormatter.parse(value);
            value = _serverDateFormatter.format(birthDate);
          }
          if (Util.isNotNullOrEmpty(key) && Util.isNotNullOrEmpty(value)) {

            if (log.isDebugEnabled()) {
              log.debug("Key : " + key + " and Value : " + value);
            }
            // check for disable company data
            if (key.equals("BUKRS")
                && !this._isdisableCmpnyData) {
              getCompanyData(value, attrs, destination);
            } else if (key.equals("PERNR")) {
              // PERNR is stored under the attribute mapped to PERID, not under its own mapping.
              attrs.put(_tableColumnAttributeMap
                  .get("PERID"), value.trim());
            } else {
              attrs.put(_tableColumnAttributeMap.get(key), value.trim());
            }
          }
        }
      }
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Parsing the latest record : " + latestRecord
            + " cause exception :" + e.getMessage());
      }
    }
  }

  /**
   * This method compares the record dates and picks the record with the
   * earliest date
   * 
   * @param recordList
   *          record list
   * @return picked record
   */
  public String getLatestRecord(List<String> recordList) {
    String date = null;
    String latestRecord = null;
    String tempDate = null;

    try {
      if (log.isDebugEnabled()) {
        log.debug("Record list is " + recordList);
      }
      for (String record : recordList) {

        tempDate = getDateFromRecord(record);
        if (date == null) {
          date = tempDate;
          latestRecord = record;
        } else {
          Date currentDate = this._dateFormatter.parse(date);
          Date changedDate = this._dateFormatter.parse(tempDate);
          // Only a strictly earlier date replaces the current pick, so this keeps the earliest
          // record and the first of any ties. An empty list returns null. A date that fails to
          // parse ends the loop, and the record picked so far is returned.
          if (changedDate.compareTo(currentDate) < 0) {
            date = tempDate;
            latestRecord = record;
          }
        }
      }
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("Exception in getting latest record " + e.getMessage());
      }
    }
    return latestRecord;
  }

  /**
   * Method to get date from the supplied record
   * 
   * @param record
   *          Record name
   * @return date value from record
   */
  public String getDateFromRecord(String record) {
    // variable declaration
    String dateOfRecord = null;
    String[] recordArray = null;

    try {
      if (Util.isNotNullOrEmpty(record)) {
        recordArray = record.split("#");

        // date is the last element of the array.
        // so getting the size of the array and getting
        // the date.
        int size = recordArray.length;
        // The date is the last '#' field. String.split drops trailing empty fields, so "a#b#"
        // yields "b" rather than an empty date.
        dateOfRecord = recordArray[size - 1];
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Exception for finding date in record " + record + ". "
            + "Exception: " + e.getMessage());
      }
    }

    return dateOfRecord;
  }

  /**
   * This method reads the personal data of the employee into the attributes
   * 
   * @param destination
   *          JCo destination
   * @param schema
   *          Object of Schema
   * @param attrs
   *          Object of Attributes
   * @param employee
   *          employee to read
   * @param allow
   *          allowed errors
   */
  private void getPersonalInformation(JCoDestination destination, Schema schema,
      Attributes<String, Object> attrs, Employee employee, List<String> allow) {
    StringBuilder logmsg = new StringBuilder("Building Personal Information");

    String id = employee.getEmployeeId();
    logApplicationNameAndEmployeeId(id, logmsg);

    _get_perns_data_getlist_function.getImportParameterList().setValue(
        "EMPLOYEENUMBER", id);

    Date start = null;
    Date end = null;
    String validStart = null;
    String validEnd = null;
    JCoParameterFieldIterator it = null;

    /*
     * Read the validity period of the personal data from BAPI_PERSDATA_GETLIST
     */
    try {

      setIntervals(this._get_perns_data_getlist_function, employee);

      // Errors listed in allow are passed through to executeAndComputeTime, unlike the company and
      // GET_DATA calls, which pass null.
      executeAndComputeTime(destination,
          this._get_perns_data_getlist_function, false, allow);

      JCoTable getPersTable =
          getTable(this._get_perns_data_getlist_function,
              "PERSONALDATAKEY");

      try {

        if (!getPersTable.isEmpty()) {

          JCoRecordFieldIterator fields = getPersTable.getRecordFieldIterator();

          // Only the first row of PERSONALDATAKEY is read. If the table is empty, start and end
          // stay null and are passed to GETDETAIL as null.
          getPersTable.firstRow();
          if (fields != null) {

            while (fields.hasNextField()) {
              JCoRecordField field = fields.nextRecordField();
              if (Util.nullSafeCaseInsensitiveEq("VALIDBEGIN",
                  field.getName())) {
                validStart = Util.getString(field.getString());
              }
              if (Util.nullSafeCaseInsensitiveEq("VALIDEND",
                  field.getName())) {
                validEnd = Util.getString(field.getString());
              }

            }
          }

        }

        if (Util.isNotNullOrEmpty(validStart)) {
          start = _serverDateFormatter.parse(validStart);
        }
        if (Util.isNotNullOrEmpty(validEnd)) {
          end = _serverDateFormatter.parse(validEnd);
        }
      } catch (Exception e) {
        // This is caught by the outer catch, which only logs it. GETDETAIL still runs with
        // whichever of start and end parsed before the failure.
        throw new ConnectorException(
            "Exception in parsing validStart : "
                + validStart
                + " and validEnd : "
                + validEnd
                + " from table PERSONALDATAKEY for BAPI_PERSDATA_GETLIST "
                + e.getMessage(), e);
      }

      // This is skipped when reading or parsing throws, so the table keeps its rows until the next
      // clear.
      getPersTable.clear();
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Getting exception while reading personal data for employee "
            + employee + " from BAPI_PERSDATA_GETLIST"
            + ". Exception: " + e.getMessage(), e);
      }
    }

    /*
     * Call BAPI_PERSDATA_GETDETAIL to get personal data
     */

    _get_perns_data_getdetail_function.getImportParameterList().setValue(
        "EMPLOYEENUMBER", id);

    List attrNames = schema.getAttributeInternalOrNames();

    JCoParameterList personDataParameters =
        _get_perns_data_getdetail_function.getExportParameterList();

    if (personDataParameters != null) {
      it = personDataParameters.getParameterFieldIterator();
      if (it != null) {
        while (it.hasNextField()) {
          JCoParameterField field = it.nextParameterField();
          if (field != null) {
            String nameString = field.getName();
            // Export fields whose display name is not a schema attribute are deactivated before
            // execution, so they are not returned. Nothing here reactivates them on this shared
            // function object, so the setting carries over to later employees.
            if (!attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName(nameString))) {
              _get_perns_data_getdetail_function.getExportParameterList()
                  .setActive(nameString, false);
            }
          }
        }
      }
    }

    _get_perns_data_getdetail_function.getImportParameterList().setValue(
        "VALIDITYBEGIN", start);
    _get_perns_data_getdetail_function.getImportParameterList().setValue(
        "VALIDITYEND", end);

    try {
      executeAndComputeTime(destination,
          this._get_perns_data_getdetail_function, false, allow);

      // This is the same export list fetched before execution. If it was null, this throws inside
      // the try and the failure is only logged.
      it = personDataParameters.getParameterFieldIterator();

      if (it != null) {
        while (it.hasNextField()) {
          JCoParameterField field = it.nextParameterField();
          if (field != null) {
            String value = field.getString();
            // A date of all zeros is not copied into attrs. Every other value, including empty
            // strings, is.
            if (!Util.nullSafeEq(value, "0000-00-00")) {
              attrs.put(ATTRIBUTE_MAPPER.getDisplayName(field.getName()), value);
            }
          }
        }
      }
      // Clearing the export list afterwards prevents this employee's values from showing up for
      // the next employee if a later call returns nothing.
      personDataParameters.clear();
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Getting exception while reading personal data for employee "
            + employee + " from BAPI_PERSDATA_GETDETAIL. Exception: "
            + e.getMessage(), e);
      }
    }

  }

  /**
   * This method builds the Organization Data
   * 
   * @param destination
   *          JCo destination
   * @param attrs
   *          Object of Attributes
   * @param employee
   *          employee to read
   * @return boolean true if org data is there else return false
   * @throws ConnectorException
   */
  private boolean getOrgData_InternalData(JCoDestination destination,
      Attributes<String, Object> attrs, Employee employee)
      throws ConnectorException {

    // employee id
    String id = employee.getEmployeeId();
    this._get_data_function.getImportParameterList().setValue(
        "EMPLOYEE_ID", id);

    StringBuilder logmsg =
        new StringBuilder("Building organization data");

    logApplicationNameAndEmployeeId(id, logmsg);

    /*
     * Inactive, retired and withdrawn employees get their organization data
     * through a table read; the others through the GET_DATA BAPI, dated with
     * the action start date when the status is FUTURE.
     */
    EmploymentStatus empstatus = employee.getStatusCode();

    // This branch always returns true. The lookup date is the server date formatted with
    // _dateFormatter, not the server format.
    if (Util.nullSafeEq(empstatus, EmploymentStatus.INACTIVE)
        || (Util.nullSafeEq(empstatus, EmploymentStatus.RETIREE))
        || (Util.nullSafeEq(empstatus, EmploymentStatus.WITHDRAWN))) {

      StringBuilder logmssg = new StringBuilder("Building organization data with table read");

      logApplicationNameAndEmployeeId(id, logmssg);
      String todayDate = _dateFormatter.format(this._serverDate);
      getOrgUnitDetail(id, attrs, todayDate, destination);

    } else {

      if (Util.nullSafeEq(employee.getStatus(),
          "FUTURE")) {

        // FUTURE employees are read as of their action start date. Everyone else uses the shared
        // aggregation date.
        this._get_data_function.getImportParameterList().setValue(
            "DATE",
            employee.getActionStartDate());
        if (log.isDebugEnabled()) {
          log.debug("Date used for executing the BAPI "
              + this._get_data_function.getName() + " is: "
              + employee.getActionStartDate() + employee.toString());
        }
      } else {
        this._get_data_function.getImportParameterList().setValue(
            "DATE", _dateForAggregationBapi);
        if (log.isDebugEnabled()) {
          log.debug("Date used for executing the BAPI "
              + this._get_data_function.getName() + " is: "
              + _dateForAggregationBapi + employee.toString());
        }
      }

      /*
       * Tables that are not read are set as inactive
       */
      JCoParameterList exportParameters =
          this._get_data_function.getTableParameterList();

      if (exportParameters != null) {
        // These tables are deactivated before execution so GET_DATA does not return them. Only
        // ORG_ASSIGNMENT is read afterwards.
        exportParameters.setActive("PERSONAL_DATA", false);
        exportParameters.setActive("INTERNAL_CONTROL", false);
        exportParameters.setActive("COMMUNICATION", false);
        exportParameters.setActive("ARCHIVELINK", false);
      }

      exportParameters.clear();

      try {
        /*
         * Execute the GET_DATA BAPI function
         */
        executeAndComputeTime(destination, this._get_data_function, true, null);

        JCoStructure returnStructure =
            getStructure(this._get_data_function, "RETURN", false);

        String returnType =
            returnStructure.getString("TYPE");
        // Only an informational return with code PG251 or PG252 skips the employee. Every other
        // return type or code continues to the ORG_ASSIGNMENT read.
        if (returnType.compareTo("I") == 0) {
          String code = returnStructure.getString("CODE");
          if (Util.nullSafeEq(code, "PG251")
              || Util.nullSafeEq(code, "PG252")) {
            // log message
            StringBuilder msg =
                new StringBuilder("No organization data set so employee is skipped");

            logApplicationNameAndEmployeeId(id, msg);
            return false;
          }
        }
        // This is skipped on the early return above, so the RETURN structure keeps that message
        // until the next execution.
        returnStructure.clear();
      } catch (JCoException e) {
        if (log.isDebugEnabled()) {
          log.debug("Error Executing[" + this._get_data_function.getName()
              + "] for application: " + this._applicationName + " Exception: "
              + e + employee.toString());
        }
        // Only JCoException is converted to ConnectorException here. Other runtime exceptions from
        // this block propagate unchanged.
        throw new ConnectorException(("Error Executing["
            + this._get_data_function.getName() + "] for application: "
            + this._applicationName + " Exception: " + e.getMessage()));
      }


      StringBuilder logmssg = new StringBuilder("Building organization data with ORG_ASSIGNMENT");

      logApplicationNameAndEmployeeId(id, logmssg);
      JCoTable orgTable =
          getTable(this._get_data_function, "ORG_ASSIGNMENT");

      if (!orgTable.isEmpty()) {
        // building hashmap of org table
        Attributes orgAttrs = buildAttributesFromTable(orgTable);

        // call to get the Company Data
        if (!Util.isEmpty(orgAttrs)) {
          if (orgAttrs.get(_tableColumnAttributeMap
              .get("BUKRS")) != null
              && !this._isdisableCmpnyData) {

            // Company data is written into orgAttrs before the merge, so BUKRS and COMP_NAME reach
            // attrs together with the org fields.
            getCompanyData(orgAttrs.get(
                _tableColumnAttributeMap.get("BUKRS"))
                .toString(), orgAttrs, destination);

          }
          // Org values overwrite any existing attrs entries under the same key.
          attrs.putAll(orgAttrs);
        }
      }
      orgTable.clear();
    }
    return true;
  }

  /**
   * This method sets the time interval import parameters of the given function
   * for this employee
   */
  private void setIntervals(JCoFunction function, Employee employee)
      throws ConnectorException {

    // These are typed Object because the defaults are Date values while the action dates replacing
    // them are strings.
    Object intervalLow = this._intervalLow;
    Object intervalHigh = this._intervalHigh;
    // Action dates replace the default interval only when the status is FUTURE and both dates are
    // non-empty. A FUTURE employee with one date missing uses the defaults for both.
    if (Util.nullSafeEq(employee.getStatus(),
        "FUTURE")
        && Util.isNotNullOrEmpty(employee.getActionStartDate())
        && Util.isNotNullOrEmpty(employee.getActionEndDate())) {
      intervalLow = employee.getActionStartDate();
      intervalHigh = employee.getActionEndDate();
    }

    function.getImportParameterList().setValue("TIMEINTERVALHIGH",
        intervalHigh);
    function.getImportParameterList().setValue("TIMEINTERVALLOW",
        intervalLow);
    if (log.isDebugEnabled()) {
      log.debug("Executing BAPI " + function.getName() + " with interval:"
          + intervalLow + " - " + intervalHigh + employee.toString());
    }
  }
}
