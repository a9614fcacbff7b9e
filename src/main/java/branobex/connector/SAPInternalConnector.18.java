package branobex.connector;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import connector.common.Util;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.tools.Message;

public class SAPInternalConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SAPInternalConnector.class);
    private static final String DEP_SAP_JCO_JAR_MSG_KEY = "sap_deprecated_jar_error";

    /**
     * Set field value, one place to encapsulate the conversion exception
     *    
     * @param field
     * @param value
     * @throws ConnectorException
     */
    private void setJCoRecordFieldValue(JCoRecordField field,Object value) throws ConnectorException
    {
        try
        {
            field.setValue(value);
        }
        catch(ConversionException jcoException)
        {
            log.debug("Field Type :"+field.getType()+" Field Name :"+field.getName());
            //JCoConversionException in case date is not in expected format
            final ConnectorException connectorException;
            // JCo type code 1 denotes a date field
            if ("DATE".equalsIgnoreCase(field.getTypeAsString()) ||
                field.getType() == 1)
            {
                connectorException = new
                    ConnectorException("JcoDateConversionException" + jcoException.getMessage(), 
                            jcoException);
            }
            else 
            {
                connectorException = new ConnectorException(jcoException);
            }
            throw connectorException;
        }
    }

    /**
     * Gets parameters list.
     * 
     * @param table
     *            A jco table whose rows hold parameter ids (PARID) and
     *            parameter values (PARVA).
     * 
     * @return A List<String> containing the parameter name, or a name=value pair
     * when the parameter has a value.
     * @throws ConnectorException 
     */
    public List<String> getParametersList(JCoTable table) throws ConnectorException 
    {
            List<String> nameValuePairs = new ArrayList<String>();
            // A null table yields an empty list, not null.
            if (null != table) 
            {
                for (int i = 0; i < table.getNumRows(); i++) 
                {
                    // This moves the table cursor, so the table is left positioned on its last row
                    // after the loop.
                    table.setRow(i);
                    String paramName = table.getString("PARID");
                    String paramValue = table.getString("PARVA");
                    // Rows with an empty PARID are dropped. A row with PARID "ABC" and PARVA "1"
                    // yields "ABC=1", and with an empty PARVA just "ABC".
                    if(Util.isNotNullOrEmpty(paramName))
                    {
                        if(Util.isEmpty(paramValue))
                        {
                            nameValuePairs.add(paramName);
                        }
                        else
                        {
                            nameValuePairs.add(paramName + "=" + paramValue);
                        }
                    }
                }
            }

        return nameValuePairs;
    }

    /**
     * Checks if sap jar in current use is at least version 3.1
     * and throws ConnectorException otherwise.
     * 
     * @throws ConnectorException
     *             If sap jar is not valid
     */
    private void validateSAPJcoJar() throws ConnectorException 
    {
        // Get current sap jar version being used.
        String jarVersion = JCoRuntimeFactory.getRuntime().getVersion();
        log.debug("sap jar version currently in use : " + jarVersion);
        // Only the first three characters are parsed, so "3.0.19" gives 3.0 and is rejected, while
        // "3.1.2" gives 3.1 and passes. A version string shorter than three characters, or not
        // numeric there, throws an unchecked exception rather than ConnectorException.
        double jarVersionValue = Double.parseDouble(jarVersion.substring(0, 3));

        if (3.1 > jarVersionValue) 
        {
            String depMsg = new Message(DEP_SAP_JCO_JAR_MSG_KEY, new Object[]{jarVersion}).getMessage();
            throw new ConnectorException(depMsg);
        }
    }

    private boolean isFeatureFlagEnabledForIdentityNow() 
    {
        boolean isFeatureEnabled = false;
        Boolean featureFlagValue = getFeatureFlagValue("CON_SAP_RESTRICT_USAGE_OF_OLD_JAR", false);
        log.debug("CON_SAP_RESTRICT_USAGE_OF_OLD_JAR Feature flag value : "  + featureFlagValue);
        // A null flag value leaves the check disabled.
        if (featureFlagValue != null) 
        {
            isFeatureEnabled = featureFlagValue.booleanValue();
        }
        return isFeatureEnabled;
    }

    private void checkAndValidateSAPJars() throws ConnectorException 
    {
        // Outside IdentityNow the jar is always validated. In IdentityNow it is validated only
        // when the feature flag is true.
        boolean validate = Util.isIdentityNow() ? isFeatureFlagEnabledForIdentityNow() : true;

        if (validate) 
        {
            validateSAPJcoJar();
        }
    }
}
