package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;

public class SAPHRInternalConnector extends SAPInternalConnector {

  /**
   * Logger.
   */
  private static Log log;

  /**
   * Date formatter for the dates used in queries and employee records.
   */
  private final DateFormat _dateFormatter;


  /**
   * Formatter for the dates returned by the server.
   */
  private final DateFormat _serverDateFormatter;

  /**
   * Whether the native identity is the central person.
   */
  boolean isNativeIdentityCP;

  /**
   * Current date on the server.
   */
  private Date _serverDate;

  /**
   * Date to use for Future hiring (WHERE BEGDA <= _dateForRangeFutureHiring).
   */
  private String _dateForRangeFutureHiring;

  /**
   * Date to use for Termination (WHERE BEGDA >= _dateForRangeTermination).
   */
  private String _dateForRangeTermination;

  /**
   * Whether only the employee ids are being collected.
   */
  public boolean _isGetPartitionIds;

  /**
   * Read Table Bapi.
   */
  public JCoFunction _read_table;

  /**
   * An enumeration indicating the various status of an employee.
   * The enumeration contains an associated STAT2 Code.
   */
  enum EmploymentStatus {
    /**
     * ACTIVE and FUTURE share STAT2 code "3". The queries tell them apart only by whether BEGDA is
     * on or before the server date, or after it.
     */
    ACTIVE("3"), INACTIVE("1"), WITHDRAWN("0"), RETIREE("2"), FUTURE("3");

    public String stat2Code;

    private EmploymentStatus(String stat2code) {
      stat2Code = stat2code;
    }

    @Override
    public String toString() {
      // The STAT2 code, not the constant name, is what goes into query strings. For example,
      // INACTIVE renders as "1".
      return String.valueOf(stat2Code);
    }

  }

  /**
   * Iterator over a list of accounts returned from an SAP BAPI.
   */
  protected class SAPHRIterator extends SAPJCOIterator {

    /**
     * Ids already handled, shared across every status read by this iterator. Whichever status
     * reports an id first keeps it, so the order in which statuses are read matters.
     */
    List<String> _employeeIds;

    /**
     * Only an ACTIVE failure is thrown. A failure for any other status is only logged, so
     * aggregation goes on without those employees. The first of PERNR, BEGDA, ENDDA or STAT2 found
     * in the message selects the output-parameter error.
     */
    private void generateCustomException(EmploymentStatus status, Exception e) throws ConnectorException {
      String isOutputParamError = "";
      for (String op : Arrays.asList("PERNR", "BEGDA", "ENDDA", "STAT2")) {
        if (e.getMessage().contains(op)) {
          isOutputParamError = op;
          break;
        }
      }
      if (status.name().equalsIgnoreCase("ACTIVE")) {
        // A message about 'remote' calls is rethrown unwrapped, with no suggestion attached.
        if (e.getMessage().contains("cannot be used for 'remote' calls")) {
          throw new ConnectorException(e);
        } else if (Util.isNotNullOrEmpty(isOutputParamError)) {
          ConnectorException ce = new ConnectorException(e, "SP102625");
          ce.setPossibleSuggestion("aggregate_saphr_op_param_exception_suggestion");
          ce.setDetailedError(e.getMessage());
          throw ce;
        } else {
          log.error("Aggregation failed for status:" + status.name()
                    + " with following exception " + e);
          ConnectorException ce = new ConnectorException(e, "SP102626");
          ce.setPossibleSuggestion("aggregate_saphr_op_param_exception_suggestion");
          ce.setDetailedError("aggregate_saphr_filterbapi_activefetchfail_exception_error",
                              status.name(), e.getMessage());
          throw ce;
        }
      } else {
        log.error("Aggregation failed for status:" + status.name()
                  + " with following exception " + e);

      }
    }

    /**
     * To read table rows based on employment status.
     *
     * @param pojcoTable  SAP Table
     * @param status employment status
     * @return List of employees read from the table, or null if there are none
     * @throws ConnectorException on error
     */
    public List<Object> readDataFromTable(JCoTable pojcoTable, EmploymentStatus status) throws ConnectorException {

      List employeeList = new ArrayList();
      if (pojcoTable != null && !pojcoTable.isEmpty()) {
        int nRowCount = pojcoTable.getNumRows();
        if (log.isDebugEnabled()) {
          log.debug("Number of  " + status.name() + " accounts fetched from BAPI :" + nRowCount);
        }
        for (int n = 0; n < nRowCount; n++) {
          pojcoTable.setRow(n);
          String pernum = pojcoTable.getString("PERNR");
          String strEventStartDate = pojcoTable.getString("BEGDA");
          String strEventEndDate = pojcoTable.getString("ENDDA");
          String stat2 = pojcoTable.getString("STAT2");
          String parsedStartDate = "", parsedEndDate = "";
          boolean isParseError = false;
          // A PERNR already recorded under an earlier status is skipped, not overwritten.
          if (!_employeeIds.contains(pernum)) {
            try {
              parsedStartDate = _dateFormatter.format(_serverDateFormatter.parse(strEventStartDate));
              parsedEndDate = _dateFormatter.format(_serverDateFormatter.parse(strEventEndDate));
            } catch (ParseException pe) {
              isParseError = true;
              if (log.isWarnEnabled()) {
                log.warn("The date returned from BAPI is in incorrect format " + pe);
              }
            }
            // If either date fails to parse, both raw server strings are kept rather than dropping
            // the row.
            if (isParseError) {
              employeeList.add(convertStringToEmployee(pernum, status, strEventStartDate, strEventEndDate, stat2));
            } else {
              employeeList.add(convertStringToEmployee(pernum, status, parsedStartDate, parsedEndDate, stat2));
            }
            _employeeIds.add(pernum);
          } else if (log.isWarnEnabled()) {
            log.warn("Skipping " + pernum + " for status " + status.name() + " as it is already processed.");
          }
        }
      }
      // The table is cleared even when it had no rows, so reusing it never carries rows into the
      // next read.
      if (pojcoTable != null) {
        pojcoTable.clear();
      }
      // Callers get null, never an empty list.
      return (!Util.isEmpty(employeeList)) ? employeeList : null;
    }

    public List<Object> querySAPTable(JCoDestination destination, String tableName, List<String> conditions,
                                      Collection<String> fields, String resultName, EmploymentStatus status,
                                      String delimeter)
      throws ConnectorException, ParseException {

      StopWatch timeWatch = null;
      // _read_table is reused between calls. A parameter that is not set here keeps its earlier
      // value. This holds for DELIMITER when none is given, and for OPTIONS and FIELDS when their
      // lists are empty.
      _read_table.getImportParameterList().setValue("QUERY_TABLE", tableName);
      if (Util.isNotNullOrEmpty(delimeter)) {
        _read_table.getImportParameterList().setValue("DELIMITER", delimeter);
      }
      if (!Util.isEmpty(conditions)) {
        JCoTable optionsTable = null;
        optionsTable = getTable(_read_table, "OPTIONS");
        optionsTable.clear();
        int conditionsCount = conditions.size();
        for (int i = 0; i < conditionsCount; i++) {
          StringBuilder fqQuery = new StringBuilder();
          String query = conditions.get(i);
          // Each condition takes its own OPTIONS row. Every row after the first starts with " AND
          // ", so the rows join into one WHERE clause. For example, conditions [a, b] give rows
          // "a" and " AND b".
          optionsTable.appendRow();
          if (i > 0) {
            fqQuery.append(" AND ");
            fqQuery.append(query);
          } else {
            fqQuery.append(query);
          }
          // The row is appended even when its text is empty, and then left blank.
          if (Util.isNotNullOrEmpty(fqQuery.toString())) {
            optionsTable.setValue("TEXT", fqQuery.toString());
          }
        }
      }
      if (!Util.isEmpty(fields)) {
        JCoTable workareaTable = getTable(_read_table, "FIELDS");
        workareaTable.clear();
        for (String field : fields) {
          workareaTable.appendRow();
          workareaTable.setValue("FIELDNAME", field);
        }
      }
      // The stopwatch exists only while debug logging is on.
      if (log.isDebugEnabled()) {
        timeWatch = new StopWatch();
        timeWatch.start();
      }
      executeFunction(destination, _read_table, null);
      if (log.isDebugEnabled()) {
        timeWatch.stop();
        log.debug("Time taken to execute BAPI " + _read_table.getName() + " is " + timeWatch.getTime()
                  + " MiliSeconds");
      }
      //Get the result table

      List results = getColumnValues(_read_table, resultName, "WA", status);
      return (!Util.isEmpty(results)) ? results : null;
    }

    /**
     * Returns the employees read from the rows of the result table.
     *
     * @param function       BAPI
     * @param tableKey       result set table handle
     * @param rowKey         field of a row holding the '#' separated employee record
     * @param status employment status
     * @return List of employees, or null if there are none
     * @throws ConnectorException     on error
     * @throws java.text.ParseException on error
     */
    public List<Object> getColumnValues(JCoFunction function, String tableKey, String rowKey, EmploymentStatus status)
      throws ConnectorException, ParseException {

      String startDate = null;
      String endDate = null;
      String stat2 = null;
      String employeeID = null;
      String[] employeeRecordArray = null;
      String employeeDetails = null;
      List columnValues = new ArrayList();
      JCoTable ags = getTable(function, tableKey);
      int nRowCount = ags.getNumRows();
      for (int i = 0; i < nRowCount; i++) {
        ags.setRow(i);
        employeeDetails = Util.getString(ags.getString(rowKey));
        if (Util.isNotNullOrEmpty(employeeDetails)) {
          // Fields are id#start#end[#stat2]. String.split drops trailing empty fields, so "123##"
          // yields only the id.
          employeeRecordArray = employeeDetails.split("#");
          startDate = null;
          endDate = null;
          stat2 = null;
          int empRecLength = employeeRecordArray.length;
          employeeID = employeeRecordArray[0];
          if (empRecLength > 1) {
            startDate = employeeRecordArray[1];
            endDate = employeeRecordArray[2];
          }
          // STAT2 is taken from the row only when no status was requested and exactly four fields
          // are present.
          if (status == null && empRecLength == 4) {
            stat2 = employeeRecordArray[3];
          }
          // For central-person identities, ids are neither deduplicated nor collected as partition
          // ids, and an Employee is always built.
          if (_employeeIds.contains(employeeID) && !isNativeIdentityCP) {
            continue;
          } else if (_isGetPartitionIds && !isNativeIdentityCP) {
            if (log.isTraceEnabled()) {
              log.trace(employeeID);
            }
            _employeeIds.add(employeeID);
            continue;
          }
          columnValues.add(convertStringToEmployee(employeeID, status, startDate, endDate, stat2));
          Date actStartDate = null;
          // Start dates here are parsed with _dateFormatter, not the server format. A
          // ParseException propagates to the caller. The id is recorded when there is no start
          // date, when the start is not after the server date, or when a status was given.
          if (Util.isNullOrEmpty(startDate)
              || (!(actStartDate = _dateFormatter.parse(startDate)).after(_serverDate))
              || status != null) {
            _employeeIds.add(employeeID);
          } else {
            // a future dated record without a status ends the read
            break;
          }
        }
      }
      // The rows are cleared so the next execution of the shared function starts empty.
      ags.clear();
      return (!Util.isEmpty(columnValues)) ? columnValues : null;
    }

    /**
     * A ParseException from the Employee constructor becomes a ConnectorException that carries the
     * id and status.
     */
    private Employee convertStringToEmployee(String employeeId, EmploymentStatus status, String actionStartDate,
                                             String actionEndDate, String stat2)
      throws ConnectorException {

      Employee employee = null;
      try {
        employee = new Employee(employeeId, status, actionStartDate, actionEndDate, stat2);
        if (log.isTraceEnabled()) {
          log.trace(employee.getEmployeeId());
        }
      } catch (ParseException e) {
        if (log.isErrorEnabled()) {
          log.error("Exception " + e.getMessage() + " for id " + employeeId
                    + " while creating Employee object of status " + status.name());
        }
        throw new ConnectorException("Exception " + e.getMessage() + " for id " + employeeId
                                     + " while creating Employee object of status " + status.name());
      }
      return employee;
    }

    /**
     * Adds the query options for the given employment status.
     *
     * @param options Options required for BAPI param.
     * @param status  Employment status.
     * @throws ConnectorException Connector Exception.
     */
    private void populateOptionMap(List<String> options, EmploymentStatus status) throws ConnectorException {

      try {
        String currentDate = _dateFormatter.format(_serverDate);
        // The STAT2 filter always comes first, followed by the date range for the status.
        options.add(createQueryString("STAT2 = '", status.toString().trim()));
        switch (status) {
        case ACTIVE:
          // Active means the record is valid on the server's current date.
          options.add(createQueryString("BEGDA <= '", currentDate));
          options.add(createQueryString("ENDDA >= '", currentDate));
          break;
        case INACTIVE:
        case RETIREE:
        case WITHDRAWN:
          // The termination date only narrows the lower BEGDA bound when it is set. The record
          // must still be valid today.
          if (Util.isNotNullOrEmpty(_dateForRangeTermination)) {
            options.add(createQueryString("BEGDA >= '", _dateForRangeTermination));
          }
          options.add(createQueryString("BEGDA <= '", currentDate));
          options.add(createQueryString("ENDDA >= '", currentDate));
          break;
        case FUTURE:
          // Future hires start strictly after today, up to the future-hiring date when one is set.
          options.add(createQueryString("BEGDA > '", currentDate));
          if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring)) {
            options.add(createQueryString("BEGDA <= '", _dateForRangeFutureHiring));
          }
          break;
        // Reached only if a constant has no case. The catch below wraps this exception like any
        // other.
        default:

          throw new ConnectorException("Invalid Employment Status " + status);
        }
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("Exception while generating option " + options, e);
        }
        throw new ConnectorException("Exception in the aggregation of " + status.name()
                                     + " employees " + e.getMessage());
      }
      if (log.isTraceEnabled()) {
        log.trace("Options specified for " + status.name() + " employees are ==> " + options);
      }

    }

    /**
     * Adds the query options for the given employment status.
     *
     * @param options Options required for BAPI param.
     * @param status  Employment status.
     * @throws ConnectorException Connector Exception.
     */
    private void populateOptionMapForCP(List<String> options, EmploymentStatus status) throws ConnectorException {

      try {
        String currentDate = _dateFormatter.format(_serverDate);
        // In central-person mode the termination and future-hiring bounds are not applied.
        switch (status) {
        case ACTIVE:
          options.add(createQueryString("STAT2 = '", status.toString().trim()));
          options.add(createQueryString("BEGDA <= '", currentDate));
          options.add(createQueryString("ENDDA >= '", currentDate));
          break;
        case INACTIVE:
        case RETIREE:
        case WITHDRAWN:
          // INACTIVE, RETIREE and WITHDRAWN all produce the same query, STAT2 IN ( '1' , '2' , '0'
          // ), so reading more than one of them returns the same rows.
          StringBuilder statusIn = new StringBuilder();
          statusIn.append("STAT2 IN ( '");
          statusIn.append(EmploymentStatus.INACTIVE.toString());
          statusIn.append("' , '");
          statusIn.append(EmploymentStatus.RETIREE.toString());
          statusIn.append("' , '");
          statusIn.append(EmploymentStatus.WITHDRAWN.toString());
          statusIn.append("' )");
          options.add(statusIn.toString());
          options.add(createQueryString("BEGDA <= '", currentDate));
          options.add(createQueryString("ENDDA >= '", currentDate));
          break;
        case FUTURE:
          options.add(createQueryString("STAT2 = '", status.toString().trim()));
          options.add(createQueryString("BEGDA > '", currentDate));
          break;
        default:
          throw new ConnectorException("Invalid Employment Status " + status);
        }
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("Exception while generating option " + e);
        }
        throw new ConnectorException("Exception in the aggregation of " + status.name()
                                     + " employees " + e.getMessage());
      }
      if (log.isTraceEnabled()) {
        log.trace("Options specified for " + status.name() + " employees are ==> " + options);
      }

    }

  }
}
