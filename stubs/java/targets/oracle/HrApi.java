// Part of the Oracle stand-in (see OracleDriver and PlSql): the Oracle E-Business Suite procedures that the Oracle
// Apps HRMS connector calls in its PL/SQL blocks, carried out on the HR tables of stubs/db/oracle-hrms (schema
// APPS) with parameterised SQL. FND_GLOBAL.APPS_INITIALIZE sets the session's user, responsibility and
// application (new rows carry the user as CREATED_BY); FND_PROFILE.VALUE_SPECIFIC reads a profile option at the
// most specific level set for them. HR_EMPLOYEE_API.CREATE_EMPLOYEE hires a person (person row, person type
// usage, period of service and an assignment to the business group); HR_PERSON_API.UPDATE_PERSON,
// HR_ASSIGNMENT_API.UPDATE_EMP_ASG_CRITERIA and HR_PHONE_API.CREATE_OR_UPDATE_PHONE change them;
// HR_EX_EMPLOYEE_API.ACTUAL_TERMINATION_EMP, UPDATE_TERM_DETAILS_EMP and FINAL_PROCESS_EMP terminate a period of
// service. Date-tracked rows change as HR's date track does: CORRECTION changes the row in effect on the
// effective date; UPDATE and UPDATE_CHANGE_INSERT end that row the day before and add one from the effective
// date (UPDATE only where no later row exists). The object version number passed must be the record's, and
// goes up by one. A broken rule raises ORA-20001 with its reason.
package targets.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static targets.oracle.PlSql.day;
import static targets.oracle.PlSql.num;

/**
 * PROCEDURES maps each procedure name to its formal names and a method that runs against the
 * session's H2 connection. Unlike the real APIs, no procedure here writes any of the warning OUT
 * parameters, and errors carry plain text rather than HR message names.
 */
class HrApi {

    interface Body {
        void run(HrApi api, PlSql.Call c) throws SQLException;
    }

    /** A procedure: its formal parameters in order, and what it does. */
    static class Procedure {
        final List<String> formals;
        final Body body;

        Procedure(String formals, Body body) {
            this.formals = Arrays.asList(formals.trim().split("\\s+"));
            this.body = body;
        }
    }

    static final Map<String, Procedure> PROCEDURES = new HashMap<>();

    static {
        PROCEDURES.put("FND_GLOBAL.APPS_INITIALIZE", new Procedure("USER_ID RESP_ID RESP_APPL_ID", HrApi::appsInitialize));
        PROCEDURES.put("HR_EMPLOYEE_API.CREATE_EMPLOYEE", new Procedure("P_HIRE_DATE P_BUSINESS_GROUP_ID P_LAST_NAME"
                + " P_FIRST_NAME P_MIDDLE_NAMES P_SEX P_KNOWN_AS P_EMPLOYEE_NUMBER P_PERSON_ID P_ASSIGNMENT_ID"
                + " P_PER_OBJECT_VERSION_NUMBER P_ASG_OBJECT_VERSION_NUMBER P_PER_EFFECTIVE_START_DATE"
                + " P_PER_EFFECTIVE_END_DATE P_FULL_NAME P_PER_COMMENT_ID P_ASSIGNMENT_SEQUENCE P_ASSIGNMENT_NUMBER"
                + " P_NAME_COMBINATION_WARNING P_ASSIGN_PAYROLL_WARNING P_ORIG_HIRE_WARNING", HrApi::createEmployee));
        PROCEDURES.put("HR_PERSON_API.UPDATE_PERSON", new Procedure("P_EFFECTIVE_DATE P_DATETRACK_UPDATE_MODE P_PERSON_ID"
                + " P_OBJECT_VERSION_NUMBER P_EMPLOYEE_NUMBER P_EFFECTIVE_START_DATE P_EFFECTIVE_END_DATE P_FULL_NAME"
                + " P_COMMENT_ID P_NAME_COMBINATION_WARNING P_ASSIGN_PAYROLL_WARNING P_ORIG_HIRE_WARNING P_EMAIL_ADDRESS",
                HrApi::updatePerson));
        PROCEDURES.put("HR_PHONE_API.CREATE_OR_UPDATE_PHONE", new Procedure("P_DATE_FROM P_PHONE_TYPE P_PHONE_NUMBER"
                + " P_PARENT_ID P_PARENT_TABLE P_EFFECTIVE_DATE P_PHONE_ID P_OBJECT_VERSION_NUMBER", HrApi::createOrUpdatePhone));
        PROCEDURES.put("HR_ASSIGNMENT_API.UPDATE_EMP_ASG_CRITERIA", new Procedure("P_EFFECTIVE_DATE P_DATETRACK_UPDATE_MODE"
                + " P_ASSIGNMENT_ID P_JOB_ID P_PEOPLE_GROUP_ID P_OBJECT_VERSION_NUMBER P_SPECIAL_CEILING_STEP_ID P_GROUP_NAME"
                + " P_EFFECTIVE_START_DATE P_EFFECTIVE_END_DATE P_ORG_NOW_NO_MANAGER_WARNING P_OTHER_MANAGER_WARNING"
                + " P_SPP_DELETE_WARNING P_ENTRIES_CHANGED_WARNING P_TAX_DISTRICT_CHANGED_WARNING", HrApi::updateEmpAsgCriteria));
        PROCEDURES.put("HR_EX_EMPLOYEE_API.ACTUAL_TERMINATION_EMP", new Procedure("P_VALIDATE P_EFFECTIVE_DATE"
                + " P_PERIOD_OF_SERVICE_ID P_OBJECT_VERSION_NUMBER P_ACTUAL_TERMINATION_DATE P_LAST_STANDARD_PROCESS_DATE"
                + " P_PERSON_TYPE_ID P_ASSIGNMENT_STATUS_TYPE_ID P_LEAVING_REASON P_ATD_NEW P_LSPD_NEW P_SUPERVISOR_WARNING"
                + " P_EVENT_WARNING P_INTERVIEW_WARNING P_REVIEW_WARNING P_RECRUITER_WARNING P_ASG_FUTURE_CHANGES_WARNING"
                + " P_ENTRIES_CHANGED_WARNING P_PAY_PROPOSAL_WARNING P_DOD_WARNING P_ALU_CHANGE_WARNING",
                HrApi::actualTerminationEmp));
        PROCEDURES.put("HR_EX_EMPLOYEE_API.UPDATE_TERM_DETAILS_EMP", new Procedure("P_VALIDATE P_EFFECTIVE_DATE"
                + " P_PERIOD_OF_SERVICE_ID P_OBJECT_VERSION_NUMBER P_TERMINATION_ACCEPTED_PERSON P_ACCEPTED_TERMINATION_DATE"
                + " P_COMMENTS P_LEAVING_REASON P_NOTIFIED_TERMINATION_DATE P_PROJECTED_TERMINATION_DATE",
                HrApi::updateTermDetailsEmp));
        PROCEDURES.put("HR_EX_EMPLOYEE_API.FINAL_PROCESS_EMP", new Procedure("P_VALIDATE P_PERIOD_OF_SERVICE_ID"
                + " P_OBJECT_VERSION_NUMBER P_FINAL_PROCESS_DATE P_ORG_NOW_NO_MANAGER_WARNING P_ASG_FUTURE_CHANGES_WARNING"
                + " P_ENTRIES_CHANGED_WARNING", HrApi::finalProcessEmp));
    }

    static final LocalDate END_OF_TIME = LocalDate.of(4712, 12, 31);
    static final String OVN = "OBJECT_VERSION_NUMBER";

    final OracleDriver.Session session;
    final Connection c;

    HrApi(OracleDriver.Session session) {
        this.session = session;
        this.c = session.h2;
    }

    // ---- FND ----

    void appsInitialize(PlSql.Call call) throws SQLException {
        // The real FND_GLOBAL.APPS_INITIALIZE also takes optional security group and server
        // arguments. This stub has no formal for either, so only the user, responsibility and
        // application are set.
        session.appsUserId = required(num(call.in("USER_ID")), "USER_ID");
        session.appsRespId = required(num(call.in("RESP_ID")), "RESP_ID");
        session.appsRespApplId = required(num(call.in("RESP_APPL_ID")), "RESP_APPL_ID");
    }

    /** The option's value at the user's, the responsibility's, the application's or the site's level, the first set. */
    String profileValue(String option) throws SQLException {
        // The levels are taken from the session values set by APPS_INITIALIZE, not from parameters
        // as the real FND_PROFILE.VALUE_SPECIFIC takes them. Only site (10001), application
        // (10002), responsibility (10003) and user (10004) rows are consulted. The real package
        // also looks at the server and organisation levels, which this query never reads.
        Object v = value("SELECT v.PROFILE_OPTION_VALUE FROM APPS.FND_PROFILE_OPTION_VALUES v JOIN APPS.FND_PROFILE_OPTIONS o"
                + " ON o.PROFILE_OPTION_ID = v.PROFILE_OPTION_ID WHERE o.PROFILE_OPTION_NAME = ? AND (v.LEVEL_ID = 10001"
                + " OR v.LEVEL_ID = 10002 AND v.LEVEL_VALUE = ? OR v.LEVEL_ID = 10003 AND v.LEVEL_VALUE = ?"
                + " OR v.LEVEL_ID = 10004 AND v.LEVEL_VALUE = ?) ORDER BY v.LEVEL_ID DESC", option,
                session.appsRespApplId, session.appsRespId, session.appsUserId);
        return v == null ? null : v.toString();
    }

    // ---- people ----

    void createEmployee(PlSql.Call call) throws SQLException {
        LocalDate hire = required(day(call.in("P_HIRE_DATE")), "P_HIRE_DATE");
        Long group = num(call.in("P_BUSINESS_GROUP_ID"));
        String last = required(str(call.in("P_LAST_NAME")), "P_LAST_NAME"), first = str(call.in("P_FIRST_NAME")),
                middle = str(call.in("P_MIDDLE_NAMES"));
        if (group == null || count("SELECT COUNT(*) FROM APPS.HR_ALL_ORGANIZATION_UNITS WHERE ORGANIZATION_ID = ?"
                + " AND BUSINESS_GROUP_ID = ?", group, group) == 0)
            throw hr("business group " + group + " does not exist");
        Long type = num(value("SELECT PERSON_TYPE_ID FROM APPS.PER_PERSON_TYPES WHERE BUSINESS_GROUP_ID = ?"
                + " AND SYSTEM_PERSON_TYPE = 'EMP' AND DEFAULT_FLAG = 'Y'", group));
        Long status = num(value("SELECT MIN(ASSIGNMENT_STATUS_TYPE_ID) FROM APPS.PER_ASSIGNMENT_STATUS_TYPES"
                + " WHERE PER_SYSTEM_STATUS = 'ACTIVE_ASSIGN'"));
        if (type == null || status == null)
            throw hr("business group " + group + " has no default employee person type or active assignment status");
        String number = str(call.in("P_EMPLOYEE_NUMBER"));
        if (number == null)
            number = String.valueOf(value("SELECT COALESCE(MAX(CAST(EMPLOYEE_NUMBER AS BIGINT)), 0) + 1"
                    + " FROM APPS.PER_ALL_PEOPLE_F WHERE BUSINESS_GROUP_ID = ? AND REGEXP_LIKE(EMPLOYEE_NUMBER, '^[0-9]+$')",
                    group));
        else if (count("SELECT COUNT(*) FROM APPS.PER_ALL_PEOPLE_F WHERE BUSINESS_GROUP_ID = ? AND EMPLOYEE_NUMBER = ?",
                group, number) > 0)
            throw hr("employee number " + number + " is already in use");
        long person = nextId("PER_ALL_PEOPLE_F", "PERSON_ID"), period = nextId("PER_PERIODS_OF_SERVICE",
                "PERIOD_OF_SERVICE_ID"), assignment = nextId("PER_ALL_ASSIGNMENTS_F", "ASSIGNMENT_ID");
        String fullName = last + (first != null ? ", " + first : "") + (middle != null ? " " + middle : "");
        insert("PER_ALL_PEOPLE_F", row("PERSON_ID", person, "EFFECTIVE_START_DATE", hire, "EFFECTIVE_END_DATE", END_OF_TIME,
                "BUSINESS_GROUP_ID", group, "PERSON_TYPE_ID", type, "EMPLOYEE_NUMBER", number, "FULL_NAME", fullName,
                "FIRST_NAME", first, "LAST_NAME", last, "MIDDLE_NAMES", middle, "SEX", str(call.in("P_SEX")),
                "KNOWN_AS", str(call.in("P_KNOWN_AS")), "CURRENT_EMPLOYEE_FLAG", "Y", "CREATED_BY", session.appsUserId,
                OVN, 1));
        insert("PER_PERSON_TYPE_USAGES_F", row("PERSON_TYPE_USAGE_ID", nextId("PER_PERSON_TYPE_USAGES_F",
                "PERSON_TYPE_USAGE_ID"), "EFFECTIVE_START_DATE", hire, "EFFECTIVE_END_DATE", END_OF_TIME, "PERSON_ID",
                person, "PERSON_TYPE_ID", type));
        insert("PER_PERIODS_OF_SERVICE", row("PERIOD_OF_SERVICE_ID", period, "BUSINESS_GROUP_ID", group, "PERSON_ID",
                person, "DATE_START", hire, OVN, 1));
        // the first assignment is to the business group itself
        insert("PER_ALL_ASSIGNMENTS_F", row("ASSIGNMENT_ID", assignment, "EFFECTIVE_START_DATE", hire,
                "EFFECTIVE_END_DATE", END_OF_TIME, "PERSON_ID", person, "ASSIGNMENT_NUMBER", number, "BUSINESS_GROUP_ID",
                group, "ORGANIZATION_ID", group, "ASSIGNMENT_STATUS_TYPE_ID", status, "PRIMARY_FLAG", "Y",
                "ASSIGNMENT_TYPE", "E", "PERIOD_OF_SERVICE_ID", period, OVN, 1));
        call.out("P_EMPLOYEE_NUMBER", number);
        call.out("P_PERSON_ID", person);
        call.out("P_ASSIGNMENT_ID", assignment);
        call.out("P_PER_OBJECT_VERSION_NUMBER", 1L);
        call.out("P_ASG_OBJECT_VERSION_NUMBER", 1L);
        call.out("P_PER_EFFECTIVE_START_DATE", hire);
        call.out("P_PER_EFFECTIVE_END_DATE", END_OF_TIME);
        call.out("P_FULL_NAME", fullName);
        call.out("P_ASSIGNMENT_SEQUENCE", 1L);
        call.out("P_ASSIGNMENT_NUMBER", number);
    }

    void updatePerson(PlSql.Call call) throws SQLException {
        Map<String, Object> changes = new LinkedHashMap<>();
        // Of the many person attributes the real HR_PERSON_API.UPDATE_PERSON can change, only
        // P_EMAIL_ADDRESS and P_EMPLOYEE_NUMBER are applied here. The FULL_NAME passed back is the
        // stored one, not rebuilt.
        if (call.passed("P_EMAIL_ADDRESS"))
            changes.put("EMAIL_ADDRESS", str(call.in("P_EMAIL_ADDRESS")));
        if (call.passed("P_EMPLOYEE_NUMBER"))
            changes.put("EMPLOYEE_NUMBER", str(call.in("P_EMPLOYEE_NUMBER")));
        Map<String, Object> r = dateTrack("PER_ALL_PEOPLE_F", "PERSON_ID", required(num(call.in("P_PERSON_ID")), "P_PERSON_ID"),
                required(day(call.in("P_EFFECTIVE_DATE")), "P_EFFECTIVE_DATE"),
                required(str(call.in("P_DATETRACK_UPDATE_MODE")), "P_DATETRACK_UPDATE_MODE"), changes,
                required(num(call.in("P_OBJECT_VERSION_NUMBER")), "P_OBJECT_VERSION_NUMBER"));
        call.out("P_OBJECT_VERSION_NUMBER", r.get(OVN));
        call.out("P_EMPLOYEE_NUMBER", r.get("EMPLOYEE_NUMBER"));
        call.out("P_EFFECTIVE_START_DATE", day(r.get("EFFECTIVE_START_DATE")));
        call.out("P_EFFECTIVE_END_DATE", day(r.get("EFFECTIVE_END_DATE")));
        call.out("P_FULL_NAME", r.get("FULL_NAME"));
    }

    void createOrUpdatePhone(PlSql.Call call) throws SQLException {
        LocalDate from = required(day(call.in("P_DATE_FROM")), "P_DATE_FROM");
        String type = required(str(call.in("P_PHONE_TYPE")), "P_PHONE_TYPE"),
                number = required(str(call.in("P_PHONE_NUMBER")), "P_PHONE_NUMBER"),
                table = required(str(call.in("P_PARENT_TABLE")), "P_PARENT_TABLE");
        long parent = required(num(call.in("P_PARENT_ID")), "P_PARENT_ID");
        if (!table.equals("PER_ALL_PEOPLE_F")
                || count("SELECT COUNT(*) FROM APPS.PER_ALL_PEOPLE_F WHERE PERSON_ID = ?", parent) == 0)
            throw hr("there is no person " + parent + " in " + table);
        Long id = num(call.in("P_PHONE_ID"));
        long version = 1;
        LocalDate to = END_OF_TIME;
        if (id != null) {
            Map<String, Object> r = first("SELECT * FROM APPS.PER_PHONES WHERE PHONE_ID = ? AND PARENT_ID = ?"
                    + " AND PARENT_TABLE = ?", id, parent, table);
            if (r == null)
                throw hr("phone " + id + " of person " + parent + " does not exist");
            version = checkVersion(r, required(num(call.in("P_OBJECT_VERSION_NUMBER")), "P_OBJECT_VERSION_NUMBER")) + 1;
            if (r.get("DATE_TO") != null)
                to = day(r.get("DATE_TO"));
        }
        // one phone of a type at a time
        if (count("SELECT COUNT(*) FROM APPS.PER_PHONES WHERE PARENT_ID = ? AND PARENT_TABLE = ? AND PHONE_TYPE = ?"
                + " AND PHONE_ID <> ? AND DATE_FROM <= ? AND COALESCE(DATE_TO, ?) >= ?", parent, table, type,
                id == null ? -1 : id, to, END_OF_TIME, from) > 0)
            throw hr("person " + parent + " has a phone of type " + type + " in that period already");
        if (id == null) {
            id = nextId("PER_PHONES", "PHONE_ID");
            insert("PER_PHONES", row("PHONE_ID", id, "DATE_FROM", from, "PHONE_TYPE", type, "PHONE_NUMBER", number,
                    "PARENT_ID", parent, "PARENT_TABLE", table, OVN, 1));
        } else
            update("UPDATE APPS.PER_PHONES SET DATE_FROM = ?, PHONE_TYPE = ?, PHONE_NUMBER = ?, OBJECT_VERSION_NUMBER = ?"
                    + " WHERE PHONE_ID = ?", from, type, number, version, id);
        call.out("P_PHONE_ID", id);
        call.out("P_OBJECT_VERSION_NUMBER", version);
    }

    void updateEmpAsgCriteria(PlSql.Call call) throws SQLException {
        long assignment = required(num(call.in("P_ASSIGNMENT_ID")), "P_ASSIGNMENT_ID");
        LocalDate day = required(day(call.in("P_EFFECTIVE_DATE")), "P_EFFECTIVE_DATE");
        Map<String, Object> changes = new LinkedHashMap<>();
        if (call.passed("P_JOB_ID")) {
            Long job = num(call.in("P_JOB_ID"));
            Object group = rowOn("PER_ALL_ASSIGNMENTS_F", "ASSIGNMENT_ID", assignment, day).get("BUSINESS_GROUP_ID");
            if (job != null && count("SELECT COUNT(*) FROM APPS.PER_JOBS WHERE JOB_ID = ? AND BUSINESS_GROUP_ID = ?", job,
                    group) == 0)
                throw hr("job " + job + " does not exist in business group " + group);
            changes.put("JOB_ID", job);
        }
        Map<String, Object> r = dateTrack("PER_ALL_ASSIGNMENTS_F", "ASSIGNMENT_ID", assignment, day,
                required(str(call.in("P_DATETRACK_UPDATE_MODE")), "P_DATETRACK_UPDATE_MODE"), changes,
                required(num(call.in("P_OBJECT_VERSION_NUMBER")), "P_OBJECT_VERSION_NUMBER"));
        call.out("P_OBJECT_VERSION_NUMBER", r.get(OVN));
        call.out("P_EFFECTIVE_START_DATE", day(r.get("EFFECTIVE_START_DATE")));
        call.out("P_EFFECTIVE_END_DATE", day(r.get("EFFECTIVE_END_DATE")));
    }

    // ---- termination ----

    /** The period of service of the call, its object version number checked. */
    Map<String, Object> periodOfService(PlSql.Call call) throws SQLException {
        // The real HR APIs accept P_VALIDATE => TRUE, validate everything and then roll the work
        // back. This stub refuses the call outright instead.
        if (Boolean.TRUE.equals(call.in("P_VALIDATE")))
            throw new SQLFeatureNotSupportedException("P_VALIDATE => TRUE is not supported by the Oracle stand-in");
        long id = required(num(call.in("P_PERIOD_OF_SERVICE_ID")), "P_PERIOD_OF_SERVICE_ID");
        Map<String, Object> r = first("SELECT * FROM APPS.PER_PERIODS_OF_SERVICE WHERE PERIOD_OF_SERVICE_ID = ?", id);
        if (r == null)
            throw hr("period of service " + id + " does not exist");
        checkVersion(r, required(num(call.in("P_OBJECT_VERSION_NUMBER")), "P_OBJECT_VERSION_NUMBER"));
        return r;
    }

    /** Sets the columns of the period of service and raises its object version number, returned. */
    long setPeriodOfService(Map<String, Object> period, Map<String, Object> columns) throws SQLException {
        long version = num(period.get(OVN)) + 1;
        StringBuilder sql = new StringBuilder("UPDATE APPS.PER_PERIODS_OF_SERVICE SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> col : columns.entrySet()) {
            sql.append(col.getKey()).append(" = ?, ");
            args.add(col.getValue());
        }
        sql.append("OBJECT_VERSION_NUMBER = ? WHERE PERIOD_OF_SERVICE_ID = ?");
        args.add(version);
        args.add(period.get("PERIOD_OF_SERVICE_ID"));
        update(sql.toString(), args.toArray());
        return version;
    }

    void actualTerminationEmp(PlSql.Call call) throws SQLException {
        Map<String, Object> period = periodOfService(call);
        Object id = period.get("PERIOD_OF_SERVICE_ID"), group = period.get("BUSINESS_GROUP_ID");
        long person = num(period.get("PERSON_ID"));
        if (period.get("ACTUAL_TERMINATION_DATE") != null)
            throw hr("period of service " + id + " is terminated already");
        LocalDate atd = required(day(call.in("P_ACTUAL_TERMINATION_DATE")), "P_ACTUAL_TERMINATION_DATE");
        if (atd.isBefore(day(period.get("DATE_START"))))
            throw hr("the actual termination date is before the hire date");
        Long type = num(call.in("P_PERSON_TYPE_ID"));
        if (type == null)
            type = num(value("SELECT PERSON_TYPE_ID FROM APPS.PER_PERSON_TYPES WHERE BUSINESS_GROUP_ID = ?"
                    + " AND SYSTEM_PERSON_TYPE = 'EX_EMP' AND DEFAULT_FLAG = 'Y'", group));
        else if (count("SELECT COUNT(*) FROM APPS.PER_PERSON_TYPES WHERE PERSON_TYPE_ID = ? AND BUSINESS_GROUP_ID = ?"
                + " AND SYSTEM_PERSON_TYPE = 'EX_EMP'", type, group) == 0)
            throw hr("person type " + type + " is not an ex-employee type of business group " + group);
        Long status = num(call.in("P_ASSIGNMENT_STATUS_TYPE_ID"));
        if (status == null)
            status = num(value("SELECT MIN(ASSIGNMENT_STATUS_TYPE_ID) FROM APPS.PER_ASSIGNMENT_STATUS_TYPES"
                    + " WHERE PER_SYSTEM_STATUS = 'TERM_ASSIGN'"));
        if (type == null || status == null)
            throw hr("business group " + group + " has no ex-employee person type or terminated assignment status");
        // from the day after, the person is an ex-employee and the assignments are terminated
        LocalDate after = atd.plusDays(1);
        changeFrom("PER_ALL_PEOPLE_F", "PERSON_ID", person, after, row("PERSON_TYPE_ID", type, "CURRENT_EMPLOYEE_FLAG", null));
        update("UPDATE APPS.PER_PERSON_TYPE_USAGES_F SET EFFECTIVE_END_DATE = ? WHERE PERSON_ID = ? AND EFFECTIVE_END_DATE > ?"
                + " AND PERSON_TYPE_ID IN (SELECT PERSON_TYPE_ID FROM APPS.PER_PERSON_TYPES WHERE SYSTEM_PERSON_TYPE = 'EMP')",
                atd, person, atd);
        update("DELETE FROM APPS.PER_PERSON_TYPE_USAGES_F WHERE PERSON_ID = ? AND EFFECTIVE_START_DATE > EFFECTIVE_END_DATE",
                person);
        insert("PER_PERSON_TYPE_USAGES_F", row("PERSON_TYPE_USAGE_ID", nextId("PER_PERSON_TYPE_USAGES_F",
                "PERSON_TYPE_USAGE_ID"), "EFFECTIVE_START_DATE", after, "EFFECTIVE_END_DATE", END_OF_TIME, "PERSON_ID",
                person, "PERSON_TYPE_ID", type));
        for (Map<String, Object> a : rows("SELECT DISTINCT ASSIGNMENT_ID FROM APPS.PER_ALL_ASSIGNMENTS_F"
                + " WHERE PERIOD_OF_SERVICE_ID = ? AND EFFECTIVE_END_DATE > ?", id, atd))
            changeFrom("PER_ALL_ASSIGNMENTS_F", "ASSIGNMENT_ID", num(a.get("ASSIGNMENT_ID")), after,
                    row("ASSIGNMENT_STATUS_TYPE_ID", status));
        Map<String, Object> columns = row("ACTUAL_TERMINATION_DATE", atd, "LAST_STANDARD_PROCESS_DATE",
                day(call.in("P_LAST_STANDARD_PROCESS_DATE")));
        if (call.passed("P_LEAVING_REASON"))
            columns.put("LEAVING_REASON", str(call.in("P_LEAVING_REASON")));
        call.out("P_OBJECT_VERSION_NUMBER", setPeriodOfService(period, columns));
    }

    void updateTermDetailsEmp(PlSql.Call call) throws SQLException {
        Map<String, Object> period = periodOfService(call);
        Map<String, Object> columns = new LinkedHashMap<>();
        String[][] params = {{"P_TERMINATION_ACCEPTED_PERSON", "TERMINATION_ACCEPTED_PERSON_ID"},
                {"P_ACCEPTED_TERMINATION_DATE", "ACCEPTED_TERMINATION_DATE"}, {"P_COMMENTS", "COMMENTS"},
                {"P_LEAVING_REASON", "LEAVING_REASON"}, {"P_NOTIFIED_TERMINATION_DATE", "NOTIFIED_TERMINATION_DATE"},
                {"P_PROJECTED_TERMINATION_DATE", "PROJECTED_TERMINATION_DATE"}};
        for (String[] p : params)
            if (call.passed(p[0])) {
                Object v = call.in(p[0]);
                columns.put(p[1], p[1].endsWith("_DATE") ? day(v) : p[1].endsWith("_ID") ? num(v) : str(v));
            }
        call.out("P_OBJECT_VERSION_NUMBER", setPeriodOfService(period, columns));
    }

    void finalProcessEmp(PlSql.Call call) throws SQLException {
        Map<String, Object> period = periodOfService(call);
        Object id = period.get("PERIOD_OF_SERVICE_ID");
        LocalDate atd = day(period.get("ACTUAL_TERMINATION_DATE")), lspd = day(period.get("LAST_STANDARD_PROCESS_DATE"));
        if (atd == null)
            throw hr("period of service " + id + " has no actual termination date");
        if (period.get("FINAL_PROCESS_DATE") != null)
            throw hr("period of service " + id + " has been final processed already");
        LocalDate fpd = day(call.in("P_FINAL_PROCESS_DATE"));
        if (fpd == null)
            fpd = lspd != null ? lspd : atd;
        if (fpd.isBefore(atd) || lspd != null && fpd.isBefore(lspd))
            throw hr("the final process date is before the actual termination or last standard process date");
        // the assignments end on the final process date
        update("DELETE FROM APPS.PER_ALL_ASSIGNMENTS_F WHERE PERIOD_OF_SERVICE_ID = ? AND EFFECTIVE_START_DATE > ?", id, fpd);
        update("UPDATE APPS.PER_ALL_ASSIGNMENTS_F SET EFFECTIVE_END_DATE = ? WHERE PERIOD_OF_SERVICE_ID = ?"
                + " AND EFFECTIVE_END_DATE > ?", fpd, id, fpd);
        call.out("P_OBJECT_VERSION_NUMBER", setPeriodOfService(period, row("FINAL_PROCESS_DATE", fpd)));
        call.out("P_FINAL_PROCESS_DATE", fpd);
    }

    // ---- date track ----

    /** The row of a date-tracked record in effect on the day. */
    Map<String, Object> rowOn(String table, String key, long id, LocalDate day) throws SQLException {
        Map<String, Object> r = first("SELECT * FROM APPS." + table + " WHERE " + key + " = ?"
                + " AND ? BETWEEN EFFECTIVE_START_DATE AND EFFECTIVE_END_DATE", id, day);
        if (r == null)
            throw hr(table + " has no row of " + key + " " + id + " in effect on " + day);
        return r;
    }

    /** Makes the changes to a record from the day on in the date-track mode; returns the row that holds them. */
    Map<String, Object> dateTrack(String table, String key, long id, LocalDate day, String mode,
            Map<String, Object> changes, long version) throws SQLException {
        Map<String, Object> r = rowOn(table, key, id, day);
        checkVersion(r, version);
        Object start = r.get("EFFECTIVE_START_DATE");
        r.putAll(changes);
        r.put(OVN, version + 1);
        if (mode.equals("CORRECTION")) {
            StringBuilder sql = new StringBuilder("UPDATE APPS." + table + " SET ");
            List<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> col : changes.entrySet()) {
                sql.append(col.getKey()).append(" = ?, ");
                args.add(col.getValue());
            }
            sql.append(OVN + " = ? WHERE " + key + " = ? AND EFFECTIVE_START_DATE = ?");
            args.addAll(List.of(version + 1, id, start));
            update(sql.toString(), args.toArray());
            return r;
        }
        // Real date track also offers UPDATE_OVERRIDE, which replaces later rows. Here it falls
        // into this error, as does every mode other than CORRECTION, UPDATE and
        // UPDATE_CHANGE_INSERT.
        if (!mode.equals("UPDATE") && !mode.equals("UPDATE_CHANGE_INSERT"))
            throw hr("date-track mode " + mode + " is not valid here");
        if (day(start).equals(day))
            throw hr("mode " + mode + " needs a row that begins before " + day + ": use CORRECTION");
        if (mode.equals("UPDATE") && count("SELECT COUNT(*) FROM APPS." + table + " WHERE " + key + " = ?"
                + " AND EFFECTIVE_START_DATE > ?", id, day) > 0)
            throw hr(table + " has rows of " + key + " " + id + " after " + day + ": mode UPDATE can't be used");
        update("UPDATE APPS." + table + " SET EFFECTIVE_END_DATE = ? WHERE " + key + " = ? AND EFFECTIVE_START_DATE = ?",
                day.minusDays(1), id, start);
        r.put("EFFECTIVE_START_DATE", day);
        insert(table, r);
        return r;
    }

    /** Makes the changes to a record from the day on, in the row in effect then (split at the day) and in later rows. */
    void changeFrom(String table, String key, long id, LocalDate day, Map<String, Object> changes) throws SQLException {
        Map<String, Object> r = first("SELECT * FROM APPS." + table + " WHERE " + key + " = ?"
                + " AND ? BETWEEN EFFECTIVE_START_DATE AND EFFECTIVE_END_DATE AND EFFECTIVE_START_DATE < ?", id, day, day);
        if (r != null) {
            update("UPDATE APPS." + table + " SET EFFECTIVE_END_DATE = ? WHERE " + key + " = ? AND EFFECTIVE_START_DATE = ?",
                    day.minusDays(1), id, r.get("EFFECTIVE_START_DATE"));
            r.put("EFFECTIVE_START_DATE", day);
            insert(table, r);
        }
        for (Map.Entry<String, Object> col : changes.entrySet())
            update("UPDATE APPS." + table + " SET " + col.getKey() + " = ? WHERE " + key + " = ? AND EFFECTIVE_START_DATE >= ?",
                    col.getValue(), id, day);
    }

    /** The record's object version number, which must be the one passed. */
    long checkVersion(Map<String, Object> r, long version) throws SQLException {
        long current = num(r.get(OVN));
        if (current != version)
            throw hr("the record was changed by another user: object version number " + version + ", now " + current);
        return current;
    }

    // ---- the tables ----

    static SQLException hr(String text) {
        // The real APIs raise ORA-20001 with an application short name and message name taken from
        // the message dictionary. This stub puts a free English sentence after the code, so
        // callers matching on message names won't find them.
        return new SQLException("ORA-20001: " + text, "72000", 20001);
    }

    static <T> T required(T value, String parameter) throws SQLException {
        if (value == null)
            throw hr("a value for " + parameter + " is required");
        return value;
    }

    /** Text as PL/SQL has it: '' is NULL. */
    static String str(Object v) {
        return v == null || v.toString().isEmpty() ? null : v.toString();
    }

    static Map<String, Object> row(Object... columnsAndValues) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            r.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        return r;
    }

    PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement s = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            s.setObject(i + 1, args[i]);
        return s;
    }

    List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement s = prepare(sql, args); ResultSet r = s.executeQuery()) {
            ResultSetMetaData md = r.getMetaData();
            while (r.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    row.put(md.getColumnLabel(i), r.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    Map<String, Object> first(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = rows(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    Object value(String sql, Object... args) throws SQLException {
        Map<String, Object> r = first(sql, args);
        return r == null ? null : r.values().iterator().next();
    }

    long count(String sql, Object... args) throws SQLException {
        return num(value(sql, args));
    }

    long nextId(String table, String column) throws SQLException {
        return count("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM APPS." + table);
    }

    void insert(String table, Map<String, Object> row) throws SQLException {
        update("INSERT INTO APPS." + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
    }

    int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement s = prepare(sql, args)) {
            return s.executeUpdate();
        }
    }
}
