package branobex.connector;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/**
 * Connector for IBM Tivoli Directory Server.  Supports all the functionality of ldap but
 * adds some specific enhancements worthy of an independent connector.
 */
@Trace
public class TivoliDSConnector extends LDAPConnector {
    private static Log _log;
    /**
     * Connector identity
     */
    public static final String CONNECTOR_TYPE = "IBM Tivoli Directory Server";

    public TivoliDSConnector(Application application) {
        super(application);
        // Pooling is turned off right after the base constructor, so every instance of this
        // connector starts with it disabled.
        disableConnectionPooling();
    }

    /**
     * Return type
     */
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Returns the configured auth search attributes, or when none are configured
     * the account display attribute followed by cn, uid and mail.
     *
     * @return List of user search attributes
     * @throws SchemaNotDefinedException
     */
    @Override
    protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {
        // A configured list is used as given and copied into a new list, so changes to the result
        // leave the configuration untouched.
        List<String> attrs = getListAttribute("authSearchAttributes");
        List<String> result = new ArrayList<String>();

        if (attrs != null) {
            result.addAll(attrs);
        } else {
            // guess the correct name from the schema
            Schema accountSchema = this.getSchema("account");
            if (accountSchema != null) {
                String display = accountSchema.getDisplayAttribute();
                if (!result.contains(display))
                    result.add(display);
            }

            // Each default is skipped when the display attribute already supplied it, so a display
            // attribute of cn gives cn, uid, mail rather than cn twice.
            if (!result.contains("cn"))
                result.add("cn");
            if (!result.contains("uid"))
                result.add("uid");
            if (!result.contains("mail"))
                result.add("mail");
        }

        return result;
    }

    /**
     * Return the default schemas. In this case we also want to set the
     * group membership attribute to "member" rather than "uniqueMember".
     *
     * @return List of default schemas
     */
    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemas = super.getDefaultSchemas();
        for (Schema schema : schemas) {
            if (isAccount(schema)) {
                // accounts are searched as organizationalPerson
                schema.setNativeObjectType("organizationalPerson");
            } else if (isGroup(schema)) {
                schema.setNativeObjectType("groupOfNames");
                for (AttributeDefinition ad : schema.getAttributes()) {
                    // Exact, case-sensitive match, renamed in place on the schemas returned by the
                    // superclass.
                    if ("uniqueMember".compareTo(ad.getInternalOrName()) == 0) {
                        ad.setName("member");
                    }
                }
            }
        }
        return schemas;
    }

    /**
     * Return the default configuration attributes. In this case we also want to default group membership
     * attribute to "member" rather than "uniqueMember".
     *
     * @return List of default config attributes
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> ads = super.getDefaultAttributes();
        // A null list from the superclass is passed back unchanged.
        if ( ads != null ) {
            for ( AttributeDefinition ad : ads ) {
                String name = ad.getInternalOrName();
                // The null check matters because compareTo throws NullPointerException on a null
                // argument.
                if ( name != null && "groupMemberAttribute".compareTo(name) == 0 ) {
                    ad.setDefaultValue("member");
                }
            }
        }
        return ads;
    }

    static {
        _log = LogFactory.getLog(TivoliDSConnector.class);
    }
}
