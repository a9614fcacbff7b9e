package eldevan.connector;

import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorException;

public class SiebelConnector extends  AbstractConnector {

	
	/**
	 * Filled by siebelLogin, either from the configuration or with the default codes.
	 */
	private List<Integer> errCodeInvalidRecordList = new ArrayList<Integer>();
	
	private static ConnectorLogger log = new ConnectorLogger(SiebelConnector.class);
	
	/**
	 * This method does login with siebel server with the paramaters specified in
	 * the connector configuration. If provided invalid parameters exception is thrown with
	 * appropriate message
	 * 
	 * @param dbean
	 *            SiebelDataBean object
	 * @throws ConnectorException 
	 */
	boolean siebelLogin(SiebelDataBean dbean){
		
			Boolean bSuccess = false;
			
			try {
			/* properties specified in connector type configuration */
			String siebSvrHost = config.getString("SiebelServerHost");
			String siebSvrPort = config.getString("scbport");
			String enterprise = config.getString("enterprise");
			String objmgr = config.getString("objmgr");
			String user = config.getString("adminuser");
			String passwd = config.getString("passwd");
			String lang = config.getString("language");
			
			String bo = config.getString("bo");
			String bc = config.getString("bc");
			String pbo = config.getString("pbo");
			String pbc = config.getString("pbc");
			
			String transport  = config.getString("transport");
			String compression = config.getString("compression");
			String encr= config.getString("encryption");
			String siebURL = config.getString("siebelURL");
			
			// User, password, language and the four business object and component names are
			// required in every case.
			if(user == null  || passwd  == null || lang == null || bo ==null || bc == null || pbo == null || pbc == null ){
				log.error(() -> {
					String errMsg = "Unable to connect to Siebel Server. Error: Specify mandatory parameters";
					return errMsg;});
				throw new ConnectorException("Unable to connect to Siebel Server. Error: Specify mandatory parameters");
			}
			
			// Host, port, enterprise and objmgr are required only when no full siebelURL is
			// configured.
			if(siebURL == null){
				if(siebSvrHost == null  || siebSvrPort  == null || enterprise == null || objmgr ==null){
					log.error(() -> {
						String errMsg = "Unable to connect to Siebel Server. Error: Mandatory parametrs or Siebel server Connection String is null.";
						return errMsg;});
					throw new ConnectorException("Unable to connect to Siebel Server. Error: Mandatory parametrs or Siebel server Connection String is null.");
				}
			}
			
			if(bo ==null || bc == null || pbo == null || pbc == null ){
				log.error(() -> {
					String errMsg = "Unable to connect to Siebel Server. Error: Specify mandatory parameters";
					return errMsg;});
				throw new ConnectorException("Unable to connect to Siebel Server. Error: Specify mandatory parameters");
			}
			
				if(siebSvrHost != null)
					siebSvrHost = siebSvrHost.trim();
				
				if(siebSvrPort  != null)
					siebSvrPort = siebSvrPort.trim();
				
				if(enterprise != null)
					enterprise = enterprise.trim();
				
				if(objmgr != null)
					objmgr = objmgr.trim();
				
				if(user != null)
					user = user.trim();
				
				if(passwd  != null)
					passwd = passwd.trim();
				
				if(lang != null)
					lang = lang.trim();
				
				if(transport != null)
					transport = transport.trim();
				
				if( compression != null)
					compression = compression.trim();
				
				if(encr != null)
					encr = encr.trim();
				
				if(siebURL != null)
					siebURL = siebURL.trim();
				
				
				
				// "none" blanks transport, compression and encryption, leaving empty segments
				// between the dots.
				if (transport != null && transport.equalsIgnoreCase("none")) {  
					transport ="";  
					compression ="";  
					encr ="";  
				}  
			
				
				// Built even when siebelURL is set. With transport "none", host "srv", port
				// "2321", enterprise "ent", objmgr "om" and language "ENU" it reads
				// "Siebel...://srv:2321/ent/om_ENU". A null part is concatenated as the text
				// "null".
				String sieburl = "Siebel."+ transport+"."+encr+"."+compression+"://"+siebSvrHost+":"+siebSvrPort+"/"+enterprise+"/"+objmgr+"_"+lang;
				
				// sieburl may be reassigned below, so the lambda captures this final copy.
				final String effectiveFinalsieburl = sieburl;
				log.debug(() -> "URL for login is: " + effectiveFinalsieburl);
				
				// siebelURL takes precedence over the built URL. The debug line above still shows
				// the built one.
				if (siebURL != null)
					sieburl = siebURL;
				
				List <String> errCodeList =  new ArrayList<String>();
				// With no attribute, the five default codes are added. A value that is neither
				// null nor a List adds nothing.
				if(config.getAttribute("ERR_CODE_INVALID_RECORD") == null){
					log.debug(() -> {
						String errMsg = "Attribute 'ERR_CODE_INVALID_RECORD' not defined in configuration. Considering default.";
						return errMsg;});
					errCodeInvalidRecordList.add(7668069);
					errCodeInvalidRecordList.add(7667927);
					errCodeInvalidRecordList.add(7668105);
					errCodeInvalidRecordList.add(7667990);
					errCodeInvalidRecordList.add(8716503);
				}
				else if(config.getAttribute("ERR_CODE_INVALID_RECORD") instanceof List<?>){
					errCodeList = ((List<String>)config.getAttribute("ERR_CODE_INVALID_RECORD")) ;
					Iterator itr = errCodeList.iterator();
					while(itr.hasNext()) {
						// Each list entry must be a String. Any other type throws
						// ClassCastException, which ends in the generic catch.
						String temp = (String) itr.next();						
						errCodeInvalidRecordList.add(Integer.parseInt(temp));
					}
				}
				if(!errCodeInvalidRecordList.isEmpty()){
					log.debug(() -> {
						String errMsg = "Siebel Invalid Record error codes: " + errCodeInvalidRecordList.toString();
						return errMsg;});
				}
				
				/* login to initiate connection */
				bSuccess = dbean.login(sieburl, user , passwd, lang);
			} catch(NumberFormatException e){
				final NumberFormatException finaleNumberFormatException = e;
				log.error(() -> {
					String errMsg = "SCB Port specified is not correct. Please enter a valid SCB Port ";
					return errMsg;}, finaleNumberFormatException);
				
				throw new ConnectorException("SCB Port specified is not correct. Please enter a valid SCB Port "+e.getMessage(), e);
			} catch (SiebelException e ) {
				bSuccess = false;
				final SiebelException finaleSiebelException = e;
				log.error(() -> {
					String errMsg ="Cannot connect to Siebel Server. Please check Siebel Settings. ";
					return errMsg;},finaleSiebelException);
			
				throw new ConnectorException("Cannot connect to Siebel Server. Please check Siebel Settings. Error: "+e.getMessage(), e);
			}catch (Exception e ) {
				bSuccess = false;
				final Exception  finaleException  = e;
				log.error(() -> {
					String errMsg ="Error while connecting to Siebel server ";
					return errMsg;},finaleException);
				throw new ConnectorException("Error while connecting to Siebel server "+e.getMessage(), e);
			}
			
			return bSuccess;
	}

    /**
     * This method only tests whether connection to the Siebel server can be established
     * with the parameters specified in the connector configuration. There can be a
     * case when the settings are correct, but still connection may fail due
     * to some other server side issues
     */

	@Override
	public void testConnection() throws ConnectorException{

			SiebelDataBean dbean = new SiebelDataBean();
			Boolean bSuccess = false;
					
			try {
				bSuccess = siebelLogin(dbean);
				
				if(bSuccess){
					dbean.logoff();
				}
			}
			catch (Exception e) {
				try {
					// bSuccess is true here only when login returned true, which includes the case
					// where the logoff above threw. In that case logoff is attempted a second
					// time.
					if(bSuccess){
						dbean.logoff();
					}
				}catch(SiebelException e1){
					final SiebelException  finaleSiebelException  = e1;
					log.error(() -> {
						String errMsg ="Error in logoff ";
						return errMsg;},finaleSiebelException);
					throw new ConnectorException("Error in logoff: "+e1.getMessage(), e1);
				}
				final Exception finaleException = e;
				log.error(() -> {
					String errMsg = "TestConnection failed.";
					return errMsg;},finaleException);
				throw new ConnectorException("TestConnection failed."+e.getMessage(),e);
			}

	}
	/**
     * @return the supported features
     */
	@Override
	public List<Feature> getSupportedFeatures(String objectType){
    	// Every feature is reported for every object type.
    	return Arrays.asList(Connector.Feature.values());
    }
	@Override
	public List<String> getSupportedObjectTypes(){
		// Relies on the superclass list being mutable.
		List<String> objectTypes = super.getSupportedObjectTypes();
		objectTypes.add("group");
		return objectTypes;
	}

    
}
