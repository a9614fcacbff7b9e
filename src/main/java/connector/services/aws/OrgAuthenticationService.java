/*
 * Builds an AWS Organizations client from a credentials map. One builder is kept in a field and
 * reused by every call: an injected builder wins, otherwise a standard one is created on first
 * use. The builder and map go to the inherited buildAWSClient, and its result is built and cast.
 */
package connector.services.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsSyncClientBuilder;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.AWSOrganizationsClientBuilder;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrgAuthenticationService extends AWSAuthenticationService{
	private static Log log = LogFactory.getLog(OrgAuthenticationService.class);
	AwsSyncClientBuilder clientBuilder = null;
	
	/**
	 * Wraps the two keys in a provider that always returns the same credentials.
	 */
	AWSStaticCredentialsProvider getAWSCredentialsProvider(String accessKey, String secretKey) {
		BasicAWSCredentials basicCredentials = new BasicAWSCredentials(accessKey, secretKey);
		AWSStaticCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(basicCredentials);
		return credentialsProvider;
	}

	/**
	 * Get AWS Organization Client
	 * @return
	 * @throws Exception
	 */
	
	public AWSOrganizations getAWSOrgClient(Map<String, Object> credentialsMap) throws Exception {
		if(clientBuilder == null){
		clientBuilder = AWSOrganizationsClientBuilder.standard();
		}
		// The cast needs an Organizations builder; any other builder fails here with
		// ClassCastException.
		return (AWSOrganizations) (buildAWSClient(credentialsMap, clientBuilder)).build();
	}
	
	/**
	 * Setter for the client builder
	 * @param clientBuilder
	 */
	public void setClientBuilder(AwsSyncClientBuilder clientBuilder){
		// Replaces the builder for all later clients, including one already created lazily.
		this.clientBuilder = clientBuilder;
	}



}
