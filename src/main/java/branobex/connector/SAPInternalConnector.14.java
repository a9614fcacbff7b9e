package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Application;
import branobex.object.Attributes;

public class SAPInternalConnector extends AbstractConnector {

    private static Log log    = LogFactory.getLog(SAPInternalConnector.class);

    /**
     * Captures whether the SAP system is running in CUA mode or not.
     */
    public boolean _isCUASystem;

    /**
     * Retry state for connection resets in connect(). retryInterval is the next sleep in seconds
     * and grows by 3 per retry, and retryCount is the number of retries left. Both are instance
     * fields, so they carry over between connect() calls on the same connector.
     */
    private long            retryInterval;
    private int                 retryCount;
    /**
     * Only incremented, and read only by the retry log message in connect().
     */
    private int        currentRetryCount;

    /**
     * build table using <code>attributeName, attributeValue</code>.
     *
     * @param table                       JCoTable
     * @param attributeName               String
     * @param attribValueSeparatedByColon String[]
     * @throws ConnectorException
     */
    public void buildTableFromAttributeIterator(JCoTable table, String attributeName,
                                                String[] attribValueSeparatedByColon)
            throws ConnectorException {
        // Fills the table's current row one field at a time. Each field name picks which element
        // of the value array it receives, and fields the attribute does not name keep their
        // values. The row must already be current in the table. A null iterator leaves the row
        // untouched.
        JCoRecordFieldIterator fitr = table.getRecordFieldIterator();
        if (fitr != null) {
            while (fitr.hasNextField()) {
                JCoRecordField jcofld = fitr.nextRecordField();
                String fieldName = jcofld.getName();

                // Fields with null or empty names are skipped and left unset.
                if (!Util.isNotNullOrEmpty(fieldName))
                    continue;
                // This is checked before the attribute dispatch, so CONSNUMBER gets "000" for
                // every attribute name, even an unrecognised one, as long as the field comes
                // before the loop breaks.
                if (fieldName.equals("CONSNUMBER")) {
                    jcofld.setValue("000");

                } else if ("ADDCOMREM".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("COMM_NOTES")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        // The length check does not depend on the field. A short array therefore
                        // breaks at the first named field other than CONSNUMBER, and the row holds
                        // at most CONSNUMBER. An empty array always takes this path, and a null
                        // array fails as soon as its length is read.
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDFAX".equals(attributeName)) {
                    // Add entry with single value
                    if (attribValueSeparatedByColon.length >= 1) {

                        if (fieldName.equals("FAX")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDPAG".equals(attributeName)) {
                    // Add entry with two values
                    if (attribValueSeparatedByColon.length >= 2) {
                        // Values map by position: type first, then number. ADDURI below follows
                        // the same two-value order for URI_TYPE and URI.
                        if (fieldName.equals("PAGER_TYPE"))
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        else if (fieldName.equals("PAGER"))
                            jcofld.setValue(attribValueSeparatedByColon[1]);
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(2)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDPRT".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("PRINT_DEST")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDRFC".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("LOG_DEST")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDRML".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("R_MAIL")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDSMTP".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("E_MAIL")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDSSF".equals(attributeName)) {
                    /*
                     * Add entry with 4 value.
                     */
                    if (attribValueSeparatedByColon.length >= 4) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("RFCDEST")) {
                            // The four values map by position to RFCDEST, SSFIDSHORT, SSF_NS and
                            // SSF_PROF, and all four must be present.
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        } else if (fieldName.equals("SSFIDSHORT")) {
                            jcofld.setValue(attribValueSeparatedByColon[1]);
                        } else if (fieldName.equals("SSF_NS")) {
                            jcofld.setValue(attribValueSeparatedByColon[2]);
                        } else if (fieldName.equals("SSF_PROF")) {
                            jcofld.setValue(attribValueSeparatedByColon[3]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(4)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDTEL".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("TELEPHONE")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("ADDTLX".equals(attributeName)) {
                    /*
                     * Add entry with single value.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("TELEX_NO")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                    /*
                     * Add entry with single value.
                     */
                } else if ("ADDTTX".equals(attributeName)) {
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("TELETEX")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                    /*
                     * Add entry with two values.
                     */
                } else if ("ADDURI".equals(attributeName)) {
                    if (attribValueSeparatedByColon.length >= 2) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("URI_TYPE")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        } else if (fieldName.equals("URI")) {
                            jcofld.setValue(attribValueSeparatedByColon[1]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(2)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                    /*
                     * Add entry with single value.
                     */
                } else if ("ADDX400".equals(attributeName)) {
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("ORGANIZATN")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("PARAMETER1".equals(attributeName)) {
                    /*
                     * Add entry with one or two values.
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("PARID")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        } else if (fieldName.equals("PARVA")) {
                            // PARVA is filled only when a second value is present. With one value
                            // only PARID is set.
                            if (attribValueSeparatedByColon.length != 1)
                                jcofld.setValue(attribValueSeparatedByColon[1]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(2)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("User Groups".equalsIgnoreCase(attributeName)) {
                    /**
                     * Add entry with single value
                     */
                    if (attribValueSeparatedByColon.length >= 1) {
                        /*
                         * for sap field, adding value based on name of the field.
                         */
                        if (fieldName.equals("USERGROUP")) {
                            jcofld.setValue(attribValueSeparatedByColon[0]);
                        }
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                    + " minimum fields " + "(1)"
                                    + " required for " + attributeName + " table.....");
                        break;
                    }
                } else if ("Roles".equalsIgnoreCase(attributeName)) {
                    /**
                     * Add entry with values depending on the system type
                     */
                    if (_isCUASystem) {
                        /*
                         * CUA specific entry, first value is the subsystem.
                         */
                        if (attribValueSeparatedByColon.length >= 2) {
                            // CUA layout is subsystem, role, optional start date, optional end
                            // date. The noStartDate and noEndDate markers leave the matching date
                            // field unset, and so does an array too short to hold that date.
                            if (fieldName.equals("SUBSYSTEM")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            } else if (fieldName.equals("AGR_NAME")) {
                                jcofld.setValue(attribValueSeparatedByColon[1]);
                            } else if (fieldName.equals("FROM_DAT")) {
                                if (attribValueSeparatedByColon.length > 2) {
                                    if (!attribValueSeparatedByColon[2].equals("noStartDate"))
                                        setJCoRecordFieldValue(jcofld, attribValueSeparatedByColon[2]);
                                }
                            } else if (fieldName.equals("TO_DAT")) {
                                if (attribValueSeparatedByColon.length > 3) {
                                    if (!attribValueSeparatedByColon[3].equals("noEndDate")) {

                                        /*
                                         * TO_DAT is handled the same way as FROM_DAT.
                                         */
                                        setJCoRecordFieldValue(jcofld, attribValueSeparatedByColon[3]);
                                    }
                                }
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(2)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }
                    }

                    // A separate test rather than an else. It still runs only when the flag is
                    // false, because nothing changes the flag between the two tests.
                    if (!_isCUASystem) {
                        /*
                         * Non CUA specific entry, no subsystem value is expected.
                         */

                        if (attribValueSeparatedByColon.length >= 1) {

                            // The non-CUA layout has no subsystem, so every index moves down by
                            // one: role, optional start date, optional end date.
                            if (fieldName.equals("AGR_NAME")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            } else if (fieldName.equals("FROM_DAT")) {
                                if (attribValueSeparatedByColon.length > 1) {
                                    if (!attribValueSeparatedByColon[1].equals("noStartDate"))
                                        setJCoRecordFieldValue(jcofld, attribValueSeparatedByColon[1]);
                                }
                            } else if (fieldName.equals("TO_DAT")) {
                                if (attribValueSeparatedByColon.length > 2) {
                                    if (!attribValueSeparatedByColon[2].equals("noEndDate")) {
                                        /*
                                         * TO_DAT is handled the same way as FROM_DAT.
                                         */
                                        setJCoRecordFieldValue(jcofld, attribValueSeparatedByColon[2]);
                                    }
                                }
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(1)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }

                    }

                } else if ("Profiles".equalsIgnoreCase(attributeName)) {
                    /**
                     * Add entry with values depending on the system type
                     */
                    if (_isCUASystem) {

                        // CUA needs subsystem then profile. The non-CUA branch below needs only
                        // the profile, which goes into BAPIPROF.
                        if (attribValueSeparatedByColon.length >= 2) {
                            if (fieldName.equals("SUBSYSTEM")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            } else if (fieldName.equals("PROFILE")) {
                                jcofld.setValue(attribValueSeparatedByColon[1]);
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(2)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }
                    }

                    if (!_isCUASystem) {
                        if (attribValueSeparatedByColon.length >= 1) {
                            if (fieldName.equals("BAPIPROF")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(1)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }

                    }
                } else if ("UCLASSSYS".equalsIgnoreCase(attributeName)) {
                    // Only CUA systems get classification values.
                    if (_isCUASystem) {
                        // On a non-CUA system this attribute sets nothing except CONSNUMBER, and
                        // the loop runs over every field without breaking.
                        if (attribValueSeparatedByColon.length >= 1) {
                            if (fieldName.equals("RCVSYSTEM")) {
                                jcofld.setValue(attribValueSeparatedByColon[0]);
                            } else if (fieldName.equals("LIC_TYPE")) {
                                // The license type is optional. With a single value only RCVSYSTEM
                                // is set.
                                if (attribValueSeparatedByColon.length != 1)
                                    jcofld.setValue(attribValueSeparatedByColon[1]);
                            }
                        } else {
                            if (log.isDebugEnabled())
                                log.debug("Skipping entry [" + attribValueSeparatedByColon + "] as it does not contain"
                                        + " minimum fields " + "(2)"
                                        + " required for " + attributeName + " table.....");
                            break;
                        }

                    }

                } else {
                    // Reached for any name not listed above. The ADD names and PARAMETER1 must
                    // match exactly, while User Groups, Roles, Profiles and UCLASSSYS ignore case.
                    // The loop stops at the first field other than CONSNUMBER, so nothing else is
                    // set.
                    if (log.isDebugEnabled())
                        log.debug("Invalid Attribute [" + attributeName + "]");
                    break;
                }
            }
        }

    }

    /**
     * Throws ObjectNotFoundException unless the NUMBER field of the RETURN structure is 088. When
     * no RETURN structure comes back, nothing is thrown and the user counts as existing. JCo
     * errors are wrapped in ConnectorException.
     */
    private void userExistanceCheck(JCoDestination destination, String identity)
            throws ConnectorException, ObjectNotFoundException
    {
        try {
            JCoFunction function = getFunction(destination, "BAPI_USER_EXISTENCE_CHECK");
            JCoParameterList inputParams = function.getImportParameterList();
            inputParams.setValue("USERNAME", identity);
            function.execute(destination);
            JCoStructure returnStructure = getStructure(function, "RETURN", false);
            if (returnStructure != null)
            {
                String number = returnStructure.getString("NUMBER");
                // Any message number other than 088 means the user does not exist.
                if ("088".compareTo(number) != 0)
                {
                    throw new ObjectNotFoundException("Object not found " + identity + " ");
                }
            }
        }
        catch (final JCoException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Tries to connect to the SAP environment.
     *
     * @return JCoDestination
     *
     * @throws ConnectorException
     */
    public JCoDestination connect() throws ConnectorException {

        /*
         * Check if Sapjco jar files are valid.
         */
        checkAndValidateSAPJars();

        // Stays null until the provider returns a destination. On the retry path it takes the
        // value returned by the nested connect().
        JCoDestination destination = null;
        try {
            Application app = getApplication();
            /*
             * Values set in Application object
             */
            Attributes attributes = app.getAttributes();
            /*
             * Build the connection properties from the application attributes
             */
            Properties props = getProperties(attributes);
            /*
             * Set Application info object in provider.
             */
            getProvider().setApplicationAttributes(app, props);
            /* Fetch SAPDestination from the environment */
            destination = getProvider().connectByDestinationProvider(app.getName(), true);
            // Reached only after a successful connection. It restores the full retry budget, so a
            // later reset starts again with 3 attempts and a 3-second delay.
            retryCount      =   3;
            retryInterval   =   3L;
        } catch (JCoException e) {
            int group = e.getGroup();
            /*
             * if thrown error message is for connection reset then retry the connection
             * after a delay which is in seconds.
             */
            if (retryForConnectionReset(e.getMessage())) {
                if (log.isInfoEnabled())
                    log.info("Retrying for method " + "connect()" + " due to connection reset. " +
                             "Current retry count is " + currentRetryCount + " and retry interval is "
                             + (retryInterval - 3L) + " second");
                currentRetryCount++;
                // Each retry recurses into connect(), and retryCount bounds the depth. Starting
                // from 3 retries at 3 seconds, three resets in a row sleep 3, 6 and 9 seconds, 18
                // in all. A fourth reset finds retryCount at 0 and falls through to the
                // ConnectionFailedException branch.
                destination = connect();
            } else {
                // Errors other than a connection reset are never retried. The JCo error group only
                // chooses the message of the ConnectionFailedException.
                if (109 == group) {
                    throw new ConnectionFailedException("Bad username or password.\n" + e.toString());
                } else if (102 == group) {
                    throw new ConnectionFailedException("Server is DOWN or Connection parameters are incorrect.\n", e);
                } else {
                    throw new ConnectionFailedException(e);
                }
            }
        } catch (final Exception e) {
            throw new ConnectorException(e);
        }
        return destination;
    }

    /**
     * Utility method which delays thread for the interval of retry. the interval increased by 3
     * seconds each time but the max retry is limited to 3.
     *
     * @param errorMessage String
     * @return boolean
     * @throws ConnectorException
     */
    private boolean retryForConnectionReset(String errorMessage)
            throws ConnectorException
    {

        boolean retry = Boolean.FALSE;
        // Only a message that contains "connection reset", in any letter case, leads to a retry. A
        // null message never does.
        if (errorMessage != null && errorMessage.toLowerCase().contains("connection reset")) {
            if (retryCount > 0) {
                retry = Boolean.TRUE;
                try {
                    TimeUnit.SECONDS.sleep(retryInterval);
                } catch (InterruptedException exception) {
                    log.error("Exception occurend while delaying execution for connecetion reset issue.", exception);
                    throw new ConnectorException(exception);
                }
                // Decremented only after a full sleep, so an interrupted sleep throws before
                // either counter changes.
                retryCount--;
                retryInterval += 3L;
            } else {
                // The retries are used up. The counters go back to 3 attempts at 3 seconds for
                // later calls, and false makes connect() report the failure instead of retrying. A
                // new instance starts with retryCount 0, so its first connection reset also lands
                // here and is not retried.
                retryCount      =   3;
                retryInterval   =   3L;
            }
        }
        return retry;

    }

}
