package branobex.connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.RegExStreamParser;
import branobex.tools.Util;

/**
 * The Host Access connector will use Host Access to obtain account
 * information from a mainframe RACF interface.
 * Features:
 * <ul>Accounts (Only):
 * 	<li>Iterate</li>
 *  <li>Single Fetch</li>
 *  <li>Test action</li>
 *  </ul>
 * This connector is based on the AbstractConnector class and inherits its
 * configuration parameters including the application's xml attributes 
 * object. It will use the following attributes:
 * <ul><label>User Attributes:</label>
 *	<li>host - The mainframe hostname to connect to.</li>
 *  <li>port - The port to connect to on the mainframe.
 *  <li>user - The user to log onto the mainframe.</li>
 *  <li>password - The password for the mainframe user.</li>
 *  <li>morePrompt - The more prompt returned when iterating over multiple
 *  pages.</li>
 *  <li>readyPrompt= The ready prompt.</li>
 *  </ul>
 *  
 *  <ul><label>Connector Attributes</label>
 *  <li>defaultTimeout - The default timeout.</li>
 *  <li>logonRule - The name of the rule that performs the logon.</li>
 *  <li>logoffRule - The name of the rule that performs the logoff.</li>
 *  <li>userTransformRule - A Rule called to transform the record scraped 
 *  into an object.</li>
 * 	<li>userIterateCommand - The command sent to the mainframe to retrieve
 *  users.</li>
 *  <li>userIterateRegularExpression - The regular expression to capture
 *  tokens from the screenscrapes. </li>
 * </ul>
 */
public class HostAccessConnector extends AbstractConnector {

   /* =======================================================================
    * Logger object.
    */
    private static Log log = LogFactory.getLog(HostAccessConnector.class);

   /* =======================================================================
    * CONSTANTS
    */
    public static final String CONNECTOR_TYPE = "Mainframe";
    public static final String CONFIG_LOGOFF_RULE = "logoffRule";
    public static final String CONFIG_LOGON_RULE = "logonRule";
    public static final String CONFIG_TIMEOUT = "defaultTimeout";
    public static final String CONFIG_IDLE_TIMEOUT = "defaultIdleTimeout";
    public static final String CONFIG_MORE_PROMPT = "morePrompt";
    public static final String CONFIG_READY_PROMPT = "readyPrompt";
    public static final String CONFIG_HAPROPERTIES = "haProperties";
    public static final String CONFIG_TRANSFORM_RULE = "userTransformRule";
    public static final String CONFIG_USER_ITERATE_COMMAND = "userIterateCommand";
    public static final String CONFIG_USER_ITERATE_REGEX = "userIterateRegularExpression";
    public static final String CONFIG_USER_ITERATE_TIMEOUT = "userIterateTimeout";
    public static final String CONFIG_USER_FETCH_COMMAND = "userFetchCommand";
    public static final String CONFIG_USER_FETCH_REGEX = "userFetchRegularExpression";

    public static final String ATTR_ATTRIBUTES = "ATTRIBUTES";
    public static final String ATTR_USER = "USER";
    public static final String ATTR_NAME = "NAME";
    public static final String ATTR_GROUP = "GROUP";
    public static final String ATTR_DEFAULT_GROUP = "DEFAULT-GROUP";
    public static final String ATTR_OWNER = "OWNER";
    public static final String ATTR_SECURITY_LABEL = "SECURITY-LABEL";
    
   /* =======================================================================
    * Members.
    */
    long DEFAULT_TIMEOUT = (60*5)*1000;

   /* =======================================================================
    * Constructors.
    */
    public HostAccessConnector(Application application) {
        super(application);
    }

   /* =======================================================================
    * AbstractConnector methods
    */

   /**
    * getConnectorType method.
    * @return The string representing the type of connector this is.
    */
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

   /**
    * getDefaultAttributes method.
    * @return List Default user application arguments.
    */
    public List<AttributeDefinition> getDefaultAttributes() {
        List attributes = new ArrayList();

        /* Things that are also needed in the base class. */
        attributes.add(new AttributeDefinition("host", "string",
                            "Hostname of the RACF server", true, "host.example.com"));
        // The port is declared as a string with default "3270", not as an int.
        attributes.add(new AttributeDefinition("port", "string",
                            "Port to connect", true, "3270"));
        attributes.add(new AttributeDefinition("user", "string",
                            "Connection User", true, "ADMIN"));
        attributes.add(new AttributeDefinition("password", "secret",
                            "Connection User's Password"));

        /* Configuration elements for the connector's specific implementation */
        attributes.add(new AttributeDefinition(CONFIG_LOGON_RULE,
                            "string","Name of the rule to preform the logon.",true));
        attributes.add(new AttributeDefinition(CONFIG_LOGOFF_RULE,
                            "string","Name of the rule to preform the logon.",true));
        attributes.add(new AttributeDefinition(CONFIG_USER_ITERATE_REGEX,
                            "string","Regular Expression that can be used to"
                                      + " break screens into records.", true));
        attributes.add(new AttributeDefinition(CONFIG_TRANSFORM_RULE,
                            "string", "Rule that will be called to transform each parsed record"
                                      + " into ResourceObjects.",true));
        attributes.add(new AttributeDefinition(CONFIG_USER_ITERATE_COMMAND,
                            "string", "Command that will be executed once logged in to"
                                      + " iterate over the users of this system.",true));
        // Both timeout defaults are 30000 ms, or 30 seconds.
        attributes.add(new AttributeDefinition(CONFIG_TIMEOUT,
                            "int", "Timeout.",true, new Integer(30000)));
        attributes.add(new AttributeDefinition(CONFIG_IDLE_TIMEOUT,
                            "int", "Idle timeout.",true, new Integer(30000)));
        attributes.add(new AttributeDefinition(CONFIG_MORE_PROMPT,
                            "string", "More prompt when iterating pages for"
                                                     + " a command",true));
        attributes.add(new AttributeDefinition(CONFIG_READY_PROMPT,
                            "string", "Ready prompt", true));
        return attributes;
    }

   /**
    * getDefaultSchemas method.
    * @return List a list of schemas that will be used by this connector.
    */
    @SuppressWarnings("unchecked")
    public List<Schema> getDefaultSchemas(){
        List schemaList = new ArrayList();
        Schema schema = new Schema("account","User");
        AttributeDefinition attrdef;

        /* Account attributes:
         * ATTR_USER = User ID
         * ATTR_NAME = Name
         * ATTR_DEFAULT_GROUP = Default Group
         * ATTR_OWNER = Owner
         * ATTR_SECURITY_LABEL = Security Label
         * ATTR_ATTRIBUTES and ATTR_GROUP are multi valued.
         */
        schema.setDisplayAttribute(ATTR_NAME);
        // USER is the account's identity. NAME is only the display value.
        schema.setIdentityAttribute(ATTR_USER);
        schema.addAttributeDefinition(ATTR_USER,
                                      "string", "User ID");
        schema.addAttributeDefinition(ATTR_NAME,
                                      "string","User Name");
        schema.addAttributeDefinition(ATTR_DEFAULT_GROUP,
                                      "string", "Default Group");
        schema.addAttributeDefinition(ATTR_OWNER,
                                      "string", "Owner");
        schema.addAttributeDefinition(ATTR_SECURITY_LABEL,
                                      "string", "Security Label");
        // ATTRIBUTES and GROUP are multi-valued because a user can have several of each.
        attrdef = new AttributeDefinition(ATTR_ATTRIBUTES,
                                "string", "Attributes");
        attrdef.setMultiValued(true);
        schema.addAttributeDefinition(attrdef);
        attrdef = new AttributeDefinition(ATTR_GROUP,
                                "string", "Groups");
        attrdef.setMultiValued(true);
        schema.addAttributeDefinition(attrdef);
        schemaList.add(schema);
        return schemaList;
    }

   /**
    * testConfiguration method.
    * This will test the configuration of the connections and will
    * attempt to connect to the target mainframe and logon.
    * @throws ConnectionFailedException for connection errors.
    * @throws ConnectorException for additional errors.
    */
    @SuppressWarnings("unchecked")
    public void testConfiguration()
            throws ConnectionFailedException, ConnectorException {
        HAScreenScraper scraper = null;
        try {
            scraper = new HAScreenScraper(getApplication());
            scraper.logon();
            /* wait for results.. */
            Thread.sleep(500);
            // Logoff is skipped when logon or the sleep throws. Close in the finally block still
            // runs.
            scraper.logoff();
        }
        catch(Exception e) {
            // Any failure, including an interrupted sleep, is reported as a ConnectorException.
            throw new ConnectorException(e);
        }
        finally {
            if(scraper != null) {
                scraper.close();
                scraper=null;
            }
        }
    }

   /**
    * expandCommand method.
    * This will expand any variables in the command string.
    * @return String the result command.
    */
    private String expandCommand(String cmd, String identity) {
        // The command may reference a variable named identity, which is replaced by the requested
        // identity.
        Map vars = new HashMap();
        vars.put("identity", identity);
        return Util.expandVariables(cmd, vars);
    }

   /**
    * getObject method.
    * The methods runs the connectors "fetch" command and parses the
    * output into a ResourceObject to be returned to the IIQ.
    * @return ResourceObject The user that could accept screen
    * scraper data into the requested object.
    */
    public ResourceObject getObject(String objectType, String identity,
            Map<String,Object> options)
                throws SchemaNotDefinedException, ObjectNotFoundException,
                ConnectionFailedException, ConnectorException{
        Schema schema = getSchema(objectType);
        HAScreenScraper scraper = null;
        ResourceObject ro = null;

        // getSchema has already run before this check, so a null identity still resolves the
        // schema first.
        if(identity == null)
            throw new ConnectorException("Identity was null to getObject.");
        try {
            scraper = new HAScreenScraper(getApplication());
            scraper.logon();
            String regex = null;
            String cmd = null;

            // The object type must match "account" exactly, and the match is case-sensitive.
            if("account".compareTo(objectType) == 0) {
                cmd = getRequiredStringAttribute(CONFIG_USER_FETCH_COMMAND);
                // The fetch regex is optional and falls back to the required iterate regex.
                regex = getStringAttribute(CONFIG_USER_FETCH_REGEX);
                if(regex == null) {
                    regex = getRequiredStringAttribute(CONFIG_USER_ITERATE_REGEX);
                }
            }
            else throw new ConnectorException("Unsuported objectType");
            /* expand any variables */
            String cmdBuffer = expandCommand(cmd, identity);
            if(log.isDebugEnabled())
                log.debug("Executing:"+cmdBuffer.toString());

            // The two-argument form returns the whole output as one string. A null result is
            // treated as a failure rather than as not found.
            String output = scraper.executeCommand(cmdBuffer.toString());
            if(output == null) {
                throw new ConnectorException("Command ["+cmdBuffer.toString()
                                             +"] result was null.");
            }

            /* We will run this output through the token regex to see what we will
             * get out of it.
             */
            InputStream stream = new ByteArrayInputStream(output.getBytes());
            RegExStreamParser parser = new RegExStreamParser(stream, regex);
            parser.setMultiLinedMode(true);
            CloseableIterator<List<String>> tokenIterator = parser.getTokenIterator();
            // Only the first record that matches the regex is used. Any further matches in the
            // output are ignored.
            if(tokenIterator.hasNext()) {
                List<String> tokens = tokenIterator.next();
                ro = buildObject(schema, tokens);
            }
            // No match at all means the identity does not exist on the host.
            if(ro == null) {
                throw new ObjectNotFoundException("Object named ["+ identity
                                                  +"] was not found.");
            }
        }
        catch(GeneralException e) {
            throw new ConnectorException(e);
        }
        finally {
            // Logoff runs even when parsing or the rule fails, so every fetch ends its own
            // session.
            if(scraper != null) {
                scraper.logoff();
                scraper.close();
                scraper=null;
            }
        }
        return ro;
    }

   /**
    * iterateObjects method.
    * @return CloseableIterator an object that can be used to go
    * over the system's accounts (We don't support groups yet).
    */
    public CloseableIterator<ResourceObject> iterateObjects(String objectType,
            Filter filter, Map<String, Object> options)
                throws ConnectorException {
        Application app = getApplication();
        Attributes configAttrs = app.getAttributes();
        Schema schema = getSchema(objectType);
        HAScreenScraper scraper = null;
        CloseableIterator iter = null;
        try {
            scraper = new HAScreenScraper(app);
            scraper.logon();
            String cmd = null;

            if("account".compareTo(objectType) == 0) {
                cmd = getRequiredStringAttribute(CONFIG_USER_ITERATE_COMMAND);
            }
            else throw new ConnectorException("Unsuported objectType");

            /* The optional iterate timeout is read here, but its value
             * is not used.
             */
            if(configAttrs.containsKey(CONFIG_USER_ITERATE_TIMEOUT)) {
                Object val = configAttrs.get(CONFIG_USER_ITERATE_TIMEOUT);
                if(val != null) {
                    getLongAttribute(CONFIG_USER_ITERATE_TIMEOUT).longValue();
                }
            }

            /* create a Pipedoutputstream  and read in the pages,
             * our listener that will recieve pages from the screen
             * scraper.
             */
            PipedInputStream pipeIn = new PipedInputStream();
            // java.io piped streams are meant to be written and read from different threads.
            // Writes block once the pipe's internal buffer is full, until the parser reads from
            // pipeIn.
            PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
            HAPageListener listener = new IteratorPageListener(pipeOut);

            String regex = getRequiredStringAttribute(CONFIG_USER_ITERATE_REGEX);
            RegExStreamParser parser = new RegExStreamParser(pipeIn, regex);
            parser.setMultiLinedMode(true);

            /* Execute the command.
             * If we dont get an exception, we'll create our object iterator
             */
            scraper.executeCommand(cmd, listener, -1);
            // On success the scraper is deliberately left logged on. The iterator now owns it and
            // logs off only in its close, so callers must close the iterator.
            iter = new RACFIterator(scraper, parser, schema);
        }
        catch(Exception e) {
            // Only the failure path logs off here, because no iterator exists yet to take
            // ownership of the session.
            if(scraper != null) {
                scraper.logoff();
                scraper.close();
                scraper=null;
            }
            throw new ConnectorException(e);
        }
        return iter;
    }

   /**
    * getSupportedFeatures method.
    * @return List null, no features are declared.
    */
    public List<Application.Feature> getSupportedFeatures() {
        // Returns null rather than an empty list, so no features are declared.
        List features = null;
        return features;
    }

   /**
    * buildObject method.
    * @return ResourceObject a record form the parser indexed by field for
    * the db.
    * @throws GeneralException for Parsing errors.
    * @throws ConnectorException for other errors.
    */
    public ResourceObject buildObject(Schema schema, List<String> record)
            throws GeneralException, ConnectorException {
        // The transform rule is required and is read again for every record.
        String transformRule = getRequiredStringAttribute(CONFIG_TRANSFORM_RULE);
        return ruleTransformation(transformRule, schema, record);
    }


   /**
    * ruleTransformation method.
    * This will run the transform rule on a parsed user record. This
    * can be overridden by child classes to do additional checks .
    * @return ResourceObject The user that could accept screen
    * scraper data into the requested object.
    */
    @SuppressWarnings("unchecked")
    public ResourceObject ruleTransformation(String transformRule,
                                             Schema schema, List<String> record)
                                             throws ConnectorException {
        ResourceObject ro = null;
        BranoBexContext context = null;

        try {
            context = BranoBexFactory.getCurrentContext();

            /* find the rule */
            Rule rule = (Rule)context.getObject(Rule.class, transformRule);
            if(rule == null)
                throw new ConnectorException("Rule: "+ transformRule + " not"
                                             + " found.");

            /* Run the rule */
            Map ruleContext = new HashMap();
            ruleContext.put("application", getApplication());
            ruleContext.put("record", record);
            ruleContext.put("schema", schema);
            // The rule receives application, record and schema. A null or non-ResourceObject
            // result is rejected.
            Object result = context.runRule(rule, ruleContext);
            if(result instanceof ResourceObject) {
                ro = (ResourceObject) result;
            }
            else
                throw new ConnectorException("Rule must return a ResourceObject.");
        }
        catch(Exception e) {
            // Every failure, including the rule-not-found and wrong-result exceptions thrown
            // above, is wrapped once more in a ConnectorException.
            throw new ConnectorException(e);
        }

        return ro;
    }

   /* =======================================================================
    * Inner class for implementing the object iterator
    */
    public class RACFIterator extends AbstractObjectIterator<ResourceObject> {
        private CloseableIterator<List<String>> _objects;
        private HAScreenScraper _scraper;
        private ResourceObject _nextElement;
       /**
        * Constructor.
        */
        public RACFIterator(HAScreenScraper scraper, RegExStreamParser parser,
                            Schema schema) throws ConnectorException, GeneralException {
            super(schema);
            _nextElement = null;
            _scraper = scraper;
            _objects = parser.getTokenIterator();
        }

       /**
        * hasNext returns true if there is another element in the iterator.
        */
        public boolean hasNext() {
            try {
                // hasNext advances the underlying token iterator only when no element is already
                // held, so repeated hasNext calls before next skip no record.
                if(_nextElement == null)
                    _nextElement = getNextNonNullElement();
            }
            catch(ConnectorException e) {
                // Iterator.hasNext cannot throw checked exceptions, so rule and parse failures
                // surface to the caller as an unchecked RuntimeException.
                throw new RuntimeException(e);
            }
            return (_nextElement != null);
        }

        /**
         * Returns null only when the token stream is exhausted, because ruleTransformation throws
         * instead of returning null.
         */
        private ResourceObject getNextNonNullElement() throws ConnectorException {
            ResourceObject ro = null;
            try {
                if(_objects.hasNext()) {
                    List<String> tokens = _objects.next();
                    /* convert them into accounts */
                    ro = buildObject(getSchema(), tokens);
                }
            }
            catch(GeneralException e) {
                throw new ConnectorException(e);
            }
            return ro;
        }

       /**
        * next() will return the element.
        * @return ResourceObject holding one user.
        */
        public ResourceObject next() {
            // Hands out the element fetched by hasNext and clears it, so the following call
            // fetches a new one.
            if(_nextElement == null && !hasNext())
                throw new NoSuchElementException("No more matching elements");
            ResourceObject elementCopy = _nextElement;
            _nextElement = null;
            return elementCopy;
        }
       /**
        * close will log off and close the scraper and close the token iterator.
        */
        public void close() {
            // Fields are nulled after release, so a second close does nothing.
            if(_scraper != null) {
                _scraper.logoff();
                _scraper.close();
                _scraper = null;
            }
            if(_objects != null) {
                _objects.close();
                _objects = null;
            }
        }
       /**
        * we do not support removal.
        */
        public void remove() {
            throw new UnsupportedOperationException("Remove is unsupported.");
        }
    }

   /* =======================================================================
    * Inner class for implementing the object
    * we'll use a pipedstream to pass the output from the listener
    * as the pages come in from the screen scraper to the
    * tokenizer, allowing us to parse as we go.
    */
    private class IteratorPageListener implements HAPageListener {
        private PipedOutputStream _os;

        public IteratorPageListener(PipedOutputStream stream) throws IOException {
            _os = stream;
        }

       /*
        * @override HAPageListener interface.
        * @param text The screen from the mainframe.
        */
        public void nextPage(String text) {
            // Synchronizing on the listener keeps one page's bytes from interleaving with
            // another's in the pipe.
            synchronized (this) {
                try {
                    // A null screen is skipped with a warning and writes nothing to the stream.
                    if(text != null) {
                        if(log.isDebugEnabled()) {
                            log.debug("NextPage being written to the stream ["
                                      + text +"]");
                        }

                        // Bytes are produced with the platform default charset. The parser reads
                        // the same bytes, so both sides must agree on it.
                        _os.write(text.getBytes());
                        log.debug("Page Written to stream");
                    }
                    else
                        log.warn("Screen passed to listener was null.");
                }
                catch(IOException e) {
                    // A failed write is logged and not rethrown, so the scraper goes on delivering
                    // later pages.
                    if(log.isErrorEnabled())
                        log.error("Error writing bytes to output stream. "
                                  + e.getMessage(), e);
                }
            }
        }

       /*
        * @override HAPageListener interface.
        * close the stream
        */
        public void complete() {
            try {
                // Closing the write end is what lets the parser's reads reach end of stream, so
                // the token iterator can finish instead of waiting for more pages.
                _os.close();
            }
            catch(Exception e) {
                if(log.isWarnEnabled())
                    log.warn("Exception while closing: "+ e.getMessage(), e);
            }
        }

       /*
        * normalize removing extra stuff from the screen scrape
        * to make the regex paser simpler.
        */
        private String normalize(String text) {
            StringBuffer sb = new StringBuffer();
            String buffer = null;

            /* Trim every 80 characters to help the regex a bit. */
            for(int total = 0; total < text.length(); total = total+80) {
                int num = total +80;
                if(num > text.length()) num = text.length();
                buffer = text.substring(total, num);
                // trim also strips leading blanks, so column positions within a row are not
                // preserved for the regex.
                sb.append(buffer.trim());
                sb.append("\n");
            }
            return sb.toString();
        }

    }
}
