/*
 * Reads LDIF text into attribute maps and hands them to the delimited-file framework as account or
 * group records. An iterator is created for each input stream, and on its first read it parses the
 * whole input with the inner parser. The parser joins folded lines, decodes base64 values, gathers
 * change-record values and merges entries that share a dn into one map keyed by dn; records are
 * then handed out one at a time from that map. The group parse is kept on the connector in
 * _groupParser and reused by later iterators, both for listing groups and, when a membership
 * attribute is configured, for turning group member lists into per-account membership lists.
 * Default account and group schemas and one extra configuration setting are also supplied here.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Connector that reads account and group records from LDIF files.
 * Attribute values may be folded over several lines and may be base64 encoded.
 */

public class LDIFConnector extends DelimitedFileConnector {

    /**
     * Shared logger, also used by the inner parser for progress, skipped lines and warnings.
     */
    static Log log = LogFactory.getLog(LDIFConnector.class);

    public static final String CONNECTOR_TYPE = "LDIF Connector";

    /**
     * Configuration parameter to define which LDIF attribute holds a list of groups.
     */
    public static final String CONFIG_GROUP_MEMBERSHIP_ATTR = "groupMembershipAttribute";

    /**
     * Configuration parameter for disabling decoding Base64 attributes.
     */
    public static final String CONFIG_DISABLE_DECODE = "disableDecoding";

    /**
     * Configuration parameter for specifying other attributes that you want
     * to be ignored for decoding.
     */
    public static final String CONFIG_SPECIAL_ATTRIBUTES = "attributesToIgnoreDuringDecode";

    /**
     * Common name attribute.
     */
    public static final String ATTR_CN = "cn";
    
    /**
     * Distinguished name attribute, used as the record key.
     */
    public static final String ATTR_DN = "dn";
    
    /**
     * The LDIFParser for groups that is holding all the groups in memory.
     * It can be re-used between different accounts.
     */
    LDIFParser _groupParser;
    /**
     * Names whose '::' values are kept as their encoded text; buildObject checks this list against
     * name.toLowerCase(), so only lower-case entries can ever match.
     */
    private List _specialAttributes;

    public LDIFConnector(Application app) {
        super(app);
        // Starts from objectsid and objectguid, and the configured attributesToIgnoreDuringDecode
        // list replaces that default whole rather than adding to it.
        _specialAttributes = Util.csvToList("objectsid,objectguid");
        List tmp = getListAttribute(CONFIG_SPECIAL_ATTRIBUTES);
        if (tmp != null)
            _specialAttributes = tmp;        
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    @Override
    protected CloseableIterator<ResourceObject> getIterator(InputStream stream, Schema schema, Map<String, Object> options) throws ConnectorException {
        // Each call wraps the stream in a new iterator; records are only parsed when the first one
        // is requested.
        return (CloseableIterator<ResourceObject>)new LDIFFileIterator(stream, schema, options);
    }

    /**
     * Per-stream iterator: the constructor prepares the reader and settings, the first
     * getNextRecord call parses the input, and close releases the streams. _objectIterator and
     * _userToGroupMap last for one iteration only, while the group parse lives on the connector.
     */
    protected class LDIFFileIterator extends DelimitedFileConnector.FileContentsIterator {

        /**
         * Our buffered reader which may also use a small buffer. 
         */
        BufferedReader _reader;

        /**
         * List of attributes that will be merged.
         */
        List<String> _mergeColumns;

        /**
         * Iterator over LDIF objects 
         */
        Iterator<Map<String, Object>> _objectIterator;

        /**
         * Group memberships that maps user (key) to list of groups (values)
         */
        Map<String, List<String>> _userToGroupMap;

        /**
         * This is the LDIF attribute name which holds the groups in the LDIF account
         */
        String _groupMembershipAttrName;

        /**
         * Boolean flag that is set if we need compute group memberships while processing account records.
         */
        boolean _computeGroupMembership;
        
        public LDIFFileIterator(InputStream is, Schema schema, Map<String, Object> options) throws ConnectorException {     
            super(is, schema, options);
            _computeGroupMembership = false;
            // A null _objectIterator is what triggers the one full parse on the first read, so it
            // must start out null.
            _objectIterator = null;

            // skipLines consumes lines from this same reader before any parse, because the parser
            // later reads from exactly this reader.
            _reader = getBufferedReader();
            skipLines(schema, _reader);
            setMergeColumns(schema);
               
            // Membership lookup is switched on only when Util.getString returns a value for this
            // setting; otherwise accounts pass through without group data.
            _groupMembershipAttrName = LDIFConnector.this.getStringAttribute(CONFIG_GROUP_MEMBERSHIP_ATTR);
            if ( Util.getString(_groupMembershipAttrName) != null ) {
                _computeGroupMembership = true;
            }
        }

        /**
         * This method is used to collect the attribute names from the schema.  The list of these attributes will
         * the ones that should be merged if they belong to the same LDIF record.
         * 
         * @param schema Schema to scan multi-valued attributes to put into the _mergeColumns list
         */
        private void setMergeColumns(Schema schema) {           
            // A configured mergeColumns list wins outright; the schema is consulted only when that
            // setting is absent.
            _mergeColumns = LDIFConnector.this.getListAttribute("mergeColumns");
            // if we do not have user defined merge columns 
            if ( _mergeColumns == null ) {
                _mergeColumns = new ArrayList<String>();
                List defs = schema.getAttributes();
                for ( Iterator i = defs.iterator(); i.hasNext(); ) {
                    AttributeDefinition def = (AttributeDefinition)i.next();
                    // With the default account schema this picks carLicense,
                    // facsimileTelephoneNumber, groups and objectClass; with the default group
                    // schema it picks uniqueMember.
                    if ( def.isMulti() ) {
                        _mergeColumns.add(def.getInternalOrName());
                    }
                }
            }
        }

        /**
         * Opens the file named by the group schema's required file setting, separate from the
         * stream this iterator was built on; the caller owns the returned reader and must close
         * it.
         */
        private BufferedReader getGroupFileReader() throws ConnectorException {
            BufferedReader reader = null;
            // open a new reader on the file configured for the group schema
            Schema groupSchema = LDIFConnector.this.getApplication().getSchema("group");
            String groupFile =  (String)LDIFConnector.this.getRequiredSchemaConfig(groupSchema, "file");
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(groupFile))) ;
                // Without fileEncoding the reader uses the platform default charset; an unknown
                // encoding name fails here and, like a missing file, is rethrown below as a
                // ConnectorException.
                String encoding = (String)LDIFConnector.this.getStringAttribute("fileEncoding");
                if ( encoding != null )
                    reader = new BufferedReader(new InputStreamReader(bis, encoding));
                else
                    reader = new BufferedReader(new InputStreamReader(bis));
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
            return reader;
        }
        
        /**
         * This method is overriding the  DelimitedFile.getNextCompleteRecord method,
         * which will dispatch to our LDIF parser to parse the beast.
         */
        @Override
        public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
            // Keeps pulling until a record passes shouldFilter or the input runs out, so a
            // filtered record is never returned and null still marks the end.
            Map<String, Object> obj = getNextRecord();
            while ( (obj != null) && shouldFilter(obj) ) {
                obj = getNextRecord();
            }
            return obj;
        }

        public Map<String, Object> getNextRecord() throws ConnectorException, GeneralException {
            Map<String, Object> obj = null;
            // A schema that is neither account nor group gives null at once, which ends the
            // iteration.
            if (isAccount(_schema)) {
                obj = getNextCompleteAccountRecord();
            } else if (isGroup(_schema)) {
                LDIFParser parser = null;
                if ( _objectIterator == null ) {
                    if ( LDIFConnector.this._groupParser == null ) {
                        // The group parser is stored on the connector, so the group input is
                        // parsed once, from whichever stream first needs it. Later group
                        // iterations and membership lookups reuse its objects and never read their
                        // own input.
                        // Stored only once parsed whole, so a failed parse is not reused as if complete.
                        LDIFParser groupParser = new LDIFParser(_reader, _mergeColumns);
                        groupParser.parse();
                        LDIFConnector.this._groupParser = groupParser;
                    }
                    parser = LDIFConnector.this._groupParser;
                    // Each group iteration walks the shared map from its start with its own
                    // iterator.
                    Map map = parser.getObjects();
                    if ( map != null )
                        _objectIterator = map.values().iterator();
                }
                if ( (_objectIterator != null) && _objectIterator.hasNext() )
                    obj = _objectIterator.next();
            } 
            return obj;                    
        }
        
        /**
         * Parses the whole account input on the first call, then returns one merged record per
         * call from the dn-keyed HashMap, so records come out in hash order rather than file
         * order.
         */
        public Map<String, Object> getNextCompleteAccountRecord() throws ConnectorException, GeneralException {
            Map<String, Object> obj = null;
            if ( _objectIterator == null ) {
                LDIFParser parser = new LDIFParser(_reader, _mergeColumns);
                parser.parse();
                Map map = parser.getObjects();
                if ( map != null )
                    _objectIterator = map.values().iterator();
            }
            if ( (_objectIterator != null) && _objectIterator.hasNext() )
                obj = _objectIterator.next();
            if ( obj != null ) {
                if (_computeGroupMembership) {
                    // The lookup uses the exact dn string, so an account's dn must match the
                    // member value in the group file character for character.
                    String dn = (String)obj.get(ATTR_DN);
                    if ( dn != null ) {
                        // Built on the first account that has a dn, which opens the group file
                        // once for this iterator.
                        Map groupMap = getGroupMembershipMap();
                        if ( groupMap != null ) {
                            List userGroups = (List)groupMap.get(dn);
                            // Missing or empty lists leave the attribute off the record. The list
                            // is stored under the same name as the group file's member attribute,
                            // for example uniqueMember, so the account schema needs that attribute
                            // marked multi-valued.
                            if ( (userGroups != null) && (userGroups.size() > 0) )
                                obj.put(_groupMembershipAttrName, userGroups);
                        }
                    }                  
                }
            }
            return obj;
        }

        /**
         * Builds the user to group map on first use and caches it.
         */
        private Map<String, List<String>> getGroupMembershipMap() throws GeneralException {
            // The map belongs to the iterator, so every new account iteration rebuilds it, even
            // though the parsed groups are shared on the connector.
            if ( _userToGroupMap == null )
                _userToGroupMap = buildGroupMemberships();
            return _userToGroupMap;
        }

        /**
         * Maps each member value to the dns of the groups that list it. Example: group cn=a
         * listing u1 and u2 and group cn=b listing u1 give u1 mapped to cn=a and cn=b, and u2
         * mapped to cn=a. The order within each list follows the HashMap order of the groups.
         */
        private Map<String, List<String>> buildGroupMemberships() throws GeneralException {
            Map<String, List<String>> groups = new HashMap<String, List<String>>();
            BufferedReader groupReader = null;
            try {
                groupReader = getGroupFileReader();
                Map groupDefs = new HashMap<String, List<String>>();
                // process and then close ...
                if ( LDIFConnector.this._groupParser == null ) {
                    List mergeColumns = new ArrayList<String>();
                    mergeColumns.add(_groupMembershipAttrName);
                    // Stored only once parsed whole, so a failed parse is not reused as if complete.
                    LDIFParser groupParser = new LDIFParser(groupReader, _mergeColumns);
                    groupParser.parse();
                    LDIFConnector.this._groupParser = groupParser;
                }
                groupDefs = LDIFConnector.this._groupParser.getObjects();
                Collection vals = groupDefs.values();
                for ( Iterator iter = vals.iterator(); (iter != null) && iter.hasNext(); ) {
                    Map group = (Map)iter.next();
                    String groupdn = (String)group.get(ATTR_DN);
                    Object mems = group.get(_groupMembershipAttrName);
                    // Util.asList turns the stored member value into a list that can be iterated.
                    List members = Util.asList(mems);
                    if ( (members != null) && (members.size() > 0)) {
                        for ( Iterator members_iter = members.iterator(); 
                                (members_iter != null) && members_iter.hasNext(); ) {
                            String member = (String)members_iter.next();
                            List userGroups = groups.get(member);
                            if ( userGroups == null )
                                userGroups = new ArrayList<String>();
                            // A member listed twice in one group gets that group's dn only once.
                            if ( !userGroups.contains(groupdn) )
                                userGroups.add(groupdn);
                            groups.put(member, userGroups);
                        }
                    }
                }          
            } catch (Exception e) {
                // Any failure, a parse error included, becomes a GeneralException, and the finally
                // block still closes the group reader.
                throw new GeneralException(e);
            } finally {
                if ( groupReader != null )
                    try {
                        groupReader.close();
                    } catch (IOException e) {
                        throw new GeneralException(e);
                    }
            }
            return groups;            
        }
        
        @Override
        public void close() {
            // Closes the superclass stream and this iterator's reader, nulling each one so that a
            // second close skips them; an IOException is logged as a warning instead of being
            // thrown.
            try {
                if (_bis != null ) {
                    _bis.close();
                    _bis = null;
                }
                if ( _reader != null ) {
                    _reader.close();
                    _reader = null;
                }
                super.close();
            } catch (IOException e) {
                if (log.isWarnEnabled())
                    log.warn(new StringBuilder("Error closing reader while closing reader.")
                            .append(e.getMessage()).toString(), e);
            }        
        }
    }

    @Override
    public List<Schema> getDefaultSchemas() {
        // Both default schemas are keyed by dn and shown by cn, which matches the parser keying
        // its map by dn.
        Schema userSchema = new Schema("account", "inetOrgPerson");
        userSchema.setDisplayAttribute(ATTR_CN);
        userSchema.setIdentityAttribute(ATTR_DN);
        userSchema.addAttributeDefinition("businessCategory", "string", "business category");
        userSchema.addMultiValuedAttributeDefinition("carLicense", "string", "vehicle license or registration plate");
        userSchema.addAttributeDefinition(ATTR_CN, "string", "common name(s) for which the entity is known by");
        userSchema.addAttributeDefinition(ATTR_DN, "string", "distinguished name for which the entity is known by");
        userSchema.addAttributeDefinition("departmentNumber", "string", "identifies a department within an organization");
        userSchema.addAttributeDefinition("description", "string", "descriptive information");
        userSchema.addAttributeDefinition("destinationIndicator", "string", "destination indicator");
        userSchema.addAttributeDefinition("displayName", "string", "preferred name to be used when displaying entries");
        userSchema.addAttributeDefinition("employeeNumber", "string", "numerically identifies an employee within an organization");
        userSchema.addAttributeDefinition("employeeType", "string", "type of employment for a person");
        userSchema.addMultiValuedAttributeDefinition("facsimileTelephoneNumber", "string", "Facsimile (Fax) Telephone Number");
        userSchema.addAttributeDefinition("givenName", "string", "first name(s) for which the entity is known by");
        // The groups attribute receives the parsed memberships only when groupMembershipAttribute
        // is set to groups, because memberships are stored under that setting's name.
        AttributeDefinition groups = new AttributeDefinition("groups", "string", "List of groups a user is a member");
        groups.setMultiValued(true);
        userSchema.addAttributeDefinition(groups);
        userSchema.addAttributeDefinition("homePhone", "string", "home telephone number");
        userSchema.addAttributeDefinition("homePostalAddress", "string", "home postal address");
        userSchema.addAttributeDefinition("initials", "string", "initials of some or all of names, but not the surname(s).");
        userSchema.addAttributeDefinition("internationalISDNNumber", "string", "international ISDN number");
        userSchema.addAttributeDefinition("l", "string", "city");
        userSchema.addAttributeDefinition("mail", "string", "RFC822 Mailbox");
        userSchema.addAttributeDefinition("manager", "string", "DN of manager");
        userSchema.addAttributeDefinition("mobile", "string", "mobile telephone number");
        userSchema.addAttributeDefinition("o", "string", "organization this object belongs to");
        userSchema.addAttributeDefinition("ou", "string", "organizational unit this object belongs to");
        userSchema.addAttributeDefinition("pager", "string", "pager telephone number");
        userSchema.addAttributeDefinition("physicalDeliveryOfficeName", "string", "Physical Delivery Office Name");
        userSchema.addAttributeDefinition("postOfficeBox", "string", "Post Office Box");
        userSchema.addAttributeDefinition("postalAddress", "string", "postal address");
        userSchema.addAttributeDefinition("postalCode", "string", "postal code");
        userSchema.addAttributeDefinition("preferredDeliveryMethod", "string", "preferred delivery method");
        userSchema.addAttributeDefinition("preferredLanguage", "string", "preferred written or spoken language for a person");
        userSchema.addAttributeDefinition("registeredAddress", "string", "registered postal address");
        userSchema.addAttributeDefinition("roomNumber", "string", "room number");
        userSchema.addAttributeDefinition("secretary", "string", "DN of secretary");
        userSchema.addAttributeDefinition("seeAlso", "string", "DN of related object");
        userSchema.addAttributeDefinition("sn", "string", "last (family) name(s) for which the entity is known by");
        userSchema.addAttributeDefinition("st", "string", "state or province which this object resides in");
        userSchema.addAttributeDefinition("street", "string", "street address of this object");
        userSchema.addAttributeDefinition("telephoneNumber", "string", "Telephone Number");
        userSchema.addAttributeDefinition("teletexTerminalIdentifier", "string", "Teletex Terminal Identifier");
        userSchema.addAttributeDefinition("telexNumber", "string", "Telex Number");
        userSchema.addAttributeDefinition("title", "string", "title associated with the entity");
        userSchema.addAttributeDefinition("uid", "string", "user identifier");
        AttributeDefinition objectClass = new AttributeDefinition("objectClass", "string", "object classes of the entity");
        objectClass.setMultiValued(true);
        userSchema.addAttributeDefinition(objectClass);
        List schemaList = new ArrayList();
        schemaList.add(userSchema);
        Schema groupSchema = new Schema("group", "groupOfUniqueNames");
        groupSchema.setDisplayAttribute(ATTR_CN);
        groupSchema.setIdentityAttribute(ATTR_DN);
        groupSchema.addAttributeDefinition(ATTR_CN, "string", "common name(s) for which the entity is known by");
        // Being multi-valued puts uniqueMember in the merge columns that the group parse passes to
        // defaultMergeMaps.
        AttributeDefinition uniqueMembers = new AttributeDefinition("uniqueMember", "string", "unique member of a group");
        uniqueMembers.setMultiValued(true);
        groupSchema.addAttributeDefinition(uniqueMembers);
        
        groupSchema.addAttributeDefinition(ATTR_DN, "string", "Directory Path");
        groupSchema.addAttributeDefinition("o", "string", "organization this object belongs to");
        groupSchema.addAttributeDefinition("ou", "string", "organizational unit this object belongs to");
        groupSchema.addAttributeDefinition("owner", "string", "owner (of the object)");
        groupSchema.addAttributeDefinition("description", "string", "descriptive information");
        schemaList.add(groupSchema);

        return schemaList;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Adds the one LDIF-specific setting to the list returned by getBaseAttributes.
        List config = getBaseAttributes();
        config.add(new AttributeDefinition(CONFIG_GROUP_MEMBERSHIP_ATTR, "string",
                                           "This configuration setting holds the name of the attribute"
                                           + " from the group file which contains the list of its"
                                           + " members. You'll also want to add this attribute to"
                                           + " account schema and mark it multi-valued."));
        return config;
    }

    /**
     * Build a ResourceObject from a map of attribute values.
     */
    @Override
    public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> mergedObject) {
        return defaultTransformObject(schema, mergedObject, false);
    }

    /**
     * Class that will parse LDIF objects.  LDIF records can match or extend accross lines of complete records.
     * This class will take care of that and does not care if either type is given to the constructor.
     */
    private class LDIFParser {
        /**
         * Counts lines taken by the first read in getNextLine; peeked lines and lines skipped as
         * comments are not counted.
         */
        int _lineNum;
        /**
         * Merge columns passed to every defaultMergeMaps call in this parser.
         */
        List<String> _mergeCols;
        /**
         * Record built from the lines seen since the last dn line; change-record handling also
         * reads its changetype and add values.
         */
        Map<String, Object> _currentRecord;
        /**
         * Parsed records keyed by their dn value; parse fills it and getObjects returns it as it
         * is.
         */
        HashMap<String, Map<String, Object>> _mapOfObjects = new HashMap<String, Map<String, Object>>();
        BufferedReader _reader;
        /**
         * One line of lookahead. readFoldedAttributeValue has to read the line after a value to
         * see whether it continues that value, and it leaves that line here for getNextLine to
         * return next.
         */
        String _peekAhead;

        protected LDIFParser() {

        }

        public LDIFParser(BufferedReader reader, List<String> mergeCols) {
            this();
            _mergeCols = mergeCols;
            _reader = reader;
            _lineNum = 1;
        }

        public Map<String, Map<String, Object>> getObjects() {
            return _mapOfObjects;
        }

        public void parse() throws GeneralException {
            try {
                int ldifObjs = 0;
                Map<String, Object> ldifobject = null;
                // Drains getNextLDIFRecord into _mapOfObjects. Two records with the same dn are
                // merged with defaultMergeMaps, and this is how the dn-only map from the first
                // call joins the full record that follows it.
                while ( (ldifobject = getNextLDIFRecord()) != null ) {
                    ++ldifObjs;
                    String dn = (String)ldifobject.get("dn");
                    Map<String, Object> existing = _mapOfObjects.get(dn);
                    if ( existing != null ) {
                        existing = AbstractConnector.defaultMergeMaps(existing, ldifobject, _mergeCols);
                        _mapOfObjects.put(dn, existing);
                    } else {
                        _mapOfObjects.put(dn, ldifobject);
                    }
                    // Logs progress at info level every 10000 records, that is after the 10000th,
                    // the 20000th and so on.
                    if ( ((ldifObjs % 10000) == 0) && log.isInfoEnabled() )
                        log.info(new StringBuilder("Ldif objects processed[")
                        .append(ldifObjs).append("]").toString());
                }
            } catch (Exception e) {
                // Errors while parsing are logged and rethrown, so a partial result is not
                // returned as complete.
                if ( log.isErrorEnabled() )
                    log.error(new StringBuilder("Exception reading group memberships!")
                    .append(e.getMessage()).toString(), e);
                throw new GeneralException(e);
            }
        }

        /**
         * A dn line ends the record being built: the record so far is returned as a copy, and the
         * dn line's map becomes the new current record. Trace for 'dn: A', 'cn: x', 'dn: B': the
         * first call meets the dn line with no current record and returns just {dn: A}. The second
         * call merges cn into A, stops at dn: B and returns {dn: A, cn: x}. parse then merges both
         * under A.
         */
        public Map<String, Object> getNextLDIFRecord() throws ConnectorException, GeneralException {
            Map<String, Object> object = null;
            String line = getNextLine();
            while (line != null) {
                // Lines that Util.getString rejects once trimmed are skipped, so a record ends at
                // the next dn line and not at a blank separator.
                if ( Util.getString(line.trim()) == null ) {
                    if ( log.isDebugEnabled() )
                        log.debug(new StringBuilder("Empty line found and being skipped.[")
                        .append(line).append("]").toString());
                    line = getNextLine();
                    continue;                
                }
                object = buildObject(line);
                if (_currentRecord == null)
                    _currentRecord = object;
    
                // isNewRecord is false for a map holding a dn, so this branch runs on a dn line.
                if (!isNewRecord(object)) {
                    HashMap<String, Object> copy = new HashMap<String, Object>(_currentRecord);
                    _currentRecord = new HashMap<String, Object>(object);
                    object = copy;
                    break;
                }
                Map<String, Object> mergedObject = AbstractConnector.defaultMergeMaps(_currentRecord, object,
                                                                                      _mergeCols);
                _currentRecord = mergedObject;
                object = mergedObject;
                line = getNextLine();
            }
            // At end of input the loop leaves object as the last merged record, so the final entry
            // is returned without a trailing dn line; the next call finds no line and returns
            // null.
            return object;
        }

        /**
         * This method will use the _peekAhead object for buffering the input stream. Normal buffering is done
         * using java.io.BufferedInputStream object by the _reader.
         * 
         * Comment and version lines are skipped.
         * 
         * @return String - next LDIF line, or null at the end of the input
         * @throws ConnectorException
         */
        private String getNextLine() throws ConnectorException {
            String line = null;
            try {
                // A peeked line is handed out before anything new is read, and it goes through the
                // comment check below as well.
                if ( _peekAhead != null ) {
                    line = _peekAhead;
                    _peekAhead = null;
                } else {
                    line = _reader.readLine();
                    ++_lineNum;
                }
                // Comment and version lines are dropped wherever they appear, including where a
                // continuation line is expected.
                while ( (line != null ) && isComment(line) ) {
                    if ( log.isDebugEnabled() ) {
                        log.debug(new StringBuilder("Empty or comment found and being skipped.[")
                        .append(line).append("]").toString());
                    }
                    line = _reader.readLine();
                }
            }catch (IOException io) {
                throw new ConnectorException(io);
            }
            return line;
        }

        /**
         * Turns one attribute line, plus any continuation lines after it, into a map with at most
         * one name and value; a line without ':' gives an empty map. The split stops at the first
         * ':', so 'mail: a:b' gives name mail and value a:b, and on a '::' line the second ':'
         * stays at the front of the value as the encoding marker.
         */
        private Map<String, Object> buildObject(String line) throws ConnectorException {
            Map<String, Object> object = new HashMap<String, Object>();
            String[] tokens = line.split(":", 2);
            boolean isEncoded = false;
            String name = null;
            String value = null;
            if ( tokens.length == 2 ) {
                String token = tokens[0];
                if ( token != null )
                    name = Util.getString(token.trim());
                token = null;
                token = tokens[1];
                if ( token != null ) {
                    isEncoded = token.startsWith(":");
                    // Inside a change record, dealWithChangeRequest supplies the value.
                    if ( isChangeRequest(name, _currentRecord) ) {
                        value = dealWithChangeRequest();
                    } else { // normal cases 
                        // A remainder of exactly one space, as in 'description: ' with nothing
                        // after it, means the whole value is on the folded lines that follow.
                        if ( isContinuation(token) && (token.length() == 1) ) {
                            value = readFoldedAttributeValue(isEncoded);
                        } else {
                            // Example: 'description: hello' followed by ' world' gives hello plus
                            // world with the fold space removed, which is helloworld.
                            String firstValue = Util.getString(token.trim());
                            String foldedValue = readFoldedAttributeValue(isEncoded);
                            if ( foldedValue != null )
                                value = firstValue + foldedValue;
                            else
                                value = firstValue;
                        }
                    }
                }
            } else {
                if (log.isWarnEnabled())
                    log.warn(new StringBuilder("Invalid line found [")
                    .append(line).append("] ignored..").toString());
            }
            if ( (name != null) && (value != null) ) {  
                Map<String, Object> temp = new HashMap<String, Object>();
                // Names in _specialAttributes keep their encoded text with the leading ':' marker,
                // as every '::' value also does when disableDecoding is set.
                if ( isEncoded && !_specialAttributes.contains(name.toLowerCase()) )
                    value = base64Decode(value);
                temp.put(name, value);
                object = AbstractConnector.defaultMergeMaps(object, temp, _mergeCols);
            }
            return object;
        }
        
        /**
         * Example: a value of ': ' followed by base64 text starts with ': ', so two characters are
         * skipped and only the base64 text is decoded; a value that does not start with ':' is
         * returned as it is.
         */
        private String base64Decode(String value) {
            // The setting is read again on every call, once for each encoded value.
            if ( getBooleanAttribute(CONFIG_DISABLE_DECODE) )
                return value;
            // an encoded value starts with the second ':' of the '::' separator,
            // optionally followed by a space; strip it before decoding
            String decoded = Util.getString(value);
            if ( decoded != null ) {
                if ( decoded.startsWith(":") ) {
                    int skip = 1;
                    if ( decoded.startsWith(": ") )
                        skip = 2;
                    String encoded = decoded.substring(skip); // skip the ': ' prefix
                    if ( encoded != null ) {
                        // The MIME decoder skips characters outside the base64 alphabet instead of
                        // failing on them. The bytes become a String in UTF-8.
                        byte[] outBytes = Base64.getMimeDecoder().decode(encoded);
                        if ( outBytes != null )
                            decoded = new String(outBytes, StandardCharsets.UTF_8);
                    }
                }
            }
            return decoded;
        }

        /**
         * True only when the current record has a changetype other than add and its add line names
         * this attribute. Example: after 'changetype: modify' and 'add: member', a line starting
         * 'member:' is routed to dealWithChangeRequest. Both comparisons are case-sensitive.
         */
        private boolean isChangeRequest(String name, Map<String, Object> record) {
            if ( record != null ) {
                String changeType = (String)record.get("changetype");
                if ( (changeType != null) && ("add".compareTo(changeType) != 0) ) {
                    String val = (String)record.get("add");
                    if ( (val != null) && (val.compareTo(name) == 0) )
                        return true;
                }
            }
            return false;
        }

        /**
         * Handle change records of the form:
         * changetype: modify
         * dn: <distinguished name>
         * add: <attribute to be added>
         * <attribute to be added>: <value>
         * -
         * The value lines up to the '-' line are collected; other change types are logged and ignored.
         * @return the collected value, or null
         * @throws ConnectorException
         */
        private String dealWithChangeRequest() throws ConnectorException {
            // check last line for changetype:, add:
            String value = null;
            // Each line up to one that is exactly '-' has one leading whitespace character removed
            // and is appended with no separator, so the value lines 'a' and 'b' give 'ab'.
            if ( _currentRecord != null ) {
                String changeType = (String)_currentRecord.get("changetype");
                String attributeName = (String)_currentRecord.get("add");
                if ( attributeName != null ) {
                    Object addVal = _currentRecord.get(attributeName);
                    // Only modify is gathered, and only while the record has no value yet for that
                    // attribute; otherwise a warning is logged and null is returned, so
                    // buildObject adds nothing.
                    if ( (addVal == null) && (changeType != null) && ("modify".compareTo(changeType) == 0) ) {
                        StringBuilder sb = new StringBuilder();
                        String nextLine = getNextLine(); 
                        while ( (nextLine != null) && (nextLine.compareTo("-") != 0)) {
                            String ln = Util.getString(nextLine);
                            if ( ln != null )
                                sb.append(trim(ln, false));
                            nextLine = getNextLine();
                        }
                        value = Util.getString(sb.toString());
                    } else {
                        if ( log.isWarnEnabled() )
                            log.warn(new StringBuilder("Unsupported changetype[")
                            .append(changeType).append("].").toString());
                    }
                }
            }
            return value;
        }
        
        /**
         * Lines that start with a space always continue a value. For base64 values a line without
         * ':' also counts, so wrapped base64 text that lacks the leading space is still joined.
         */
        boolean shouldContinue(String nextLine, boolean encoded) {
            if ( (nextLine != null) && isContinuation(nextLine) )
                return true;
            else if ( encoded && isEncodedContinuation(nextLine) ) 
                return true;
            return false;
        }

        /**
         * Always reads one line past the value and leaves the first line that does not continue it
         * in _peekAhead, so that line comes back from the next getNextLine and is not lost.
         * Example: after 'cn: Jo', the lines ' hn' and 'sn: X' give hn and leave sn: X peeked.
         * Returns null when no continuation follows.
         */
        private String readFoldedAttributeValue(boolean encoded) throws ConnectorException {
            StringBuilder sb = new StringBuilder();
            String nextLine = getNextLine();
            if ( shouldContinue(nextLine, encoded) ) {
                while ( shouldContinue(nextLine, encoded) ) {
                    // A leading space is the fold marker and is dropped; encoded continuations
                    // without it are kept whole.
                    sb.append(isContinuation(nextLine) ? nextLine.substring(1) : nextLine);
                    nextLine = getNextLine();
                }
                // At end of input this stores null, which getNextLine treats as no lookahead, so
                // it calls readLine again.
                _peekAhead = nextLine;
            } else {
                _peekAhead = nextLine; // this could in fact be the next object. process it after this one
            }           
            return (sb.length() > 0 ? sb.toString() : null);
        }

        /**
         * Returns true for a map without a dn while a record is in progress, meaning the line
         * belongs to the current record; a dn line, or any line when no record is in progress,
         * gives false.
         */
        private boolean isNewRecord(Map newMap) {
            if ((newMap != null ) && ( _currentRecord != null)) {
                String dn = (String)newMap.get("dn");
                if ( dn == null )
                    return true;
            }
            return false;
        }

        private boolean isComment(String line) {            
            // version lines count as comments, so the LDIF version header never reaches
            // buildObject.
            if ( line.startsWith("#") || line.startsWith("version:") )
                return true;
            return false;
        }

        private boolean isContinuation(String line) {
            if ( line.startsWith(" ") )
                return true;
            return false;   
        }

        private boolean isEncodedContinuation(String line) {
            // Accepts lines that have text and no ':'; any attribute line contains a ':', and that
            // is what ends an encoded fold.
            if ( (Util.getString(line) != null) && !line.contains(":") )
                return true;
            return false;
        }

        /**
         * Removes one leading whitespace character and, if requested, the trailing whitespace.
         * @param str the string to trim
         * @param alsoTrimEnd whether trailing whitespace is removed too
         * @return the trimmed string, or null if nothing is left
         */
        public String trim(String str, boolean alsoTrimEnd) {
            String trimmed = Util.getString(str);
            if ( trimmed != null ) {
                int len = trimmed.length();
                if ( len > 0 ) {
                    // Only one leading whitespace character is removed, as the fold rule asks;
                    // trailing whitespace is all removed when alsoTrimEnd is set. Example: if
                    // Util.getString passes '  ab  ' through unchanged, then with alsoTrimEnd set
                    // frontIndex is 1 and spacesOnEnd is 2, leaving ' ab'.
                    int frontIndex = 0; 
                    int spacesOnEnd = 0; 
                    if ( Character.isWhitespace(trimmed.charAt(0)) ) {
                        frontIndex = 1;
                    }
                    if ( alsoTrimEnd ) {
                        if ( Character.isWhitespace(trimmed.charAt(len-1)) ) {
                            char[] chars = trimmed.toCharArray();
                            // The backward scan stops at index 1, so the first character is never
                            // counted as trailing whitespace.
                            for ( int i=chars.length-1; i > 0; --i ) {
                                char ch = chars[i];
                                if ( Character.isWhitespace(ch) ) {
                                    ++spacesOnEnd;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    if ( (frontIndex > 0) || (spacesOnEnd > 0) ) { 
                        trimmed = trimmed.substring(frontIndex, (len - spacesOnEnd));
                    }
                }
                trimmed = Util.getString(trimmed);
            }
            return trimmed;
        }
    }
}
