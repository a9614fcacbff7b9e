package connector.services.aws;

import connector.common.Util;

/**
 * Static helpers for null checks and for taking ARN strings apart and building them.
 */
public class IAMUtil {

	public static boolean isObjectNull(Object obj) {
		boolean isNull = false;

		if (obj == null) {
			isNull = true;
		}

		return isNull;
	}

	public static void checkForRequiredObject(Object obj, String name) throws Exception {
		if (isObjectNull(obj)) {
			// All missing-argument failures use this generic Exception, so callers cannot tell
			// them apart by type.
			throw new Exception("Mandatory field " + name + " is missing");
		}
	}

	/**
	 * Used to extract the native identity from the ARN. Assumes that the native
	 * identity is in the ARN
	 * 
	 * @return String interpreted from the native ID.
	 * @throws Exception
	 */
	public static String getNativeIdentity(String arn) throws Exception {
		return getNativeIdentity(arn, true);
	}

	/**
	 * Used to extract the native identity from the ARN
	 * 
	 * @param isNativeIdentityARN
	 *            If native identity is part of the ARN
	 * @return String interpreted from the native ID.
	 * @throws Exception
	 */
	public static String getNativeIdentity(String nativeIdentity, boolean isNativeIdentityARN) throws Exception {

		if (!Util.isNothing(nativeIdentity)) {
			if (isNativeIdentityARN) {
				if (nativeIdentity.startsWith("arn:")) {
					// Text after the last '/'. With no '/', lastIndexOf gives -1 and the whole ARN
					// is returned.
					return nativeIdentity.substring(nativeIdentity.lastIndexOf("/") + 1);
				} else {
					throw new Exception("Native identity has invalid ARN format");
				}
			} else {
				// With isNativeIdentityARN false the value is returned as given, with no parsing.
				return nativeIdentity;
			}

		} else {
			throw new Exception("Native Identity was null or empty");
		}
	}

	/**
	 * creates the assume role ARN for any account
	 * 
	 * @param accountId
	 * @param roleName
	 * @return
	 */
	public static String prepareAssumeRoleARN(String accountId, String roleName) {
		// ("123456789012", "Worker") gives arn:aws:iam::123456789012:role/Worker. Inputs are not
		// checked, and a null is appended as the text "null".
		return new StringBuilder("arn:aws:iam::").append(accountId).append(":role/").append(roleName).toString();
	}

	/**
	 * Util to extract the Account Id from the SubaccountId Native identity
	 * 
	 * @param entityARN
	 * @return
	 * @throws Exception
	 */

	public static String getAccountIdfromARN(String entityARN) throws Exception {
		String accountId = null;

		// The "arn:" prefix is matched case-insensitively. Any other input returns null.
		if (Util.isNotNullOrEmpty(entityARN) && entityARN.toLowerCase().startsWith("arn:".toLowerCase())) {
			String[] arnComponents = entityARN.split(":");
			if (!Util.isEmpty(arnComponents)) {
				// Index 4 is the account field in arn:partition:service:region:account:resource.
				// An ARN with fewer than five ':' fields throws ArrayIndexOutOfBoundsException.
				accountId = arnComponents[4];
			}
		}

		return accountId;
	}

	/**
	 * Util to get the Inline policy name from the native identity
	 * 
	 * @param inlinePolicyNativeIdentity
	 * @return
	 */

	public static String getInlinePolicyName(String inlinePolicyNativeIdentity) {
		String inlinePolicyName = null;

		if (!Util.isNothing(inlinePolicyNativeIdentity)
				&& inlinePolicyNativeIdentity.toLowerCase().startsWith("arn:".toLowerCase())
				&& inlinePolicyNativeIdentity.contains(":InlinePolicy:")) {

			String[] inlinePolicyDetails = inlinePolicyNativeIdentity.split(":");
			if (!Util.isEmpty(inlinePolicyDetails)) {
				// The last ':' field is taken as the policy name, matching the ids built by
				// IAMRoleService.getRoleInlinePolicy.
				inlinePolicyName = inlinePolicyDetails[inlinePolicyDetails.length - 1];
			}
		}

		return inlinePolicyName;
	}
	
	/**
	 * Extracts the account id as the part after the last '/' of the account ARN.
	 * 
	 * @param accountARN
	 * @return
	 * @throws Exception
	 */
	public static String getAccountIdfromAccountARN(String accountARN) throws Exception {
		
		String accountId = null;
		// A null ARN throws NullPointerException. With no '/', the whole string is returned.
		accountId = accountARN.substring(accountARN.lastIndexOf("/") + 1, accountARN.length());

		return accountId;
	}

}
