package branobex.connector;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;

/**
 * This is a helper class that handles issuing commands to the Host and reading
 * the results.
 * 
 */
public class HACommandHandler implements ECLPSListener {
    /**
     * Static logger for this class.
     */
    private static Log log = LogFactory.getLog(HACommandHandler.class);
    
    /**
     * Produce a page writer that just collects all of the pages into a
     * StringBuffer.
     */
    public class DefaultListener implements HAPageListener {
        StringBuffer _output=null;
         
        boolean _complete;
        
        public DefaultListener() {
            _output = new StringBuffer();
            _complete=false;
        }
        
        @Override
        public void nextPage(String page) {
            _output.append(page);
        }
        
        public String getOutput() {
            return _output.toString();
        }

        @Override
        public void complete() {
            _complete=true;
        }
    }

    private static final int DEFAULT_WAIT = 100000;
    
    private HAScreenScraper _scraper;
    boolean _executingCommand;
    int _pageNum;
    private String _command;
    private String _readyPrompt;
    private String _morePrompt;
    private HAPageListener _listener;
    private String _errorMessage;
    private String _lastScreen;
    
    private HACommandHandler() {
        super();
       _command=null;
       _readyPrompt=null;
       _morePrompt=null;
       _errorMessage=null;  
       _pageNum=0;
       _executingCommand=false;
    }
    
    public HACommandHandler(HAScreenScraper scraper) {
        this();
        _scraper=scraper;
        _morePrompt=scraper.getMorePrompt();
        _readyPrompt=scraper.getReadyPrompt();
    }
    
    public synchronized String execute(String cmd, int timeout) throws GeneralException {
        // Collects every page of the command and returns it as one string once execute comes back.
        DefaultListener listener = new DefaultListener();
        this.execute(cmd, listener, timeout);
        return listener.getOutput();
    }
    
    public synchronized void execute(String cmd, HAPageListener listener, 
            int timeout) throws GeneralException {
        // The state must be reset before the command is sent, because the first screen events may
        // arrive as soon as send runs.
        _executingCommand=true;
        _errorMessage=null;
        _pageNum=0;
        _listener=listener;
        
        //sometimes we forget to add the [enter] so we need to protect about it.
        int index = cmd.lastIndexOf("[enter]");
        if(index == -1) {
            //assume the end?
            log.debug("execute cmd did not include enter key. Adding it in automatically.");
            cmd += "[enter]";
            index = cmd.lastIndexOf("[enter]");
        }
        //the command text without the trailing enter key
        String cmdStr = cmd.substring(0,index);
        
        /**
         * If a command is short and does not send a line feed to the next line
         * preceeding the more prompt we can get a match because then the user
         * name would be the TEXT preceeding the readyprompt which would then
         * match. This causes some pages to be skipped if we do not find the
         * command.
         */
        int numCols = _scraper.getColCount();
        // Pads the command out to whole screen rows. With 80 columns, a 10-character command gets
        // 70 spaces and becomes 80 characters. A command of exactly 80 characters gives a padLen
        // of 80 and is left as is.
        int padLen = numCols - (cmdStr.length() % numCols);
        if(padLen < numCols) {
            //pad the string out with spaces to the end of the line
            //if it looks like it will overflow, that is why it is here
            char[] spaces = new char[padLen];
            Arrays.fill(spaces, ' ');
            _command=cmdStr + new String(spaces);
        }
        else {
            //operator sent a command that is already at end of line...
            _command=cmdStr;
        }
        
        //clear the screen then send the command
        _scraper.send("[clear]" + cmd);
        
        //a timeout of -1 returns without waiting; any other negative value
        //uses the scraper's timeout
        if(timeout != -1) {
            //now wait
            try {
                if(timeout < 0 ) timeout=_scraper.getTimeout();
                
                // This wait releases the monitor, so the synchronized PSNotifyEvent can run and
                // call notifyAll when the ready prompt or an error arrives. A timeout of 0 waits
                // until notified.
                long deadline = System.currentTimeMillis() + timeout;
                long remaining = timeout;
                while(this._executingCommand && (timeout == 0 || remaining > 0)) {
                    wait(timeout == 0 ? 0 : remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
                // The flag is still set only if neither completion nor an error cleared it before
                // the wait ran out.
                if(this._executingCommand) {
                    _executingCommand=false;
                    throw new GeneralException("Command Timedout'" + cmd + "'");
                }
            } 
            catch (InterruptedException e) {
                // Clearing the flag makes later screen events for this command get ignored.
                _executingCommand=false;
                throw new GeneralException("Thread interrupted during command '" + 
                        cmd + "':" + e.getMessage());
            }
            // An error caught in PSNotifyEvent is passed back through this field and thrown on the
            // caller's thread.
            if(_errorMessage != null) {
                throw new GeneralException(_errorMessage);
            }
        }
    }
    
    /**
     * This looks for the desired substring from the end of the screen and
     * will not return the position anything but an exact match.
     * 
     * @param presentation
     * @param textToMatch
     * @return
     */
    protected int findFromEnd(ECLPS presentation, String textToMatch) {
        //2 searches backward from the end of the presentation space
        return presentation.SearchText(textToMatch,2);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.eNetwork.ECL.event.ECLPSListener#PSNotifyStop(com.ibm.eNetwork.ECL.ECLPS, int)
     */
    public void PSNotifyStop(ECLPS ps, int reason) {
        // this means the event listener is no longer attached to this session
        // the connector probably just went down....
        if(log.isInfoEnabled()) {
            log.info("ECLPSListener:PSNotifyStop '" + reason + "'");
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.eNetwork.ECL.event.ECLPSListener#PSNotifyError(com.ibm.eNetwork.ECL.ECLPS, com.ibm.eNetwork.ECL.ECLErr)
     */
    public void PSNotifyError(ECLPS ps, ECLErr err) {
        // this is an error during processing of the presentation space
        if(log.isErrorEnabled()) {
            log.error("ECLPSListener:PSNotifyError '" + err + "'");
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.eNetwork.ECL.event.ECLPSListener#PSNotifyEvent(com.ibm.eNetwork.ECL.event.ECLPSEvent)
     */
    public synchronized void PSNotifyEvent(ECLPSEvent evt) {
        // we are interested in PS Changes (event type 1)
        if(_executingCommand) {
            if(evt.GetType() == 1) {
                ECLPS eventPS = evt.GetPS();
                try {
                    //locate the ready prompt
                    int pPos=findFromEnd(eventPS,_readyPrompt);
                    //locate the more prompt
                    int mPos=findFromEnd(eventPS,_morePrompt);
                    
                    boolean hasMore=false;
                    boolean hasCompleted=false;
                    // A search position of 0 is treated as no match, so the screen is skipped
                    // until a later event shows a prompt.
                    if(mPos==0 && pPos==0) {
                        //neither match so skip on
                        if(log.isDebugEnabled()) {
                            log.debug("NO MORE OR READY PROMPT-skipping..");
                            log.debug(HAScreenScraper.dumpScreen(eventPS));
                        }
                    }
                    else {
                        int cols = eventPS.GetSizeCols();
                        
                        //fairly safe to assume that we have at least a
                        //readyPrompt or a moreprompt by this point.
                        String screen=parseScreen(eventPS);
                        if(screen != null) {
                            //Look for the more and prompt positions
                            int morePromptIndex = screen.lastIndexOf(_morePrompt);
                        
                            //check to see if it was a full line match...
                            if(morePromptIndex != -1) {
                                // The more prompt counts only when it starts at the first column
                                // of a row. With 80 columns, an index of 1840 is the start of row
                                // 23.
                                if(morePromptIndex % cols == 0) {
                                    //this prompt matched the full row...so
                                    //trim it off and press enter
                                    screen=screen.substring(0,morePromptIndex);
                                    hasMore=true;
                                }
                            }
                            //check the end of the page for the ready prompt
                            //sometimes we match the ready prompt before we
                            //have a chance to detect it in the more prompt
                            //above, so we try to match ready prompt after more
                            //prompt.
                            int promptIndex = screen.lastIndexOf(_readyPrompt);
                            if(promptIndex != -1) {
                                if(promptIndex % cols == 0) {
                                    //ready prompt ends the screen...done with
                                    //this command
                                    screen=screen.substring(0,promptIndex);
                                    hasCompleted=true;
                                }
                            }
                            //make sure that there is some text on this screen
                            if(screen.length() > 0) {
                                //make sure it wasn't a duplicate screen..
                                //as sometimes the connection would send the
                                //same screen to us without our having pressed
                                //enter
                                if(_lastScreen != null && 
                                        _lastScreen.compareTo(screen)==0) {
                                    //skip on!
                                    if(log.isDebugEnabled()) {
                                        log.debug("Page not updated... ignoring.");
                                    }
                                }
                                else {
                                    //send to the listener
                                    _listener.nextPage(screen);
                                    _lastScreen=screen;
                                }
                            }
                            if(hasMore) {
                                //push enter on this buy itself and let us 
                                //try again to parse the screen 
                                log.debug("Has More.. Pushing enter...");
                                // Pressing enter brings up the next page, which arrives as a new
                                // event and is read from the top of the screen because _pageNum is
                                // now above 0.
                                pressEnter(eventPS);
                            }
                            if(hasCompleted) {
                                log.debug("READY prompt found command complete!");
                                // The flag is cleared before notifyAll so the waiting execute call
                                // sees completion rather than a timeout. _lastScreen is reset so
                                // the first page of the next command is not dropped as a
                                // duplicate.
                                _executingCommand=false;
                                _listener.complete();
                                _lastScreen=null;
                                //wake up the sleeping process....
                                notifyAll();
                            }
                            if(!hasCompleted && !hasMore) {
                                log.warn("Neither a MORE or READY prompt!");
                            }
                        }
                        else {
                            if(log.isDebugEnabled()){
                                log.debug("IGNORING BLANK SCREEN.");
                            }
                        }
                    }
                }
                catch(Exception e) {
                    // Any failure, including one thrown by the listener, ends the command and
                    // wakes the waiting caller, which then throws this message.
                    _errorMessage="PSNotifyEvent error:" + e.toString();
                    _executingCommand=false;
                    notifyAll();
                }
            }
        }               
    }
    
    /**
     * This will pull the page in the appropriate way according to the page
     * number
     * 
     * @param eventPS
     * @return
     * @throws GeneralException
     */
    private synchronized String parseScreen(ECLPS eventPS) throws GeneralException {
        int cols = eventPS.GetSizeCols();
        //obtain characters from the presentation space
        char[] buffer = new char[eventPS.GetSize()+1];

        //do this to see if this is a COMPLETE screen...
        if(log.isDebugEnabled()) {
            log.debug(HAScreenScraper.dumpScreen(eventPS));
        }
        
        String screen=null;
        try {
            // The first page still shows the echoed command and the lines above it, so reading
            // starts on the row after the echo.
            if(_pageNum == 0) {
                //need to make sure we don't send too much data back
                //for the first page....
                int cmdPos=findFromEnd(eventPS,_command);
                // If the padded command is not found, null is returned and _pageNum stays 0, so
                // the next event tries again.
                if(cmdPos==0) {
                    log.debug("Didn't not find the command string..skipping.");
                }
                else {                
                    //reset back to the start of the line record...
                    int offsetFromEnd = (cmdPos-1) % cols;
                    int start=cmdPos-offsetFromEnd;
                    
                    //advance to the end of the command if it wraps lines
                    int cmdLines = (_command.length()-1) / cols;
                    // Skips the extra rows a wrapped command fills. A padded 160-character command
                    // gives cmdLines 1.
                    start+=((cmdLines)*cols);
                    
                    //now factor in that the command echo will now take up
                    //a line before the data begins.
                    start+=cols;
                    // The read runs from start to the end of the buffer, which is one slot larger
                    // than the presentation space.
                    int desiredSize=buffer.length - start;
                    int length = eventPS.GetString(buffer,buffer.length,start,desiredSize);
                    
                    screen=new String(buffer,0,length);
                    
                    // After the first page is read, later pages are read whole.
                    _pageNum++;
                                       
                    if(log.isDebugEnabled()) {
                        log.debug("page [" + _pageNum + "] read : " + length + 
                            " start: " + start + " total: " + desiredSize);
                    }
                }
            }
            //read in the page only starting from the beginning 
            else {
                int length = eventPS.GetString(buffer, buffer.length);
                if(log.isDebugEnabled()) {
                    log.debug("page [" + _pageNum + "] read : " + length);
                }
                _pageNum++;

                screen=new String(buffer,0,length);
            }
          }
          catch(ECLErr e) {
              throw new GeneralException(e);
          }
        return screen;
    }
    
    private synchronized void pressEnter(ECLPS ps) throws GeneralException {
        if(ps != null) {
            try {
                ps.SendKeys("[enter]");
            }
            catch(ECLErr e) {
                throw new GeneralException(e);
            }
        }
    }
}
