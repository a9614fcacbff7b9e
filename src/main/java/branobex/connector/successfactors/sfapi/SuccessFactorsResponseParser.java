package branobex.connector.successfactors.sfapi;

import java.util.List;
import java.util.Map;

import com.successfactors.sfapi.sfobject.SFObject;

import branobex.connector.successfactors.SuccessFactorsAccountAggregator;

/**
 * Parses one SFObject of a SOAP (SFAPI) query result into the attribute map of an account.
 */
public interface SuccessFactorsResponseParser {

	/** Parses a row for the given kind of aggregation; an empty map when the row gives no data. */
	Map<String, Object> parse(SFObject sfobject, List<String> userListInExecution, List<String> personIdList,
			SuccessFactorsAccountAggregator.TYPE type) throws Exception;

	/** The user ids of the rows parsed so far. */
	List<String> getparsedUserIds();
}
