package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * Connector that reads account information from a delimited file.
 */
public class DelimitedFileConnector extends AbstractFileBasedConnector 
{	

    //Logger    
    private static ConnectorLogger log = new ConnectorLogger(DelimitedFileConnector.class);

    //to capture if the connector is for aggregation
    public boolean isAggregation=false;

    /**
     * Static, so these maps are shared by every connector instance and keyed by application name:
     * the expected partition count, how many partitions have closed, and whether the pre-iterate
     * rule has run.
     */
    private static Map<String, Integer> _patitions=new HashMap<>();
    private static Map<String, Integer> _patitionsIndex=new HashMap<>();
    private static Map<String, Boolean> _runPreIteraterule=new HashMap<>();

    ////////////////////////////////////////////////////////////////////////
    //
    // FileContentsIterator Class
    //
    ////////////////////////////////////////////////////////////////////////
    
    public abstract class FileContentsIterator extends AbstractObjectIterator<ResourceObject>
    {
        protected List<String> _columns;
        protected String _simpleSearchString;    
        protected ResourceObject _next;        
        BufferedInputStream _bis;
        protected Map<String, Object> _state;
        protected long _returned;
        protected long _processed;
        protected Date _blockStart;
	
        /**
         * Check whether this line should be filtered for a 'simple' string.
         */
        protected boolean shouldFilterSimpleString(List<String> line)
        {
            boolean result = false;
            if(_simpleSearchString != null)
            {
                // List.contains compares whole fields with equals, so a field must equal the
                // search string exactly. True means the line is dropped.
                if(!line.contains(_simpleSearchString))
                {
                    result = true;
                }
            }
            return result;
        }        	
        
        
        /**
         * Get the next account
         */
        @Override
        public ResourceObject next()
        {
            // This does not advance; _next must be set beforehand. Calling next twice without
            // refreshing _next returns the same object and counts it twice.
            if(_next == null)
            {
                throw new NoSuchElementException("No more matching elements");
            }            
            _returned++;            
            return _next;
        }
	
        public abstract Map<String,Object> getNextCompleteRecord() throws ConnectorException, GeneralException;
              	
        
        public Map<String,Object> buildMap(List<String> record, List<String> cols) throws GeneralException, ConnectorException
        {
            Map<String,Object> result = null;

            String buildRule = getStringAttribute("buildMapRule");
            
            if(buildRule != null)
            {
                // The rule always gets empty lists, never null.
                if(record == null)
                {
                    record = new ArrayList<>();
                }
                
                if(cols == null)
                {
                    cols = new ArrayList<>();
                }
                
                Map<String, Object> buildRuleParameters = new HashMap<>();
                buildRuleParameters.put("application", getApplication());
                buildRuleParameters.put("schema", getSchema());
                buildRuleParameters.put("state", _state);
                buildRuleParameters.put("record", record);
                buildRuleParameters.put("cols", cols);
                
                Object ruleResult = null;
                ruleResult = runRule(buildRule, buildRuleParameters);
                // A null or non-Map result from the rule is rejected.
                if ( ruleResult instanceof Map )
                    result = (Map) ruleResult;
                else
                    throw new ConnectorException(new Message("err_msg_delimited_build_rule_error"));
            }
            else
            {
                result = defaultBuildMap(cols, record);
            }            
            
            return result;		
        }
		
        @Override
        public void close() 
        {
            closeResources();
						
            if ( _state != null )
            {
                _state.clear();
                _state = null;
            }
            int partitionCount = 0;
            int partitionIndexCount = 0;
            String app=getApplication().getName();
            if(_patitions.get(app) != null) {
                partitionCount=_patitions.get(app).intValue();
            }
            if (_patitionsIndex.get(app)!=null){
                // The first close for an application stores 0, and each later close stores one
                // more. With a partition count of 3, the closes store 0, 1, 2 and 3, and the rule
                // runs at the close that stores 3.
                partitionIndexCount=_patitionsIndex.get(app).intValue()+1;
                _patitionsIndex.put(app,partitionIndexCount);
            }else {
                _patitionsIndex.put(app,0);
            }
            // the post iterate rule runs only once the last partition has been closed
            if(partitionCount==0||partitionCount==partitionIndexCount){
                // Clearing the entries lets the next run for the same application start counting
                // from scratch.
                _patitions.remove(app);
                _patitionsIndex.remove(app);
                _runPreIteraterule.remove(app);
                if(isAggregation){
                    runPostIterateRule();
                }
            }else{
                log.debug(()-> "Did not iterate to end post iterate rule not executed.");
            }

        }
        
        protected void runPostIterateRule()
        {
            try 
            {
                String postIterateRule = getStringAttribute("postIterateRule");
                if (postIterateRule != null)
                {
                    Map ruleParameters = new HashMap();
                    ruleParameters.put("application", getApplication());
                    ruleParameters.put("log", log.getInnerLogger());
                    ruleParameters.put("schema", getSchema());
                    
                    // A new map, so the entries added below do not change _fileStats.
                    Map stats = new HashMap();
                    if(_fileStats != null)
                    {
                        stats.putAll(_fileStats);
                    }
                    
                    // This counts processed records, not the ones returned by next.
                    stats.put("objectsIterated", _processed);
                    stats.put("columnNames", _columns);
                    
                    ruleParameters.put("stats", stats);
                    runRule(postIterateRule, ruleParameters);
                }
            } 
            catch (GeneralException e)
            {
                // The error is logged rather than thrown, so close still completes.
                log.error(()-> "Unable to execute post iterate rule.", e);
            }            
        }
        
        protected void printProgress()
        {
            try 
            {
                // This also logs when _processed is 0. Failures are only logged, so progress
                // reporting never stops the iteration.
                if(_processed%1000==0) 
                {
                    String ds = Util.computeDifference(_blockStart, new Date());
                    log.info(()-> "Processing/Merging " + _processed + " " + ds);
                    _blockStart = new Date();
                }
            } 
            catch (Exception e) 
            {
                log.error(()-> e.getMessage(), e);
            }		
            
        }
        
        protected void skipLines(Schema schema, BufferedReader reader) throws ConnectorException 
        {
            int linesToSkip = getNumberOfLinestoSkip(schema);
            // A zero or negative count skips nothing.
            if (linesToSkip > 0) {
                AbstractFileBasedConnector.skipLines(reader, linesToSkip);
            }
        }
        
        public BufferedReader getBufferedReader() throws ConnectorException
        {
            return createBufferedReader(_bis);
        }
    }
    
}
