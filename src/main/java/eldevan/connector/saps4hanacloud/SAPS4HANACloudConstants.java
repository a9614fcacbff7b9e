package eldevan.connector.saps4hanacloud;

import java.util.Arrays;
import java.util.List;

/**
 * Constants of the S/4HANA Cloud connector.
 */
public class SAPS4HANACloudConstants {

	/**
	 * Paging of the SOAP business user query. The query asks for persons whose ID is greater than
	 * LowerBoundaryPersonID, at most the page size of them: paging stops at a short page, else the
	 * next request starts after the last person ID of this page.
	 */
	public static final List<String> PAGINATION_STEPS = Arrays.asList(
			"TERMINATE_IF $RECORDS_COUNT$ < $limit$",
			"$request.LowerBoundaryPersonID$ = $response.BusinessUser[last()]/PersonID$");
}
