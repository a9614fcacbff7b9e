package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.QSYSPermission;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import eldevan.AbstractConnector;

public class IBMiConnector extends AbstractConnector {

            private static ConnectorLogger log;
            AS400 _system;
            Map<String, List<String>> authorizationListDetails;
            private Map<String, Object> lastUsedDate;
            private Map<String, Object> changeDate;
            private Map<String, Object> createdByUser;
            
        /**
         * Fills the last-used, change-date and created-by maps, keyed by profile name, but only
         * for the attributes named in schemaList. Each map is created on first use, so it stays
         * null if no profile yields a value. Maps are not cleared here, so a later call overwrites
         * matching names and keeps the rest.
         */
        private void buildAttributeMap(final String objectName, final List<String> schemaList)
        throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException,
        IOException, ObjectDoesNotExistException {

            ObjectList ol = null;
            //check if required attributes lastUsedDate ,changeDate,createdByUser are present in the schema list
            final boolean islastUsedDatePresent = schemaList.contains("LSTUSEDATE");
            final boolean isChangeDatePresent = schemaList.contains("CHGDATE");
            final boolean isCreatedByUserPresent = schemaList.contains("CTRBYUSER");

        try {
            // If none of the three attributes is in the schema, no object list is opened and the
            // maps are left as they were.
            if (islastUsedDatePresent || isChangeDatePresent || isCreatedByUserPresent) {
                String userProfileLibrary = config.getString("userProfileLibrary");
                if (isNullOrEmpty(userProfileLibrary)) {
                    userProfileLibrary = "QSYS";
                }
                ol = new ObjectList(_system, userProfileLibrary, objectName, "*USRPRF");

                // Add object attributes we want to retrieve.
                if (islastUsedDatePresent) {
                    // The attribute ID requested here must match the ID read back from each
                    // description below. Change one and you must change the other.
                    ol.addObjectAttributeToRetrieve(601);
                }
                if (isChangeDatePresent) {
                    ol.addObjectAttributeToRetrieve(305);
                }
                if (isCreatedByUserPresent) {
                    ol.addObjectAttributeToRetrieve(405);
                }

                // Iterate over all of the objects in this list.
                final Enumeration objectEnum = ol.getObjects();

                while (objectEnum != null && objectEnum.hasMoreElements()) {

                    final ObjectDescription od = (ObjectDescription) objectEnum.nextElement();
                    final String userProfileName = od.getName();
                    if (!isNullOrEmpty(userProfileName)) {
                        
                        if (islastUsedDatePresent) {
                            final Object lastUsedDateValue = od.getValue(601);
                            // Null or empty values, and values whose text equals this exact
                            // literal, are skipped, so those profiles get no last-used entry.
                            if(lastUsedDateValue != null && !isNullOrEmpty(lastUsedDateValue.toString()) && !lastUsedDateValue.toString().equals("Thu Aug 23 12:03:06 IST 1928")){
                                // A value that is not a Date throws ClassCastException here. The
                                // outer catch then ends the loop for all remaining profiles.
                                final Date date = (Date) lastUsedDateValue;
                                String lastDateFormat = config.getString("dateFormatterPattern");
                                if (isNullOrEmpty(lastDateFormat)) {
                                    lastDateFormat = "E MMM dd yyyy";
                                }
                                // A new formatter is built for each profile, using the configured
                                // pattern or the default and the JVM default locale.
                                final SimpleDateFormat format = new SimpleDateFormat(lastDateFormat);
                                final String dateLastUsed = format.format(date);
                                log.debug(() -> new StringBuilder(" User Name ").append(userProfileName)
                                        .append(" Last Used Date  ").append(dateLastUsed).toString());
                                if (this.lastUsedDate == null) {
                                    this.lastUsedDate = new HashMap<>();
                                }
                                this.lastUsedDate.put(userProfileName, dateLastUsed);
                            }
                        }
                        if (isChangeDatePresent) {
                            final String changeDateValue = od.getValueAsString(305);
                            if (!isNullOrEmpty(changeDateValue)) {
                            log.debug(() -> new StringBuilder(" User Name ").append(userProfileName)
                                    .append(" Change Date  ").append(changeDateValue).toString());
                                if (this.changeDate == null) {
                                    this.changeDate = new HashMap<>();
                                }
                                this.changeDate.put(userProfileName, changeDateValue);
                            }
                        }
                        
                        if (isCreatedByUserPresent) {
                            final String createdByUserValue = od.getValueAsString(405);
                            if (!isNullOrEmpty(createdByUserValue)) {
                            log.debug(() -> new StringBuilder(" User Name ").append(userProfileName)
                                    .append(" Created By User  ").append(createdByUserValue).toString());
                                if (this.createdByUser == null) {
                                    this.createdByUser = new HashMap<>();
                                }
                                this.createdByUser.put(userProfileName, createdByUserValue);
                            }
                        }

                    }
                }
            }
        } catch (final Exception e) {
            // Every failure is logged and swallowed. The maps keep whatever was added before the
            // failure.
            log.error(() -> "Exception in buildAttributeMap  ", e);
        } finally {
            if (ol != null) {
            	// Runs even after an exception, so the list is closed on every path where it was
            	// opened.
            	ol.clearObjectAttributesToRetrieve();
                ol.close();
            }
        }
    }
        
        /**
         * Retrieves the AUTHORIZATION LIST details for the profiles w.r.t authorizationList entries .
         *
         * @return Map<String, List<String>>
         */
        private Map<String, List<String>> buildAUTLMap() {
            try {
                String objectLibrary = config.getString("objectLibrary");
                // Only null falls back to *ALL; an empty string is passed through as is, unlike
                // the blank check used for userProfileLibrary.
                if (objectLibrary == null) {
                    objectLibrary = "*ALL";
                }

                String objectName = config.getString("objectName");
                if (objectName == null) {
                    objectName = "*ALL";
                }
                // Used only to number the debug lines, starting at 1.
                int autlCount = 1;
                final ObjectList authorizationListobject = new ObjectList(_system, objectLibrary, objectName, "*AUTL");
                if (authorizationListobject != null) {
                    // Replaced on every successful listing, so results from earlier calls are
                    // dropped rather than merged.
                    this.authorizationListDetails = new HashMap<String, List<String>>();
                    for (final Enumeration authorizationListEnum = authorizationListobject.getObjects(); authorizationListEnum.hasMoreElements(); ) {
                        String authority = null;
                        String authorizationListEntry = null;
                        com.ibm.as400.access.Permission myPermission = null;
                        final Object autlEntryObj = authorizationListEnum.nextElement();
                        if (autlEntryObj != null) {
                            authorizationListEntry = autlEntryObj.toString();
                        }
                        final int entryNumber = autlCount;
                        final String effFinalAuthorizationListEntry = authorizationListEntry;
                        log.debug(() -> new StringBuilder(String.valueOf(entryNumber)).append(") authorizationListEntry : ")
                        .append(effFinalAuthorizationListEntry).toString());
                        autlCount++;

                        // A failed permission lookup skips only this list entry; the remaining
                        // entries are still read.
                        try {
                            myPermission = new com.ibm.as400.access.Permission(_system, authorizationListEntry);
                        } catch (final Exception permObjEx) {
                            log.error(() -> "Exception in permission object ", permObjEx);
                        }

                        if (myPermission != null) {
                            // Get each user for which permissions were explicitly set.
                            final Enumeration authorizedUsersEnum = myPermission.getAuthorizedUsers();
                            while (authorizedUsersEnum.hasMoreElements()) {
                                String usersInAuthorizationlist = null;
                                final Object userInAutlObj = authorizedUsersEnum.nextElement();
                                if (userInAutlObj != null) {
                                    usersInAuthorizationlist = userInAutlObj.toString().trim();
                                }
                                final QSYSPermission qsysPermission = (QSYSPermission) myPermission.getUserPermission(usersInAuthorizationlist);
                                if (qsysPermission != null) {
                                    authority = qsysPermission.getObjectAuthority();
                                    if (authority != null) {
                                        authority = authority.trim();
                                    }
                                }
                                List<String> autl;
                                if (this.authorizationListDetails.containsKey(usersInAuthorizationlist)) {
                                    autl = this.authorizationListDetails.get(usersInAuthorizationlist);
                                } else {
                                    autl = new ArrayList<String>();
                                }
                                // Each user gets one string per list entry, for example entry
                                // "LIST1" with authority "*USE" gives "LIST1 / *USE". A null
                                // authority appears as "null".
                                autl.add(new StringBuilder(String.valueOf(authorizationListEntry)).append(" / ").append(authority).toString());
                                this.authorizationListDetails.put(usersInAuthorizationlist, autl);
                                final String effFinalUsersInAuthorizationlist = usersInAuthorizationlist;
                                final List<String> autlLbl = autl;
                                log.debug(() -> new StringBuilder(String.valueOf(effFinalUsersInAuthorizationlist)).append("::")
                                        .append(Arrays.toString(autlLbl.toArray())).toString());
                            }           
                        }
                    }
                }
            } catch (final NoSuchElementException nsee) {
                log.error(() -> "Iterate complete no more element exists", nsee);
            } catch (final Exception autlEx) {
                log.error(() -> " exception while getting authorization list ", autlEx);
            }
            // If the list fails before the map is replaced, this returns the previous call's map,
            // or null on the first call.
            return this.authorizationListDetails;
        }
    }
