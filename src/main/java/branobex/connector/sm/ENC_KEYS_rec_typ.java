package branobex.connector.sm;

import connector.common.logging.Untraced;

// The DES keys read from an encryption key file (Encryption.ENC_init_keys).
@Untraced
public class ENC_KEYS_rec_typ
{
    int num_keys;
    byte[][] keys;
}
