// Part of the SAP stand-in (stubs/java/targets/sap, standing in for an SAP HCM system that can't run
// here): the function modules that the SAP HR connector calls, reading the stand-in's HR tables
// (seeded from stubs/data/sap/hr.json): the employee BAPIs over the infotypes PA0001 (organizational
// assignment), PA0002 (personal data), PA0006 (addresses) and PA0105 (communication), the company
// code read over T001, and BAPI_EMPLCOMM_CREATE, which writes a communication record (infotype
// 0105) as a provisioning rule does. ZHR_AGGREGATION_FILTER is a customer function module of the
// kind the connector's "aggregateFilterBAPI" names: it lists the employees of one status whose
// personnel area is the one asked for. The table reads (RFC_READ_TABLE) and the server date
// (MSS_GET_SY_DATE_TIME) are the generic modules of DirectFunctions.
package targets.sap;

import static targets.sap.FieldSpec.chr;
import static targets.sap.FieldSpec.date;
import static targets.sap.FieldSpec.num;
import static targets.sap.FieldSpec.structure;
import static targets.sap.FieldSpec.table;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public class HrFunctions implements FunctionGroup {

    private static final String HIGH_DATE = "99991231";

    /** The RETURN structure BAPIRETURN of the older HR BAPIs: a message code instead of ID/NUMBER. */
    private static final List<FieldSpec> BAPIRETURN = Arrays.asList(chr("TYPE", 1), chr("CODE", 5),
            chr("MESSAGE", 220), chr("LOG_NO", 20), num("LOG_MSG_NO", 6), chr("MESSAGE_V1", 50),
            chr("MESSAGE_V2", 50), chr("MESSAGE_V3", 50), chr("MESSAGE_V4", 50));

    /** The key fields of an infotype record as the HR BAPIs list them. */
    private static final FieldSpec[] KEY = { num("EMPLOYEENO", 8), chr("SUBTYPE", 4), chr("OBJECTID", 2),
            chr("LOCKINDIC", 1), date("VALIDEND"), date("VALIDBEGIN"), num("RECORDNR", 3) };

    /** Organizational assignment (BAPIP0001B) and the PA0001 field each is read from. */
    private static final String[][] ORG = { { "PERNO", "PERNR" }, { "COMP_CODE", "BUKRS" },
            { "PERS_AREA", "WERKS" }, { "P_SUBAREA", "BTRTL" }, { "EGROUP", "PERSG" }, { "ESUBGROUP", "PERSK" },
            { "ORG_KEY", "VDSK1" }, { "BUS_AREA", "GSBER" }, { "LEG_PERSON", "JUPER" }, { "PAYAREA", "ABKRS" },
            { "CONTRACT", "ANSVH" }, { "COSTCENTER", "KOSTL" }, { "CO_AREA", "KOKRS" }, { "ORG_UNIT", "ORGEH" },
            { "POSITION", "PLANS" }, { "JOB", "STELL" }, { "PAYR_ADMIN", "SACHA" }, { "PERS_ADMIN", "SACHP" },
            { "TIME_ADMIN", "SACHZ" }, { "ADMINGROUP", "SBMOD" }, { "NAME", "ENAME" } };

    /** Personal data exports of BAPI_PERSDATA_GETDETAIL and the PA0002 field each is read from. */
    private static final String[][] PERS = { { "FORMOFADDRESS", "ANRED" }, { "LASTNAME", "NACHN" },
            { "FIRSTNAME", "VORNA" }, { "MIDDLENAME", "MIDNM" }, { "NAMEATBIRTH", "NAME2" },
            { "KNOWNAS", "RUFNM" }, { "ACADEMICGRADE", "TITEL" }, { "GENDER", "GESCH" },
            { "BIRTHPLACE", "GBORT" }, { "COUNTRYOFBIRTH", "GBLND" }, { "NATIONALITY", "NATIO" },
            { "LANGUAGE", "SPRSL" }, { "MARITALSTATUS", "FAMST" }, { "NUMBEROFCHILDREN", "ANZKD" },
            { "RELIGION", "KONFE" }, { "IDNUMBER", "PERID" } };

    /** Address fields (BAPIP0006B) and the PA0006 field each is read from. */
    private static final String[][] ADDR = { { "ADDRESSTYPE", "ANSSA" }, { "CONAME", "NAME2" },
            { "STREETANDHOUSENO", "STRAS" }, { "SCNDADDRESSLINE", "LOCAT" }, { "CITY", "ORT01" },
            { "DISTRICT", "ORT02" }, { "POSTALCODECITY", "PSTLZ" }, { "STATE", "STATE" }, { "COUNTRY", "LAND1" } };

    public void register(SapSystem.Registry r) {
        List<FieldSpec> org = new ArrayList<>(Arrays.asList(num("PERNO", 8), date("VALIDEND"), date("VALIDBEGIN")));
        for (String[] f : ORG)
            if (!f[0].equals("PERNO"))
                org.add(chr(f[0], f[0].equals("NAME") ? 40 : f[0].equals("COSTCENTER") ? 10 : 8));
        for (String text : new String[] { "ORGTXT", "JOBTXT", "POSTXT" })
            org.add(chr(text, 40));
        // SAP's BAPI_EMPLOYEE_GETDATA also selects by name and other criteria and returns personal
        // data, internal control and communication rows with their full structures; this stub
        // reads only EMPLOYEE_ID and DATE, declares those tables with key fields only, and
        // employeeGetData fills ORG_ASSIGNMENT alone, leaving the other tables empty.
        r.add(new FunctionSpec("BAPI_EMPLOYEE_GETDATA")
                .imports(num("EMPLOYEE_ID", 8).optional(), date("DATE").optional())
                .exports(structure("RETURN", BAPIRETURN))
                .tables(table("ORG_ASSIGNMENT", org), table("PERSONAL_DATA", KEY), table("INTERNAL_CONTROL", KEY),
                        table("COMMUNICATION", KEY), table("ARCHIVELINK", chr("OBJECT_ID", 50))),
                HrFunctions::employeeGetData);

        FieldSpec[] interval = { num("EMPLOYEENUMBER", 8), chr("SUBTYPE", 4).optional(),
                date("TIMEINTERVALLOW").optional(), date("TIMEINTERVALHIGH").optional() };
        r.add(new FunctionSpec("BAPI_PERSDATA_GETLIST").imports(interval)
                .exports(structure("RETURN", SapSystem.BAPIRET2)).tables(table("PERSONALDATAKEY", KEY)),
                HrFunctions::persDataGetList);

        List<FieldSpec> pers = new ArrayList<>();
        pers.add(structure("RETURN", SapSystem.BAPIRET2));
        for (String[] f : PERS)
            pers.add(f[0].equals("NUMBEROFCHILDREN") ? num(f[0], 3) : chr(f[0], 40));
        pers.add(date("DATEOFBIRTH"));
        pers.add(chr("FULLNAME", 80));
        r.add(new FunctionSpec("BAPI_PERSDATA_GETDETAIL")
                .imports(num("EMPLOYEENUMBER", 8), chr("SUBTYPE", 4).optional(), chr("OBJECTID", 2).optional(),
                        chr("LOCKINDICATOR", 1).optional(), date("VALIDITYBEGIN").optional(),
                        date("VALIDITYEND").optional(), num("RECORDNUMBER", 3).optional())
                .exports(pers.toArray(new FieldSpec[0])), HrFunctions::persDataGetDetail);

        List<FieldSpec> comm = new ArrayList<>(Arrays.asList(KEY));
        comm.add(chr("NAMEOFCOMMTYPE", 40));
        comm.add(chr("ID", 241));
        r.add(new FunctionSpec("BAPI_EMPLCOMM_GETDETAILEDLIST").imports(interval)
                .exports(structure("RETURN", SapSystem.BAPIRET2)).tables(table("COMMUNICATION", comm)),
                HrFunctions::commGetDetailedList);

        List<FieldSpec> addr = new ArrayList<>(Arrays.asList(KEY));
        for (String[] f : ADDR)
            addr.add(chr(f[0], 60));
        r.add(new FunctionSpec("BAPI_ADDRESSEMPGETDETAILEDLIST").imports(interval)
                .exports(structure("RETURN", SapSystem.BAPIRET2)).tables(table("ADDRESS", addr)),
                HrFunctions::addressGetDetailedList);

        // SAP's COMPANYCODE_DETAIL structure carries many more fields, and the BAPI also exports
        // the company code's address; this stub exports only these five fields, read from T001.
        r.add(new FunctionSpec("BAPI_COMPANYCODE_GETDETAIL").imports(chr("COMPANYCODEID", 4))
                .exports(structure("COMPANYCODE_DETAIL", chr("COMP_CODE", 4), chr("COMP_NAME", 25), chr("CITY", 25),
                        chr("COUNTRY", 3), chr("CURRENCY", 5)), structure("RETURN", SapSystem.BAPIRET2)),
                HrFunctions::companyCodeGetDetail);

        // SAP's BAPI_EMPLCOMM_CREATE also has a NOCOMMIT import and exports the key of the record
        // it created; this stub has neither, and only RETURN comes back.
        r.add(new FunctionSpec("BAPI_EMPLCOMM_CREATE")
                .imports(num("EMPLOYEENUMBER", 8), chr("SUBTYPE", 4), date("VALIDITYBEGIN"),
                        date("VALIDITYEND").optional(), chr("COMMUNICATIONID", 241))
                .exports(structure("RETURN", SapSystem.BAPIRET2)),
                HrFunctions::commCreate);

        r.add(new FunctionSpec("ZHR_AGGREGATION_FILTER")
                .imports(structure("AGGREGATION_FILTER", chr("AGGREGATION_MODE", 10), chr("EMPLOYEE_STATUS", 10),
                        chr("INACTIVE_OFFSET", 10), chr("FUTURE_HIRE_OFFSET", 10), chr("PERS_AREA", 4)))
                .tables(table("AGGREGATION_FILTERED_LIST", num("PERNR", 8), date("BEGDA"), date("ENDDA"), chr("STAT2", 1)),
                        table("RETURN", SapSystem.BAPIRET2)),
                HrFunctions::aggregationFilter);
    }

    // ---- the modules ----

    private static void employeeGetData(SapSystem sys, SapSession s, JCoFunction f) {
        JCoParameterList in = f.getImportParameterList();
        String pernr = in.getString("EMPLOYEE_ID");
        String day = ymd((Date) in.getValue("DATE"));
        if (day == null)
            day = SapSystem.today();
        JCoStructure ret = f.getExportParameterList().getStructure("RETURN");
        if (sys.select("PA0000", r -> pernr.equals(r.get("PERNR"))).isEmpty()) {
            bapiReturn(ret, "E", "PG001", "Personnel number " + pernr + " does not exist");
            return;
        }
        Map<String, String> pa0001 = current(sys, "PA0001", pernr, day, day);
        if (pa0001 == null) {
            bapiReturn(ret, "I", "PG251", "No organizational assignment for personnel number " + pernr + " on " + day);
            return;
        }
        JCoParameterList tables = f.getTableParameterList();
        if (tables.isActive("ORG_ASSIGNMENT")) {
            JCoTable t = tables.getTable("ORG_ASSIGNMENT");
            t.appendRow();
            for (String[] m : ORG)
                t.setValue(m[0], pa0001.getOrDefault(m[1], ""));
            t.setValue("VALIDBEGIN", pa0001.get("BEGDA"));
            t.setValue("VALIDEND", pa0001.get("ENDDA"));
            t.setValue("ORGTXT", objectText(sys, "O", pa0001.get("ORGEH"), day));
            t.setValue("JOBTXT", objectText(sys, "C", pa0001.get("STELL"), day));
            t.setValue("POSTXT", objectText(sys, "S", pa0001.get("PLANS"), day));
        }
    }

    private static void persDataGetList(SapSystem sys, SapSession s, JCoFunction f) {
        JCoTable t = f.getTableParameterList().getTable("PERSONALDATAKEY");
        for (Map<String, String> r : records(sys, "PA0002", f))
            key(t, r);
        if (t.isEmpty())
            noData(f);
    }

    private static void persDataGetDetail(SapSystem sys, SapSession s, JCoFunction f) {
        JCoParameterList in = f.getImportParameterList();
        String pernr = in.getString("EMPLOYEENUMBER");
        String begin = ymd((Date) in.getValue("VALIDITYBEGIN")), end = ymd((Date) in.getValue("VALIDITYEND"));
        Map<String, String> pa0002 = current(sys, "PA0002", pernr, begin == null ? SapSystem.today() : begin,
                end == null ? SapSystem.today() : end);
        if (pa0002 == null) {
            noData(f);
            return;
        }
        JCoParameterList out = f.getExportParameterList();
        for (String[] m : PERS)
            out.setValue(m[0], pa0002.getOrDefault(m[1], ""));
        out.setValue("DATEOFBIRTH", pa0002.get("GBDAT"));
        out.setValue("FULLNAME", (pa0002.getOrDefault("VORNA", "") + " " + pa0002.getOrDefault("NACHN", "")).trim());
    }

    private static void commGetDetailedList(SapSystem sys, SapSession s, JCoFunction f) {
        JCoTable t = f.getTableParameterList().getTable("COMMUNICATION");
        for (Map<String, String> r : records(sys, "PA0105", f)) {
            key(t, r);
            t.setValue("NAMEOFCOMMTYPE", subtypeText(sys, "0105", r.get("SUBTY"), s.language));
            t.setValue("ID", r.getOrDefault("USRID", ""));
        }
        if (t.isEmpty())
            noData(f);
    }

    private static void addressGetDetailedList(SapSystem sys, SapSession s, JCoFunction f) {
        JCoTable t = f.getTableParameterList().getTable("ADDRESS");
        for (Map<String, String> r : records(sys, "PA0006", f)) {
            key(t, r);
            for (String[] m : ADDR)
                t.setValue(m[0], r.getOrDefault(m[1], ""));
        }
        if (t.isEmpty())
            noData(f);
    }

    private static void companyCodeGetDetail(SapSystem sys, SapSession s, JCoFunction f) {
        String bukrs = f.getImportParameterList().getString("COMPANYCODEID");
        Map<String, String> t001 = sys.first("T001", "BUKRS", bukrs);
        if (t001 == null) {
            SapSystem.message(f, "E", "FN", "021", "Company code & does not exist", bukrs);
            return;
        }
        JCoStructure d = f.getExportParameterList().getStructure("COMPANYCODE_DETAIL");
        d.setValue("COMP_CODE", bukrs);
        d.setValue("COMP_NAME", t001.getOrDefault("BUTXT", ""));
        d.setValue("CITY", t001.getOrDefault("ORT01", ""));
        d.setValue("COUNTRY", t001.getOrDefault("LAND1", ""));
        d.setValue("CURRENCY", t001.getOrDefault("WAERS", ""));
    }

    /**
     * Creates a communication record (infotype 0105) of one subtype from VALIDITYBEGIN. The record
     * of that subtype valid on that day is delimited the day before (or replaced if it starts the
     * same day), as the infotype's time constraint asks: one record of a subtype at any time.
     */
    private static void commCreate(SapSystem sys, SapSession s, JCoFunction f) {
        JCoParameterList in = f.getImportParameterList();
        String pernr = in.getString("EMPLOYEENUMBER"), subty = in.getString("SUBTYPE");
        String begin = ymd((Date) in.getValue("VALIDITYBEGIN")), end = ymd((Date) in.getValue("VALIDITYEND"));
        String id = in.getString("COMMUNICATIONID");
        if (end == null)
            end = HIGH_DATE;
        // Unlike SAP's HR create BAPIs, which refuse to write unless the employee was first locked
        // with BAPI_EMPLOYEE_ENQUEUE, the stub checks no lock before it changes PA0105.
        if (sys.select("PA0000", r -> pernr.equals(r.get("PERNR"))).isEmpty()) {
            SapSystem.message(f, "E", "PG", "001", "Personnel number & does not exist", pernr);
            return;
        }
        if (subtypeText(sys, "0105", subty, s.language).isEmpty()) {
            SapSystem.message(f, "E", "PG", "002", "Subtype & does not exist for infotype 0105", subty);
            return;
        }
        if (begin == null || id.isEmpty() || begin.compareTo(end) > 0) {
            SapSystem.message(f, "E", "PG", "003", "Enter a communication ID and a valid period");
            return;
        }
        String from = begin, to = end;
        for (Map<String, String> r : new ArrayList<>(sys.select("PA0105",
                r -> pernr.equals(r.get("PERNR")) && subty.equals(r.get("SUBTY"))))) {
            if (r.get("ENDDA").compareTo(from) < 0 || r.get("BEGDA").compareTo(to) > 0)
                continue;
            if (r.get("BEGDA").compareTo(from) >= 0)
                sys.table("PA0105").remove(r);
            else
                r.put("ENDDA", addDays(from, -1));
        }
        sys.insert("PA0105", SapSystem.row("PERNR", pernr, "SUBTY", subty, "BEGDA", from, "ENDDA", to,
                "USRTY", subty, "USRID", id, "AEDTM", SapSystem.today(), "UNAME", s.user));
    }

    /**
     * The customer filter: the employees of the asked status (PA0000 STAT2 as the connector's
     * statuses name them) whose organizational assignment today is in the personnel area PERS_AREA
     * (every area when it is empty); future hires begin within FUTURE_HIRE_OFFSET days, terminated
     * statuses since INACTIVE_OFFSET days ago (no limit when the offset is -1).
     */
    private static void aggregationFilter(SapSystem sys, SapSession s, JCoFunction f) {
        JCoStructure in = f.getImportParameterList().getStructure("AGGREGATION_FILTER");
        String status = in.getString("EMPLOYEE_STATUS"), area = in.getString("PERS_AREA");
        String stat2 = status.equals("ACTIVE") || status.equals("FUTURE") ? "3" : status.equals("INACTIVE") ? "1"
                : status.equals("RETIREE") ? "2" : status.equals("WITHDRAWN") ? "0" : null;
        if (stat2 == null) {
            SapSystem.message(f, "E", "ZHR", "001", "Unknown employee status &", status);
            return;
        }
        String today = SapSystem.today();
        boolean future = status.equals("FUTURE");
        String offset = in.getString(future ? "FUTURE_HIRE_OFFSET" : "INACTIVE_OFFSET").trim();
        String bound = !offset.matches("\\d+") || status.equals("ACTIVE") ? null
                : addDays(today, future ? Integer.parseInt(offset) : -Integer.parseInt(offset));
        JCoTable out = f.getTableParameterList().getTable("AGGREGATION_FILTERED_LIST");
        for (Map<String, String> r : sys.select("PA0000", r -> stat2.equals(r.get("STAT2")))) {
            boolean dated = future ? r.get("BEGDA").compareTo(today) > 0
                    : r.get("BEGDA").compareTo(today) <= 0 && r.get("ENDDA").compareTo(today) >= 0;
            dated &= bound == null || (future ? r.get("BEGDA").compareTo(bound) <= 0 : r.get("BEGDA").compareTo(bound) >= 0);
            Map<String, String> pa0001 = current(sys, "PA0001", r.get("PERNR"), future ? r.get("BEGDA") : today,
                    future ? r.get("BEGDA") : today);
            if (!dated || (!area.isEmpty() && (pa0001 == null || !area.equals(pa0001.get("WERKS")))))
                continue;
            out.appendRow();
            out.setValue("PERNR", r.get("PERNR"));
            out.setValue("BEGDA", r.get("BEGDA"));
            out.setValue("ENDDA", r.get("ENDDA"));
            out.setValue("STAT2", r.get("STAT2"));
        }
    }

    // ---- helpers ----

    /** The employee's records of an infotype that overlap the function's time interval. */
    private static List<Map<String, String>> records(SapSystem sys, String infotype, JCoFunction f) {
        JCoParameterList in = f.getImportParameterList();
        String pernr = in.getString("EMPLOYEENUMBER"), subty = in.getString("SUBTYPE");
        String low = ymd((Date) in.getValue("TIMEINTERVALLOW")), high = ymd((Date) in.getValue("TIMEINTERVALHIGH"));
        String from = low == null ? "00000000" : low, to = high == null ? HIGH_DATE : high;
        return sys.select(infotype, r -> pernr.equals(r.get("PERNR"))
                && (subty.isEmpty() || subty.equals(r.getOrDefault("SUBTY", "")))
                && r.get("BEGDA").compareTo(to) <= 0 && r.get("ENDDA").compareTo(from) >= 0);
    }

    /** The employee's record of an infotype that overlaps [from, to], the latest one if several. */
    private static Map<String, String> current(SapSystem sys, String infotype, String pernr, String from, String to) {
        Map<String, String> found = null;
        for (Map<String, String> r : sys.select(infotype, r -> pernr.equals(r.get("PERNR"))
                && r.get("BEGDA").compareTo(to) <= 0 && r.get("ENDDA").compareTo(from) >= 0))
            if (found == null || r.get("BEGDA").compareTo(found.get("BEGDA")) > 0)
                found = r;
        return found;
    }

    private static void key(JCoTable t, Map<String, String> r) {
        t.appendRow();
        t.setValue("EMPLOYEENO", r.get("PERNR"));
        t.setValue("SUBTYPE", r.getOrDefault("SUBTY", ""));
        t.setValue("VALIDBEGIN", r.get("BEGDA"));
        t.setValue("VALIDEND", r.get("ENDDA"));
        t.setValue("RECORDNR", r.getOrDefault("SEQNR", "000"));
    }

    /** The short text of an organizational object (HRP1000) valid on the day. */
    private static String objectText(SapSystem sys, String otype, String objid, String day) {
        for (Map<String, String> r : sys.select("HRP1000", r -> otype.equals(r.get("OTYPE"))
                && objid != null && objid.equals(r.get("OBJID"))
                && r.get("BEGDA").compareTo(day) <= 0 && r.get("ENDDA").compareTo(day) >= 0))
            return r.getOrDefault("STEXT", "");
        return "";
    }

    /** The text of an infotype's subtype (T591S). */
    private static String subtypeText(SapSystem sys, String infotype, String subty, String language) {
        for (Map<String, String> r : sys.select("T591S", r -> infotype.equals(r.get("INFTY"))
                && subty.equals(r.get("SUBTY")) && language.equals(r.get("SPRSL"))))
            return r.getOrDefault("STEXT", "");
        return "";
    }

    /** No record in the period: the HR BAPIs' error 009, which the connector lets pass. */
    private static void noData(JCoFunction f) {
        SapSystem.message(f, "E", "PG", "009", "No data found for personnel number & in the selected period",
                f.getImportParameterList().getString("EMPLOYEENUMBER"));
    }

    private static void bapiReturn(JCoStructure ret, String type, String code, String message) {
        ret.setValue("TYPE", type);
        ret.setValue("CODE", code);
        ret.setValue("MESSAGE", message);
    }

    private static String ymd(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyyMMdd").format(d);
    }

    private static String addDays(String ymd, int days) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            Calendar c = Calendar.getInstance();
            c.setTime(df.parse(ymd));
            c.add(Calendar.DAY_OF_MONTH, days);
            return df.format(c.getTime());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
