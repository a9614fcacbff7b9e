package branobex.connector.sm;

import connector.common.logging.Untraced;

// Holds what Encryption.ENC_decr gives back.
@Untraced
public class MsgObject
{
    byte[] data;
}
