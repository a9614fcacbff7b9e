/*
 * Turns a key file into per-SIID key records and uses them to encrypt and decrypt messages.
 * ENC_init_keys fills an ENC_KEYS_rec_typ. ENC_init_key then derives from it an
 * ENC_SYNC_DTLS_rec_typ: three DES keys plus a DesCore schedule. ENC_encr and ENC_decr consume
 * that record, so keys must be loaded and a key initialised first. Failures are reported by
 * filling err and returning ESA_ERR.
 */
package branobex.connector.sm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import connector.common.logging.Untraced;

/**
 * The encryption functions SMEncrypt calls: reading the DES key file, picking the key of an SIID,
 * and encrypting/decrypting a message with it. ENC_DES is DesCore's stream encryption with a
 * 4-byte authenticator after the data; ENC_TDES is triple DES (CBC, zero IV) over
 * [8-byte length][data][8-byte checksum] padded with zeros to the buffer's length.
 * The key file holds the number of keys (ENC_NUM_KEYS_STR_LEN digits) then the keys, each
 * ENC_HEX_DES_KEY_LEN hex digits; white space between them is ignored.
 * Each function returns ESA_OK, or ESA_ERR with err filled.
 */
@Untraced
public class Encryption
{
    public long ENC_init_keys(String fileName, ENC_KEYS_rec_typ keyList, ENC_ERR_rec_typ err)
    {
        String text;
        try {
            // ISO-8859-1 maps each byte to one char. Stripping all white space lets the count and
            // keys be split across lines. A read failure returns before keyList is touched.
            text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1).replaceAll("\\s", "");
        } catch (IOException e) {
            err.set(EncConstants.ENC_ERR_CODE_typ.ENC_IO_READ_ERR, "Cannot read key file " + fileName + ": " + e.getMessage());
            return EncConstants.ESA_ERR;
        }
        try {
            // Any RuntimeException in this block, such as a non-digit count, short text or a bad
            // hex pair, is reported as ENC_FILE_CORRUPT.
            int n = Integer.parseInt(text.substring(0, EncConstants.ENC_NUM_KEYS_STR_LEN));
            // The text must be exactly the count digits plus n keys. A single extra or missing hex
            // digit rejects the whole file.
            if (n < EncConstants.ENC_DES_MIN_KEYS || n > EncConstants.ENC_DES_MAX_KEYS
                    || text.length() != EncConstants.ENC_NUM_KEYS_STR_LEN + n * EncConstants.ENC_HEX_DES_KEY_LEN) {
                throw new IllegalArgumentException("wrong number of keys");
            }
            byte[][] keys = new byte[n][EncConstants.ENC_DES_KEY_LEN];
            int pos = EncConstants.ENC_NUM_KEYS_STR_LEN;
            for (int k = 0; k < n; k++) {
                for (int b = 0; b < EncConstants.ENC_DES_KEY_LEN; b++, pos += 2) {
                    // Each byte is read from two hex digits and pos advances by 2. The cast keeps
                    // the low 8 bits, so "ff" is stored as -1.
                    keys[k][b] = (byte) Integer.parseInt(text.substring(pos, pos + 2), 16);
                }
            }
            // keyList is assigned only after every key has parsed, so a corrupt file leaves it
            // unchanged.
            keyList.num_keys = n;
            keyList.keys = keys;
        } catch (RuntimeException e) {
            err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FILE_CORRUPT, "Key file " + fileName + " is corrupt: " + e.getMessage());
            return EncConstants.ESA_ERR;
        }
        return EncConstants.ESA_OK;
    }

    // The key of an SIID is the key whose index is the sum of the SIID's bytes modulo the number of keys.
    public long ENC_init_key(byte[] siid, int len, boolean internal, ENC_KEYS_rec_typ keyList, ENC_SYNC_DTLS_rec_typ key, ENC_ERR_rec_typ err)
    {
        if (keyList == null || keyList.num_keys == 0) {
            err.set(EncConstants.ENC_ERR_CODE_typ.ENC_DECR_INVL_KEY, "No keys loaded");
            return EncConstants.ESA_ERR;
        }
        int sum = 0;
        // The & 0xff makes each byte count as 0..255, and only the first len bytes are summed.
        // Example: bytes {1,2,3} with 4 keys give sum 6 and index 2, so kid is stored as 3.
        for (int i = 0; i < len; i++) {
            sum += siid[i] & 0xff;
        }
        int kid = sum % keyList.num_keys;
        key.kid = kid + 1;
        key.name = new String(siid, 0, len, StandardCharsets.ISO_8859_1).toCharArray();
        key.internal_key = internal;
        key.is_des = true;
        key.active = true;
        key.next_msg = EncConstants.ENC_MSG_TYPE_typ.ENC_MSG_SYNCED;
        // key_data takes three consecutive keys starting at the chosen index, wrapping around.
        // Index 2 of 4 keys uses keys 2, 3 and 0. key_data must hold at least three keys' bytes.
        for (int j = 0; j < 3; j++) {
            System.arraycopy(keyList.keys[(kid + j) % keyList.num_keys], 0, key.key_data, j * EncConstants.ENC_DES_KEY_LEN, EncConstants.ENC_DES_KEY_LEN);
        }
        // The first key's eight bytes go to DesCore.ksf as unsigned ints to fill des_tbl. That is
        // the table the ENC_DES branches pass to strenc and strdec.
        int[][] k = new int[1][8];
        for (int i = 0; i < 8; i++) {
            k[0][i] = key.key_data[i] & 0xff;
        }
        new DesCore().ksf(k, 0, key.des_tbl, 1);
        return EncConstants.ESA_OK;
    }

    public long ENC_encr(ENC_SYNC_DTLS_rec_typ key, byte[] in, int len, EncConstants.ENC_ENCR_ALGRTM encType, byte[] out, int outLen, ENC_ERR_rec_typ err)
    {
        if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_DES) {
            // The output must hold the data plus the 4-byte authenticator.
            if (outLen < len + 4) {
                err.set(EncConstants.ENC_ERR_CODE_typ.ENC_OUTBUF_SMALL, "Output buffer is too small");
                return EncConstants.ESA_ERR;
            }
            new DesCore().strenc(in, out, len, new STRCHN(), key.des_tbl, 1);
            return EncConstants.ESA_OK;
        }
        if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
            // NoPadding DESede needs whole 8-byte blocks, and the buffer must fit 8 length bytes,
            // the data and 8 checksum bytes. For len 10, an outLen of 26 fails the alignment
            // check. An outLen of 32 works and leaves 6 zero bytes after the checksum.
            if (outLen < len + 16 || outLen % 8 != 0) {
                err.set(EncConstants.ENC_ERR_CODE_typ.ENC_OUTBUF_SMALL, "Output buffer is too small");
                return EncConstants.ESA_ERR;
            }
            // plain is outLen long, so the ciphertext is exactly outLen bytes. Any bytes after the
            // checksum stay zero.
            byte[] plain = new byte[outLen];
            putLong(plain, 0, len);
            System.arraycopy(in, 0, plain, 8, len);
            putLong(plain, 8 + len, checksum(in, len));
            try {
                byte[] enc = tdes(Cipher.ENCRYPT_MODE, key).doFinal(plain);
                System.arraycopy(enc, 0, out, 0, outLen);
            } catch (Exception e) {
                err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL, e.toString());
                return EncConstants.ESA_ERR;
            }
            return EncConstants.ESA_OK;
        }
        err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL, "Unsupported algorithm " + encType);
        return EncConstants.ESA_ERR;
    }

    public long ENC_decr(ENC_SYNC_DTLS_rec_typ key, byte[] in, int len, EncConstants.ENC_ENCR_ALGRTM encType, MsgObject out, int outLen, ENC_ERR_rec_typ err)
    {
        if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_DES) {
            // A buffer shorter than 4 bytes cannot hold the authenticator.
            if (len < 4) {
                err.set(EncConstants.ENC_ERR_CODE_typ.ENC_DECR_ORIGLEN, "Buffer too short");
                return EncConstants.ESA_ERR;
            }
            byte[] clear = new byte[len - 4];
            // strdec is given only len - 4 as the data length. Any nonzero result is reported as
            // an authentication failure.
            if (new DesCore().strdec(in, clear, len - 4, new STRCHN(), key.des_tbl, 1) != 0) {
                err.set(EncConstants.ENC_ERR_CODE_typ.ENC_DECR_AUTH_FAIL, "Decrypt authentication failed");
                return EncConstants.ESA_ERR;
            }
            out.data = clear;
            return EncConstants.ESA_OK;
        }
        if (encType == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
            try {
                // The input must be whole 8-byte blocks and at least as long as the length field
                // plus the checksum.
                if (len < 16 || len % 8 != 0) {
                    throw new IllegalArgumentException("Length of buffer invalid");
                }
                byte[] plain = tdes(Cipher.DECRYPT_MODE, key).doFinal(in, 0, len);
                long orig = getLong(plain, 0);
                // The stored length must lie between 0 and the outLen the caller allows.
                if (orig < 0 || orig > outLen) {
                    err.set(EncConstants.ENC_ERR_CODE_typ.ENC_DECR_ORIGLEN, "Length of decrypted buffer invalid");
                    return EncConstants.ESA_ERR;
                }
                byte[] clear = new byte[(int) orig];
                System.arraycopy(plain, 8, clear, 0, clear.length);
                // The CRC32 of the recovered data must equal the value stored right after it.
                if (getLong(plain, 8 + clear.length) != checksum(clear, clear.length)) {
                    err.set(EncConstants.ENC_ERR_CODE_typ.ENC_DECR_AUTH_FAIL, "Decrypt authentication failed");
                    return EncConstants.ESA_ERR;
                }
                out.data = clear;
                return EncConstants.ESA_OK;
            } catch (Exception e) {
                // Cipher failures and any exception raised while copying or reading the decrypted
                // buffer are reported here as ENC_FUNC_FAIL.
                err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL, e.toString());
                return EncConstants.ESA_ERR;
            }
        }
        err.set(EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL, "Unsupported algorithm " + encType);
        return EncConstants.ESA_ERR;
    }

    private static Cipher tdes(int mode, ENC_SYNC_DTLS_rec_typ key) throws Exception
    {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        // Both modes build the key from the same first three key lengths of key_data and the same
        // IV, so decryption reverses encryption.
        c.init(mode, new SecretKeySpec(key.key_data, 0, 3 * EncConstants.ENC_DES_KEY_LEN, "DESede"), new IvParameterSpec(new byte[8]));
        return c;
    }

    private static long checksum(byte[] data, int len)
    {
        // A CRC32 value is 32-bit unsigned, so it fits a long with its top four bytes zero.
        CRC32 crc = new CRC32();
        crc.update(data, 0, len);
        return crc.getValue();
    }

    private static void putLong(byte[] b, int off, long v)
    {
        // The value is written big-endian, with the last byte getting the lowest 8 bits. For
        // example, 10 is written as seven zero bytes followed by 0x0A.
        for (int i = 7; i >= 0; i--, v >>>= 8) {
            b[off + i] = (byte) v;
        }
    }

    private static long getLong(byte[] b, int off)
    {
        long v = 0;
        // This reverses putLong by reading the same eight bytes big-endian back into a long.
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }
}
