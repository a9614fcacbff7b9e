package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import connector.common.Util;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import branobex.connector.sap.saphr.service.ISAPHRExceptionHandlerService;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

public class SAPHRInternalConnector extends SAPInternalConnector {
    private static Log log;
    private final DateFormat _dateFormatter;
    boolean isNativeIdentityCP;
    public boolean getFutureHiresWithinTheOffset;
    protected JCoDestination _destination;
    private boolean _isPartitionAggregation;
    private boolean _isSingleGet;
    public String _futureOffset;
    private String _applicationName;
    private Date _serverDate;
    private String _dateForRangeFutureHiring;
    private String _clientNumber;
    public boolean _isGetPartitionIds;
    private ISAPHRExceptionHandlerService saphrExceptionHandlerService;

    enum EmploymentStatus {
        /**
         * ACTIVE and FUTURE carry the same STAT2 code "3", and toString prints only that code, so
         * both print the same.
         */
        ACTIVE("3"), INACTIVE("1"), WITHDRAWN("0"), RETIREE("2"), FUTURE("3");

        public String stat2Code;

        EmploymentStatus(String code) {
            this.stat2Code = code;
        }

        public String toString() {
            return String.valueOf(this.stat2Code);
        }
    }

    /**
     * Builds the account object for the given native identity.
     */
    private ResourceObject getObjectBasedOnNativeIdentity(String identity, Schema schema)
            throws ConnectorException, ParseException, ObjectNotFoundException, JCoException {
        ResourceObject object = null;
        List personId = new ArrayList();
        if (isNativeIdentityCP)
            personId = getPersonIdFromCP(identity, schema);
        else
            personId = getEmpObjFromPersonId(identity, schema);
        // This defaults to true, so outside delta and partition aggregation every matching
        // employee is built.
        boolean isEmpAggregate = true;
        if (Util.isEmpty(personId)) {
            if (log.isWarnEnabled())
                log.warn("Id : " + identity + " not found in getObject");
            // An unknown id fails only for a single get; during aggregation it is logged and null
            // is returned.
            if (_isSingleGet)
                throw new ObjectNotFoundException(identity);
        }
        if (!Util.isEmpty(personId)) {
            for (Object emp : personId) {
                Employee tempEmp = (Employee) emp;
                if (isNativeIdentityCP) {
                    tempEmp.setCentralPersonID(identity);
                }
                if (log.isTraceEnabled()) {
                    log.trace("Employee details " + tempEmp.toString());
                }
                // During delta aggregation a future employee is built only when
                // checkForOffsetExceptions accepts it. In partition aggregation the iterator's
                // offset check decides instead.
                if (_isDeltaAggregation && tempEmp.getStatusCode().equals(EmploymentStatus.FUTURE)) {
                    isEmpAggregate = false;
                    boolean isbCheckException = checkForOffsetExceptions(tempEmp);
                    if (isbCheckException)
                        isEmpAggregate = true;
                } else if (_isPartitionAggregation) {
                    SAPHRIterator hrObj = new SAPHRIterator(schema);
                    isEmpAggregate = hrObj.checkForOffset(tempEmp);
                }
                // Each pass overwrites object, so when several employees match, the last one built
                // is returned.
                if (isEmpAggregate) {
                    object = buildAccountObject(_destination, schema, tempEmp, new HashMap<String, Object>());
                    if (object == null) {
                        if (log.isWarnEnabled())
                            log.warn("Id : " + identity + " not found");
                        // A null build result throws only for a single get; otherwise the loop
                        // continues with the next employee.
                        if (_isSingleGet)
                            throw new ObjectNotFoundException(identity);
                    }
                }
            }
        }
        return object;
    }

    /**
     * Returns the Employee objects for the employee id.
     */
    private List<Object> getEmpObjFromPersonId(String identity, Schema schema)
            throws ConnectorException, ParseException, ObjectNotFoundException {
        List opt = new ArrayList();
        List fields = new ArrayList();
        SAPHRIterator hrObj = new SAPHRIterator(schema);
        String todayDate = _dateFormatter.format(_serverDate);
        // A null identity throws a NullPointerException here.
        String empid = identity.toString().trim();
        fields.add("PERNR");
        fields.add("BEGDA");
        fields.add("ENDDA");
        fields.add("STAT2");
        opt.add(createQueryString("PERNR = '", empid));
        // Only records whose validity range contains today's server date are read.
        opt.add(createQueryString("BEGDA <= '", todayDate));
        opt.add(createQueryString("ENDDA >= '", todayDate));
        List<Object> personIds = hrObj.querySAPTable(_destination, "PA0000", opt, fields, "DATA", null, "#");
        // If no record is valid today, this falls back to records starting after today, so a
        // future hire still resolves.
        if (Util.isEmpty(personIds)) {
            opt.clear();
            opt.add(createQueryString("PERNR = '", empid));
            opt.add(createQueryString("BEGDA > '", todayDate));
            personIds = hrObj.querySAPTable(_destination, "PA0000", opt, fields, "DATA", null, "#");
        }
        return personIds;
    }

    /**
     * Returns the Employee object for central person object id.
     */
    public List<Object> getPersonIdFromCP(String centralPersonId, Schema schema)
            throws ObjectNotFoundException, ConnectorException, ParseException, JCoException {
        List primaryEmpId = new ArrayList();
        List fields = new ArrayList();
        List personIds = new ArrayList();
        List options = new ArrayList();
        fields.add("OBJID");
        options.add("OTYPE = 'P'");
        options.add(" PLVAR = '01' ");
        options.add("SUBTY = 'A209'");
        // single quotes are doubled so the id cannot break out of the literal
        options.add("SOBID = '" + String.valueOf(centralPersonId).replace("'", "''") + "'");
        List resultDataList = null;
        resultDataList = querySAPTable(this._destination, "HRP1001", options, fields, "DATA");
        // A missing central person throws only for a single get; otherwise it is logged and the
        // loop below runs zero times.
        if (Util.isEmpty(resultDataList) && this._isSingleGet)
            throw new ObjectNotFoundException(centralPersonId);
        if (Util.isEmpty(resultDataList))
            log.warn("Object " + centralPersonId + " not found in SAP system.");
        for (Iterator iterator = resultDataList.iterator(); iterator.hasNext();) {
            String identity = (String) iterator.next();
            // Only the first record returned for each employee number is kept.
            personIds.add((Employee) getEmpObjFromPersonId(identity, schema).get(0));
        }
        // The returned list always holds exactly one element. That element is null when no
        // employees were found.
        Employee primaryEmployee = processEachCPInGetObjCall(personIds, schema);
        primaryEmpId.add(primaryEmployee);
        return primaryEmpId;
    }

    public String getEmpNumberFromEmpObj(List<Object> employeeNumbers) {
        String employeeNumber = null;
        // This returns null for an empty list; otherwise it returns the id of the first element
        // only.
        if (!Util.isEmpty(employeeNumbers)) {
            Employee employee = ((Employee) employeeNumbers.get(0));
            employeeNumber = employee.getEmployeeId();
        }
        return employeeNumber;
    }

    /**
     * 
     * @param empList
     *            of all employee objects to compare and set primary assignment
     * @return primary employment object
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    protected Employee processEachCPInGetObjCall(List<Employee> empList, Schema schema) throws ConnectorException {
        Employee primaryEmployment = null;
        SAPHRIterator hrObj = new SAPHRIterator(schema);
        if (!Util.isEmpty(empList)) {
            // A single assignment is primary without comparison; an empty list gives null.
            if (empList.size() == 1)
                primaryEmployment = empList.get(0);
            else
                primaryEmployment = hrObj.processMutipleAssignment(empList);
        }
        return primaryEmployment;
    }

    public boolean checkForOffsetExceptions(Employee emp) throws ConnectorException {
        boolean isEmpFutureHired = false;
        try {
            if (getFutureHiresWithinTheOffset) {
                if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring)) {
                    Date actionStartDate = _dateFormatter.parse(emp.getActionStartDate());
                    Date futureOffsetStartDate = _dateFormatter.parse(_dateForRangeFutureHiring);
                    // The action start date must lie between the server date and the range date,
                    // with both bounds inclusive; a start date equal to either bound is accepted.
                    boolean isActionSDLTEquals = (actionStartDate.before(futureOffsetStartDate)
                            || actionStartDate.equals(futureOffsetStartDate));
                    boolean isActionSDGTEquals = (actionStartDate.after(_serverDate)
                            || actionStartDate.equals(_serverDate));
                    if (isActionSDLTEquals && isActionSDGTEquals)
                        isEmpFutureHired = true;
                    else {
                        if (log.isErrorEnabled())
                            log.error("Skipped the employee id : " + emp.getEmployeeId()
                                    + " as based on 'Offset' employee is future hired and not in range");
                    }
                } else
                    isEmpFutureHired = true;
            } else if (log.isErrorEnabled())
                log.error("Skipped the employee id : " + emp.getEmployeeId()
                        + " as based on 'Offset' employee is future hired and not in range");
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception in check for offset " + e.getMessage() + " for id : " + emp.getEmployeeId());
            throw new ConnectorException(e);
        }
        return isEmpFutureHired;
    }

    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
            Map<String, Object> ops) throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug(
                    "Inside getIterator Partition method. SuggestedPartitionCount for application " + _applicationName
                            + " is: " + suggestedPartitionCount);
        Schema schema = getSchema(objectType);
        isNativeIdentityCP = isNativeIdentityCP(schema);
        // An unset future offset is stored as "-1" before any partitioning reads it.
        if (Util.isNullOrEmpty(_futureOffset)) {
            _futureOffset = "-1";
        }
        if (isNativeIdentityCP)
            return getIteratorPartitionsForCP(objectType, suggestedPartitionCount);
        List<Partition> partitions = new ArrayList<Partition>();
        SAPHRIterator iterator = new SAPHRIterator(schema);
        try {
            iterator._destination = connect();
            // Nothing in this method resets this flag after the ids are fetched.
            _isGetPartitionIds = true;
            iterator.getObjectIds();
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception while creating partitions for application " + _applicationName + ". Exception: "
                        + e);
            throw new ConnectorException(e);
        }
        if (log.isDebugEnabled())
            log.debug("Total number of employee ids are: " + iterator._employeeIds.size());
        if (!Util.isEmpty(iterator._employeeIds)) {
            double employeeidListSize = (double) iterator._employeeIds.size();
            // The per-partition size is rounded up, so there can be fewer partitions than
            // suggested. For example, 5 ids with 4 suggested gives ceil(1.25) = 2 per partition,
            // which makes slices of 2, 2 and 1, so only 3 partitions. A suggested count of 0
            // divides to Infinity, which casts to Integer.MAX_VALUE and yields a single partition.
            int maxCountPerPartition = (int) Math.ceil(employeeidListSize / (double) suggestedPartitionCount);
            if (log.isDebugEnabled())
                log.debug("Number of employee ids per partitioning is: " + maxCountPerPartition);
            int partitionNumber = 0;
            int startIndex = 0;
            List<List<String>> partitionList = new ArrayList<List<String>>();
            for (int partIndex = 0; partIndex < employeeidListSize; partIndex += maxCountPerPartition) {
                // These slices are views of the iterator's id list, so they are encoded before
                // iterator.close().
                partitionList.add(iterator._employeeIds.subList(partIndex,
                        (int) Math.min((double) (partIndex + maxCountPerPartition), employeeidListSize)));
            }
            for (List<String> employeePartition : partitionList) {
                Partition partition = new Partition();
                partition.setObjectType(objectType);
                partition.setSize(employeePartition.size());
                partition.setName(getPartitionName(objectType, partitionNumber, suggestedPartitionCount));
                Attributes attrs = new Attributes();
                attrs.put("startObject", startIndex);
                attrs.put("endObject", startIndex + employeePartition.size());
                String commaSeparatedIds = Util.listToCsv(employeePartition);
                // The value is plain Base64 of the comma-separated ids, encoded with the platform
                // default charset, and it is not compressed.
                String compressed = new String(Base64.getEncoder().encodeToString(commaSeparatedIds.getBytes()));
                attrs.put("EmployeesPartition", compressed);
                partition.setAttributes(attrs);
                partitions.add(partition);
                if (log.isDebugEnabled())
                    log.debug("Partition " + partitionNumber + " has size: " + employeePartition.size()
                            + ". Employee object List : " + employeePartition.toString());
                partitionNumber++;
            }
        }
        iterator.close();
        // When there are no ids, this returns null rather than an empty list.
        return partitions.size() > 0 ? partitions : null;
    }

    /**
     * Builds the iterator partitions when the native identity is the central person.
     * 
     * @param objectType
     * @param suggestedPartitionCount
     * @return the partitions, or null if there are none
     * @throws ConnectorException
     */
    protected List<Partition> getIteratorPartitionsForCP(String objectType, int suggestedPartitionCount)
            throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug(
                    "Inside getIterator Partition method. SuggestedPartitionCount for application " + _applicationName
                            + " is: " + suggestedPartitionCount);
        List<Partition> partitions = new ArrayList<Partition>();
        Schema schema = getSchema(objectType);
        SAPHRIterator iterator = new SAPHRIterator(schema);
        try {
            iterator._destination = connect();
            _isGetPartitionIds = true;
            iterator.getObjectIds();
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception while creating partitions for application " + _applicationName + ". Exception: "
                        + e);
            throw new ConnectorException(e);
        }
        if (log.isDebugEnabled())
            log.debug("Total number of employee ids are: " + iterator._employeeIds.size());
        if (!Util.isEmpty(iterator._employeeIdList)) {
            double employeeidListSize = (double) iterator._employeeIdList.size();
            int maxCountPerPartition = (int) Math.ceil(employeeidListSize / (double) suggestedPartitionCount);
            if (log.isDebugEnabled())
                log.debug("Number of employee ids per partitioning is: " + maxCountPerPartition);
            int partitionCount = 0;
            int startIndex = 0;
            List<List<String>> partitionList = new ArrayList<List<String>>();
            // The ids are copied into a list so they can be sliced by index. Slice order follows
            // the source collection's iteration order.
            List employeeList = new ArrayList(iterator._employeeIdList);
            for (int partIndex = 0; partIndex < employeeidListSize; partIndex += maxCountPerPartition) {
                partitionList.add(employeeList.subList(partIndex,
                        (int) Math.min((double) (partIndex + maxCountPerPartition), employeeidListSize)));
            }
            for (List<String> employeePartition : partitionList) {
                Partition partition = new Partition();
                partition.setObjectType(objectType);
                partition.setSize(employeePartition.size());
                partition.setName(getPartitionName(objectType, partitionCount, suggestedPartitionCount));
                Attributes attrs = new Attributes();
                attrs.put("startObject", startIndex);
                attrs.put("endObject", startIndex + employeePartition.size());
                String commaSeparatedIds = Util.listToCsv(employeePartition);
                String compressed = new String(Base64.getEncoder().encodeToString(commaSeparatedIds.getBytes()));
                attrs.put("EmployeesPartition", compressed);
                partition.setAttributes(attrs);
                partitions.add(partition);
                if (log.isDebugEnabled())
                    log.debug("Partition " + partitionCount + " has size: " + employeePartition.size()
                            + ". Employee object List : " + employeePartition.toString());
                partitionCount++;
            }
        }
        iterator.close();
        return partitions.size() > 0 ? partitions : null;
    }

    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        try {
            LoggerUtil.setApplication(this.getApplication().getName());
            LoggerUtil.setAppType(this.getApplication().getType());
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

            // The connection test runs without the separate authorization credentials.
            _isAuthReq = false;
            _authUser = null;
            _authPasswd = null;

            _clientNumber = getStringAttribute("clientNumber");
            // The client number must be exactly three characters.
            if (Util.isNullOrEmpty(_clientNumber) || (_clientNumber.length() != 3))
                throw new ConnectorException("test_connection_saphr_invalid_clientID_error");
            JCoDestination destination = connect();
            if (destination == null)
                throw new ConnectorException(new Message("error_message_sap_destination_get_failed"));

            /*
             * Fails if connection error or authentication failure
             */
            destination.ping();

            // Attributes are validated only after the ping succeeds.
            validateAttribute();
        } catch (JCoException e) {
            throw new ConnectionFailedException("Problem connecting to SAP.", e);
        } catch (Exception e) {
            this.saphrExceptionHandlerService.handleException(e, null,
                    ISAPHRExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION);
        }
    }
}
