package branobex.connector;

/**
 * A connector that proxies another application through the Cloud Identity Bridge.
 */
public interface CIBInterface {
}
