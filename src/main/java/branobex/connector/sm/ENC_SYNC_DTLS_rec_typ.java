/*
 * Holds the state kept for one key during synchronization: the platform it belongs to, flags, the
 * message expected next, the session, raw key bytes and four lookup tables. The constructor only
 * sizes the arrays, so every other field starts at its Java default until a caller fills it.
 */
package branobex.connector.sm;

public class ENC_SYNC_DTLS_rec_typ
{
  // aspect intercepts every constructor
    EncConstants.ENC_plat_typ platform_type;           /* Type of platform                 */
    boolean active;                                                                
    boolean is_des;                                                                
    /**
     * Starts as null, not ENC_NONE, because the constructor leaves it unset.
     */
    EncConstants.ENC_MSG_TYPE_typ next_msg;            /* Message type sent/recvd next     */
    int session_id;                                                             
    byte[] key_data;                                                            
    byte[] ar_key_data;                                                         
    long os_handle;                       /* Doubles as Socket/File Handle and occasionally also as a process ID   */
    int kid;                              /* Unique key id                    */
    /**
     * Stays null after construction, because unlike the byte and long arrays it is never allocated
     * here.
     */
    char[] name;                                                              
    boolean internal_key;                                                          
    long[] des_tbl;                      
    long[] des_tbl2;                          
    long[] des_decr_tbl;                          
    long[] des_decr_tbl2;                     
    
    public ENC_SYNC_DTLS_rec_typ()
    {
      super();
      
      // Both key buffers are fixed at ENC_KEY_DATA_LEN, 512 bytes each, and start zero-filled.
      this.key_data = new byte[EncConstants.ENC_KEY_DATA_LEN];                              
      this.ar_key_data = new byte[EncConstants.ENC_KEY_DATA_LEN];                           
      this.des_tbl = new long[64];                      
      this.des_tbl2 = new long[64];                          
      this.des_decr_tbl = new long[64];                          
      this.des_decr_tbl2 = new long[64];                     
    }
}
