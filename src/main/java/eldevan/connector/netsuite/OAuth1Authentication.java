/*
 * Builds an OAuth 1.0 Authorization header value by signing a request with an HMAC key. The
 * constructor copies consumer and token credentials and a realm out of a map into fields.
 * getOAuth1AuthorizationHeaders then makes a random nonce and a timestamp in seconds, and joins
 * the oauth_ parameters with the URL's query parameters. It percent-encodes them into a base
 * string with the method and base URL, signs that with a key built from the two secrets, and
 * formats the header from the same values.
 */
package eldevan.connector.netsuite;

import connector.common.LoggingUtil;
import connector.common.logging.SensitiveTraceReturn;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import eldevan.ConnectorException;
import eldevan.Util;

public class OAuth1Authentication 
{
	private static final Class<OAuth1Authentication> CLASS = OAuth1Authentication.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
	/**
	 * Shared by every instance; supplies the nonce characters.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private String tokenId;
	private String tokenSecret;
	private String consumerKey;
	private String consumerSecret;	
	private String realm; //used while constructing authorization header
	
	/**
	 * A null map or an absent key leaves the matching field null.
	 */
	public OAuth1Authentication(Map<String , String> inputMap) {
		if(inputMap != null) {
			consumerKey = inputMap.get("consumerKey");
			consumerSecret = inputMap.get("consumerSecret");
			tokenId = inputMap.get("tokenId");
			tokenSecret = inputMap.get("tokenSecret");
			realm = inputMap.get("realm");
		}
	}
	
	@SensitiveTraceReturn
	public String getOAuth1AuthorizationHeaders(String url, String httpMethod, String signatureAlgorithm){
		String retVal ;
		String random;
		long currentTimeMillis;
		try {
			random = randomAlphaNumeric(20);
			LOGGER.debug("OAuth Nonce generated : "+random);
			// Whole seconds since the epoch, so 1700000000123 ms becomes "1700000000".
			currentTimeMillis = System.currentTimeMillis()/1000;
			
			String timeStamp = currentTimeMillis + "";
			LOGGER.debug("OAuth TimeStamp generated : "+timeStamp);
			
			String baseUrl = url;
			String query = null;
			int queryIndex = url.indexOf('?');
			if (queryIndex >= 0) {
				baseUrl = url.substring(0, queryIndex);
				query = url.substring(queryIndex + 1);
			}
			String data = combineOauthData(tokenId, consumerKey,  signatureAlgorithm,  timeStamp,  random);
			data = addQueryParameters(data, query);
			// This second encoding turns the joining '=' and '&' into %3D and %26, which makes the
			// parameter list a single field of the base string.
			data = encode(data);
			
			// The method is used exactly as passed, with no case change.
			String completeData = httpMethod+"&"+encode(baseUrl)+"&"+data;
			String key = "";
			// The signing key is the encoded consumer secret and the encoded token secret, joined
			// by '&'.
			key = encode(consumerSecret)+"&"+encode(tokenSecret);
			String signature = computeSignature(completeData,key, signatureAlgorithm);
			LOGGER.debug("OAuth signature calculated successfully");
			// The nonce and timestamp passed here are the same ones that were signed.
			retVal = createAuthorizationHeaderString(tokenId, consumerKey, timeStamp, realm, random,signature);
		}
		catch(Exception e) {
			throw new ConnectorException("Exception Occured While Calculating OAuth1 Headers :"+e.getMessage(),e);
		}
		return retVal;
	}

	@SensitiveTraceReturn
	private String combineOauthData(String tokenId, String consumerKey,  String signatureMethod, String timeStamp,String oauthNonce)
	{
		// Names are appended in alphabetical order, so without query parameters this string is
		// already sorted. An empty algorithm is written as HMAC-SHA256.
		String data = "";
		data += "oauth_consumer_key=" + consumerKey+"&";
		data += "oauth_nonce="+oauthNonce+"&";
		data += "oauth_signature_method=" + (Util.isEmpty(signatureMethod) ? "HMAC-SHA256" : signatureMethod)+"&";
		data += "oauth_timestamp=" + timeStamp + "&";
		data += "oauth_token=" + tokenId+"&";
		data += "oauth_version="+"1.0";
	    return data;
	}
	
	private String addQueryParameters(String oauthData, String query) throws UnsupportedEncodingException
	{
		if (query == null || query.isEmpty()) {
			return oauthData;
		}
		// The oauth string is split back into name/value pairs so that it can be sorted together
		// with the query.
		List<String[]> params = new ArrayList<>();
		for (String pair : oauthData.split("&")) {
			int eq = pair.indexOf('=');
			params.add(new String[] {pair.substring(0, eq), pair.substring(eq + 1)});
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			// Query names and values are decoded and then re-encoded with encode, so all of them
			// share one encoding form. A pair without '=', such as "flag", becomes flag with an
			// empty value.
			params.add(new String[] {encode(URLDecoder.decode(name, "UTF-8")), encode(URLDecoder.decode(value, "UTF-8"))});
		}
		// Pairs sort by name and then by value, using String ordering, so "a=2&a=1" ends up as
		// a=1&a=2.
		params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder builder = new StringBuilder();
		for (String[] param : params) {
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(param[0]).append('=').append(param[1]);
		}
		return builder.toString();
	}

	@SensitiveTraceReturn
	private String createAuthorizationHeaderString(String tokenId, String consumerKey, String timeStamp,String realm,String oauthNonce,String signature) 
	{
		// Values are quoted and separated by commas with no spaces. The method field is always
		// written as HMAC-SHA256.
		String oauthHeader = "OAuth realm=\"" + realm + "\",";
		oauthHeader += "oauth_consumer_key=\"" + consumerKey + "\",";
		oauthHeader += "oauth_token=\"" + tokenId + "\",";
		oauthHeader += "oauth_signature_method=\"" + "HMAC-SHA256" + "\",";
		oauthHeader += "oauth_timestamp=\"" + timeStamp + "\",";
		oauthHeader += "oauth_nonce=\"" + oauthNonce + "\",";
		oauthHeader += "oauth_version=\"" + "1.0" + "\",";
		oauthHeader += "oauth_signature=\"" + signature + "\"";
		return oauthHeader;
	}

	public String randomAlphaNumeric(int count) 
	{

	    // There are 62 symbols, and each position is picked uniformly by nextInt, so a count of 20
	    // yields 20 characters.
	    String alphaNumericString = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	    StringBuilder builder = new StringBuilder();
	    
	    while (count-- != 0) 
	    {
	        int character = RANDOM.nextInt(alphaNumericString.length());
	        builder.append(alphaNumericString.charAt(character));
	    }
	    return builder.toString();
	}
	
	private String encode(String value) 
	{
	    String encoded = "";
	    try {
			encoded = URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			throw new ConnectorException("Exception Occured While Encoding String:"+e.getMessage(), e);
		}
	    // adjust URLEncoder output: '*' -> %2A, '+' -> %20, %7E -> '~'
	    String sb = "";
	    char focus;
	    for (int i = 0; i < encoded.length(); i++) 
	    {
	        focus = encoded.charAt(i);
	        if (focus == '*') {
	            sb += "%2A";
	        } else if (focus == '+') {
	            sb += "%20";
	        } else if (focus == '%' && (i + 1) < encoded.length()
	                && encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E') {
	            sb += '~';
	            i += 2;
	        } 
	        else 
	        {
	            sb += focus;
	        }
	    }
	    return sb.toString();
	}
	
	@SensitiveTraceReturn
	private String computeSignature(String baseString, String keyString, String signatureAlgorithm) throws
			UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
	{
			String signMethod = "";
			// "HMAC-SHA256" or an empty value selects the JCA name HmacSHA256.
			if(signatureAlgorithm.equals("HMAC-SHA256") || Util.isEmpty(signatureAlgorithm)){
				signMethod = "HmacSHA256";
			}
			byte[] keyBytes = keyString.getBytes("UTF-8");
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, signMethod);

			Mac mac = Mac.getInstance(signMethod);
			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(baseString.getBytes("UTF-8"));

			String result = bytesToBase64String(rawHmac);
			result = result.replace("\r\n", "");
			// The signature is URL-encoded so that the Base64 characters '+', '/' and '=' appear
			// as %2B, %2F and %3D in the header.
			return URLEncoder.encode(result, "UTF-8");
	}
	
	private String bytesToBase64String(byte[] bytes) 
	{
	   // Base64 output is ASCII, so turning the bytes into a String keeps every character.
	   return new String(Base64.getEncoder().encode(bytes));  
	}
}
