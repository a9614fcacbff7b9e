package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import connector.common.logging.Untraced;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;

public class SAPInternalConnector extends AbstractConnector {

            private static Log log;

            /**
             * Mapping for USMM attributes and their display names
             */
            public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER;

            public boolean splitAuthObjects;

            /**
             * Maximum characters per IN clause built by prepareQueryInClauseCondition, where 1
             * means one value per clause. adjustInClauseRange lowers it at run time.
             */
            private int queryInClauseRange;

            private int charLimitToSplitAuthObjects;

            /**
             * Maps license type to description. It is filled by getLicenseDescription and read by
             * getLicenseDataOfUser.
             */
            private HashMap<String, String> _licenseMap;

            // Field names whose values are not written to the trace log
            static List<String> excludeFromTraceList;


            /**
             * Escape Special charactor.
             */
            public static String escapeSpecialCharactor(String name) {
                            String nameModified = null;
                            // Doubles each single quote so the name can sit inside a quoted
                            // condition value; for example a'b becomes a''b. The name must not be
                            // null.
                            if(name.indexOf("'") > -1 ) {
                                            nameModified = name.replace("'", "''");
                            } else {
                                            nameModified = name;
                            }
                            return nameModified;

            }

            /**
             * This method will read the license type of the user (UCLASSSYS on a CUA system,
             * UCLASS otherwise) and map it to the license description from the license map.
             */
            private Attributes<String, Object> getLicenseDataOfUser(JCoDestination destination, String identity,
                            boolean _isCUASystem, JCoFunction getDetail) throws ConnectorException {

                            Attributes<String,Object> licenseAttrs = new Attributes<String, Object>();
                            List<String> license = new ArrayList<>();
                            String licenseType = null;
                            String systemName = null;

                            if (_isCUASystem) {
                                            //Retrieve the license type for user
                                            if (log.isDebugEnabled()) {
                                                            log.debug("Fetching the license data from CUA system for user " + identity);
                                            }
                                            JCoTable ucalsssysTable = getTable(getDetail, "UCLASSSYS");
                                            if (ucalsssysTable != null) {
                                                            int rows = ucalsssysTable.getNumRows();

                                                            for (int licenseRow = 0; licenseRow < rows; licenseRow++) {
                                                                            ucalsssysTable.setRow(licenseRow);
                                                                            systemName = ucalsssysTable.getString("RCVSYSTEM");
                                                                            licenseType = ucalsssysTable.getString("LIC_TYPE");
                                                        
                                                                            //Get the license name from license map.
                                                                            if (_licenseMap.containsKey(licenseType)) {
                                                                                            // On a CUA system each receiving system gets its own
                                                                                            // entry: the system name, one backslash, then the
                                                                                            // description, for example "SYS1\Name". Rows whose
                                                                                            // type is not in the map are dropped.
                                                                                            license.add(systemName + "\\" + _licenseMap.get(licenseType));
                                                                            }
                                                            }
                                            }

                            } else {
                                            //Fetch the license from NON CUA system (UCLASS)
                                            if (log.isDebugEnabled()) {
                                                            log.debug("Fetching the license data from NON-CUA system for user " + identity);
                                            }
                                            JCoStructure ucalssStructure = getDetail.getExportParameterList().getStructure("UCLASS");
                                            Attributes<String, Object> uclassAttrs = buildAttributesFromStructure(ucalssStructure);

                                            if (!Util.isEmpty(uclassAttrs)) {
                                                            // The structure attributes are keyed by display
                                                            // name, so the lookup goes through the mapper rather
                                                            // than the raw LIC_TYPE field name.
                                                            licenseType = uclassAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LIC_TYPE"));
                
                                                            //Get the license name from license map.
                                                            if (_licenseMap.containsKey(licenseType)) {
                                                                            license.add(_licenseMap.get(licenseType));
                                                            }
                                            }
                            }

                            //Add the license attribute to the map
                            if (!license.isEmpty()) {

                                            // A single license is stored as a String and several
                                            // as a List. When no type could be mapped, the
                                            // attribute is left out entirely.
                                            licenseAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("Contractual User Type ID"),
                                                                            license.size() == 1 ? license.get(0) : license);
                            }

                            if (log.isDebugEnabled()) {
                                            log.debug("Attribute [Contractual User Type ID] USER[" + identity + "] License[" + license + "].");
                            }

                            return licenseAttrs;
            }


            /**
             * This method will return List of in-clause queries based on the array data which has been given as input. 
             * @param inputValues Values for which conditions has to be created. 
             * @param condition field the IN clause is built for
             * @return  List<String> of in-clause queries.
             */
            public List<String> prepareQueryInClauseCondition(Collection<String> inputValues, String condition) {
                            // Values are placed between single quotes as given. Each returned
                            // string is a complete IN condition on the given field and is meant to
                            // be used as its own query condition.
                            List<String> actionCodeListModified = new ArrayList<String>();
                            StringBuilder str = new StringBuilder();
                            str.append(condition + " IN (");

                            for (String value : inputValues) {

                                            // A range of 1 means one value per clause, closed at
                                            // once, so each value becomes its own "USERTYP IN
                                            // ('X')".
                                            if (queryInClauseRange == 1) {
                                                            str.append("'" + value + "'").append(")");
                                                            actionCodeListModified.add(str.toString());
                                                            str = new StringBuilder(condition).append(" IN (");
                                            } else {
                                                            str.append("'" + value + "'").append(",");

                                                            // The range limits the characters of one clause,
                                                            // prefix included. With condition USERTYP and range
                                                            // 20, "USERTYP IN ('A','B'," is exactly 20
                                                            // characters and stays. Adding 'C' makes it 24, so
                                                            // the clause is cut back to "USERTYP IN ('A','B'"
                                                            // and closed, and C starts the next clause.
                                                            if (str.length() > queryInClauseRange) {
                                                            	//Remove the value just added with its quotes, its comma and the comma before it
                                                                str.setLength(str.length() - (value.length() + 4));
                                                                actionCodeListModified.add(str.append(")").toString());
                                                                str = new StringBuilder(condition + " IN (");
                                                                // The value that overflowed opens the new clause, so
                                                                // no value is lost between clauses.
                                                                str.append("'" + value + "'").append(",");
                                                            }

                                            }

                            }

                            // Only the chunked mode leaves an open clause behind; its trailing
                            // comma is dropped before it is closed. In one-value mode the leftover
                            // builder holds just the prefix and is discarded.
                            if (queryInClauseRange != 1) {

                                            str.setLength(str.length() - 1);
                                            actionCodeListModified.add(str.append(")").toString());
                            }

                            return actionCodeListModified;
            }


            /**
             * Shrinks the clause limit after the table read rejected it. Above 44 it drops by 10;
             * otherwise it falls straight to 1. From 60 the steps are 50, 40, 1. Once it is at 1
             * this returns false, meaning no smaller setting is left to retry with.
             */
            public boolean adjustInClauseRange() {
                            boolean isRangeValid = false;
                            if (queryInClauseRange > 44) {
                                            isRangeValid = true;
                                            queryInClauseRange = queryInClauseRange - 10;
                            } else if (queryInClauseRange != 1) {
                                            isRangeValid = true;
                                            queryInClauseRange = 1;
                            }
                            return isRangeValid;

            }


            public void initialiazeConfigAttr() {
                            String rangeSupported = getStringAttribute("queryInClauseRange");

                            if (!Util.isEmpty(rangeSupported)) {
                                            // Keeps the earlier range when the attribute is
                                            // absent. A non-numeric value throws
                                            // NumberFormatException.
                                            queryInClauseRange = Integer.parseInt(rangeSupported);
                            }
                            
                            this.splitAuthObjects = getBooleanAttribute("splitAuthObjectValues");
                            // The character limit is read only when splitting is on; otherwise the
                            // field keeps its previous value.
                            if (splitAuthObjects) {
                            	charLimitToSplitAuthObjects = getCharLimitToSplitAuthObjects();
                            }

            }

            /**
             * This method will query the TUTYP table always and it will populate the 
             * '_licenseMap'(HashMap) object with license detail, for the supported languages.
             * 
             * @param destination
             * @param licenseTypes
             * @throws ConnectorException
             */
            private void getLicenseDescription(JCoDestination destination, List<String> licenseTypes) throws ConnectorException {
                            
                            // Fills _licenseMap with license type to description. It must run
                            // before getLicenseDataOfUser, which drops any type missing from the
                            // map. Nothing is queried when licenseTypes is empty.
                            List<String> conditions = new ArrayList<>();
                            List<String> fields = new ArrayList<>(1);
                            List<String> names = new ArrayList<>();

                            //Check if the client language will be used for license mapping or not
                            boolean useClientLanguageForLicense = getBooleanAttribute("useClientLanguageForLicense");
                            fields.add("USERTYP");
                            fields.add("UTYPLONGTEXT");
                            fields.add("UTYPTEXT");

                            if(log.isDebugEnabled()) {
                            				log.debug("Executing RFC_READ_TABLE call to TUTYP table");
                            }


                            if(!Util.isEmpty(licenseTypes)) {
                                            if(!useClientLanguageForLicense) {

                                                            // Here all types go into one condition list, one IN
                                                            // clause per type, and are read in a single query.
                                                            for(String licenseType : licenseTypes) {
                                                                           conditions.add("USERTYP IN ('" + licenseType + "')");
                                                            }



                                                            conditions.add("LANGU = '" + this.getLanguage() + "'");
                                                            names = querySAPTableForLicense(destination, "TUTYP", conditions, fields, "DATA", "#");
                                            }
                                            else {
                                                            // With the client language, the types are grouped
                                                            // into IN clauses sized by queryInClauseRange and
                                                            // queried one clause at a time.
                                                            List<String> licenseTypesModified = prepareQueryInClauseCondition(licenseTypes, "USERTYP");

                                                            for (String licenseType : licenseTypesModified) {

                                                            				// A fresh list per clause, so each query carries
                                                            				// only its own IN clause plus the language
                                                            				// condition.
                                                            				conditions = new ArrayList<>();

                                                            				conditions.add(licenseType);
                                                            				conditions.add("LANGU = '" + this.getLanguage() + "'");

                                                            
                                                            				List<String> licenseNames = new ArrayList<>();
                                                                            licenseNames = querySAPTableForLicense(destination, "TUTYP", conditions, fields, "DATA", "#");
                                                            
                                                            				if(!Util.isEmpty(licenseNames)) {
                                                            				    names.addAll(licenseNames);
                                                            				} else {
                                                            				    if(log.isDebugEnabled()) {
															  				        log.debug("No License data found in TUTYP table");
                                                            				    }
                                                            				}

                                                            }
                                            }
                            }


                            if (!Util.isEmpty(names)) {
                                            for (String name : names) {
                                                            // Rows without a separator are skipped and add
                                                            // nothing to the map.
                                                            if (name.contains("#")) {

                                                                            // Rows hold the requested fields in order (USERTYP,
                                                                            // UTYPLONGTEXT, UTYPTEXT) joined by "#".
                                                                            // String.split drops trailing empty pieces, so a row
                                                                            // "AB#" yields a single piece and the type becomes
                                                                            // its own description.
                                                                            String[] licenseInfo = name.split("#");
                                                                            String licenceType = null;
                                                                            String licLongDescription = null;
                                                                            String licDescription = null;

                                                                            if (!Util.isEmpty(licenseInfo)) {
                                                                                            int currentArray = 0;
                                                                                            for (String currentLicenseInfo : licenseInfo) {
                                                                                                            if (currentArray == 0)
                                                                                                                            licenceType = currentLicenseInfo;
                                                                                                            if (currentArray == 1)
                                                                                                                            licLongDescription = currentLicenseInfo;
                                                                                                            if (currentArray == 2)
                                                                                                                            licDescription = currentLicenseInfo;
                                                                                                            currentArray++;
                                                                                            }


                                                                                            // Prefers the long text, then the short text, then
                                                                                            // the type itself. A later row for the same type
                                                                                            // replaces an earlier one.
                                                                                            if (!Util.isEmpty(licLongDescription)) {
                                                                                                            _licenseMap.put(licenceType, licLongDescription.trim());
                                                                                            } else if (!Util.isEmpty(licDescription)) {
                                                                                                            _licenseMap.put(licenceType, licDescription.trim());
                                                                                            } else {
                                                                                                            _licenseMap.put(licenceType, licenceType);
                                                                                            }  
                                                                            }
                                                            }
                                            }                               
                            }


                            if (log.isDebugEnabled()) {
                                            log.debug("LicenseMap :" + this._licenseMap);

                            }
            }


            public boolean handleSapInClauseException(ConnectorException e) {
                            boolean handleException = true;
                            // Matches any error code containing 104, not only an exact code. The
                            // result is false only when that error occurs with the range already
                            // at 1; any other error code leaves it true.
                            if (e.getErrorCode().contains("104")) {
                                            if (!adjustInClauseRange())
                                                            handleException = false;

                            }

                            return handleException;
            }


            @Untraced
            public Attributes<String, Object> buildAttributesFromStructure(JCoStructure data) {
                            Attributes<String, Object> map = new Attributes<String, Object>();

                            if (data != null) {
                                            JCoRecordFieldIterator fields = data.getRecordFieldIterator();
                                            map = buildAttributesFromFieldIterator(fields);
                            }

                            return map;
            }

            public Attributes<String, Object> buildAttributesFromTable(JCoTable table) throws ConnectorException {
                            Attributes<String, Object> map = new Attributes<String, Object>();

                            if ((table != null) && (!table.isEmpty())) {
                                            // Make sure to reset the current row pointer to the first row.
                                            JCoRecordFieldIterator fields = table.getRecordFieldIterator();
                                            // Values come from the current row, so only the first
                                            // row is mapped and later rows are ignored.
                                            table.firstRow();
                                            map.putAll(buildAttributesFromFieldIterator(fields));
                            }

                            return map;
            }


            @Untraced
            public Attributes<String, Object> buildAttributesFromFieldIterator(JCoRecordFieldIterator fields) {
                            // Fields with no name or an empty value are skipped, except DCPFM.
                            // Keys are display names, or the raw field name when no mapping
                            // exists.
                            Attributes<String, Object> map = new Attributes<String, Object>();

                            if (fields != null) {
                                            while (fields.hasNextField()) {
                                                            JCoRecordField field = fields.nextRecordField();
                                                            String name = field.getName();
                                                            String type = field.getTypeAsString();
                                                            String val = Util.getString(field.getString());

                                                            if (log.isTraceEnabled()) {
                                                                            // Fields in excludeFromTraceList still go into the
                                                                            // map; only their trace line is suppressed.
                                                                            if (!excludeFromTraceList.contains(name)) {

                                                                                            log.trace("Attribute [" + name + "] Type[" + type + "] val[" + val + "].");
                                                                            }
                                                            }


                                                            if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(val)) {
                                                                            // Take every field that comes back; fields without a
                                                                            // mapped display name keep their own name.
                                                                            String displayName = resolveDisplayName(name);

                                                                            if (Util.isNotNullOrEmpty(displayName)) {
                                                                                            // Exclude any values that are the first date -- unset
                                                                                            if (val.compareTo("0000-00-00") != 0) {
                                                                                                            map.put(displayName, val);
                                                                                            }
                                                                            } else {
                                                                                            if (log.isTraceEnabled()) {
                                                                                                            log.trace("Could not find mapping for [" + name + "]");
                                                                                            }
                                                                            }
                                                            } else if (Util.isNullOrEmpty(val)) {

                                                                            if (Util.isNotNullOrEmpty(name)) {
                                                                                            // DCPFM is the one field kept when its value is
                                                                                            // empty; it is stored as "*".
                                                                                            if (name.equals("DCPFM")) {
                                                                                                            String displayName = resolveDisplayName(name);

                                                                                                            if (Util.isNotNullOrEmpty(displayName)) {
                                                                                                                            map.put(displayName, "*");
                                                                                                            } else {
                                                                                                                            if (log.isTraceEnabled()) {
                                                                                                                                            log.trace("Could not find mapping for [" + name + "]");
                                                                                                                            }
                                                                                                            }
                                                                                            }
                                                                            }
                                                            }
                                            }                               
                            }

                            return map;
            }

            public String resolveDisplayName(String name){
                            String displayName = ATTRIBUTE_MAPPER.getDisplayName(name);

                            // Falls back to the raw name, so the result is non-empty whenever name
                            // is.
                            if (Util.isNullOrEmpty(displayName)) {
                                            displayName = name;
                                            if (log.isDebugEnabled()) {
                                                            log.debug("Could not find mapping for [" + name + "]");
                                            }
                            }
                            return displayName;
            }


            public void buildStructureFromAttributes(JCoStructure data,
                                                                                            ListIterator<ProvisioningPlan.AttributeRequest> attrIterator) throws ConnectorException {
                            // Build the map of JCoRecordFields so that it is easier to retrieve them
                            if (data != null) {
                                            JCoRecordFieldIterator fieldIterator = data.getRecordFieldIterator();

                                            if (fieldIterator != null) {
                                                            // Keyed by display name so that attribute requests,
                                                            // which use display names, can be matched to their
                                                            // JCo field. When two fields resolve to the same
                                                            // key, only the later one is kept.
                                                            HashMap<String, JCoRecordField> map = new HashMap<String, JCoRecordField>();

                                                            while (fieldIterator.hasNextField()) {
                                                                            JCoRecordField field = fieldIterator.nextRecordField();
                                                                            String dispName = resolveDisplayName(field.getName());
                                            
                                                                            //Check if the 'display name' is Null 
                                                                            if (Util.isNotNullOrEmpty(dispName)) {
                                                                            				map.put(dispName, field);
                                                                            } else {
                                                                            				map.put(field.getName(), field);
                                                                            }
                                                            }

                                                            // Without requests the structure is left unchanged.
                                                            if (attrIterator != null) {
                                                                            buildStructureFromAttributeIterator(map, attrIterator);
                                                            }
                                            }
                            }
            }


}
