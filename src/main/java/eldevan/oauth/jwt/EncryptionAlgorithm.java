package eldevan.oauth.jwt;

/**
 * Algorithms for signing a JSON web token.
 */
public enum EncryptionAlgorithm {
    RSA_SHA_256,
    RSA_SHA_384,
    RSA_SHA_512
}
