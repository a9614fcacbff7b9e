/*
 * Records the last failure of an Encryption call. set cuts the message to ENC_ERR_TXT_LEN
 * characters and needs a non-null msg. getErrorMsg joins the code and message.
 */
package branobex.connector.sm;

import connector.common.logging.Untraced;

// Error record filled by the Encryption functions when they fail.
@Untraced
public class ENC_ERR_rec_typ
{
    EncConstants.ENC_ERR_CODE_typ code = EncConstants.ENC_ERR_CODE_typ.ENC_OK;
    String msg = "";

    void set(EncConstants.ENC_ERR_CODE_typ code, String msg)
    {
        this.code = code;
        this.msg = msg.length() > EncConstants.ENC_ERR_TXT_LEN ? msg.substring(0, EncConstants.ENC_ERR_TXT_LEN) : msg;
    }

    public String getErrorMsg()
    {
        return code + ": " + msg;
    }
}
