package branobex.connector.successfactors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants shared by the SuccessFactors batch requests and the SOAP queries.
 */
public final class SuccessFactorsConstants {

	/** Line separator of the multipart ($batch) requests and responses. */
	public static final String NEW_LINE = "\r\n";

	/** Characters a generated multipart boundary is made of (those SFUtil.isValidBoundry accepts). */
	public static final char[] MULTIPART_CHARS = "_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();

	/** CompoundEmployee entities that may be added to the SOAP select list. */
	public static final List<String> listOfApiSupportedEntities = Collections.unmodifiableList(Arrays.asList(
			"person", "personal_information", "address_information", "email_information", "phone_information",
			"employment_information", "job_information", "compensation_information", "paycompensation_recurring",
			"paycompensation_non_recurring", "job_relation", "direct_deposit", "national_id_card",
			"payment_information", "global_assignment_information", "accompanying_dependent"));

	private SuccessFactorsConstants() {
	}
}
