/*
 * Drives a terminal session through the ECL host access API. logon() opens an ECLSession from the
 * application's host, port and extra properties, then runs a configured logon rule whose context
 * holds this scraper and the application, so the rule can script the screens. Until logoff,
 * callers send keys, poll the presentation space for expected text within the configured timeout,
 * read the screen, or pass commands to an HACommandHandler that is registered for
 * presentation-space events. The ECLCommNotify callbacks record connection state and the last
 * communication error; logoff reads the state and connect reads the error text.
 */
package branobex.connector;

import com.ibm.eNetwork.ECL.ECLCommNotify;
import com.ibm.eNetwork.ECL.ECLConnection;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLOIA;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.Rule;
import branobex.tools.GeneralException;

/**
 * ECL Screen Scraping for IBM Host Access services.
 */
public class HAScreenScraper implements ECLCommNotify 
{

	//////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	//////////////////////////////////////////////////////////////////////
    
	private static Log log = LogFactory.getLog(HAScreenScraper.class);
    /**
     * Passed to SendKeys as key mnemonics by sendEnter and sendClear.
     */
    public final static String ENTER_KEY = "[enter]";
    public final static String CLEAR_KEY = "[clear]";

    /**
     * Obtained from the session in connect and used only to wait until the host accepts input;
     * null before connect and after close.
     */
    private ECLOIA      _informationArea;
    private ECLSession  _session;
    /**
     * Every screen read, search, cursor move and key send goes through this, so those methods need
     * a successful connect first.
     */
    private ECLPS       _presentation;
    /**
     * Written only by the NotifyEvent callback and by close; logoff checks it before running the
     * logoff rule.
     */
    private boolean     _connected;
    /**
     * Last message reported through NotifyError, added to the exception text when communication
     * does not start.
     */
    private String      _errorMessage;
    /**
     * Created in the constructor, set to null by close and re-created by connect if missing, so a
     * closed scraper can log on again.
     */
    private HACommandHandler _commandHandler;
    private Rule _logonRule;
    private Rule _logoffRule;
    private Application _app;
    
    //////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////////////////////////////

    private HAScreenScraper()
    {
        _errorMessage = null;
        _connected = false;
    }

    /**
     * Both rules are resolved here, so a missing attribute or unknown rule name fails with
     * ConnectorException before any connection is attempted.
     */
    public HAScreenScraper(Application app) throws ConnectorException, GeneralException
    {
        this();
        
        if(app == null)
            throw new ConnectorException("Application can not be null!");
        
        _app = app;
        String logonRuleName = app.getStringAttributeValue("logonRule");
        if(logonRuleName == null) 
            throw new ConnectorException("Logon Rule name must be specified.");
        _logonRule = getRule(logonRuleName);
        
        String logoffRuleName = app.getStringAttributeValue("logoffRule");
        if( logoffRuleName == null )
            throw new ConnectorException("Logoff Rule name must be specified.");
        _logoffRule = getRule(logoffRuleName);
        
        _commandHandler = new HACommandHandler(this);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Configuration
    //
    //////////////////////////////////////////////////////////////////////
    
    public String getHost() {
    	return _app.getStringAttributeValue("host");
    }
    
    public String getPort() {
    	return _app.getStringAttributeValue("port");
    }
    @SuppressWarnings("unchecked")
    public Properties getProperties() {
    	Properties props = null;
    	// Values are converted with toString and entries with a null key or value are skipped,
    	// e.g. "X" mapped to Integer 5 becomes "X"="5"; if the attribute is absent the method
    	// returns null, which connect replaces with an empty set.
    	Map<String, Object> map = (Map<String, Object>) _app.getAttributeValue("haProperties");
        if( map != null ) {
            props = new Properties();
            Set<Map.Entry<String, Object>> entries = map.entrySet();
            if( entries != null ){
                for( Map.Entry<String, Object> e : entries ){
                    String key = e.getKey();
                    Object value = e.getValue();
                    if( key != null && value != null ){
                        props.put( key, value.toString() );
                    }
                }
            }
        }
    	return props;
    }

    public int getIdleTimeout() {
    	int idleTimeout = _app.getIntAttributeValue("defaultIdleTimeout");
    	// Any value of zero or below falls back to 500000.
    	if (idleTimeout <= 0)
    	{ idleTimeout = 500000; }
        return idleTimeout;
    }
    
    public int getTimeout() {
    	// Zero or below falls back to 10000; contentFound compares this with elapsed
    	// System.currentTimeMillis, so there it acts as milliseconds, e.g. about ten seconds of
    	// polling.
    	int timeout= _app.getIntAttributeValue("defaultTimeout");
    	if (timeout <= 0)
    	{ timeout = 10000; }
    	
    	return timeout;
    }
    
    public String getMorePrompt() {
        return _app.getStringAttributeValue("morePrompt");
    }
    
    public String getReadyPrompt() {
        return _app.getStringAttributeValue("readyPrompt");
    }
    
    //////////////////////////////////////////////////////////////////////
    //
    // Login/Logoff 
    //
    //////////////////////////////////////////////////////////////////////
    public void logon() throws GeneralException {

        // If connecting fails the exception propagates and the logon rule never runs.
        connect();
        // Put something in the context that the rule may need.
        java.util.Map<String, Object> context = getRuleContext();
        BranoBexContext spContext = BranoBexFactory.getCurrentContext();
        // The rule sees the map from getRuleContext under the keys "scraper" and "application".
        Object returned = spContext.runRule(_logonRule, context);
        if (returned != null && log.isDebugEnabled())
        {
            log.debug("Logon rule returned: "+returned);
        }
    }
    
    public void logoff()
    {
        // Because only NotifyEvent sets the flag, a logoff after a failed connect or after close
        // just logs here.
        if( ! _connected ) {
            log.debug("Not connected, but logoff requested.");
        }
        else {
            // Any exception from the logoff rule is logged and swallowed, so logoff never throws;
            // it does not call close.
            try {
                // Put something in the context that the rule may need.
                java.util.Map<String, Object> context = getRuleContext();
                BranoBexContext spContext = BranoBexFactory.getCurrentContext();
                spContext.runRule(_logoffRule, context);
            }
            catch(Exception e){
                if (log.isErrorEnabled())
                    log.error("Exception during logoff:"+e.getMessage()+" Ignoring...", e);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Connection
    //
    //////////////////////////////////////////////////////////////////////

	private void connect() throws GeneralException 
	{
		Properties props = getProperties();

		if (props == null) {
			props = new Properties();
		}

		try 
		{
			// Host, port and quiet mode are put after the haProperties copy, so they replace
			// same-named keys from it; Properties is a Hashtable, so a missing host or port makes
			// put throw NullPointerException, which the ECLErr handler does not catch.
			props.put("SESSION_HOST_PORT", getPort());
			props.put("SESSION_HOST", getHost());
			props.put("SESSION_QUIETMODE", "true");
			
			_session = new ECLSession(props);
			// Registered before StartCommunication so NotifyEvent and NotifyError can record state
			// and error text from the first event.
			_session.RegisterCommEvent(this, false);
			_session.StartCommunication();
			
			if (!_session.IsCommStarted())
			{
				// Releases the session; the message carries whatever NotifyError captured, which
				// is null if it never fired.
				close();
			    throw new GeneralException("Comm was not started...: " + _errorMessage);
			}
			
			_informationArea = _session.GetOIA();
			_presentation = _session.GetPS();
			// Needed after close, which clears the handler.
			if (_commandHandler == null)
				_commandHandler = new HACommandHandler(this);
			// close unregisters this same handler instance, so it must stay in the field while
			// connected.
			_presentation.RegisterPSEvent(_commandHandler, 1);
		}
		catch(ECLErr e)
		{
			// Releases any session or presentation space created before the failure.
			close();
			throw new GeneralException(e);
		}
	}

	public boolean waitForInput() {
        return _informationArea.WaitForInput(getTimeout());
    }
	
    public int getRowCount()
    { 
        return _presentation.GetSizeRows(); 
    }
    
    public int getColCount()
    { 
        return _presentation.GetSizeCols(); 
    }
    
    public void waitForContent(String content) throws GeneralException
    {
        // A false result becomes an exception carrying the full screen text, which helps show what
        // the host displayed instead.
        boolean received = contentFound(content);
        if( ! received )
            throw new GeneralException("Error waiting for [" + content +
                    "]: Received: [" + getScreen() + "]");
    }

    public void waitForMorePrompt() throws GeneralException { waitForContent(getMorePrompt()); }

    public void waitForReadyPrompt() throws GeneralException { waitForContent(getReadyPrompt()); }

    public boolean contentFound(String content) throws GeneralException 
    {
        boolean found = false;        
        try{
            long startTime = System.currentTimeMillis();
            // Starts near zero, and getTimeout is always positive, so the loop runs at least once;
            // the elapsed time is checked only at the top, so a slow last round can overrun the
            // timeout.
            long duration = System.currentTimeMillis() - startTime;
            long timeout = getTimeout();
            while (duration < timeout) 
            {
                // Each round waits for input, searches forward, then sleeps 500 ms; since
                // waitForInput may itself block up to the timeout, total time can exceed it, e.g.
                // with 10000 one slow round plus a sleep can already pass ten seconds.
                waitForInput();
                int bytesRead = searchScreen(content);
                // Only a positive result from SearchText counts as a match.
                if( bytesRead > 0 ) {
                    found = true;
                    break;
                }
                Thread.sleep(500);
                duration = System.currentTimeMillis() - startTime;
            }
        }
        catch(InterruptedException e) {
            throw new GeneralException("Thread interrupted waiting for ["+content+"] : "+e.getMessage());
        }
        return found;
    }
    
    public int searchScreen(String toMatch, boolean forward) {
        // With debug on, the whole screen is dumped on every call, which means every polling round
        // of contentFound.
        if( log.isDebugEnabled() ) {
            log.debug("Looking for ["+toMatch+"]\n");
            log.debug(dumpScreen(_presentation));
        }
        // 1 searches forward, 2 searches backward
        int direction = 1;
        if( !forward )
            direction = 2;

        return _presentation.SearchText(toMatch, direction);
    }

    public int searchScreen(String toMatch) {
        return searchScreen(toMatch, true);
    }

    public int getCursor() throws GeneralException
    {
        return _presentation.GetCursorPos();
    }

    public void setCursor(int pos) throws GeneralException
    {
        try {
            _presentation.SetCursorPos(pos);
        }
        catch(ECLErr e) {
            throw new GeneralException(e);
        }
    }


    public String getScreen() throws GeneralException {
        String screen = null;
        try {
            // The buffer is one larger than the presentation space, and the string keeps exactly
            // the len characters GetString reports.
            char[] buffer = new char[_presentation.GetSize()+1];
            int len = _presentation.GetString(buffer, buffer.length);
            screen = new String(buffer, 0, len);
        }
        catch(ECLErr e) {
            throw new GeneralException(e);
        }
        return screen;
    }

	
    public void send(String s) throws GeneralException {
        try {
            _presentation.SendKeys(s);
        }
        catch(ECLErr err) {
            throw new GeneralException(err);
        }
    }

    public void sendEnter() throws GeneralException { send(ENTER_KEY); }
    public void sendClear() throws GeneralException { send(CLEAR_KEY); }
    
    public void sendAndWait(String s, String errMsg) throws GeneralException
    {
        // Fails with errMsg prefixed to the timeout text when the host does not accept input
        // within getTimeout.
        send(s);
        boolean done = waitForInput();
        if( ! done )
            throw new GeneralException(errMsg+" timeout occurred waiting....");
    }

    public void waitForContentAndInput(String s) throws GeneralException
    {
        waitForContent(s);
        waitForInput();
    }

    public String executeCommand(String cmd) throws GeneralException
    {
        // Uses the configured default timeout; the handler that runs the command is the same
        // object registered for presentation-space events in connect.
        return executeCommand(cmd, getTimeout());
    }
    
    public String executeCommand(String cmd, int timeout) throws GeneralException
    {
        return _commandHandler.execute(cmd, timeout);
    }
    
    public void executeCommand(String cmd, HAPageListener listener) throws GeneralException
    {
        executeCommand(cmd, listener, getTimeout());
    }
    
    public void executeCommand(String cmd, HAPageListener listener, int timeout) throws GeneralException
    {
        _commandHandler.execute(cmd, listener, timeout);       
    }
    
    //////////////////////////////////////////////////////////////////////
    //
    // ECLCommNotify Interface
    //
    //////////////////////////////////////////////////////////////////////
    
    public void NotifyEvent(ECLConnection connection, boolean connected)
    {
        // NotifyEvent and close are the only writers of this flag.
        _connected = connected;
    }

    public void NotifyStop(ECLConnection connection, int reason)
    {
        if (log.isDebugEnabled())
            log.debug("ECLCommNotify:NotifyStop '"+reason+"'");
    }

    public void NotifyError(ECLConnection connection, ECLErr e)
    {
        // A null error is ignored and the previous message is kept.
        if( e != null ) {
            _errorMessage = e.GetMsgText();
            if( log.isErrorEnabled() )
                log.error("ECLCommNotify:NotifyError '"+_errorMessage+"'");
        }
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Rules
    //
    //////////////////////////////////////////////////////////////////////
    private Rule getRule(String ruleName) throws ConnectorException {

        Rule rule = null;
        if( ruleName == null )
            throw new ConnectorException("Rulename cannot be null.");
        try {
            // Both a null lookup result and a GeneralException from the lookup end as
            // ConnectorException, so the constructor reports one exception type for rule problems.
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            rule = context.getObject(Rule.class, ruleName);
            if( rule == null )
                throw new ConnectorException("Could Not find rule named '"+ruleName+"'");
        }catch(GeneralException e) {
            throw new ConnectorException(e);
        }
        return rule;
    }

    private java.util.Map<String, Object> getRuleContext()
    {
        // A new map is built on each call, so entries a rule adds do not carry over to the next
        // rule run.
        java.util.Map<String, Object> context = new java.util.HashMap<String, Object>();
        context.put("scraper", this);
        context.put("application", _app);
        return context;
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Debugging
    //
    //////////////////////////////////////////////////////////////////////

    protected synchronized static String dumpScreen(ECLPS presentation)
    {
        // Static and synchronized, so concurrent dumps lock on the class rather than on a scraper
        // instance.
        StringBuffer sb = new StringBuffer();
        try {
            int cols = presentation.GetSizeCols();
            // Reading starts at position 1 and each pass asks for cols+1 characters from position
            // total, appending a newline after each chunk.
            int total = 1;
            int pres_size = presentation.GetSize();
            while( total < pres_size )
            {
                char[] buffer = new char[cols+1];
                int len = presentation.GetString(buffer, buffer.length, total, buffer.length);
                // A read of zero characters ends the loop, and any exception is swallowed below,
                // so a partial dump is returned rather than an error.
                if( len > 0 ) {
                    sb.append(buffer, 0, len);
                    sb.append( "\n" );
                    total += len;
                }
                else
                    break;
            }
        }
        catch(Exception e) { }
        return sb.toString();
    }

	
	public void close()
	{
		if (_presentation != null)
		{
			// Unregistering uses the handler before the field is cleared, which is why the handler
			// is set to null only at the end.
			_presentation.UnregisterPSEvent(_commandHandler);
			_presentation = null;
		}
		if (_session != null)
		{
			// Each step checks for null, so calling close twice, or after a failed connect, does
			// nothing further.
			_session.StopCommunication();
			_session = null;
		}
	    _connected=false;
        _informationArea = null;
        // Cleared so the next connect builds a new handler instead of reusing this one.
        _commandHandler =null;
	}

}
