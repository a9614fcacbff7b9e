/*
 * Provides static helpers for a timing measurement and for masking credential values in SOAP
 * request text before it is shown. The masking method passes the text through a fixed sequence of
 * tag pairs, and each step works on the result of the previous one. For every pair it takes the
 * first value found between the tags and replaces each occurrence of that value anywhere in the
 * text with a fixed mask.
 */
package eldevan.connector.netsuite;

import connector.common.logging.Untraced;

import java.time.Duration;
import java.time.Instant;

import org.apache.commons.lang3.StringUtils;

public class NetsuiteStatisticMeter {

    /**
     * This throws even when the constructor is reached through reflection, so the class can never
     * be instantiated.
     */
    private NetsuiteStatisticMeter() {
        throw new IllegalStateException("Utility class");
    }

    public static final String APPLICATION_ID_START="<applicationId>";
    public static final String APPLICATION_ID_END="</applicationId>";
    public static final String EMAIL_START="<email>";
    public static final String EMAIL_START_WITH_DATA_TYPE="<email xsi:type=\"xsd:string\">";
    public static final String EMAIL_END="</email>";
    public static final String ACCOUNT_START="<account>";
    public static final String ACCOUNT_END="</account>";
    public static final String PASSWORD_START="<password>";
    public static final String PASSWORD_START_WITH_DATA_TYPE="<password xsi:type=\"xsd:string\">";
    public static final String PASSOWORD_END="</password>";
    /**
     * The typed start tags differ from the plain ones, so each form needs its own pair, with both
     * sharing one end tag.
     */
    public static final String PASSOWORD2_START="<password2 xsi:type=\"xsd:string\">";
    public static final String PASSOWORD2_END="</password2>";
    public static final String TOKENID_START="<token>";
    public static final String TOKENID_END="</token>";
    public static final String CONSUMER_KEY_START="<consumerKey>";
    public static final String CONSUMER_KEY_END="</consumerKey>";
    public static final String SIGNATURE_START="<signature algorithm='HMAC-SHA256'>";
    public static final String SIGNATURE_END="</signature>";
    public static final String NONCE_START="<nonce>";
    public static final String NONOCE_END="</nonce>";
    public static final String TIMESTAMP_START="<timestamp>";
    public static final String TIMESTAMP_END="</timestamp>";
    /**
     * The mask always has eight characters, so the masked text does not reveal the length of the
     * value.
     */
    public static final String MASK_CHAR = "********";

	/**
	 * Returns the milliseconds from startTime to now; a startTime later than now gives a negative
	 * result.
	 */
	public static long getTimeDiff(Instant startTime) {
    	Instant endTime = Instant.now();
		long timeElapsed = Duration.between(startTime, endTime).toMillis();
		return timeElapsed;
	}

	
	@Untraced
    public static String getSoapRequestWithMaskedFields(String data){
    	// For example, "<email>a@b</email>" becomes "<email>********</email>". Null input passes
    	// through unchanged, because every lookup then returns null.
    	String substr= getSubString(data,APPLICATION_ID_START,APPLICATION_ID_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,EMAIL_START,EMAIL_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,EMAIL_START_WITH_DATA_TYPE,EMAIL_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,ACCOUNT_START,ACCOUNT_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,PASSWORD_START,PASSOWORD_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,PASSWORD_START_WITH_DATA_TYPE,PASSOWORD_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,PASSOWORD2_START,PASSOWORD2_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,TOKENID_START,TOKENID_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,CONSUMER_KEY_START,CONSUMER_KEY_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,SIGNATURE_START,SIGNATURE_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,NONCE_START,NONOCE_END);
    	data = replaceWithMaskChar(data,substr);
    	substr= getSubString(data,TIMESTAMP_START,TIMESTAMP_END);
    	data = replaceWithMaskChar(data,substr);
		return data;	
    }
	
	@Untraced
    private static String replaceWithMaskChar(String data, String substr){
    	// an empty value would otherwise insert the mask between every character
    	if(substr!=null && !substr.isEmpty())
    		return data.replace(substr,MASK_CHAR);
    	else
    		return data;
    }
	
	@Untraced
    private static String getSubString(String data, String startTag, String endTag){
    	// Returns null when data is null or either tag is missing, and an empty string when the
    	// tags are adjacent.
    	String substr = StringUtils.substringBetween(data, startTag, endTag);
    	if(substr !=null)
    		return substr;
    	else
    		return null;
    }
    
	
}
