// Part of the SAP stand-in (stubs/java/targets/sap): the function modules that the SAP direct
// connector calls: the user BAPIs (BAPI_USER_GETLIST, _GET_DETAIL, _EXISTENCE_CHECK, _CREATE1,
// _CHANGE, _DELETE, _LOCK, _UNLOCK, _ACTGROUPS_ASSIGN, _PROFILES_ASSIGN and the CUA ones, which this
// system, not being a CUA central system, answers with an error), the role and profile reads
// (PRGN_ACTIVITY_GROUPS_LOAD_RFC, COLL_ACTGROUPS_GET_ACTGROUPS, MENU_AGR_TREE_READ_HIERARCHY,
// BAPI_HELPVALUES_GET for profiles), RFC_READ_TABLE and MSS_GET_SY_DATE_TIME. Each reads and changes
// the system's tables and fills RETURN as SAP does (message class 01, E for errors, S for success).
//
// Where the users live: USR02 (logon data: USTYP, CLASS, GLTGV, GLTGB, UFLAG 64 = locked by the
// administrator, 128 = locked by wrong logons, LOCNT, TRDAT, LTIME, PWDSTATE 0 = productive password,
// 1 = initial, the password hash), USR01 (defaults),
// ADDR (the BAPIADDR3 address fields and COMPANY), USREFUS (REF_USER, USERALIAS), USRACL (SNC),
// USR05 (parameters), USR06 (LIC_TYPE), USGRP_USER (user groups), AGR_USERS (roles), UST04
// (profiles), and one table per communication list (ADDTEL, ADDSMTP, …), keyed by BNAME. Roles are
// AGR_DEFINE/AGR_TEXTS/AGR_FLAGS/AGR_AGRS/AGR_PROF/AGR_TCODES/AGR_1251/AGR_1252, profiles
// USR10/USR11/UST10S/UST10C. RFC_READ_TABLE joins the fields with the DELIMITER as they are (it
// doesn't pad them to their dictionary length); without a delimiter it pads each field to the
// longest value of its column and reports OFFSET and LENGTH in FIELDS.
package targets.sap;

import static targets.sap.FieldSpec.chr;
import static targets.sap.FieldSpec.date;
import static targets.sap.FieldSpec.integer;
import static targets.sap.FieldSpec.num;
import static targets.sap.FieldSpec.structure;
import static targets.sap.FieldSpec.table;
import static targets.sap.FieldSpec.time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public class DirectFunctions implements FunctionGroup {

    // ---- DDIC structures of the user BAPIs ----

    static final List<FieldSpec> BAPIADDR3 = Arrays.asList(chr("TITLE_P", 30), chr("FIRSTNAME", 40),
            chr("LASTNAME", 40), chr("MIDDLENAME", 40), chr("SECONDNAME", 40), chr("FULLNAME", 80),
            chr("NICKNAME", 40), chr("INITIALS", 10), chr("DEPARTMENT", 40), chr("FUNCTION", 40),
            chr("BUILDING_P", 10), chr("ROOM_NO_P", 10), chr("TEL1_NUMBR", 30), chr("TEL1_EXT", 10),
            chr("FAX_NUMBER", 30), chr("E_MAIL", 241), chr("LANGU_P", 1), chr("LANGUP_ISO", 2),
            chr("COMM_TYPE", 3), chr("STREET", 60), chr("CITY", 40), chr("POSTL_COD1", 10),
            chr("COUNTRY", 3), chr("REGION", 3), chr("TIME_ZONE", 6));
    static final List<FieldSpec> BAPILOGOND = Arrays.asList(date("GLTGV"), date("GLTGB"), chr("USTYP", 1),
            chr("CLASS", 12), chr("ACCNT", 12), chr("TZONE", 6), chr("CODVN", 1), chr("SECURITY_POLICY", 40));
    static final List<FieldSpec> BAPIDEFAUL = Arrays.asList(chr("STCOD", 20), chr("SPLD", 4), chr("SPLG", 1),
            chr("SPDB", 1), chr("SPDA", 1), chr("DATFM", 1), chr("DCPFM", 1), chr("LANGU", 1),
            chr("CATTKENNZ", 1), chr("KOSTL", 8), chr("START_MENU", 30), chr("TIMEFM", 1));
    static final List<FieldSpec> BAPIPWD = Arrays.asList(chr("BAPIPWD", 40));
    static final List<FieldSpec> BAPIUSCOMP = Arrays.asList(chr("COMPANY", 42));
    static final List<FieldSpec> BAPISNCU = Arrays.asList(chr("PNAME", 255), chr("GUIFLAG", 1));
    static final List<FieldSpec> BAPIREFUS = Arrays.asList(chr("REF_USER", 12));
    static final List<FieldSpec> BAPIALIAS = Arrays.asList(chr("USERALIAS", 40));
    static final List<FieldSpec> BAPIUCLASS = Arrays.asList(chr("LIC_TYPE", 2), chr("SPEC_VERS", 2),
            date("SUBSTITUTE_FROM"), date("SUBSTITUTE_UNTIL"), chr("SYSID", 8), chr("CLIENT", 3));
    static final List<FieldSpec> BAPISLOCKD = Arrays.asList(chr("WRNG_LOGON", 1), chr("LOCAL_LOCK", 1),
            chr("GLOB_LOCK", 1), chr("NO_USER_PW", 1));
    static final List<FieldSpec> BAPIMODDAT = Arrays.asList(date("MODDATE"), time("MODTIME"));
    static final List<FieldSpec> BAPIPROF = Arrays.asList(chr("BAPIPROF", 12), chr("BAPIPTEXT", 60),
            chr("BAPITYPE", 1), chr("BAPIAKTPS", 1));
    static final List<FieldSpec> BAPIAGR = Arrays.asList(chr("AGR_NAME", 30), date("FROM_DAT"), date("TO_DAT"),
            chr("AGR_TEXT", 80), chr("ORG_FLAG", 1));
    static final List<FieldSpec> BAPILOCAGR = Arrays.asList(chr("SUBSYSTEM", 10), chr("AGR_NAME", 30),
            date("FROM_DAT"), date("TO_DAT"), chr("AGR_TEXT", 80), chr("ORG_FLAG", 1));
    static final List<FieldSpec> BAPILOCPROF = Arrays.asList(chr("SUBSYSTEM", 10), chr("PROFILE", 12),
            chr("PTEXT", 60), chr("TYPE", 1));
    static final List<FieldSpec> BAPIPARAM = Arrays.asList(chr("PARID", 20), chr("PARVA", 18), chr("PARTXT", 60));
    static final List<FieldSpec> BAPIGROUPS = Arrays.asList(chr("USERGROUP", 12));
    static final List<FieldSpec> BAPIUSNAME = Arrays.asList(chr("USERNAME", 12), chr("FIRSTNAME", 40),
            chr("LASTNAME", 40), chr("FULLNAME", 80));
    static final List<FieldSpec> BAPIUSSRGE = Arrays.asList(chr("PARAMETER", 32), chr("FIELD", 30),
            chr("SIGN", 1), chr("OPTION", 2), chr("LOW", 241), chr("HIGH", 241));

    /** The communication lists of a user, each with its fields (the first one is its value). */
    static final Map<String, List<FieldSpec>> COMM = new LinkedHashMap<>();
    static {
        COMM.put("ADDTEL", Arrays.asList(chr("COUNTRY", 3), chr("TELEPHONE", 30), chr("EXTENSION", 10), chr("STD_NO", 1)));
        COMM.put("ADDFAX", Arrays.asList(chr("COUNTRY", 3), chr("FAX", 30), chr("EXTENSION", 10), chr("STD_NO", 1)));
        COMM.put("ADDTTX", Arrays.asList(chr("COUNTRY", 3), chr("TELETEX", 30), chr("STD_NO", 1)));
        COMM.put("ADDTLX", Arrays.asList(chr("COUNTRY", 3), chr("TELEX_NO", 30), chr("STD_NO", 1)));
        COMM.put("ADDSMTP", Arrays.asList(chr("E_MAIL", 241), chr("STD_NO", 1)));
        COMM.put("ADDRML", Arrays.asList(chr("R_MAIL", 12), chr("STD_NO", 1)));
        COMM.put("ADDX400", Arrays.asList(chr("ORGANIZATN", 64), chr("STD_NO", 1)));
        COMM.put("ADDRFC", Arrays.asList(chr("LOG_DEST", 32), chr("STD_NO", 1)));
        COMM.put("ADDPRT", Arrays.asList(chr("PRINT_DEST", 4), chr("STD_NO", 1)));
        COMM.put("ADDSSF", Arrays.asList(chr("SECURITYID", 255), chr("STD_NO", 1)));
        COMM.put("ADDURI", Arrays.asList(chr("URI_TYPE", 3), chr("URI", 132), chr("STD_NO", 1)));
        COMM.put("ADDPAG", Arrays.asList(chr("PAGER_TYPE", 3), chr("PAGER", 30), chr("STD_NO", 1)));
        COMM.put("ADDCOMREM", Arrays.asList(chr("COMM_TYPE", 3), chr("COMM_NOTES", 50)));
    }

    /** The X structure of a structure: one CHAR1 flag per field. */
    static List<FieldSpec> flags(List<FieldSpec> fields) {
        List<FieldSpec> x = new ArrayList<>();
        for (FieldSpec f : fields)
            x.add(chr(f.name, 1));
        return x;
    }

    static FieldSpec[] commTables(boolean withFlags) {
        List<FieldSpec> t = new ArrayList<>();
        for (Map.Entry<String, List<FieldSpec>> e : COMM.entrySet())
            t.add(table(e.getKey(), e.getValue()));
        if (withFlags) {
            List<FieldSpec> addcomx = new ArrayList<>();
            for (String n : COMM.keySet())
                addcomx.add(chr(n.substring(0, 1) + n.substring(2), 1));
            t.add(structure("ADDCOMX", addcomx).optional());
        }
        return t.toArray(new FieldSpec[0]);
    }

    static final List<FieldSpec> RET = SapSystem.BAPIRET2;

    /** User tables: the store table, the BAPI structure, and its fields, all keyed by BNAME. */
    private static final Object[][] USER_STRUCTURES = {
        { "ADDR", "ADDRESS", BAPIADDR3 }, { "USR02", "LOGONDATA", BAPILOGOND }, { "USR01", "DEFAULTS", BAPIDEFAUL },
        { "ADDR", "COMPANY", BAPIUSCOMP }, { "USRACL", "SNC", BAPISNCU }, { "USREFUS", "REF_USER", BAPIREFUS },
        { "USREFUS", "ALIAS", BAPIALIAS }, { "USR06", "UCLASS", BAPIUCLASS } };

    public void register(SapSystem.Registry r) {
        r.add(new FunctionSpec("MSS_GET_SY_DATE_TIME").exports(date("SAPDATE"), time("SAPTIME")),
                (sys, s, f) -> {
                    Date now = new Date();
                    f.getExportParameterList().setValue("SAPDATE", now);
                    f.getExportParameterList().setValue("SAPTIME", now);
                });

        r.add(new FunctionSpec("RFC_READ_TABLE")
                .imports(chr("QUERY_TABLE", 30), chr("DELIMITER", 1).optional(), chr("NO_DATA", 1).optional(),
                        integer("ROWSKIPS").optional(), integer("ROWCOUNT").optional())
                .tables(table("OPTIONS", chr("TEXT", 72)),
                        table("FIELDS", chr("FIELDNAME", 30), num("OFFSET", 6), num("LENGTH", 6), chr("TYPE", 1),
                                chr("FIELDTEXT", 60)),
                        table("DATA", chr("WA", 512))),
                DirectFunctions::readTable);

        r.add(new FunctionSpec("BAPI_USER_EXISTENCE_CHECK").imports(chr("USERNAME", 12))
                .exports(structure("RETURN", RET)),
                (sys, s, f) -> {
                    String user = in(f, "USERNAME");
                    if (sys.first("USR02", "BNAME", user) != null)
                        SapSystem.message(f, "I", "01", "088", "User & exists", user);
                    else
                        SapSystem.message(f, "I", "01", "124", "User & does not exist", user);
                });

        r.add(new FunctionSpec("BAPI_USER_GETLIST")
                .imports(integer("MAX_ROWS").optional(), chr("WITH_USERNAME", 1).optional())
                .exports(integer("ROWS"))
                .tables(table("SELECTION_RANGE", BAPIUSSRGE), table("SELECTION_EXP", BAPIUSSRGE),
                        table("USERLIST", BAPIUSNAME), table("RETURN", RET)),
                DirectFunctions::getList);

        List<FieldSpec> detailExports = new ArrayList<>();
        for (Object[] u : USER_STRUCTURES)
            detailExports.add(structure((String) u[1], fields(u[2])));
        detailExports.add(structure("ISLOCKED", BAPISLOCKD));
        detailExports.add(structure("LASTMODIFIED", BAPIMODDAT));
        List<FieldSpec> detailTables = new ArrayList<>(Arrays.asList(table("PARAMETER", BAPIPARAM),
                table("PROFILES", BAPIPROF), table("ACTIVITYGROUPS", BAPIAGR), table("RETURN", RET),
                table("GROUPS", BAPIGROUPS), table("SYSTEMS", chr("SUBSYSTEM", 10)),
                table("UCLASSSYS", chr("RCVSYSTEM", 10), chr("LIC_TYPE", 2))));
        detailTables.addAll(Arrays.asList(commTables(false)));
        r.add(new FunctionSpec("BAPI_USER_GET_DETAIL").imports(chr("USERNAME", 12), chr("CACHE_RESULTS", 1).optional())
                .exports(detailExports.toArray(new FieldSpec[0])).tables(detailTables.toArray(new FieldSpec[0])),
                DirectFunctions::getDetail);

        List<FieldSpec> createImports = new ArrayList<>(Arrays.asList(chr("USERNAME", 12),
                chr("SELF_REGISTER", 1).optional(), chr("PRODUCTIVE_PWD", 1).optional(),
                chr("GENERATE_PWD", 1).optional(), structure("PASSWORD", BAPIPWD).optional()));
        for (Object[] u : USER_STRUCTURES)
            createImports.add(structure((String) u[1], fields(u[2])).optional());
        List<FieldSpec> createTables = new ArrayList<>(Arrays.asList(table("PARAMETER", BAPIPARAM),
                table("RETURN", RET), table("GROUPS", BAPIGROUPS), table("UCLASSSYS", chr("RCVSYSTEM", 10),
                        chr("LIC_TYPE", 2)), table("PARAMETER1", chr("PARID", 20), chr("PARVA", 18))));
        createTables.addAll(Arrays.asList(commTables(false)));
        r.add(new FunctionSpec("BAPI_USER_CREATE1").imports(createImports.toArray(new FieldSpec[0]))
                .exports(chr("GENERATED_PASSWORD", 40)).tables(createTables.toArray(new FieldSpec[0])),
                DirectFunctions::create);

        List<FieldSpec> changeImports = new ArrayList<>(Arrays.asList(chr("USERNAME", 12),
                chr("PRODUCTIVE_PWD", 1).optional(), chr("GENERATE_PWD", 1).optional(),
                structure("PASSWORD", BAPIPWD).optional(), structure("PASSWORDX", flags(BAPIPWD)).optional()));
        for (Object[] u : USER_STRUCTURES) {
            changeImports.add(structure((String) u[1], fields(u[2])).optional());
            changeImports.add(structure(u[1] + "X", flags(fields(u[2]))).optional());
        }
        changeImports.add(structure("GROUPSX", chr("USERGROUP", 1)).optional());
        changeImports.add(structure("PARAMETERX", chr("PARID", 1), chr("PARVA", 1)).optional());
        List<FieldSpec> changeTables = new ArrayList<>(Arrays.asList(table("PARAMETER", BAPIPARAM),
                table("RETURN", RET), table("GROUPS", BAPIGROUPS), table("UCLASSSYS", chr("RCVSYSTEM", 10),
                        chr("LIC_TYPE", 2)), table("PARAMETER1", chr("PARID", 20), chr("PARVA", 18))));
        changeTables.addAll(Arrays.asList(commTables(true)));
        r.add(new FunctionSpec("BAPI_USER_CHANGE").imports(changeImports.toArray(new FieldSpec[0]))
                .exports(chr("GENERATED_PASSWORD", 40)).tables(changeTables.toArray(new FieldSpec[0])),
                DirectFunctions::change);

        r.add(new FunctionSpec("BAPI_USER_DELETE").imports(chr("USERNAME", 12)).tables(table("RETURN", RET)),
                DirectFunctions::delete);
        r.add(new FunctionSpec("BAPI_USER_LOCK").imports(chr("USERNAME", 12)).tables(table("RETURN", RET)),
                (sys, s, f) -> lock(sys, f, true));
        r.add(new FunctionSpec("BAPI_USER_UNLOCK").imports(chr("USERNAME", 12)).tables(table("RETURN", RET)),
                (sys, s, f) -> lock(sys, f, false));
        r.add(new FunctionSpec("BAPI_USER_ACTGROUPS_ASSIGN").imports(chr("USERNAME", 12))
                .tables(table("ACTIVITYGROUPS", BAPIAGR), table("RETURN", RET)), DirectFunctions::assignRoles);
        r.add(new FunctionSpec("BAPI_USER_PROFILES_ASSIGN").imports(chr("USERNAME", 12))
                .tables(table("PROFILES", BAPIPROF), table("RETURN", RET)), DirectFunctions::assignProfiles);

        // central user administration: this system isn't a CUA central system
        FunctionModule noCua = (sys, s, f) -> SapSystem.message(f, "E", "01", "474",
                "Central user administration is not active in system &", sys.systemId());
        r.add(new FunctionSpec("BAPI_USER_LOCACTGROUPS_ASSIGN").imports(chr("USERNAME", 12))
                .tables(table("ACTIVITYGROUPS", BAPILOCAGR), table("RETURN", RET)), noCua);
        r.add(new FunctionSpec("BAPI_USER_LOCACTGROUPS_READ").imports(chr("USERNAME", 12))
                .tables(table("ACTIVITYGROUPS", BAPILOCAGR), table("RETURN", RET)), noCua);
        r.add(new FunctionSpec("BAPI_USER_LOCPROFILES_ASSIGN").imports(chr("USERNAME", 12))
                .tables(table("PROFILES", BAPILOCPROF), table("RETURN", RET)), noCua);
        r.add(new FunctionSpec("BAPI_USER_LOCPROFILES_READ").imports(chr("USERNAME", 12))
                .tables(table("PROFILES", BAPILOCPROF), table("RETURN", RET)), noCua);

        r.add(new FunctionSpec("PRGN_ACTIVITY_GROUPS_LOAD_RFC")
                .imports(chr("SELECT_TEXTS", 1).optional(), chr("RANGES_PARAMETER_FOR_SELECT", 30).optional())
                .tables(table("ACTIVITY_GROUPS_TEXTS", chr("AGR_NAME", 30), chr("TEXT", 80))),
                DirectFunctions::loadRoles);
        r.add(new FunctionSpec("COLL_ACTGROUPS_GET_ACTGROUPS")
                .imports(chr("ACTIVITY_GROUP", 30), chr("READ_TEXTS", 1).optional())
                .tables(table("ACTIVITY_GROUPS_ATTR", chr("AGR_NAME", 30), chr("CHILD_AGR", 30), chr("TEXT", 80))),
                (sys, s, f) -> {
                    String role = in(f, "ACTIVITY_GROUP");
                    if (sys.first("AGR_DEFINE", "AGR_NAME", role) == null)
                        throw new AbapException("ACTIVITY_GROUP_DOES_NOT_EXIST", "Role " + role + " does not exist");
                    JCoTable out = f.getTableParameterList().getTable("ACTIVITY_GROUPS_ATTR");
                    for (Map<String, String> c : sys.select("AGR_AGRS", x -> role.equals(x.get("AGR_NAME")))) {
                        out.appendRow();
                        out.setValue("AGR_NAME", role);
                        out.setValue("CHILD_AGR", c.get("CHILD_AGR"));
                        if ("X".equals(in(f, "READ_TEXTS")))
                            out.setValue("TEXT", roleText(sys, c.get("CHILD_AGR")));
                    }
                });
        r.add(new FunctionSpec("MENU_AGR_TREE_READ_HIERARCHY").imports(chr("ACTIVITY_GROUP", 30))
                .tables(table("NODES", chr("OBJECT_ID", 5), chr("TEXT", 80)), table("TCODES", chr("TCODE", 20), chr("TEXT", 36)),
                        table("URLS", chr("URL", 255)), table("TEXTS", chr("TEXT", 80)),
                        table("ADD_DETAILS", chr("OBJECT_ID", 5), chr("DETAIL", 80))),
                (sys, s, f) -> {
                    String role = in(f, "ACTIVITY_GROUP");
                    JCoParameterList t = f.getTableParameterList();
                    // Only TCODES is filled, and without texts; NODES, URLS, TEXTS and ADD_DETAILS
                    // stay empty, while SAP returns the role's whole menu tree.
                    if (!t.isActive("TCODES"))
                        return;
                    JCoTable out = t.getTable("TCODES");
                    for (Map<String, String> c : sys.select("AGR_TCODES", x -> role.equals(x.get("AGR_NAME")))) {
                        out.appendRow();
                        out.setValue("TCODE", c.get("TCODE"));
                    }
                });
        r.add(new FunctionSpec("BAPI_HELPVALUES_GET")
                .imports(chr("OBJTYPE", 10), chr("OBJNAME", 32).optional(), chr("METHOD", 32), chr("PARAMETER", 32),
                        chr("FIELD", 30).optional(),
                        structure("EXPLICIT_SHLP", chr("SHLPNAME", 30), chr("SHLPTYPE", 2)).optional())
                .exports(structure("RETURN", RET))
                .tables(table("SELECTION_FOR_HELPVALUES", chr("SELECT_FLD", 30), chr("SIGN", 1), chr("OPTION", 2),
                        chr("LOW", 45), chr("HIGH", 45)),
                        table("HELPVALUES", chr("HELPVALUES", 132)),
                        table("VALUES_FOR_FIELD", chr("FIELDNAME", 30), chr("VALUE", 132)),
                        table("DESCRIPTION_FOR_HELPVALUES", chr("FIELDNAME", 30), num("OFFSET", 6), num("LENG", 6))),
                DirectFunctions::helpValues);
    }

    @SuppressWarnings("unchecked")
    private static List<FieldSpec> fields(Object o) {
        return (List<FieldSpec>) o;
    }

    static String in(JCoFunction f, String name) {
        return f.getImportParameterList().getString(name).trim();
    }

    private static String user(JCoFunction f) {
        return in(f, "USERNAME").toUpperCase();
    }

    static String roleText(SapSystem sys, String role) {
        for (Map<String, String> t : sys.select("AGR_TEXTS", x -> role.equals(x.get("AGR_NAME"))))
            if (Integer.parseInt(t.getOrDefault("LINE", "0")) == 0)
                return t.getOrDefault("TEXT", "");
        return "";
    }

    // ---- RFC_READ_TABLE ----

    private static void readTable(SapSystem sys, SapSession s, JCoFunction f) throws AbapException {
        String name = in(f, "QUERY_TABLE").toUpperCase();
        if (!sys.hasTable(name))
            throw new AbapException("TABLE_NOT_AVAILABLE", "TABLE_NOT_AVAILABLE");
        if (!authorizedForTables(sys, s.user))
            throw new AbapException("NOT_AUTHORIZED", "NOT_AUTHORIZED");
        List<Map<String, String>> rows = sys.table(name);
        Set<String> columns = new LinkedHashSet<>();
        for (Map<String, String> row : rows)
            columns.addAll(row.keySet());

        JCoParameterList t = f.getTableParameterList();
        StringBuilder where = new StringBuilder();
        JCoTable options = t.getTable("OPTIONS");
        for (int i = 0; i < options.getNumRows(); i++) {
            options.setRow(i);
            where.append(options.getString("TEXT")).append(' ');
        }
        Predicate<Map<String, String>> match;
        try {
            match = Where.parse(where.toString());
        } catch (IllegalArgumentException e) {
            throw new AbapException("OPTION_NOT_VALID", "OPTION_NOT_VALID");
        }

        JCoTable fieldsTable = t.getTable("FIELDS");
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < fieldsTable.getNumRows(); i++) {
            fieldsTable.setRow(i);
            fields.add(fieldsTable.getString("FIELDNAME").trim().toUpperCase());
        }
        if (fields.isEmpty())
            fields.addAll(columns);
        // Field names are checked only against columns found in the rows, so a table with no rows
        // accepts any FIELDS; SAP checks them against the dictionary and raises FIELD_NOT_VALID
        // either way.
        for (String field : fields)
            if (!rows.isEmpty() && !columns.contains(field))
                throw new AbapException("FIELD_NOT_VALID", "FIELD_NOT_VALID");

        String delimiter = f.getImportParameterList().getString("DELIMITER");
        boolean pad = delimiter.isEmpty();
        Map<String, Integer> length = new LinkedHashMap<>();
        for (String field : fields) {
            int len = 1;
            for (Map<String, String> row : rows)
                len = Math.max(len, row.getOrDefault(field, "").length());
            length.put(field, len);
        }
        fieldsTable.deleteAllRows();
        int offset = 0;
        for (String field : fields) {
            fieldsTable.appendRow();
            fieldsTable.setValue("FIELDNAME", field);
            fieldsTable.setValue("OFFSET", offset);
            fieldsTable.setValue("LENGTH", length.get(field));
            // Every field is reported as type C, while SAP gives each field's dictionary type,
            // such as N, D, T or P.
            fieldsTable.setValue("TYPE", "C");
            offset += length.get(field) + delimiter.length();
        }
        if (!f.getImportParameterList().getString("NO_DATA").isEmpty())
            return;

        int skip = f.getImportParameterList().getInt("ROWSKIPS");
        int count = f.getImportParameterList().getInt("ROWCOUNT");
        JCoTable data = t.getTable("DATA");
        int seen = 0;
        for (Map<String, String> row : rows) {
            if (!match.test(row) || seen++ < skip)
                continue;
            if (count > 0 && data.getNumRows() >= count)
                break;
            // Rows wider than the 512 characters of WA are not refused here, while SAP raises
            // DATA_BUFFER_EXCEEDED for such a field list.
            StringBuilder wa = new StringBuilder();
            for (String field : fields) {
                if (field != fields.get(0))
                    wa.append(delimiter);
                String v = row.getOrDefault(field, "");
                wa.append(pad ? String.format("%-" + length.get(field) + "s", v) : v);
            }
            data.appendRow();
            data.setValue("WA", wa.toString());
        }
    }

    /** Table reads (S_TABU_DIS) are allowed to users with SAP_ALL or a role that grants S_TABU_DIS. */
    static boolean authorizedForTables(SapSystem sys, String user) {
        if (!sys.select("UST04", r -> user.equals(r.get("BNAME")) && "SAP_ALL".equals(r.get("PROFILE"))).isEmpty())
            return true;
        // Any role holding the S_TABU_DIS object counts, whatever its field values; SAP also
        // checks the activity and the table's authorization group.
        for (Map<String, String> a : sys.select("AGR_USERS", r -> user.equals(r.get("UNAME"))))
            if (!sys.select("AGR_1251", r -> a.get("AGR_NAME").equals(r.get("AGR_NAME"))
                    && "S_TABU_DIS".equals(r.get("OBJECT"))).isEmpty())
                return true;
        return false;
    }

    // ---- reads ----

    private static void getList(SapSystem sys, SapSession s, JCoFunction f) {
        JCoParameterList t = f.getTableParameterList();
        List<Map<String, String>> conditions = new ArrayList<>();
        for (String name : new String[] { "SELECTION_RANGE", "SELECTION_EXP" }) {
            JCoTable sel = t.getTable(name);
            for (int i = 0; i < sel.getNumRows(); i++) {
                sel.setRow(i);
                conditions.add(((SapTable) sel).toMap());
            }
        }
        int max = f.getImportParameterList().getInt("MAX_ROWS");
        JCoTable out = t.getTable("USERLIST");
        for (Map<String, String> u : sys.table("USR02")) {
            String name = u.get("BNAME");
            if (!selected(sys, name, conditions))
                continue;
            if (max > 0 && out.getNumRows() >= max)
                break;
            // Address names are filled whatever WITH_USERNAME says, while in SAP only
            // WITH_USERNAME = X makes BAPI_USER_GETLIST read them.
            Map<String, String> addr = row(sys, "ADDR", name);
            out.appendRow();
            out.setValue("USERNAME", name);
            if (addr != null)
                ((SapTable) out).fill(addr);
        }
        f.getExportParameterList().setValue("ROWS", out.getNumRows());
        SapSystem.message(f, "S", "01", "525", "& users selected", String.valueOf(out.getNumRows()));
    }

    /** Selection rows: those on one parameter and field are ORed (includes), the groups ANDed. */
    private static boolean selected(SapSystem sys, String user, List<Map<String, String>> conditions) {
        Map<String, List<Map<String, String>>> groups = new LinkedHashMap<>();
        for (Map<String, String> c : conditions)
            groups.computeIfAbsent(c.get("PARAMETER") + "." + c.get("FIELD"), k -> new ArrayList<>()).add(c);
        for (List<Map<String, String>> group : groups.values()) {
            boolean any = false;
            for (Map<String, String> c : group) {
                boolean hit = false;
                for (String v : values(sys, user, c.get("PARAMETER"), c.get("FIELD")))
                    hit |= matches(v, c.get("OPTION"), c.get("LOW"), c.get("HIGH"));
                any |= "E".equals(c.get("SIGN")) ? !hit : hit;
            }
            if (!any)
                return false;
        }
        return true;
    }

    private static List<String> values(SapSystem sys, String user, String parameter, String field) {
        List<String> out = new ArrayList<>();
        switch (parameter) {
        case "USERNAME":
            out.add(user);
            break;
        case "ACTIVITYGROUPS":
            for (Map<String, String> r : sys.select("AGR_USERS", x -> user.equals(x.get("UNAME"))))
                out.add(r.get("AGR_NAME"));
            break;
        case "PROFILES":
            for (Map<String, String> r : sys.select("UST04", x -> user.equals(x.get("BNAME"))))
                out.add(r.get("PROFILE"));
            break;
        case "GROUPS":
            for (Map<String, String> r : sys.select("USGRP_USER", x -> user.equals(x.get("BNAME"))))
                out.add(r.get("USERGROUP"));
            break;
        default:
            for (Object[] u : USER_STRUCTURES)
                if (u[1].equals(parameter)) {
                    Map<String, String> r = row(sys, (String) u[0], user);
                    out.add(r == null ? "" : r.getOrDefault(field, ""));
                }
        }
        return out;
    }

    private static boolean matches(String v, String option, String low, String high) {
        switch (option.isEmpty() ? "EQ" : option) {
        case "EQ": return v.equals(low);
        case "NE": return !v.equals(low);
        case "GT": return v.compareTo(low) > 0;
        case "GE": return v.compareTo(low) >= 0;
        case "LT": return v.compareTo(low) < 0;
        case "LE": return v.compareTo(low) <= 0;
        case "BT": return v.compareTo(low) >= 0 && v.compareTo(high) <= 0;
        case "NB": return v.compareTo(low) < 0 || v.compareTo(high) > 0;
        case "CP": return v.matches(Where.like(low.replace('*', '%').replace('+', '_')));
        case "NP": return !v.matches(Where.like(low.replace('*', '%').replace('+', '_')));
        default: return false;
        }
    }

    static Map<String, String> row(SapSystem sys, String table, String user) {
        return sys.first(table, "BNAME", user);
    }

    private static boolean exists(SapSystem sys, JCoFunction f, String user) {
        if (sys.first("USR02", "BNAME", user) != null)
            return true;
        SapSystem.message(f, "E", "01", "124", "User & does not exist", user);
        return false;
    }

    private static void getDetail(SapSystem sys, SapSession s, JCoFunction f) {
        String user = user(f);
        if (!exists(sys, f, user))
            return;
        JCoParameterList out = f.getExportParameterList();
        for (Object[] u : USER_STRUCTURES) {
            Map<String, String> r = row(sys, (String) u[0], user);
            if (r == null || !out.isActive((String) u[1]))
                continue;
            JCoStructure st = out.getStructure((String) u[1]);
            ((SapRecord) st).fill(r);
            if (u[1].equals("REF_USER") && r.containsKey("REFUSER"))
                st.setValue("REF_USER", r.get("REFUSER"));
        }
        Map<String, String> usr02 = row(sys, "USR02", user);
        int flag = Integer.parseInt(usr02.getOrDefault("UFLAG", "0").isEmpty() ? "0" : usr02.get("UFLAG"));
        if (out.isActive("ISLOCKED")) {
            JCoStructure locked = out.getStructure("ISLOCKED");
            locked.setValue("LOCAL_LOCK", (flag & 64) != 0 ? "L" : "U");
            locked.setValue("WRNG_LOGON", (flag & 128) != 0 ? "L" : "U");
            locked.setValue("GLOB_LOCK", (flag & 32) != 0 ? "L" : "U");
            locked.setValue("NO_USER_PW", usr02.getOrDefault("PWDSALTEDHASH", "").isEmpty() ? "L" : "U");
        }
        if (out.isActive("LASTMODIFIED")) {
            out.getStructure("LASTMODIFIED").setValue("MODDATE", usr02.getOrDefault("MODDA", usr02.get("ERDAT")));
            out.getStructure("LASTMODIFIED").setValue("MODTIME", usr02.getOrDefault("MODTI", "000000"));
        }
        JCoParameterList t = f.getTableParameterList();
        if (t.isActive("ACTIVITYGROUPS")) {
            JCoTable roles = t.getTable("ACTIVITYGROUPS");
            for (Map<String, String> a : sys.select("AGR_USERS", x -> user.equals(x.get("UNAME")))) {
                roles.appendRow();
                ((SapTable) roles).fill(a);
                roles.setValue("AGR_TEXT", roleText(sys, a.get("AGR_NAME")));
            }
        }
        if (t.isActive("PROFILES")) {
            JCoTable profiles = t.getTable("PROFILES");
            for (Map<String, String> p : sys.select("UST04", x -> user.equals(x.get("BNAME")))) {
                Map<String, String> usr10 = sys.first("USR10", "PROFN", p.get("PROFILE"));
                profiles.appendRow();
                profiles.setValue("BAPIPROF", p.get("PROFILE"));
                profiles.setValue("BAPITYPE", usr10 == null ? "" : usr10.get("TYP"));
                profiles.setValue("BAPIAKTPS", usr10 == null ? "" : usr10.get("AKTPS"));
                profiles.setValue("BAPIPTEXT", profileText(sys, p.get("PROFILE")));
            }
        }
        copyRows(sys, "USGRP_USER", user, t, "GROUPS");
        copyRows(sys, "USR05", user, t, "PARAMETER");
        for (String comm : COMM.keySet())
            copyRows(sys, comm, user, t, comm);
    }

    static String profileText(SapSystem sys, String profile) {
        for (Map<String, String> r : sys.select("USR11", x -> profile.equals(x.get("PROFN")) && "E".equals(x.get("LANGU"))))
            return r.getOrDefault("PTEXT", "");
        return "";
    }

    private static void copyRows(SapSystem sys, String store, String user, JCoParameterList t, String param) {
        if (!t.isActive(param))
            return;
        JCoTable out = t.getTable(param);
        for (Map<String, String> r : sys.select(store, x -> user.equals(x.get("BNAME")))) {
            out.appendRow();
            ((SapTable) out).fill(r);
        }
    }

    // ---- changes ----

    private static void create(SapSystem sys, SapSession s, JCoFunction f) {
        String user = user(f);
        JCoParameterList in = f.getImportParameterList();
        if (user.isEmpty()) {
            SapSystem.message(f, "E", "01", "055", "Enter a user name");
            return;
        }
        if (sys.first("USR02", "BNAME", user) != null) {
            SapSystem.message(f, "E", "01", "224", "User & already exists", user);
            return;
        }
        if (in.getStructure("ADDRESS").getString("LASTNAME").isEmpty()) {
            SapSystem.message(f, "E", "01", "290", "Enter a last name for user &", user);
            return;
        }
        JCoStructure logon = in.getStructure("LOGONDATA");
        String type = logon.getString("USTYP").isEmpty() ? "A" : logon.getString("USTYP");
        // GENERATE_PWD is never read, so without a PASSWORD the call is refused and
        // GENERATED_PASSWORD stays empty; SAP generates an initial password and returns it.
        String password = in.getStructure("PASSWORD").getString("BAPIPWD");
        if (password.isEmpty() && !"L".equals(type)) {
            SapSystem.message(f, "E", "01", "311", "Enter an initial password for user &", user);
            return;
        }
        String group = logon.getString("CLASS");
        if (!group.isEmpty() && sys.first("USGRP", "USERGROUP", group) == null) {
            SapSystem.message(f, "E", "01", "512", "User group & does not exist", group);
            return;
        }
        // There is no check that REF_USER exists or that ALIAS is free, though SAP refuses an
        // unknown reference user and an alias already used by another user.
        for (Object[] u : USER_STRUCTURES) {
            Map<String, String> values = ((SapRecord) in.getStructure((String) u[1])).toMap();
            Map<String, String> r = row(sys, (String) u[0], user);
            if (r == null) {
                r = SapSystem.row("BNAME", user);
                sys.insert((String) u[0], r);
            }
            for (Map.Entry<String, String> e : values.entrySet())
                if (!e.getValue().isEmpty() && !e.getValue().equals("00000000") || u[0].equals("USR02"))
                    r.put(e.getKey().equals("REF_USER") ? "REFUSER" : e.getKey(), e.getValue());
        }
        Map<String, String> addr = row(sys, "ADDR", user);
        if (addr.getOrDefault("FULLNAME", "").isEmpty())
            addr.put("FULLNAME", (addr.getOrDefault("FIRSTNAME", "") + " " + addr.get("LASTNAME")).trim());
        Map<String, String> usr02 = row(sys, "USR02", user);
        usr02.put("USTYP", type);
        usr02.put("UFLAG", "0");
        usr02.put("LOCNT", "0");
        usr02.put("ERDAT", SapSystem.today());
        usr02.put("ANAME", s.user);
        usr02.put("TRDAT", "00000000");
        usr02.put("LTIME", "000000");
        usr02.put("PWDSALTEDHASH", password.isEmpty() ? "" : SapSystem.hash(password));
        usr02.put("PWDSTATE", "X".equals(in.getString("PRODUCTIVE_PWD")) || "X".equals(in.getString("SELF_REGISTER")) ? "0" : "1");
        replaceRows(sys, "USGRP_USER", user, f.getTableParameterList().getTable("GROUPS"));
        replaceRows(sys, "USR05", user, f.getTableParameterList().getTable("PARAMETER"));
        for (String comm : COMM.keySet())
            replaceRows(sys, comm, user, f.getTableParameterList().getTable(comm));
        sys.changed();
        SapSystem.message(f, "S", "01", "102", "User & created", user);
    }

    /** Puts the table's rows in place of the user's rows of the store table. */
    private static void replaceRows(SapSystem sys, String store, String user, JCoTable rows) {
        sys.delete(store, r -> user.equals(r.get("BNAME")));
        for (Map<String, String> r : ((SapTable) rows).rows()) {
            Map<String, String> row = SapSystem.row("BNAME", user);
            row.putAll(r);
            sys.insert(store, row);
        }
    }

    private static void change(SapSystem sys, SapSession s, JCoFunction f) {
        String user = user(f);
        if (!exists(sys, f, user))
            return;
        JCoParameterList in = f.getImportParameterList();
        String group = in.getStructure("LOGONDATAX").getString("CLASS").equals("X")
                ? in.getStructure("LOGONDATA").getString("CLASS") : "";
        if (!group.isEmpty() && sys.first("USGRP", "USERGROUP", group) == null) {
            SapSystem.message(f, "E", "01", "512", "User group & does not exist", group);
            return;
        }
        boolean changed = false;
        for (Object[] u : USER_STRUCTURES) {
            Map<String, String> values = ((SapRecord) in.getStructure((String) u[1])).toMap();
            Map<String, String> flags = ((SapRecord) in.getStructure(u[1] + "X")).toMap();
            for (Map.Entry<String, String> x : flags.entrySet()) {
                if (!"X".equals(x.getValue()))
                    continue;
                Map<String, String> r = row(sys, (String) u[0], user);
                if (r == null) {
                    r = SapSystem.row("BNAME", user);
                    sys.insert((String) u[0], r);
                }
                r.put(x.getKey().equals("REF_USER") ? "REFUSER" : x.getKey(), values.get(x.getKey()));
                changed = true;
            }
        }
        Map<String, String> usr02 = row(sys, "USR02", user);
        // GENERATE_PWD is ignored here as well, while SAP would set a generated password and
        // return it in GENERATED_PASSWORD.
        if ("X".equals(in.getStructure("PASSWORDX").getString("BAPIPWD"))) {
            String password = in.getStructure("PASSWORD").getString("BAPIPWD");
            if (password.isEmpty()) {
                SapSystem.message(f, "E", "01", "311", "Enter an initial password for user &", user);
                return;
            }
            usr02.put("PWDSALTEDHASH", SapSystem.hash(password));
            usr02.put("PWDSTATE", "X".equals(in.getString("PRODUCTIVE_PWD")) ? "0" : "1");
            usr02.put("LOCNT", "0");
            changed = true;
        }
        JCoParameterList t = f.getTableParameterList();
        if ("X".equals(in.getStructure("GROUPSX").getString("USERGROUP"))) {
            replaceRows(sys, "USGRP_USER", user, t.getTable("GROUPS"));
            changed = true;
        }
        if ("X".equals(in.getStructure("PARAMETERX").getString("PARID"))
                || "X".equals(in.getStructure("PARAMETERX").getString("PARVA"))) {
            replaceRows(sys, "USR05", user, t.getTable("PARAMETER"));
            changed = true;
        }
        JCoStructure addcomx = t.getStructure("ADDCOMX");
        for (String comm : COMM.keySet())
            if ("X".equals(addcomx.getString(comm.substring(0, 1) + comm.substring(2)))) {
                replaceRows(sys, comm, user, t.getTable(comm));
                changed = true;
            }
        if (changed) {
            usr02.put("MODDA", SapSystem.today());
            usr02.put("MODTI", SapSystem.now());
            sys.changed();
            SapSystem.message(f, "S", "01", "039", "User & changed", user);
        } else {
            SapSystem.message(f, "S", "01", "029", "No changes made to user &", user);
        }
    }

    private static final String[] USER_TABLES = { "USR02", "USR01", "ADDR", "USREFUS", "USRACL", "USR05",
            "USR06", "USGRP_USER", "UST04" };

    private static void delete(SapSystem sys, SapSession s, JCoFunction f) {
        String user = user(f);
        if (!exists(sys, f, user))
            return;
        for (String table : USER_TABLES)
            sys.delete(table, r -> user.equals(r.get("BNAME")));
        for (String comm : COMM.keySet())
            sys.delete(comm, r -> user.equals(r.get("BNAME")));
        sys.delete("AGR_USERS", r -> user.equals(r.get("UNAME")));
        SapSystem.message(f, "S", "01", "210", "User & deleted", user);
    }

    private static void lock(SapSystem sys, JCoFunction f, boolean lock) {
        String user = user(f);
        if (!exists(sys, f, user))
            return;
        Map<String, String> usr02 = row(sys, "USR02", user);
        int flag = Integer.parseInt(usr02.getOrDefault("UFLAG", "0").isEmpty() ? "0" : usr02.get("UFLAG"));
        if (lock) {
            usr02.put("UFLAG", String.valueOf(flag | 64));
            SapSystem.message(f, "S", "01", "048", "User & locked", user);
        } else {
            // unlocking lifts the administrator's lock and the lock after wrong logons
            usr02.put("UFLAG", String.valueOf(flag & ~(64 | 128)));
            usr02.put("LOCNT", "0");
            SapSystem.message(f, "S", "01", "049", "User & unlocked", user);
        }
        sys.changed();
    }

    /** The table is the user's new set of roles: every assignment not in it is removed. */
    private static void assignRoles(SapSystem sys, SapSession s, JCoFunction f) {
        String user = user(f);
        if (!exists(sys, f, user))
            return;
        SapTable roles = (SapTable) f.getTableParameterList().getTable("ACTIVITYGROUPS");
        List<Map<String, String>> rows = roles.rows();
        for (Map<String, String> r : rows) {
            String role = r.get("AGR_NAME");
            if (sys.first("AGR_DEFINE", "AGR_NAME", role) == null) {
                SapSystem.message(f, "E", "S#", "313", "Role & does not exist", role);
                return;
            }
            if (!r.get("TO_DAT").equals("00000000") && r.get("TO_DAT").compareTo(r.get("FROM_DAT")) < 0) {
                SapSystem.message(f, "E", "S#", "348", "Validity end date of role & is before its start date", role);
                return;
            }
        }
        sys.delete("AGR_USERS", r -> user.equals(r.get("UNAME")));
        // Only the rows given are stored, each with an empty COL_FLAG; SAP also records the single
        // roles of a composite role with COL_FLAG X.
        for (Map<String, String> r : rows) {
            String from = r.get("FROM_DAT").equals("00000000") ? SapSystem.today() : r.get("FROM_DAT");
            String to = r.get("TO_DAT").equals("00000000") ? "99991231" : r.get("TO_DAT");
            sys.insert("AGR_USERS", SapSystem.row("AGR_NAME", r.get("AGR_NAME"), "UNAME", user, "FROM_DAT", from,
                    "TO_DAT", to, "ORG_FLAG", r.get("ORG_FLAG"), "COL_FLAG", ""));
        }
        SapSystem.message(f, "S", "01", "048", "Role assignments of user & changed", user);
    }

    /** The table is the user's new set of profiles: every assignment not in it is removed. */
    private static void assignProfiles(SapSystem sys, SapSession s, JCoFunction f) {
        String user = user(f);
        if (!exists(sys, f, user))
            return;
        Set<String> profiles = new TreeSet<>();
        for (Map<String, String> r : ((SapTable) f.getTableParameterList().getTable("PROFILES")).rows()) {
            String profile = r.get("BAPIPROF");
            if (sys.first("USR10", "PROFN", profile) == null) {
                SapSystem.message(f, "E", "01", "341", "Profile & does not exist", profile);
                return;
            }
            profiles.add(profile);
        }
        sys.delete("UST04", r -> user.equals(r.get("BNAME")));
        for (String p : profiles)
            sys.insert("UST04", SapSystem.row("BNAME", user, "PROFILE", p));
        SapSystem.message(f, "S", "01", "040", "Profile assignments of user & changed", user);
    }

    // ---- roles and profiles ----

    private static void loadRoles(SapSystem sys, SapSession s, JCoFunction f) {
        String range = in(f, "RANGES_PARAMETER_FOR_SELECT");
        String regex = Where.like((range.isEmpty() ? "*" : range).replace('*', '%'));
        JCoTable out = f.getTableParameterList().getTable("ACTIVITY_GROUPS_TEXTS");
        for (Map<String, String> role : sys.table("AGR_DEFINE")) {
            if (!role.get("AGR_NAME").matches(regex))
                continue;
            out.appendRow();
            out.setValue("AGR_NAME", role.get("AGR_NAME"));
            if ("X".equals(in(f, "SELECT_TEXTS")))
                out.setValue("TEXT", roleText(sys, role.get("AGR_NAME")));
        }
    }

    /** The search helps of profiles (PROFILES_SINGLE_ACTIVE, PROFILES_COMPOSITE_ACTIVE): active profiles of a type. */
    private static void helpValues(SapSystem sys, SapSession s, JCoFunction f) {
        JCoStructure help = f.getImportParameterList().getStructure("EXPLICIT_SHLP");
        String shlp = help.getString("SHLPNAME");
        // Any search help whose name starts with PROFILES_ gets every active profile, with no
        // filter on TYP, and HELPVALUES holds just the name while DESCRIPTION_FOR_HELPVALUES stays
        // empty; SAP's profile search helps each return one profile type, laid out as
        // DESCRIPTION_FOR_HELPVALUES describes.
        if (!shlp.startsWith("PROFILES_")) {
            SapSystem.message(f, "E", "BH", "001", "Search help & is not available", shlp);
            return;
        }
        JCoTable sel = f.getTableParameterList().getTable("SELECTION_FOR_HELPVALUES");
        List<Map<String, String>> conditions = ((SapTable) sel).rows();
        JCoTable out = f.getTableParameterList().getTable("HELPVALUES");
        for (Map<String, String> p : sys.table("USR10")) {
            if (!"A".equals(p.get("AKTPS")))
                continue;
            boolean ok = true;
            for (Map<String, String> c : conditions)
                ok &= matches(p.getOrDefault(c.get("SELECT_FLD"), ""), c.get("OPTION"), c.get("LOW"), c.get("HIGH"))
                        != "E".equals(c.get("SIGN"));
            if (!ok)
                continue;
            out.appendRow();
            out.setValue("HELPVALUES", p.get("PROFN"));
        }
    }
}
