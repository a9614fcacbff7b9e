package branobex.connector.sap;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;

/**
 * Runs a BAPI through JCo, fills its import structure, and turns SAP RETURN errors into
 * ConnectorExceptions.
 */
public class BAPIExecute {

	private static Log log = LogFactory.getLog(BAPIExecute.class);

	/**
	 * Fills the import structure of the BAPI from the input map and executes
	 * the function.
	 * 
	 * @param inputMap
	 *            : Input Parameter for BAPI
	 * @param metadataMap
	 *            : BAPI name, structure name, output table name and destination
	 * @param mandatoryInputListForBAPI
	 *            : Fields that must be set in the structure
	 * @throws ConnectorException
	 * @throws JCoException
	 */
	public JCoTable buildStructureAndExecuteFunction(
			Map<String, Object> inputMap,
			Map<String, Object> metadataMap,
			List<String> mandatoryInputListForBAPI) throws ConnectorException,
			JCoException {
		String nameOfBAPI = (String) metadataMap.get("bapiName");
		String nameOfStructure = (String) metadataMap.get("structureName");
		String nameOfOutputTable = (String) metadataMap.get("tableName");
		JCoDestination destination = (JCoDestination) metadataMap
				.get("destination");
		JCoTable outputTable = null;

		try {
			// A name unknown to the repository fails here with SP102627 before any input is
			// applied.
			JCoFunction function = getFunction(destination, nameOfBAPI);
			JCoStructure importStructure = function.getImportParameterList()
					.getStructure(nameOfStructure);
			if (importStructure != null) {
				JCoRecordFieldIterator recordFieldIterator = importStructure
						.getRecordFieldIterator();
				// The mandatory-field check runs only when the structure and its iterator exist;
				// otherwise the function executes unchecked.
				if (recordFieldIterator != null) {
					// populate the structure with the matching input values
					while (recordFieldIterator.hasNextField()) {
						// Only fields that exist in the structure are set, so extra keys in
						// inputMap are ignored and null values count as not supplied.
						JCoRecordField field = recordFieldIterator
								.nextRecordField();
						String fieldName = field.getName();
						Object value = inputMap.get(fieldName);
						if (value != null) {
							field.setValue(value);
							// removed the field from the mandatory list for this
							// bapi
							mandatoryInputListForBAPI.remove(fieldName);
						}
					}

					if (mandatoryInputListForBAPI.size() > 0) {
						log.error("Input parameters missing in the BAPI " + nameOfBAPI
								+ " structure :" + mandatoryInputListForBAPI);
						ConnectorException ire = new ConnectorException(
								new Exception(), "SP102629");
						ire.setDetailedError(
								"aggregate_saphr_invalid_structure_input_error",
								new Object[] { nameOfStructure, nameOfBAPI });
						ire.setPossibleSuggestion(
								"aggregate_saphr_invalid_structure_input_suggestion",
								new Object[] { nameOfBAPI, mandatoryInputListForBAPI });
						throw ire;
					}
				}
			}

			// This is reached only once every mandatory field has a value.
			outputTable = executeFunction(destination, function,
					nameOfOutputTable);
		} catch (Exception ex) {

			// Only this JCo message is mapped to SP102629; every other exception, including the
			// one thrown above, propagates unchanged.
			if (ex.getMessage() != null
					&& ex.getMessage().contains("is not a member of INPUT")) {
				ConnectorException ire = new ConnectorException(ex,
						"SP102629");
				ire.setDetailedError(ex.getMessage(), new Object[] {});
				ire.setPossibleSuggestion(
						"aggregate_saphr_invalid_input_parameter_suggestion",
						new Object[] { nameOfBAPI });
				throw ire;
			} else {
				throw ex;
			}
		}
		return outputTable;
	}

	/**
	 * This method executes the function and get the output from output table
	 * and returns.
	 * 
	 * @param destination
	 * @param function
	 * @param outputTableName
	 * @throws com.sap.conn.jco.JCoException 
	 * @return JCoTable : Output structure after the execution
	 */
	public JCoTable executeFunction(JCoDestination destination,
			JCoFunction function, String outputTableName) throws JCoException, ConnectorException {

		// The stopwatch exists only when debug logging is on, so timing adds no cost otherwise.
		StopWatch sw = null;
		if (log.isDebugEnabled()) {
			sw = new StopWatch();
			sw.start();
		}
		function.execute(destination);
		if (log.isDebugEnabled()) {
			sw.stop();
			log.debug("Time taken to execute BAPI " + function.getName()
					+ " is " + sw.getTime() + " MiliSeconds");
		}
		// From BAPI "RETURN" is the output structure for the errors generated
		// by BAPI if any.
		checkForErrors(function);
		JCoTable returnTable = function.getTableParameterList().getTable(
				outputTableName);
		return returnTable;
	}

	/**
	 * This method checks for "RETURN" structure with "TYPE" and "MESSAGE"
	 * fields, called after the bapi has been executed and throws exception
	 * error in case of errors.
	 * 
	 * @param function
	 * @throws ConnectorException
	 * 
	 */
	private void checkForErrors(JCoFunction function)
			throws ConnectorException {
		boolean isError = false;
		String msg = "";
		String returnType = "";
		JCoTable returnTable = function.getTableParameterList().getTable(
				"RETURN");
		List<String> exceptionList = new ArrayList<String>();
		// An absent or empty RETURN table means success.
		if (returnTable != null && !returnTable.isEmpty()) {
			// Every row is scanned before throwing, so the exception lists all error messages, not
			// just the first.
			returnTable.firstRow();
			// Process of return structure
			do {

				msg = returnTable.getString("MESSAGE");
				returnType = returnTable.getString("TYPE");

				if (isErrorType(returnType)) {
					isError = true;
					log.error("Exception executing function["
							+ function.getName() + "] Msg [" + msg + "]");
					exceptionList.add(msg);

				} else if (Util.getString(msg) != null
						&& returnType.equals("W")) {
					if (log.isWarnEnabled()) {
						log.warn("Warning from SAP while executing function ["
								+ function.getName() + "]" + msg);
					}
				}
			} while (returnTable.nextRow());
			if (isError) {
				ConnectorException ire = new ConnectorException(
						new Exception(), "SP102628");
				ire.setPossibleSuggestion(
						"aggregate_saphr_invalid_response_suggestion",
						new Object[] {});
				ire.setDetailedError(
						"aggregate_saphr_invalid_response_detailed_error",
						new Object[] { exceptionList });
				throw ire;
			}
		}
	}

	/**
	 * This method gets the function of the given name from the repository of
	 * the destination.
	 * 
	 * @param destination
	 * @param nameOfBAPI
	 * @throws ConnectorException
	 * @return JCOFunction: Function that is get from the repository and ready
	 *         to be executed
	 */
	private JCoFunction getFunction(JCoDestination destination,
			String nameOfBAPI) throws ConnectorException {
		JCoFunction function = null;
		JCoRepository repo;
		try {
			repo = destination.getRepository();
			function = repo.getFunction(nameOfBAPI);
		} catch (JCoException e) {
			throw new ConnectorException("Error getting function ["
					+ nameOfBAPI + "]." + e.toString());
		}
		if (function == null) {
			ConnectorException ire = new ConnectorException(new Exception(),
					"SP102627");
			ire.setDetailedError("aggregate_saphr_invalid_function_exception",
					new Object[] { nameOfBAPI });
			ire.setPossibleSuggestion(
					"aggregate_saphr_invalid_function_name_exception_suggestion",
					new Object[] {});
			throw ire;
		}
		return function;
	}

	/**
	 * Tells whether the return type denotes an error, that is, it is set and
	 * is none of "S", "W" and "I".
	 * 
	 * @param returnType
	 * @return true if the return type is an error
	 */
	protected boolean isErrorType(String returnType) {
		boolean isError = false;
		if ((Util.isNotNullOrEmpty(returnType))
				&& (!(returnType.equals("S") || returnType.equals("W") || returnType
						.equals("I")))) {
			isError = true;
		}
		return isError;
	}

}
