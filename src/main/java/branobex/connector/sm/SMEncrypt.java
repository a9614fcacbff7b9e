/*
 * Loads key lists from key files, derives a key per SIID from a loaded list, and encrypts or
 * decrypts byte arrays with that key through the Encryption engine. Key lists are cached in
 * _desKeyMap by file name, and derived keys are cached in _keyMap by SIID; both maps are static,
 * shared by all instances and created by the first constructor. Data flows from loadDesKeyFile's
 * key list into getKeyFromMap, whose key then feeds EncryptString or DecryptString, which size
 * their buffers from the algorithm constant. Each constructor and instance method reports entry,
 * exit and throws to one shared tracing aspect.
 */
package branobex.connector.sm;

import connector.common.logging.ConnectorTracingAspect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.SortedMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class SMEncrypt {

    /**
     * Commons Logging logger, assigned once in the static initializer; every logging call below
     * first checks that its level is enabled.
     */
    private static Log log;

    /**
     * Key lists keyed by the exact key file name string, shared by all instances; null until the
     * first constructor runs, then filled by addDesKeyListToMap after each successful load.
     */
    private static HashMap<String, ENC_KEYS_rec_typ> _desKeyMap;
    /**
     * Derived keys keyed by SIID only, shared by all instances; a cached key is returned whatever
     * key list is passed later, so a changed key list for an SIID is picked up only after
     * removeKeyFromMap drops its entry.
     */
    private static HashMap<String, ENC_SYNC_DTLS_rec_typ> _keyMap;

    /**
     * Single tracing aspect for this class; the localAspectOf accessor returns it, so it must be
     * set before any traced constructor or method runs.
     */
    private static transient ConnectorTracingAspect aspectInstance;
    /**
     * Static descriptions of each traced constructor and method, built once by initJoinPoints and
     * combined with the live target and arguments by Factory.makeJP on every call.
     */
    private static JoinPoint.StaticPart jpStaticInit;
    private static JoinPoint.StaticPart jpNoArgCtor;
    private static JoinPoint.StaticPart jpFileCtor;
    private static JoinPoint.StaticPart jpLoadDesKeyFile;
    private static JoinPoint.StaticPart jpAddDesKeyListToMap;
    private static JoinPoint.StaticPart jpGetDesKeyListFromMap;
    private static JoinPoint.StaticPart jpGetKeyFromMap;
    private static JoinPoint.StaticPart jpIsSIIDInMap;
    private static JoinPoint.StaticPart jpRemoveKeyFromMap;
    private static JoinPoint.StaticPart jpInit;
    private static JoinPoint.StaticPart jpSelectKey;
    private static JoinPoint.StaticPart jpEncryptString;
    private static JoinPoint.StaticPart jpDecryptString;
    private static JoinPoint.StaticPart jpGetRequiredEncryptedBufferLen;
    private static JoinPoint.StaticPart jpGetRequiredDecryptedBufferLen;

    static {
        // Join points must exist before the per-type tracing aspect is created
        initJoinPoints();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.sm.SMEncrypt");
        // The try guards only logger and map setup; on any failure the aspect's initLogger still
        // runs before the error propagates, and an ExceptionInInitializerError is rethrown
        // untouched.
        try {
            if (log == null) {
                log = LogFactory.getLog(SMEncrypt.class);
            }
            // Both caches start null so that the first constructor, under the class lock, is the
            // one that creates them.
            _desKeyMap = null;
            _keyMap = null;
        } catch (Throwable t) {
            if (t instanceof ExceptionInInitializerError) {
                throw (ExceptionInInitializerError) t;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(jpStaticInit);
            throw t;
        }
        // Normal path: the aspect receives the static-initialization join point once the logger
        // exists.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(jpStaticInit);
    }

    /**
     * Creates the shared caches if no earlier instance has; holding the class monitor makes the
     * null check and the creation one step, so concurrent first constructions never replace a map
     * that another thread already uses.
     */
    public SMEncrypt() {
        // Tracing pattern used by every traced member: build a join point from this and the
        // arguments, report entry, report exit with the result, or report the throwable and
        // rethrow it unchanged.
        JoinPoint jpVar = Factory.makeJP(jpNoArgCtor, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(jpVar);
            synchronized (SMEncrypt.class) {
                if (_desKeyMap == null) {
                    _desKeyMap = new HashMap<String, ENC_KEYS_rec_typ>();
                    // _keyMap is created only together with _desKeyMap; since both start null, the
                    // first construction creates both.
                    if (_keyMap == null) {
                        _keyMap = new HashMap<String, ENC_SYNC_DTLS_rec_typ>();
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(jpVar);
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Same cache setup as the no-argument constructor, then loads and caches the named key file; a
     * null, blank or absent file name surfaces here as FileNotFoundException.
     */
    public SMEncrypt(String desKeyFileName) throws FileNotFoundException {
        JoinPoint jpVar = Factory.makeJP(jpFileCtor, this, this, desKeyFileName);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(jpVar);
            synchronized (SMEncrypt.class) {
                if (_desKeyMap == null) {
                    _desKeyMap = new HashMap<String, ENC_KEYS_rec_typ>();
                    if (_keyMap == null) {
                        _keyMap = new HashMap<String, ENC_SYNC_DTLS_rec_typ>();
                    }
                }
            }
            // Runs outside the class lock, so two instances built for the same file at once may
            // each load it, and the later put replaces the earlier entry.
            loadDesKeyFile(desKeyFileName);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(jpVar);
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Checks that the name is non-blank and names an existing file, builds its key list through
     * Init, and stores a non-null list in _desKeyMap under that name. Returns null, after logging,
     * when Init fails; throws FileNotFoundException for a null, blank or absent file.
     */
    public ENC_KEYS_rec_typ loadDesKeyFile(String desKeyFileName) throws FileNotFoundException {
        JoinPoint jpVar = Factory.makeJP(jpLoadDesKeyFile, this, this, desKeyFileName);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            ENC_KEYS_rec_typ keysResult;

            ENC_KEYS_rec_typ keyList = null;
            if (_desKeyMap.size() < 0) {
                keyList = _desKeyMap.get(desKeyFileName);
            }
            if (keyList != null) {
                keysResult = keyList;
            } else {
                if (keyList == null) {
                    try {
                        // A null or whitespace-only name fails before any File is created; for
                        // example "  " trims to empty and is rejected.
                        if (desKeyFileName == null || "".equals(desKeyFileName.trim())) {
                            throw new FileNotFoundException("The encryption key file does not exists. " + "Please check the file name");
                        }
                        File KeyFile = new File(desKeyFileName);
                        // Only existence is checked here; whether the file can be read and parsed
                        // is decided by Init.
                        if (!KeyFile.exists()) {
                            FileNotFoundException fnfe = new FileNotFoundException("The encryption key file " + desKeyFileName + " does not exists. " + "Please check the file name");
                            if (log.isErrorEnabled()) {
                                log.error(fnfe.getMessage());
                            }
                            throw fnfe;
                        }
                    } catch (FileNotFoundException e) {
                        if (log.isErrorEnabled()) {
                            log.error(e.getMessage(), e);
                        }
                        throw e;
                    }
                    keyList = Init(desKeyFileName);
                    // A failed load is not cached, so the next call with the same name reads the
                    // file again.
                    if (keyList != null) {
                        addDesKeyListToMap(desKeyFileName, keyList);
                    } else if (log.isErrorEnabled()) {
                        log.error("Error in loading deskey file");
                    }
                }
                keysResult = keyList;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, keysResult);
            return keysResult;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Stores keyList for the file name under the map's own monitor, replacing any earlier entry; a
     * null name or a map not yet created makes this a silent no-op.
     */
    public void addDesKeyListToMap(String desKeyFileName, ENC_KEYS_rec_typ keyList) {
        JoinPoint jpVar = Factory.makeJP(jpAddDesKeyListToMap, this, this, desKeyFileName, keyList);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            if ((_desKeyMap != null) && (desKeyFileName != null)) {
                synchronized (_desKeyMap) {
                    _desKeyMap.put(desKeyFileName, keyList);
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, null);
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Returns the cached key list for the name, or null when the name is null, the map is missing
     * or nothing was stored.
     */
    public ENC_KEYS_rec_typ getDesKeyListFromMap(String desKeyFileName) {
        JoinPoint jpVar = Factory.makeJP(jpGetDesKeyListFromMap, this, this, desKeyFileName);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            ENC_KEYS_rec_typ keyList = null;
            if ((_desKeyMap != null) && (desKeyFileName != null)) {
                synchronized (_desKeyMap) {
                    keyList = _desKeyMap.get(desKeyFileName);
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, keyList);
            return keyList;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Returns the key for an SIID, preferring the _keyMap cache; on a miss it encodes the SIID,
     * derives a key from keyList through SelectKey and caches a non-null result. Returns null when
     * keyList is null, even if a key is cached, and when encoding or derivation fails.
     */
    public ENC_SYNC_DTLS_rec_typ getKeyFromMap(String SIID, ENC_KEYS_rec_typ keyList, String encoding) {
        JoinPoint jpVar = Factory.makeJP(jpGetKeyFromMap, this, this, new Object[] {SIID, keyList, encoding});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            // The encoding name is looked up among the runtime's available charsets; if it is
            // absent there, the raw name is still tried by getBytes below.
            SortedMap sortedCharsets = Charset.availableCharsets();
            Charset charset = (Charset) sortedCharsets.get(encoding);
            ENC_SYNC_DTLS_rec_typ key = null;
            if (_keyMap != null && keyList != null) {
                // The check and the read share one lock, so a concurrent removeKeyFromMap cannot
                // drop the entry between them.
                synchronized (_keyMap) {
                    if (isSIIDInMap(SIID)) {
                        key = _keyMap.get(SIID);
                    }
                }
                // Derivation happens outside the lock, so concurrent misses for the same SIID may
                // each derive a key, and the later put replaces the earlier.
                if (key == null) {
                    byte[] siidBytes = null;

                    // SIID must be non-null once the cache misses, since its bytes are read; an
                    // unsupported encoding is only warned about and leaves siidBytes null, which
                    // ends the method with a null key.
                    try {
                        siidBytes = SIID.getBytes(charset != null ? charset.name() : encoding);
                    } catch (UnsupportedEncodingException e) {
                        if (log.isWarnEnabled())
                            log.warn(e.getMessage(), e);
                    }

                    if (siidBytes != null) {
                        key = SelectKey(siidBytes, keyList);
                        if (log.isDebugEnabled()) {
                            log.debug("Key returned is " + key);
                        }
                        // Failed derivations are not cached, so a later call for the same SIID
                        // tries again.
                        if (key != null) {
                            synchronized (_keyMap) {
                                _keyMap.put(SIID, key);
                            }
                        }
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, key);
            return key;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * True only for a non-null SIID with an entry in _keyMap. It takes no lock itself; callers in
     * this class hold the _keyMap monitor so the answer still holds for their following get or
     * remove.
     */
    public boolean isSIIDInMap(String SIID) {
        JoinPoint jpVar = Factory.makeJP(jpIsSIIDInMap, this, this, SIID);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            boolean result = false;
            if ((_keyMap != null) && (SIID != null) && (_keyMap.containsKey(SIID))) {
                result = true;
            }
            // The boolean is boxed so the tracer receives the result as an Object.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, Conversions.booleanObject(result));
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Drops the cached key for an SIID so the next getKeyFromMap derives it afresh; returns true
     * only if an entry was present, false for a null or unknown SIID or a missing map.
     */
    public boolean removeKeyFromMap(String SIID) {
        JoinPoint jpVar = Factory.makeJP(jpRemoveKeyFromMap, this, this, SIID);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            boolean result = false;
            if (_keyMap != null) {
                synchronized (_keyMap) {
                    if (isSIIDInMap(SIID)) {
                        _keyMap.remove(SIID);
                        result = true;
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, Conversions.booleanObject(result));
            return result;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Builds a key list from the named file through ENC_init_keys, which fills keyList and err; a
     * zero return means success, and any other value logs err's message and yields null.
     */
    public ENC_KEYS_rec_typ Init(String fileName) {
        JoinPoint jpVar = Factory.makeJP(jpInit, this, this, fileName);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            Encryption enc = new Encryption();
            ENC_KEYS_rec_typ keyList = new ENC_KEYS_rec_typ();
            ENC_ERR_rec_typ err = new ENC_ERR_rec_typ();
            long ret = enc.ENC_init_keys(fileName, keyList, err);
            if (ret != 0L) {
                if (log.isErrorEnabled()) {
                    log.error(err.getErrorMsg());
                }
                keyList = null;
            }
            enc = null;
            err = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, keyList);
            return (keyList);
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Derives the key for the given SIID bytes from keyList through ENC_init_key, passing the
     * whole array and its length; a non-zero return logs the engine's error and yields null. SIID
     * must be non-null, as its length is read before the call.
     */
    public ENC_SYNC_DTLS_rec_typ SelectKey(final byte[] SIID, ENC_KEYS_rec_typ keyList) {
        JoinPoint jpVar = Factory.makeJP(jpSelectKey, this, this, SIID, keyList);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            Encryption enc = new Encryption();
            ENC_ERR_rec_typ err = new ENC_ERR_rec_typ();
            ENC_SYNC_DTLS_rec_typ key = new ENC_SYNC_DTLS_rec_typ();
            long ret = enc.ENC_init_key(SIID, SIID.length, true, keyList, key, err);
            if (ret != 0L) {
                if (log.isErrorEnabled()) {
                    log.error(err.getErrorMsg());
                }
                key = null;
            }
            enc = null;
            err = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, key);
            return (key);
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Encrypts origStr with key into a buffer sized by getRequiredEncryptedBufferLen; returns
     * null, after logging, for an unsupported encType or a non-zero engine result. origStr must be
     * non-null, since its length is read for sizing.
     */
    public byte[] EncryptString(final byte[] origStr, ENC_SYNC_DTLS_rec_typ key, EncConstants.ENC_ENCR_ALGRTM encType) {
        JoinPoint jpVar = Factory.makeJP(jpEncryptString, this, this, new Object[] {origStr, key, encType});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            Encryption enc = new Encryption();
            ENC_ERR_rec_typ err = new ENC_ERR_rec_typ();
            int len = getRequiredEncryptedBufferLen(origStr, encType);
            byte[] encryptedData;
            // -1 is the size helper's marker for an encType other than ENC_DES and ENC_TDES.
            if (len == -1) {
                if (log.isErrorEnabled()) {
                    log.error("Invalid encryption type. Stopping encryption");
                }
                encryptedData = null;
            } else {
                encryptedData = new byte[len];
                // The full buffer length is passed as the capacity, and the returned array keeps
                // that computed length; for example a 10-byte ENC_TDES input returns 32 bytes.
                long ret = enc.ENC_encr(key, origStr, origStr.length, encType, encryptedData, encryptedData.length, err);
                if (ret != 0L) {
                    encryptedData = null;
                    if (log.isErrorEnabled()) {
                        log.error(err.getErrorMsg());
                    }
                }
                enc = null;
                err = null;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, encryptedData);
            return (encryptedData);
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Decrypts encBytes with key and returns the engine's output bytes; an unsupported encType
     * returns null, while an engine failure throws SMException, whereas EncryptString returns null
     * in both cases.
     */
    public byte[] DecryptString(final byte[] encBytes, ENC_SYNC_DTLS_rec_typ key, EncConstants.ENC_ENCR_ALGRTM encType) throws SMException {
        JoinPoint jpVar = Factory.makeJP(jpDecryptString, this, this, new Object[] {encBytes, key, encType});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            Encryption enc = new Encryption();
            ENC_ERR_rec_typ err = new ENC_ERR_rec_typ();
            int len = getRequiredDecryptedBufferLen(encBytes, encType);
            byte[] decryptedData;
            if (len == -1) {
                if (log.isErrorEnabled()) {
                    log.error("Invalid encryption type. Stopping decryption");
                }
                decryptedData = null;
            } else {
                MsgObject decryptedMsgObject = new MsgObject();
                // len is passed as the expected plain length, e.g. 32 ENC_TDES bytes give 16; the
                // engine puts its result in decryptedMsgObject rather than in a caller buffer.
                long ret = enc.ENC_decr(key, encBytes, encBytes.length, encType, decryptedMsgObject, len, err);
                if (ret != 0L) {
                    decryptedMsgObject = null;
                    String errorMsg = new String("Failed to decrypt data. " + "Check the encryption settings before retrying the operation. " + "One possible reason could be that there is a mismatch in " + "the encryption key file used");
                    SMException smex = new SMException(errorMsg);
                    if (log.isErrorEnabled()) {
                        log.error(smex.getMessage());
                    }
                    // Thrown inside the traced try, so the tracer records it before it reaches the
                    // caller.
                    throw smex;
                }
                enc = null;
                err = null;
                // The returned array is whatever the engine stored in the message object's data
                // field.
                decryptedData = decryptedMsgObject.data;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, decryptedData);
            return (decryptedData);
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Output size for encryption: ENC_DES adds 4 bytes, e.g. 10 gives 14; ENC_TDES adds 16 and
     * rounds up to a multiple of 16; any other type gives -1.
     */
    private int getRequiredEncryptedBufferLen(final byte[] inputBuffer, EncConstants.ENC_ENCR_ALGRTM encType) {
        JoinPoint jpVar = Factory.makeJP(jpGetRequiredEncryptedBufferLen, this, this, inputBuffer, encType);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            int bufLen;
            if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_DES) {
                bufLen = inputBuffer.length + 4;
            }
            else if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
                // Example: 10 bytes plus 16 give 26, 26 % 16 is 10, so 6 more bytes make 32; 16
                // bytes give 32, already a multiple of 16, so nothing is added.
                if ((inputBuffer.length + 8 + 8) % 16 == 0) {
                    bufLen = inputBuffer.length + 8 + 8;
                } else {
                    bufLen = inputBuffer.length + 8 + 8 +
                            (16 - ((inputBuffer.length + 8 + 8) % 16));
                }
            } else {
                bufLen = -1;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, Conversions.intObject(bufLen));
            return bufLen;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Output size for decryption: ENC_DES removes 4 bytes and ENC_TDES removes 16, with no
     * rounding, so a 10-byte input encrypted to 32 ENC_TDES bytes sizes back to 16; any other type
     * gives -1.
     */
    private int getRequiredDecryptedBufferLen(final byte[] inputBuffer, EncConstants.ENC_ENCR_ALGRTM encType) {
        JoinPoint jpVar = Factory.makeJP(jpGetRequiredDecryptedBufferLen, this, this, inputBuffer, encType);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jpVar);
            int bufLen;
            if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_DES) {
                bufLen = inputBuffer.length - 4;
            }
            else if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
                bufLen = inputBuffer.length - 16;
            } else {
                bufLen = -1;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jpVar, Conversions.intObject(bufLen));
            return bufLen;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jpVar, t);
            throw t;
        }
    }

    /**
     * Accessor every tracing call uses to reach the per-class aspect; it returns null if called
     * before the static initializer assigns it.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    /**
     * Builds the static join-point descriptions used by the tracing calls. Each signature gives
     * the member's name, declaring type, colon-separated parameter types and names, declared
     * exceptions and return type, with "[B" denoting byte[].
     */
    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory;
        factory = new Factory("SMEncrypt.java", SMEncrypt.class);
        jpStaticInit = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.sm.SMEncrypt"), 16);
        jpNoArgCtor = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.sm.SMEncrypt", "", "", ""), 22);
        jpSelectKey = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "SelectKey", "branobex.connector.sm.SMEncrypt", "[B:branobex.connector.sm.ENC_KEYS_rec_typ", "SIID:keyList", "", "branobex.connector.sm.ENC_SYNC_DTLS_rec_typ"), 212);
        jpEncryptString = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "EncryptString", "branobex.connector.sm.SMEncrypt", "[B:branobex.connector.sm.ENC_SYNC_DTLS_rec_typ:branobex.connector.sm.EncConstants$ENC_ENCR_ALGRTM", "origStr:key:encType", "", "[B"), 242);
        jpDecryptString = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "DecryptString", "branobex.connector.sm.SMEncrypt", "[B:branobex.connector.sm.ENC_SYNC_DTLS_rec_typ:branobex.connector.sm.EncConstants$ENC_ENCR_ALGRTM", "encBytes:key:encType", "branobex.connector.sm.SMException", "[B"), 279);
        jpGetRequiredEncryptedBufferLen = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getRequiredEncryptedBufferLen", "branobex.connector.sm.SMEncrypt", "[B:branobex.connector.sm.EncConstants$ENC_ENCR_ALGRTM", "inputBuffer:encType", "", "int"), 315);
        jpGetRequiredDecryptedBufferLen = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getRequiredDecryptedBufferLen", "branobex.connector.sm.SMEncrypt", "[B:branobex.connector.sm.EncConstants$ENC_ENCR_ALGRTM", "inputBuffer:encType", "", "int"), 329);
        jpFileCtor = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.sm.SMEncrypt", "java.lang.String", "desKeyFileName", "java.io.FileNotFoundException"), 31);
        jpLoadDesKeyFile = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "loadDesKeyFile", "branobex.connector.sm.SMEncrypt", "java.lang.String", "desKeyFileName", "java.io.FileNotFoundException", "branobex.connector.sm.ENC_KEYS_rec_typ"), 45);
        jpAddDesKeyListToMap = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "addDesKeyListToMap", "branobex.connector.sm.SMEncrypt", "java.lang.String:branobex.connector.sm.ENC_KEYS_rec_typ", "desKeyFileName:keyList", "", "void"), 102);
        jpGetDesKeyListFromMap = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDesKeyListFromMap", "branobex.connector.sm.SMEncrypt", "java.lang.String", "desKeyFileName", "", "branobex.connector.sm.ENC_KEYS_rec_typ"), 111);
        jpGetKeyFromMap = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "getKeyFromMap", "branobex.connector.sm.SMEncrypt", "java.lang.String:branobex.connector.sm.ENC_KEYS_rec_typ:java.lang.String", "SIID:keyList:encoding", "", "branobex.connector.sm.ENC_SYNC_DTLS_rec_typ"), 121);
        jpIsSIIDInMap = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "isSIIDInMap", "branobex.connector.sm.SMEncrypt", "java.lang.String", "SIID", "", "boolean"), 155);
        jpRemoveKeyFromMap = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "removeKeyFromMap", "branobex.connector.sm.SMEncrypt", "java.lang.String", "SIID", "", "boolean"), 162);
        jpInit = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "Init", "branobex.connector.sm.SMEncrypt", "java.lang.String", "fileName", "", "branobex.connector.sm.ENC_KEYS_rec_typ"), 185);
    }
}
