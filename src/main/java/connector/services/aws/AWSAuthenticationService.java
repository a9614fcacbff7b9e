package connector.services.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsSyncClientBuilder;
import com.amazonaws.retry.PredefinedBackoffStrategies;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.Credentials;

import connector.common.Util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared client-building logic of the AWS services: credentials (the configured keys, or the
 * temporary keys of an assumed role), region and retry settings, taken from the credentials map
 * that the connector fills (accessKey, secretKey, region, clientConfig, maxRetries, baseDelay,
 * throttledBaseDelay, maxBackoffTime, AssumeRoleARN, assumeRoleSessionName,
 * assumeRoleDurationInSeconds).
 */
public class AWSAuthenticationService {
	private static Log log = LogFactory.getLog(AWSAuthenticationService.class);

	/** IAM and Organizations are global services homed in this region. */
	static final String DEFAULT_REGION = "us-east-1";

	static final String DEFAULT_SESSION_NAME = "AWSConnectorSession";

	/**
	 * Configures the builder with credentials, region and client configuration and returns it;
	 * the caller builds the client. With an AssumeRoleARN the role is assumed here, so a wrong key
	 * or role fails at this point with the STS error.
	 */
	@SuppressWarnings("rawtypes")
	public AwsSyncClientBuilder buildAWSClient(Map<String, Object> credentialsMap, AwsSyncClientBuilder clientBuilder)
			throws Exception {
		IAMUtil.checkForRequiredObject(credentialsMap, "credentialsMap");
		IAMUtil.checkForRequiredObject(clientBuilder, "clientBuilder");

		String region = Util.otos(credentialsMap.get("region"));
		if (Util.isNullOrEmpty(region)) {
			region = DEFAULT_REGION;
		}
		ClientConfiguration clientConfig = getClientConfiguration(credentialsMap);

		AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(
				Util.otos(credentialsMap.get("accessKey")), Util.otos(credentialsMap.get("secretKey"))));

		String assumeRoleARN = Util.otos(credentialsMap.get("AssumeRoleARN"));
		if (Util.isNotNullOrEmpty(assumeRoleARN)) {
			credentialsProvider = assumeRole(credentialsMap, assumeRoleARN, credentialsProvider, region, clientConfig);
		}

		clientBuilder.setCredentials(credentialsProvider);
		clientBuilder.setRegion(region);
		clientBuilder.setClientConfiguration(clientConfig);
		return clientBuilder;
	}

	/**
	 * Calls STS AssumeRole with the configured keys and returns the temporary keys.
	 */
	AWSCredentialsProvider assumeRole(Map<String, Object> credentialsMap, String assumeRoleARN,
			AWSCredentialsProvider keysProvider, String region, ClientConfiguration clientConfig) {
		String sessionName = Util.otos(credentialsMap.get("assumeRoleSessionName"));
		if (Util.isNullOrEmpty(sessionName)) {
			sessionName = DEFAULT_SESSION_NAME;
		}
		AWSSecurityTokenService stsClient = AWSSecurityTokenServiceClientBuilder.standard()
				.withCredentials(keysProvider).withRegion(region).withClientConfiguration(clientConfig).build();
		try {
			AssumeRoleRequest request = new AssumeRoleRequest().withRoleArn(assumeRoleARN).withRoleSessionName(sessionName);
			int duration = Util.otoi(credentialsMap.get("assumeRoleDurationInSeconds"));
			if (duration > 0) {
				request.setDurationSeconds(duration);
			}
			log.debug("Assuming role " + assumeRoleARN + " with session " + sessionName);
			Credentials credentials = stsClient.assumeRole(request).getCredentials();
			return new AWSStaticCredentialsProvider(new BasicSessionCredentials(credentials.getAccessKeyId(),
					credentials.getSecretAccessKey(), credentials.getSessionToken()));
		} finally {
			stsClient.shutdown();
		}
	}

	/**
	 * The given configuration (proxy settings) or a new one, with the retry policy built from the
	 * retry settings. A setting of 0 or less keeps the SDK's default for it.
	 */
	ClientConfiguration getClientConfiguration(Map<String, Object> credentialsMap) {
		ClientConfiguration config = (ClientConfiguration) credentialsMap.get("clientConfig");
		if (config == null) {
			config = new ClientConfiguration();
		}

		int maxRetries = Util.otoi(credentialsMap.get("maxRetries"));
		int baseDelay = Util.otoi(credentialsMap.get("baseDelay"));
		int throttledBaseDelay = Util.otoi(credentialsMap.get("throttledBaseDelay"));
		int maxBackoffTime = Util.otoi(credentialsMap.get("maxBackoffTime"));
		if (maxRetries > 0 || baseDelay > 0 || throttledBaseDelay > 0 || maxBackoffTime > 0) {
			// 100, 500 and 20000 ms are the SDK's own defaults.
			PredefinedBackoffStrategies.SDKDefaultBackoffStrategy backoff = new PredefinedBackoffStrategies.SDKDefaultBackoffStrategy(
					baseDelay > 0 ? baseDelay : 100, throttledBaseDelay > 0 ? throttledBaseDelay : 500,
					maxBackoffTime > 0 ? maxBackoffTime : 20000);
			config.setRetryPolicy(new RetryPolicy(PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION, backoff,
					maxRetries > 0 ? maxRetries : PredefinedRetryPolicies.DEFAULT_MAX_ERROR_RETRY, true));
		}
		return config;
	}
}
