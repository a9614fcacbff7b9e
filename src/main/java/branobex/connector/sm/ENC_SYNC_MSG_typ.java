/*
 * Carries one synchronization message: its type, session, flags and a payload buffer.
 */
package branobex.connector.sm;

public class ENC_SYNC_MSG_typ
{
  // aspect intercepts every constructor
    EncConstants.ENC_MSG_TYPE_typ msg_type;        /* The ENC_MSG_TYPE_typ             */
    int session_id;                                                             
    boolean active;                                                                
    boolean is_des;                                                                
    byte[] ar_msg;                   /* Next message to be sent           */
  
    public ENC_SYNC_MSG_typ()
    {
      super();

      // Sized to ENC_AR_MSG_LEN, 256 bytes, and zero-filled, while msg_type stays null until set.
      ar_msg = new byte[EncConstants.ENC_AR_MSG_LEN];
    }
}
