package branobex.connector.sm;

import connector.common.logging.Untraced;

@Untraced
public class EncConstants {

  static final int
  ENC_KEY_DATA_LEN                = 512,  // max length of raw key material of one key
  ENC_SYNC_MSG_LEN                = 300,  // max length of message exchanged during pairing
  ENC_ERR_TXT_LEN                 = 500,
  ENC_ADD_MSG_LEN                 = 4,
  ENC_STRNG_RNDBUF_SIZE           = 16,
  ENC_MIN_RAND_BUF_LEN            = 1000,
  ENC_MAX_RAND_BUF_LEN            = 3000,
  ENC_AR_MSG_LEN                  = 256,    // max length in bytes needed for antireplay msg (enc or not)
  ENC_DES_MAX_KEYS                = 9999,
  ENC_DES_MIN_KEYS                = 1,                                                                            
  ENC_HEX_DES_KEY_LEN             = 16,                                                          /* length of a key in hex */      
  ENC_DES_KEY_LEN                 = ENC_HEX_DES_KEY_LEN/2,                                         /* length of a key in bytes */    
  ENC_NUM_KEYS_STR_LEN            = 4,                                                           /* length of key index */
                                                                             
  ENC_BUFLEN_SIZE                 = 8,        /* Number of eight byte longs in an encryption buffer   */     
  CHECKSUM_LEN			 			= 8,
  /*                                                                          
   *  Return codes for function calls                                               
  */                                                                          
  ESA_OK                          = 0,    /* RC: Successful function call           */
  ESA_SKIP                        = 1,    /* RC: Required feature is not active      */
  ESA_WARN                        = 2,    /* RC: Non-fatal error occurred            */
  ESA_ERR                         = 3,    /* RC: Error and message was written       */
  ESA_FATAL                       = 4;    /* RC: irrecoverable error encountered     */


  enum ENC_plat_typ { ENC_GTW, ENC_HOST, ENC_GUI };                                                               

  enum ENC_MSG_TYPE_typ {
    ENC_NONE,                       /* No key received from host yet       */
    ENC_MSG1,                       /* Next msg to send is msg 1            */
    ENC_MSG2,                       /* Next msg to send is msg 2            */
    ENC_MSG3,                       /* Next msg to send is msg 3            */
    ENC_MSG4,                       /* Next msg to send is msg 4            */
    ENC_MSG_RESTART,                /* Next msg to send is restart         */
    ENC_MSG_SYNCED                  /* sync sent*/
  };

  enum ENC_SYNC_STT_typ {
   ENC_NOT_SYNCED,                /* This Gateway is not synchronized.    */
   ENC_SYNCED                     /* This Gateway is synchronized.        */
  };

  enum ENC_SYNC_SND_typ {                                                         
   ENC_NO_SEND_BUFF, ENC_SEND_BUFF
  };

  enum ENC_ERR_CODE_typ {    
   ENC_OK,                        /* RC: No error encountered                */
   ENC_FUNC_FAIL,                 /* RC: Could not execute function          */
   ENC_IO_OPEN_ERR,               /* RC: Error encountered in OPEN call      */
   ENC_IO_READ_ERR,               /* RC: Error encountered in READ call      */
   ENC_IO_WRITE_ERR,              /* RC: Error encountered in WRITE call     */
   ENC_DECR_AUTH_FAIL,            /* RC: Decrypt authentication failed       */
   ENC_DECR_INVL_KEY,             /* RC: Invalid key id                      */
   ENC_IN_SYNC,                   /* RC: No resync needed                    */
   ENC_MALLOC_FAIL,               /* RC: Could not allocate memory           */
   ENC_INITKX_FAIL,               /* RC: Type B failed to init kernel ids    */
   ENC_MSGTYP_MSMTCH,             /* RC: Message did not match next_msg      */
   ENC_ACTIVE_MSMTCH,             /* RC: Gateway Active bit is not t.c.      */
   ENC_KEYTYP_MSMTCH,             /* RC: Encryption key types do not match   */
   ENC_SYNC_ABORT,                /* RC: Client may not re-sync              */
   ENC_PRTCL_RSTRT,               /* RC: Re-synchronization needed           */
   ENC_KEYSET,                    /* RC: Encryption key is set               */
   ENC_FILE_CORRUPT,              /* RC: ASE encryption file corrupt         */
   ENC_OUTBUF_SMALL,              /* RC: Output buffer is too small          */
   ENC_DECR_NOSMALLBUF,           /* RC: Buffer decryption only busket errs  */
   ENC_DECR_ORIGLEN               /* RC: Length of decrypted buffer invalid  */
  };

                                                                
  enum ENC_LOCAL_REMOTE { ENC_LOCAL, ENC_REMOTE };

  enum ENC_ENCR_ALGRTM {                                                                  
   ENC_DES,               /* Normal des                              */     
   ENC_SMALLBUFF,         /* Des for small buffer encryption         */    
   ENC_TDES;              /* Normal des with triple key              */       

   // maps an ordinal back to its algorithm, falling back to ENC_DES for unknown values
   public static ENC_ENCR_ALGRTM encTypeFromInt(int i) {
     for (ENC_ENCR_ALGRTM algrtm : values()) {
       if (algrtm.ordinal() == i) {
         return algrtm;
       }
     }
     return ENC_DES;
   }
  };

  // tells if the encryption or decryption should be done
  enum ENC_CRYPT_ACTION_typ {                                                         
   ENC_ENCRYPT, ENC_DECRYPT
  };
                                                                                  
}
