package eldevan.connector.netsuite.sdk;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class NetsuiteEmployeeOperationWithSDK {
}
