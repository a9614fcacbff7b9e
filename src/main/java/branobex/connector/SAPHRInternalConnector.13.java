package branobex.connector;

import connector.common.Util;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class SAPHRInternalConnector extends SAPInternalConnector
{

    protected class Employee
    {

        private String _employeeId;
        private String centralPersonID;
        private EmploymentStatus _status;
        private String _actionStartDate;
        private String _actionEndDate;
        private Date _date;
        private List<String> futureEmployeeIds;
        private boolean isTerminationOffset;

        public boolean isTerminationOffset()
        {
            return isTerminationOffset;
        }

        public void setTerminationOffset(boolean isTerminationOffset)
        {
            this.isTerminationOffset = isTerminationOffset;
        }

        public Employee(String employeeId, EmploymentStatus status, String actionStartDate, String actionEndDate, String stat2)
            throws ParseException
        {
            _employeeId = employeeId;
            _actionStartDate = actionStartDate;
            _actionEndDate = actionEndDate;
            // A null or empty stat2 keeps the passed status. A non-empty code that matches none of
            // the four below leaves _status null.
            if(Util.isNotNullOrEmpty(stat2))
            {
                // An active STAT2 code with a start date after the server date means a future hire
                if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.ACTIVE.toString(), stat2))
                {
                    // The start date is parsed only for an active code, so an unparsable date
                    // throws ParseException only then. _date stays null for every other code.
                    _date = _dateFormatter.parse(actionStartDate);
                    // after() is strict, so a start date equal to the server date stays ACTIVE. A
                    // null server date never yields FUTURE.
                    if(_serverDate != null && _date.after(_serverDate))
                        _status = EmploymentStatus.valueOf(EmploymentStatus.FUTURE.name());
                    else
                        _status = EmploymentStatus.valueOf(EmploymentStatus.ACTIVE.name());
                } else
                if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.WITHDRAWN.toString(), stat2))
                    _status = EmploymentStatus.valueOf(EmploymentStatus.WITHDRAWN.name());
                else
                if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.INACTIVE.toString(), stat2))
                    _status = EmploymentStatus.valueOf(EmploymentStatus.INACTIVE.name());
                else
                if(Util.nullSafeCaseInsensitiveEq(EmploymentStatus.RETIREE.toString(), stat2))
                    _status = EmploymentStatus.valueOf(EmploymentStatus.RETIREE.name());
            } else
            {
                _status = status;
            }
        }

        public String getCentralPersonID()
        {
            return centralPersonID;
        }

        public void setCentralPersonID(String _centralPersonID)
        {
            centralPersonID = _centralPersonID;
        }

        public List<String> getFutureEmployeeIds()
        {
            return futureEmployeeIds;
        }

        public void setFutureEmployeeIds(List<String> _futureEmployeeIds)
        {
            futureEmployeeIds = _futureEmployeeIds;
        }

        public String getEmployeeId()
        {
            return _employeeId;
        }

        public String getStatus()
        {
            // Gives the constant's name, e.g. "FUTURE", where toString() would give "3".
            return _status != null ? _status.name() : null;
        }

        public EmploymentStatus getStatusCode()
        {
            return _status;
        }

        public String getActionStartDate()
        {
            return _actionStartDate;
        }

        public String getActionEndDate()
        {
            return _actionEndDate;
        }

        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();
            result.append(getClass().getName());
            result.append(" Object ==> ");
            result.append(" Employee Id: ");
            result.append(_employeeId);
            // The status is printed only when both action dates are set.
            if(_status != null && _actionStartDate != null && _actionEndDate != null)
            {
                result.append(" Employment Status: ");
                result.append(_status.name());
                result.append(" Employment Status Code: ");
                // Appending the enum calls toString(), so this prints the STAT2 code, e.g. "3",
                // after the name above.
                result.append(_status);
            }
            if(_actionStartDate != null)
            {
                result.append(" Action start date: ");
                result.append(_actionStartDate);
            }
            if(_actionEndDate != null)
            {
                result.append(" Action end date: ");
                result.append(_actionEndDate);
            }
            if(centralPersonID != null)
            {
                result.append(" Central person Id: ");
                result.append(centralPersonID);
            }
            return result.toString();
        }

    }

    protected class SAPHRIterator extends SAPInternalConnector.SAPJCOIterator
    {

        Set<Object> _employeeIdList;
        List<String> _skippedEmployeeIds;
        List<String> _employeeIds;
        StringBuilder _aggregationErrorMessage;
        String _aggregationMode;
        List<String> activeCentralPersonIds;
        List<String> inActiveCentralPersonIds;
        List<String> futureCentralPersonIds;
        List<String> skippedCentralPersonIds;
    }

    // Employment states keyed by their SAP HR STAT2 code
    enum EmploymentStatus
    {

        ACTIVE("3"),
        INACTIVE("1"),
        WITHDRAWN("0"),
        RETIREE("2"),
        /**
         * FUTURE shares STAT2 code "3" with ACTIVE, so no code maps to it directly. The
         * constructor derives it from an active code plus a start date after the server date.
         */
        FUTURE("3");

        public String stat2Code;

        EmploymentStatus(String code)
        {
            stat2Code = code;
        }

        @Override
        public String toString()
        {
            // Returns the STAT2 code, not the name, so ACTIVE.toString() and FUTURE.toString() are
            // both "3". Use name() to tell the constants apart.
            return String.valueOf(stat2Code);
        }
    }

    enum ManagerRelationshipModel
    {

        SS,
        OOSP,
        CUSTOMRULE
    }


    private final DateFormat _dateFormatter;
    private Date _serverDate;

}
