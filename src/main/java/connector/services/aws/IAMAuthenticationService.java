/*
 * Builds AmazonIdentityManagement clients in two ways. The key overloads set static keys,
 * DEFAULT_REGION and a client configuration themselves. getAWSIAMClient instead hands the standard
 * builder to the inherited buildAWSClient and only calls build on what comes back.
 */
package connector.services.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;

import java.util.Map;

/**
 * Supplies IAM clients: from the access and secret keys alone, or from the connector's credentials
 * map through the shared client-building logic of AWSAuthenticationService (assumed role, region,
 * retries).
 */
public class IAMAuthenticationService extends AWSAuthenticationService {

	public AmazonIdentityManagement getAWSSDKClient(String accessKey, String secretKey) throws Exception {
		// A fresh default ClientConfiguration is passed, so no proxy settings or retry policy from
		// a credentials map apply on this path.
		return getAWSSDKClient(accessKey, secretKey, new ClientConfiguration());
	}

	public AmazonIdentityManagement getAWSSDKClient(String accessKey, String secretKey, ClientConfiguration config)
			throws Exception {
		IAMUtil.checkForRequiredObject(accessKey, "accessKey");
		IAMUtil.checkForRequiredObject(secretKey, "secretKey");
		// The region here is always DEFAULT_REGION, whereas buildAWSClient reads it from the map.
		return AmazonIdentityManagementClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
				.withRegion(DEFAULT_REGION).withClientConfiguration(config).build();
	}

	public AmazonIdentityManagement getAWSIAMClient(Map<String, Object> credentialsMap) throws Exception {
		// buildAWSClient returns the raw AwsSyncClientBuilder, hence the cast. With an
		// AssumeRoleARN, the STS call has already run before this build.
		return (AmazonIdentityManagement) buildAWSClient(credentialsMap, AmazonIdentityManagementClientBuilder.standard())
				.build();
	}
}
