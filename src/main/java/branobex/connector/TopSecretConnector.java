/*
 * Reads a Top Secret security extract, a text file of fixed-position lines, and turns it into
 * account and group objects for the record-parsing framework this connector extends. The connector
 * holds one lazily built table of record layouts keyed by four-character record id, and
 * getRecordDefinitions passes that table through the customization rule before use.
 * TSSCFileIterator first reads each line's heading (record id, resource id, continue flag, ACID)
 * and drops configured record ids. It then parses the remaining fields by layout, and sameRecord
 * matches consecutive lines by ACID. filter drops objects whose trimmed ACID TYPE is not
 * configured for the schema being read. Permission records read one or two following lines ahead
 * and hand any line they did not consume back to buildObject through _dirtyLine.
 */
package branobex.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Supplies the connector type, the two default schemas, the configuration settings and the record
 * layouts. The line-by-line parsing is done by TSSCFileIterator, which getIterator creates for
 * each stream.
 */
public class TopSecretConnector extends RecordParsingConnector {

    /**
     * Shared by the connector and every iterator. Each debug, info and warn call is guarded by a
     * level check, and the info level also decides whether unknown record ids are collected in
     * buildObject.
     */
    static Log log = LogFactory.getLog(TopSecretConnector.class);

    /**
     * Value returned by getConnectorType for every instance.
     */
    public final static String CONNECTOR_TYPE = "Top Secret Connector";

    /* Not used. */
    @Deprecated
    public final static String CONFIG_ATTRIBUTE_RULE = "Top Secret Attribute Customization Rule";

    /* Config to hold group object types */
    public final static String CONFIG_GROUP_TYPES   = "groupTypes";

    /* Config to hold account object types */
    public final static String CONFIG_ACCOUNT_TYPES = "accountTypes";

    /**
     * Configuration key for the list of record ids whose lines buildObject discards. When the key
     * yields no list, the iterator constructor falls back to skipping only DATA_DELIMITER.
     */
    private final static String CONFIG_RECORD_TYPES_TO_SKIP = "recordTypesToSkip";

    /* Recid of 0001 is the 'dividing line' record, skipped by default */
    private final static String DATA_DELIMITER = "0001";

    /**
     * Map key under which parseHeading stores the id read from characters 14 to 22 of each line.
     * Both default schemas use it as the identity attribute, and sameRecord compares it between
     * lines.
     */
    public final static String ATT_ACID = "ACID";
    /**
     * Field name filled from record 0200. filter trims this value and checks it against the
     * configured account or group types.
     */
    public final static String ATT_ACID_TYPE = "ACID TYPE";
    /**
     * Map key for the four-character record id cut from characters 4 to 8 of the heading.
     * buildObject and parsePermissionFields both branch on this value.
     */
    public final static String ATT_RECID1 = "recordId1";
    /**
     * Map key for the two characters at 8 to 10 of the heading.
     */
    public final static String ATT_RECID2 = "resourceIdentifier";
    public final static String ATT_CONTINUE = "continueFlag";
    /**
     * Field name filled from record 0100, and used as the display attribute of both default
     * schemas.
     */
    public final static String ATT_NAME = "NAME";

    /**
     * Lazily built map of the default offset/fixed length record
     * definitions, keyed by record id.
     */
    protected static volatile Map<String, LineRecord> _defaultAttributeMap;

    /**
     * Passes the application on unchanged; the type lists and skip list are only read later, when
     * each iterator is constructed.
     */
    public TopSecretConnector(Application app) {
        super(app);
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    @Override
    protected CloseableIterator<ResourceObject> getIterator(InputStream stream,
                                                            Schema schema,
                                                            Map<String, Object> options) throws ConnectorException {
        // A fresh iterator is built for each stream, so its type lists, skip list and read-ahead
        // line belong to that one extract only.
        return new TSSCFileIterator(stream, schema, options);
    }

    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemas = new ArrayList<Schema>();

        // Account schema: the identity is the ACID from each heading and the display value is NAME
        // from record 0100. Its attributes are the customized account layouts converted to
        // definitions, plus ACID, which comes from the heading and so has no record definition of
        // its own.
        Schema account = new Schema("account", "USER");
        account.setDisplayAttribute(ATT_NAME);
        account.setIdentityAttribute(ATT_ACID);
        // The layouts are resolved against the internal account schema, so the customization rule
        // sees which object type it is shaping.
        List<AttributeDefinition> atts = convertRecordDefinitionsToAttributeDefs(getRecordDefinitions(getSchemaInternal("account")));
        atts.add(new AttributeDefinition(ATT_ACID, "string"));
        account.setAttributes(atts);

        schemas.add(account);

        // The group schema is built the same way, but from layouts resolved against the internal
        // group schema; ACID is again appended by hand because no record carries it.
        Schema group = new Schema("group","PROFILE");
        group.setDisplayAttribute(ATT_NAME);
        group.setIdentityAttribute(ATT_ACID);

        List<AttributeDefinition> groupAtts =
                convertRecordDefinitionsToAttributeDefs(getRecordDefinitions(getSchemaInternal("group")));
        groupAtts.add(new AttributeDefinition(ATT_ACID, "string"));
        account.setAttributes(atts);
        group.setAttributes(groupAtts);  

        schemas.add(group);

        return schemas;
    }

    /**
     * Add the account and group type settings to the base attributes.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Starts from the base connector's attributes and appends three settings: account types,
        // group types and the customization rule.
        List<AttributeDefinition> config = getBaseAttributes(); 

        List<String> defVals = new ArrayList<String>();
        defVals.add("USER");
        // Multi-valued list of ACID TYPE values accepted for the account schema, defaulting to the
        // single value USER. The iterator constructor reads this list with
        // getRequiredListAttribute and wraps any GeneralException from that read in a
        // ConnectorException.
        AttributeDefinition at = new AttributeDefinition(CONFIG_ACCOUNT_TYPES, "string","The object types that should map to an account object.",true,defVals);
        at.setMulti(true);
        config.add(at);

        defVals = new ArrayList<String>();
        defVals.add("GROUP");
        defVals.add("PROFILE");
        // Group types default to both GROUP and PROFILE, so a line whose trimmed ACID TYPE is
        // either value passes filter for the group schema.
        AttributeDefinition att = new AttributeDefinition(CONFIG_GROUP_TYPES, "string","The object types that should map to an group object.",true,defVals);
        att.setMulti(true);
        config.add(att);

        // Setting for the rule that getRecordDefinitions applies through runAttrCustomizationRule
        // to every layout lookup.
        AttributeDefinition a = new AttributeDefinition("Attribute Customization Rule", "string", "Rule that can be used to add or modify the default attribute definitions.  If not specified the default attributes definitions will be used.");
        config.add(a);


        return config;
    }

    @Override
    protected Map<String, LineRecord> getRecordDefinitions(Schema schema) {
        // Every call starts from the one shared default map; the result of the customization rule
        // is what the default schemas are built from.
        Map<String, LineRecord> attrMap = getDefaultTopSecretRecordDefs();
        return runAttrCustomizationRule(schema, attrMap);
    }

    /**
     * Build the default record definitions once, on first use.
     */
    private  Map<String, LineRecord> getDefaultTopSecretRecordDefs() {
        // First check, made without the lock: once the map is published, callers pay only for a
        // volatile read.
        if (_defaultAttributeMap == null) {
            // Locks on the class because the map is static and shared by every instance of the
            // connector.
            synchronized (TopSecretConnector.class)
            {
                // Second check inside the lock. A thread that waited while another thread built
                // the map finds it already set and does not build it again.
                if (_defaultAttributeMap == null) {
                    // Built in a local map and published only once it is complete.
                    Map<String, LineRecord> _defaultAttributeMap = new HashMap<String, LineRecord>();

                    // Record 0100 holds the name. NAME, like MRO further down, takes a fourth
                    // number that the other fields leave out.
                    addRecordDef(_defaultAttributeMap, new LineRecord("0100", new LineRecordField(ATT_NAME, 33, 64, 32)));
                    
                    // Record 0200 carries ACID TYPE, the value filter tests. An object that never
                    // receives this field has a null type, and filter then leaves the decision to
                    // shouldFilter alone.
                    LineRecord r0200 = new LineRecord("0200", new LineRecordField(ATT_ACID_TYPE, 33, 40));
                    r0200.addField(new LineRecordField("ACID SIZE", 41, 48));
                    addRecordDef(_defaultAttributeMap, r0200);
                    
                    // Department, division and zone records (0300, 0400, 0450) each pair an ACID
                    // with a name, at the same positions.
                    LineRecord dept = new LineRecord("0300", new LineRecordField("DEPT ACID", 33, 40));
                    dept.addField(new LineRecordField("DEPT NAME", 41, 72));
                    addRecordDef(_defaultAttributeMap, dept);
                    
                    LineRecord div = new LineRecord("0400", new LineRecordField("DIV ACID", 33, 40));
                    div.addField(new LineRecordField("DIV NAME", 41, 72));
                    addRecordDef(_defaultAttributeMap, div);
   
                    LineRecord zone = new LineRecord("0450", new LineRecordField("ZONE ACID", 33, 40));
                    zone.addField(new LineRecordField("ZONE NAME", 41, 72));
                    addRecordDef(_defaultAttributeMap, zone);
                    
                    LineRecord r0500 = new LineRecord("0500", new LineRecordField("DATE CREATED", 33, 40));
                    r0500.addField(new LineRecordField("DATE LAST MODIFIED", 41, 48));
                    r0500.addField(new LineRecordField("TIME LAST MODIFIED", 49, 53));
                    addRecordDef(_defaultAttributeMap, r0500);
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("0501", new LineRecordField("EXPIRES", 33, 40)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("0502", new LineRecordField("SUSPENDED", 33, 40)));
                    
                    // Records 0600 and 0650 start with no first field; their only field is added
                    // through addMultiValuedField, unlike single-field records such as 0100.
                    LineRecord r0600 = new LineRecord("0600");
                    r0600.addMultiValuedField(new LineRecordField("PROFILE ACID", 33, 48));
                    addRecordDef(_defaultAttributeMap, r0600);
                    
                    LineRecord r0650 = new LineRecord("0650");
                    r0650.addMultiValuedField(new LineRecordField("GROUP ACID", 33, 48));
                    addRecordDef(_defaultAttributeMap, r0650);
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("0675", new LineRecordField("FCT/PREFIX(OWNED)", 33, 76)));
                    
                    // Record 0700 is a row of eight-character flag columns, each declared through
                    // addBooleanField, as are the columns of 0800 below.
                    LineRecord r0700 = new LineRecord("0700");
                    r0700.addBooleanField(new LineRecordField("MULTIPW", 33, 40));
                    r0700.addBooleanField(new LineRecordField("NOADSP", 41, 48));
                    r0700.addBooleanField(new LineRecordField("AUDIT", 49, 56));
                    r0700.addBooleanField(new LineRecordField("NOPWCHG", 57, 64));
                    r0700.addBooleanField(new LineRecordField("OIDCARD", 65, 72));
                    r0700.addBooleanField(new LineRecordField("TRACE", 73, 80));
                    r0700.addBooleanField(new LineRecordField("SUSPEND", 81, 88));
                    r0700.addBooleanField(new LineRecordField("MRO", 89, 96, 8));
                    r0700.addBooleanField(new LineRecordField("CONSOLE", 97, 104));
                    r0700.addBooleanField(new LineRecordField("GAP", 105, 112));
                    r0700.addBooleanField(new LineRecordField("DUFXTR", 113, 120));
                    r0700.addBooleanField(new LineRecordField("DUFUPD", 121, 128));
                    r0700.addBooleanField(new LineRecordField("TSOMPW", 129, 136));
                    r0700.addBooleanField(new LineRecordField("NOATS", 137, 144));
                    r0700.addBooleanField(new LineRecordField("ACEDEFAU", 145, 152));
                    r0700.addBooleanField(new LineRecordField("ASUSPEND", 153, 160));
                    addRecordDef(_defaultAttributeMap, r0700);
                    
                    LineRecord r0800 = new LineRecord("0800");
                    r0800.addBooleanField(new LineRecordField("NODSNCHK", 33, 40));
                    r0800.addBooleanField(new LineRecordField("NOVOLCHECK", 41, 48));
                    r0800.addBooleanField(new LineRecordField("NOLCFCHK", 49, 56));
                    r0800.addBooleanField(new LineRecordField("NOSUBCHK", 57, 64));
                    r0800.addBooleanField(new LineRecordField("NORESCHK", 65, 72));
                    r0800.addBooleanField(new LineRecordField("NOVMDCHK", 73, 80));
                    r0800.addBooleanField(new LineRecordField("NOSUSPEN", 81, 88));
                    addRecordDef(_defaultAttributeMap, r0800);
                    
                    LineRecord r0900 = new LineRecord("0900", new LineRecordField("DATE LAST USED", 33, 40));
                    r0900.addField(new LineRecordField("TIME LAST USED", 41, 45));
                    r0900.addField(new LineRecordField("CPU", 46, 49));
                    r0900.addField(new LineRecordField("FAC", 50, 57));
                    r0900.addField(new LineRecordField("COUNT", 58, 62));
                    addRecordDef(_defaultAttributeMap, r0900);
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("1000", new LineRecordField("MASTER FACILITY", 33, 40)));
                    LineRecord r1100 = new LineRecord("1100", new LineRecordField("LOCK TIME(MINUTES)", 33, 37));
                    r1100.addField(new LineRecordField("LOCK TIME FACILITY", 38, 45));
                    addRecordDef(_defaultAttributeMap, r1100);
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("1200", new LineRecordField("LANGUAGE PREFERENCE CODE", 33, 33)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("1300", new LineRecordField("TIME ZONE", 33, 35)));
                    
                    LineRecord r1400 = new LineRecord("1400", new LineRecordField("DSN/PREFIX(OWNED)", 33, 86));
                    addRecordDef(_defaultAttributeMap, r1400);
                    
                    LineRecord r1500 = new LineRecord("1500", new LineRecordField("VOLSER(OWNED)", 33, 38));
                    r1500.addField(new LineRecordField("ATTRIBUTES", 39, 40));
                    r1500.addField(new LineRecordField("VOLSER(OWNED)2", 41, 46));
                    r1500.addField(new LineRecordField("ATTRIBUTES2", 47, 48));
                    addRecordDef(_defaultAttributeMap, r1500);
                    
                    LineRecord r1600 = new LineRecord("1600", new LineRecordField("VMMDISK", 33, 58));
                    addRecordDef(_defaultAttributeMap, r1600);
                    
                    LineRecord r1700 = new LineRecord("1700", new LineRecordField("RESOURCE CLASS NAME", 33, 80));
                    addRecordDef(_defaultAttributeMap, r1700);
                    
                    LineRecord r1800 = new LineRecord("1800", new LineRecordField("RESOURCE CLASS NAME2", 33, 92));
                    addRecordDef(_defaultAttributeMap, r1800);
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("1900", new LineRecordField("WHO OWNS RESOURCE", 33, 92)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("1950", new LineRecordField("WHO HAS RESOURCE", 33, 92)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("1975", new LineRecordField("WHO HAS FACILITY", 33, 67)));
                    
                    
                    // Records 2001 to 2005 are flagged as permission records, which routes them to
                    // parsePermissionFields instead of parseFields. Those five ids are also the
                    // only ones parsePermissionFields acts on, so any other flagged record would
                    // have none of its fields parsed.
                    LineRecord r2001 = new LineRecord("2001", new LineRecordField("XA ACID", 33, 64));
                    r2001.setPermissionAttribute(true);
                    addRecordDef(_defaultAttributeMap, r2001);
                    
                    LineRecord r2002 = new LineRecord("2002", new LineRecordField("XA DATASET", 33, 102));
                    r2002.setPermissionAttribute(true);
                    addRecordDef(_defaultAttributeMap, r2002);
                    
                    LineRecord r2003 = new LineRecord("2003", new LineRecordField("XA VOLUMN", 33, 64));
                    r2003.setPermissionAttribute(true);
                    addRecordDef(_defaultAttributeMap, r2003);
                    
                    LineRecord r2004 = new LineRecord("2004", new LineRecordField("XA MINIDISK", 33, 64));
                    r2004.setPermissionAttribute(true);
                    addRecordDef(_defaultAttributeMap, r2004);
                    
                    LineRecord r2005 = new LineRecord("2005", new LineRecordField("XA", 33, 100));
                    r2005.setPermissionAttribute(true);
                    addRecordDef(_defaultAttributeMap, r2005);
                    
                    LineRecord r2006 = new LineRecord("2006", new LineRecordField("XAUTH", 33, 202));
                    addRecordDef(_defaultAttributeMap, r2006);
                    
                    LineRecord r2007 = new LineRecord("2007", new LineRecordField("WHOHAS XAUTH", 33, 109));
                    addRecordDef(_defaultAttributeMap, r2007);
                    
                    LineRecord r2008 = new LineRecord("2008", new LineRecordField("WHOHAS ADMIN", 33, 102));
                    addRecordDef(_defaultAttributeMap, r2008);
                    
                    // 2011 and 2021 are the rights lines read after a permission record. A 2011 or
                    // 2021 line that no permission consumes reaches buildObject and is parsed
                    // through these plain definitions.
                    LineRecord r2011 = new LineRecord("2011", new LineRecordField("ACCESSLEVELS", 33, 256));
                    addRecordDef(_defaultAttributeMap, r2011);
                    
                    LineRecord r2012 = new LineRecord("2012", new LineRecordField("XAUTHDAYS", 33, 61));
                    addRecordDef(_defaultAttributeMap, r2012);
                    
                    LineRecord r2013 = new LineRecord("2013", new LineRecordField("XAUTH LIBRARY",33,78));
                    addRecordDef(_defaultAttributeMap, r2013);
                    
                    LineRecord r2014 = new LineRecord("2014", new LineRecordField("XAUTH PRIVPGM",33,77));
                    addRecordDef(_defaultAttributeMap, r2014);
                    
                    // 2015 adds a facility to the preceding permission's target.
                    // parsePermissionFields reads its layout from this default map, not from the
                    // customized definitions.
                    LineRecord r2015 = new LineRecord("2015", new LineRecordField("XAUTH FAC",33,112));
                    addRecordDef(_defaultAttributeMap, r2015);
                    
                    LineRecord r2016 = new LineRecord("2016", new LineRecordField("ACTION",33,104));
                    addRecordDef(_defaultAttributeMap, r2016);
                    
                    LineRecord r2021 = new LineRecord("2021", new LineRecordField("ACCESSLEVELS2",33,72));
                    addRecordDef(_defaultAttributeMap, r2021);
                    
                    LineRecord r2025 = new LineRecord("2025", new LineRecordField("RESTRICT", 33,56));
                    addRecordDef(_defaultAttributeMap, r2025);
                    
                    LineRecord r2026 = new LineRecord("2026" );
                    r2026.addMultiValuedField(new LineRecordField("SYSID", 33, 36));
                    addRecordDef(_defaultAttributeMap, r2026);
                    
                    LineRecord r2100 = new LineRecord("2100", new LineRecordField("LCF FACILITY",33,40));
                    addRecordDef(_defaultAttributeMap, r2100);
                    
                    LineRecord r2200 = new LineRecord("2200", new LineRecordField("SOURCES",33,64));
                    addRecordDef(_defaultAttributeMap, r2200);
                    
                    LineRecord r2300 = new LineRecord("2300", new LineRecordField("OPIDENT",33,35));
                    r2300.addField(new LineRecordField("OPPRTY", 36, 38));
                    addRecordDef(_defaultAttributeMap, r2300);
                    
                    LineRecord r2301 = new LineRecord("2301", new LineRecordField("SITRAN",33,48));
                    addRecordDef(_defaultAttributeMap, r2301);
                    
                    LineRecord r2600 = new LineRecord("2600", new LineRecordField("INSTDATA", 36,290));
                    addRecordDef(_defaultAttributeMap, r2600);
                    
                    LineRecord depdivacids = new LineRecord("2800", new LineRecordField("ACID WITHIN DEPT/DIV/ZONE", 33, 72));
                    addRecordDef(_defaultAttributeMap, depdivacids);
                    
                    /* none of these can be multi-valued because there is only one 
                     * per user of each of these */
                    addRecordDef(_defaultAttributeMap, new LineRecord("2901", new LineRecordField("FACILITIES",33,112)));
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("2902", new LineRecordField("ACIDS2",33,121)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("2903", new LineRecordField("LISTDATA",33,121)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("2904", new LineRecordField("MISC1",33,121)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("2905", new LineRecordField("MISC9",33,121)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("2906", new LineRecordField("RESOURCES",33,121)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("2908", new LineRecordField("MISC2",33,121)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("2909", new LineRecordField("SCOPE",33,48)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("2910", new LineRecordField("MISC8",33,80)));

                    LineRecord r3000 = new LineRecord("3000", new LineRecordField("PASSWORD",33,40));
                    r3000.addField(new LineRecordField("PASSWORD EXPIRES DATE",41,48));
                    r3000.addField(new LineRecordField("PASSWORD INTERVAL",49,51));
                    r3000.addField(new LineRecordField("PASSWORD FACILITY",52,59));
                    addRecordDef(_defaultAttributeMap, r3000);
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("3090", new LineRecordField("XAUTH MODE",33,40)));
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("3200", new LineRecordField("PHYSKEY",33,290)));
                    
                    LineRecord r3260 = new LineRecord("3260");
                    r3260.addMultiValuedField(new LineRecordField("PROGRAM", 57, 64));
                    addRecordDef(_defaultAttributeMap, r3260);
                    
                    LineRecord r3500 = new LineRecord("3500", new LineRecordField("TSOLPROC",33,40));
                    addRecordDef(_defaultAttributeMap, r3500);
                    
                    LineRecord r3501 = new LineRecord("3501", new LineRecordField("TSOLACCT",33,72));
                    addRecordDef(_defaultAttributeMap, r3501);
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("3502", new LineRecordField("TSOJCLASS",33,33)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3503", new LineRecordField("TSOMCLASS",33,33)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3504", new LineRecordField("TSOLSIZE",33,39)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3505", new LineRecordField("TSOUDATA",33,36)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3506", new LineRecordField("TSODEFPRFG",33,35)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3507", new LineRecordField("TSOOPT",33,68)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3508", new LineRecordField("TSOCOMMAND",33,112)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3509", new LineRecordField("TSODEST",33,40)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3510", new LineRecordField("TSOHCLASS",33,33)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3511", new LineRecordField("TSOMSIZE",33,39)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3512", new LineRecordField("TSOSCLASS",33,33)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("3513", new LineRecordField("TSOUNIT",33,40)));
        
                    addRecordDef(_defaultAttributeMap, new LineRecord("3600", new LineRecordField("SMSSTOR", 33, 48)));
                    
                    // 3700 combines a multi-valued FACILITY NAME with a single-valued FACILITY
                    // UNTIL DATE on the same line.
                    LineRecord r3700 = new LineRecord("3700");
                    r3700.addMultiValuedField(new LineRecordField("FACILITY NAME", 33, 40));
                    r3700.addField(new LineRecordField("FACILITY UNTIL DATE", 41, 48));
                    addRecordDef(_defaultAttributeMap, r3700);
        
                    addRecordDef(_defaultAttributeMap, new LineRecord("3703", new LineRecordField("ADMIN BY", 33, 63)));
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("4000", new LineRecordField("WAACCOUNT", 33,290)));
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("4001", new LineRecordField("WANAME",33,95)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4002", new LineRecordField("BUILDING",33,95)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4003", new LineRecordField("DEPARTMENT",33,95)));
                    
                    /* These start at 36, not 33; the 2600 record does this too */
                    addRecordDef(_defaultAttributeMap, new LineRecord("4004", new LineRecordField("ROOM NUMBER",36,95)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4005", new LineRecordField("ADDRESS1",36,95)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4006", new LineRecordField("ADDRESS2",36,95)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4007", new LineRecordField("ADDRESS3",36,95)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4008", new LineRecordField("ADDRESS4",36,95)));
                    
                    LineRecord r4010 = new LineRecord("4010");
                    r4010.addMultiValuedField(new LineRecordField("SEGMENT", 33, 40));
                    addRecordDef(_defaultAttributeMap, r4010);
                    
                    addRecordDef(_defaultAttributeMap, new LineRecord("4401", new LineRecordField("UID",33,42)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4402", new LineRecordField("GID",33,42)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4403", new LineRecordField("HOME",33,100)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4404", new LineRecordField("OMVSPGM",33,100)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4405", new LineRecordField("DLFTGRP",33,40)));
                    

                    addRecordDef(_defaultAttributeMap, new LineRecord("4520", new LineRecordField("DIGITAL CERT NAME", 33, 40)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4521", new LineRecordField("DIGITAL CERT STARTS", 33, 40)));
                    addRecordDef(_defaultAttributeMap, new LineRecord("4522", new LineRecordField("DIGITAL CERT EXPIRES", 33, 40)));
                    // Published only after every definition has been added. The volatile write
                    // makes the finished map visible to threads taking the unlocked check. Inside
                    // this block the bare name means the local map, which shadows the field, so
                    // the field is named through the class here.
                    TopSecretConnector._defaultAttributeMap = _defaultAttributeMap;
                    
                }
            }
        }
        
        
        // Every caller and every connector instance receives this same map object.
        return _defaultAttributeMap;
    }

    /* A value counts as true when it holds any non-blank text;
       null or blank values are false. */
    @Override
    protected boolean coerceToBoolean(String val) {
        String value = (val != null) ? val.trim() : null;
        // For example, "  Y " trims to "Y" and gives true, while a value of only blanks trims to
        // an empty string and gives false.
        return (Util.getString(value) != null);
    }

    /* Iterates a Top Secret extract.  Consecutive records with the same
       ACID are merged into one object. */
    protected class TSSCFileIterator extends AbstractRecordIterator
    {
        /**
         * ACID TYPE values accepted when the schema's object type is account, read once in the
         * constructor.
         */
        List<String> _accountTypes;
        /**
         * ACID TYPE values accepted when the schema's object type is group.
         */
        List<String> _groupTypes;
        /**
         * Record ids whose lines buildObject drops. The constructor never leaves this list null.
         */
        List<String> _typesToSkip;

        /**
         * Constructor.
         *
         * @param  is       InputStream from which to get data.
         * @param  schema   The Schema for which to return objects.
         * @param  options  Options for iteration.
         *
         * @throws ConnectorException
         */
        public TSSCFileIterator(InputStream is, Schema schema, Map<String, Object> options)
            throws ConnectorException
        {
            super(is, schema, options);

            // Both type lists are required, so a failure to read either one stops the iterator
            // before any line is read. The GeneralException is rethrown as a ConnectorException.
            try {
                    _accountTypes = getRequiredListAttribute(CONFIG_ACCOUNT_TYPES);
                    _groupTypes   = getRequiredListAttribute(CONFIG_GROUP_TYPES);
                }
                catch (GeneralException ge)
                {
                    throw new ConnectorException(ge);
                }
            // Only a null result brings in the default. A configured empty list leaves 0001 lines
            // unskipped, and since no 0001 layout is defined, they reach the unknown-id branch in
            // buildObject.
            _typesToSkip = getListAttribute(CONFIG_RECORD_TYPES_TO_SKIP);
            if ( _typesToSkip == null ) 
            {
                _typesToSkip = new ArrayList<String>();
                _typesToSkip.add(DATA_DELIMITER);
            }
        }



        /**
         * Build an object from the given line of the data file, or return
         * null if the record type is skipped.
         */
        @Override
        protected Map<String, Object> buildObject(String line)
            throws ConnectorException
        {
            Map<String, Object> result = null;
            result = parseHeading(line);
            // parseHeading always returns a map, so recId is null only for lines shorter than 12
            // characters.
            String recId = (String)result.get(ATT_RECID1);
            // Returning null marks the line as contributing nothing. By default the 0001 dividing
            // line is dropped this way.
            if ( (_typesToSkip != null) && (_typesToSkip.contains(recId) )) {
                result = null;
            }
            else {
            
                // For a known id, the parsed fields are added to the same map that already holds
                // the heading values.
                LineRecord recDef = _tsAttributes.get(recId);
                if ( recDef != null )
                {
                    // Permission records may read one or two following lines from _reader, to pair
                    // a target with its rights and an optional facility.
                    if ( recDef.isPermissionAttribute() )
                    {
                        // a line read ahead but not consumed is kept for the next call
                        String dirty = parsePermissionFields(recDef, result, line, _reader);
                        // A null return means either that no line was read ahead, or that every
                        // line read ahead was consumed.
                        if ( dirty != null )
                        {
                            if ( log.isDebugEnabled() )
                                log.debug("This line came back from parse Permissions as dirty [" + dirty + "] could be normal.");
                            _dirtyLine = dirty;
                        }
                    }
                    else
                    {
                        parseFields(recDef, result, line);
                    }
                }
                else
                {
                    // An unknown id still returns the map of heading values; only the line's data
                    // fields are lost.
                    if ( log.isDebugEnabled() )
                        log.debug("Couldn't find mapping for [" + recId + "]");
                    // Unknown ids are collected only when info logging is on, and each id is added
                    // only once.
                    if ( log.isInfoEnabled() )
                    {
                        if ( !_codesNotFound.contains(recId) )
                            _codesNotFound.add(recId);
                    }
                }
            }

            // The result is null for a skipped record id and a map otherwise.
            return result;
        }
    
        /**
         * Return true if this iterator should skip and not return the given
         * record based on its type.
         */
        @Override
        protected boolean filter(Map<String,Object> map)
            throws GeneralException
        {
            boolean filtered = false;
            /*
              The type value may carry trailing blanks.
            */
            String objectType = Util.getString(map, ATT_ACID_TYPE);
            // With no ACID TYPE the type check cannot run, so a warning is logged and shouldFilter
            // alone decides.
            if ( objectType == null ) {
                if ( log.isWarnEnabled() ) log.warn("TopSecret file found a null object TYPE!" + map);
                filtered = shouldFilter(map);
            }
            else
            {
                // Trimming matters here: "USER    " becomes "USER", which matches the default
                // accountTypes for the account schema.
                objectType = Util.getString(objectType.trim());
                // A type that is not listed for the schema filters the object out without
                // consulting shouldFilter.
                if ( !isCorrectType(_schema, objectType)) {
                    if ( log.isDebugEnabled() )
                        log.debug("Filtering incorrect type! [" + objectType + "]");
                    filtered = true;
                }
                else {
                    filtered = shouldFilter(map);
                }
            }
            return filtered;
        }

        /**
         * Return true if the given object is for the same underlying object as
         * the last object returned.  If this returns true the values for the
         * attributes of the two maps will be merged.
         */
        @Override
        protected boolean sameRecord(Map<String,Object> map)
        {
            boolean b = false;
            if ( (map != null) && (_lastRecord != null ) ){
                String lastAcid = (String)_lastRecord.get(ATT_ACID);
                String later = (String)map.get(ATT_ACID);
                if ( log.isDebugEnabled() )
                    log.debug("SAME [" + lastAcid + "] acid2[" + later + "]");
                // Matching is by exact ACID string. Two consecutive lines with ACID USER01 report
                // the same record, while a null ACID on the previous record never matches. Neither
                // record id nor type is compared.
                if ( (lastAcid != null ) && (lastAcid.equals(later) )) b = true;
            }
            return b;
        }
    
        private boolean isCorrectType(Schema schema, String type)
        {
            boolean returnValue = false;
            // Only the schema object types account and group have type lists. For any other schema
            // this returns false, so filter drops every object that has a type.
            String objectType = schema.getObjectType();
            if ( objectType.compareTo("account") == 0 )
                returnValue =  _accountTypes.contains(type);
            else 
                if ( objectType.compareTo("group") == 0)
                    returnValue = _groupTypes.contains(type);
            return returnValue;
        }
	        
	    /*
	     * This handles the variable length two line records that sometimes are permissions and sometimes are not.
	     */
	    public String parsePermissionFields(LineRecord attr, Map<String, Object> object, String line, BufferedReader reader) throws ConnectorException {

	    	// Stays null unless a line read ahead must be handed back to buildObject as the next
	    	// line to process.
	    	String returnLine = null;

	    	List<LineRecordField> fields = attr.getFields();

	    	// if this has a list of fields, see if we really have a list of permissions
	    	if (fields != null && fields.size() == 1) {
	    		String id = attr.getId();
	    		// Only ids 2001 to 2005 are handled here. Any other record with one field returns
	    		// null without parsing a value, which leaves only its heading in the object.
	    		if (id.compareTo("2001") == 0 || id.compareTo("2002") == 0 || id.compareTo("2003") == 0 || id.compareTo("2004") == 0 || id.compareTo("2005") == 0) {

	    		LineRecordField permTargetField = fields.get(0);

	    		// The target of the permission is taken from the record's single field.
	    		String target = parseValue(permTargetField, line);

	    		//read the next line
				String rightsLine = getNextLine();

				//lets make sure we really have a permission group here.
				Map<String, Object> rightsObject=  parseHeading(rightsLine);
				// At end of input rightsLine is null. parseHeading then returns an empty map,
				// recid is null, and the null line is returned, so nothing is carried over. A
				// blank line is returned too, and the main loop skips it.
				String recid = (String) rightsObject.get(ATT_RECID1);
				// A permission is built only when the next line is a 2011 or 2021 rights line. Any
				// other line, including the first line of the next object, is handed back
				// unchanged.
				if (recid != null && (recid.compareTo("2011") == 0 || recid.compareTo("2021") == 0)) {
					// The rights end at index 72 for 2021 and at 255 for 2011; parseRights lowers
					// either limit for a shorter line.
					int maxend = 72;
					if (recid.compareTo("2011") == 0)
						maxend = 255;

					List<String> rights = parseRights(rightsLine, maxend);

					// parseRights always returns a list, so this check turns only on the target
					// field.
					if (permTargetField != null && rights != null) {

						// lets try another line, a 2015 record adds a facility to the target
						returnLine = getNextLine();
						// At end of input returnLine is null, parseHeading gives an empty map, no
						// facility is added, and null is returned.
						Map<String, Object> facility = parseHeading(returnLine);
						String facRecid = (String) facility.get(ATT_RECID1);

						// A 2015 line extends the target. For example, a target of SYSA.DATA with
						// facility BATCH becomes SYSA.DATA BATCH.
						if ( facRecid != null && facRecid.compareTo("2015") == 0 ) {

							// The layout is taken from the shared default map, so a customization
							// rule that changes 2015 does not change how the facility is read
							// here.
							LineRecord facRecDef = _defaultAttributeMap.get("2015");
							if ( facRecDef != null ) 
							{
								List<LineRecordField> facFields = facRecDef.getFields();
								if ( Util.size(facFields) > 0 ) 
								{
									LineRecordField facField = facFields.get(0);
									if ( facField != null ) 
									{
										String facValue = parseValue(facField, returnLine);
										// A blank facility leaves the target as it was.
										if ( Util.getString(facValue) != null ) 
										{
											// append it to the target
											if ( target != null ) target = target.trim();
											target += " " + facValue;
										}
									}

								}
							}

							// The 2015 line has been consumed, so nothing is handed back to
							// buildObject.
							returnLine = null;
						}

						// collapse runs of blanks inside the target
						target = target.replaceAll("\\b\\s{2,}\\b", " ");
						
						// Before this line, replaceAll turned each run of two or more blanks
						// between words into one space, so "SYSA.DATA   BATCH" becomes "SYSA.DATA
						// BATCH". Trailing blanks stay, because no word boundary follows them. The
						// rights and the target then form one Permission, stored as a one-element
						// directPermissions list; a later put on the same map replaces it.
						Permission perm = new Permission(rights, target);
	    				List<Permission> permissions = new ArrayList<Permission>();
	    				permissions.add(perm);
	    				object.put("directPermissions", permissions);
	    			}
	    		} //if
	    		else
	    		{
	    			// The line after the permission record is not a rights line, so it is returned
	    			// for buildObject to process next and no permission is recorded.
	    			returnLine  = rightsLine;
	    		}
	    		} //if record type check for 2001-2005
	    	} //if field check

	    	return returnLine;

    	}

	    /*
	     * Split the rights record into 8 character entries.
	     */
	    private List<String> parseRights(String rightStr, int maxend) {

	    	ArrayList<String> rights = new ArrayList<String>();
	    	// Entries are eight-character windows starting at index 32: 32 to 40, 40 to 48, and so
	    	// on.
	    	int start = 32;
	    	int end = 40;
	    	// A short line lowers the limit, but a window the line ends inside is still read. For a
	    	// 45-character line ("READ    WRITE" from index 32) the windows are 32-40 and 40-45. The
	    	// do-while always reads the first window, however short the line is.
	    	maxend = Math.min(maxend, rightStr.length() + 7);
	    	// For a full 2021 line the limit stays 72, giving five windows that end at 40, 48, 56,
	    	// 64 and 72. A full 2011 line has a limit of 255 and gives 27 windows, the last
	    	// running from 240 to 248.
	    	do {
	    		String right = parseValue(rightStr,start, end);
	    		// Each entry is trimmed, so the padding blanks inside a window are dropped; a null
	    		// window value is skipped.
	    		if (right != null)
	    			rights.add(right.trim());

	    		start += 8;
	    		end += 8;
	    	} while (end <= maxend);

	    	if (log.isDebugEnabled()) log.debug("Parsed Rights[" + Util.listToCsv(rights) + "]");

	    	return rights;
		}

		public Map<String, Object> parseHeading(String line) {
	        // A new map is returned on every call and is never null, so callers read keys from it
	        // without a null check.
	        Map<String, Object> result = new HashMap<String, Object>();
	        // A null line, or one shorter than 12 characters (too short to be a record, as the main
	        // loop skips it, e.g. a blank line), gives an empty map.
	        if (line != null && line.length() >= 12) { 
	            // record id (4 - 8)
	            String recId = line.substring(4, 8);
	            putValue(result, ATT_RECID1, recId);

	            // resource ID (8 - 10)
	            recId = line.substring(8, 10);
	            putValue(result, ATT_RECID2, recId);

	            // continue flag (11 - 12) 1 byte boolean flag
	            String continueFlag = Util.getString((line.substring(11, 12)));
	            // Any non-blank flag character stores "true" under the key "continue", not under
	            // ATT_CONTINUE; a blank flag stores nothing.
	            if (continueFlag != null) {
	                result.put("continue","true");
	            }

	            // ACID (14 - 22)
	            String acid = parseValue(line, 14, 22);
	            putValue(result, ATT_ACID, acid);
	        }
			// The map holds the four heading values for a full line, and is empty for a null or
			// short one.
			return result;
		}



    }

}
