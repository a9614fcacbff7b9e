/*
 * Parses an extended distinguished name string into a plain DN, an object GUID and a SID, and
 * normalises the GUID to braced hyphenated text and the SID to hyphenated "S-" text, converting
 * hex byte strings when needed. The constructor splits the input on semicolons and passes each
 * part to setObjectGUID or setSid, which call the static GUIDToString, prefixZeros and SIDToString
 * helpers. Equality and hashing look only at the DN, ignoring case. Static helpers build the LDAP
 * request control for this format and test whether an attribute value parses into a DN with a GUID
 * or SID. Each traced method reports entry, exit and thrown exceptions to a ConnectorTracingAspect
 * instance created in the static initializer.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.Control;
import javax.xml.bind.DatatypeConverter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class ExtendedDN implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Used as the split limit, so a value yields at most three parts; any semicolons after the
	 * second one stay inside the third part.
	 */
	private static final int MAX_ATTRIBUTES_IN_EXTENDED_DN = 3;

	private static final String SID_PREFIX_LOWERCASE_WITH_ANGLE = "<sid=";
	private static final String GUID_PREFIX_LOWERCASE_WITH_ANGLE = "<guid=";
	private static final String SID_PREFIX_LOWERCASE = "sid=";
	private static final String GUID_PREFIX_LOWERCASE = "guid=";
	private static final String EQUAL = "=";
	private static final String SEMICOLON = ";";
	private static final String ANGLE_BRACKET_REPLACE_REGEX = "(^<|>$)";
	private static final String CURLY_BRACE_GUID_REGEX="\\{(.*?)\\}";

	private static final String EMPTY = "";
	private static final String HYPHEN = "-";
	private static final String OPENING_CURLY_BRACE = "{";
	private static final String CLOSING_CURLY_BRACE = "}";

	/**
	 * Public and mutable; the constructor starts all three fields at the empty string, so a part
	 * missing from the input reads as empty rather than null.
	 */
	public String dn;
	public String objectGUID;
	public String sid;

	private static byte[] ASN_ENCODED_VALUE_1;

	private static final String CONTROL_EXTENDED_DN = "1.2.840.113556.1.4.529";

	public ExtendedDN(final String extednedDN) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_1, this, this, extednedDN);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(_tjp);
			dn = EMPTY;
			objectGUID = EMPTY;
			sid = EMPTY;

			// A null or empty input leaves dn, objectGUID and sid all empty.
			if (Util.isNotNullOrEmpty(extednedDN)) {
				// For example "<GUID=...>;<SID=...>;CN=x,DC=y" gives three parts, and the DN part
				// still holds its commas and equals signs.
				final String[] arrExtendedDN = extednedDN.split(SEMICOLON, MAX_ATTRIBUTES_IN_EXTENDED_DN);
				for (final String field : arrExtendedDN) {
					// The prefix test trims and lowercases, so " <GUID=" also matches, but the
					// untrimmed part is what the setter receives.
					if (field.trim().toLowerCase().startsWith(GUID_PREFIX_LOWERCASE_WITH_ANGLE)) {
						setObjectGUID(field);
					} else if (field.trim().toLowerCase().startsWith(SID_PREFIX_LOWERCASE_WITH_ANGLE)) {
						setSid(field);
					} else {
						// Any part that is neither GUID nor SID is appended with no separator, so
						// "CN=a;CN=b" ends up as "CN=aCN=b".
						dn = new StringBuilder(String.valueOf(dn)).append(field).toString();
					}
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(_tjp);
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	public String getDn() {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_2, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			final String ajc$retval = dn;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, ajc$retval);
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	public void setDn(final String dn) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_3, this, this, dn);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			this.dn = dn;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, null);
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	public String getObjectGUID() {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_4, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			final String ajc$retval = objectGUID;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, ajc$retval);
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	/**
	 * Accepts "<GUID=...>", "GUID=...", a hyphenated GUID with or without braces, or 32 hex digits
	 * of raw bytes.
	 */
	public void setObjectGUID(String objectGUID) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_5, this, this, objectGUID);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			// A null or empty argument leaves the current value untouched.
			if (Util.isNotNullOrEmpty(objectGUID)) {
				// The anchored regex removes at most one leading "<" and one trailing ">", not
				// brackets inside the value.
				objectGUID = objectGUID.replaceAll(ANGLE_BRACKET_REPLACE_REGEX, "");
				if (objectGUID.toLowerCase().contains(GUID_PREFIX_LOWERCASE)) {
					// Keeps only the text between the first "=" and any next "=", trimmed.
					objectGUID = objectGUID.split(EQUAL)[1].trim();
				}
				// The hyphenated form is checked first; a value that fails it is treated as hex
				// bytes.
				if (isObjectGUID(objectGUID)) {
					// Whole-string brace test: "{0a1b...}" is kept as is, while "0a1b2c3d-..."
					// becomes "{0a1b2c3d-...}".
					if (objectGUID.matches(CURLY_BRACE_GUID_REGEX)) {
						this.objectGUID = objectGUID;
					} else {
						this.objectGUID =
								new StringBuilder(OPENING_CURLY_BRACE).append(objectGUID).append(CLOSING_CURLY_BRACE)
										.toString();
					}
				} else {
					// parseHexBinary throws IllegalArgumentException on odd length or non-hex
					// characters; "00112233445566778899aabbccddeeff" becomes
					// "{33221100-5544-7766-8899-aabbccddeeff}".
					this.objectGUID = GUIDToString(DatatypeConverter.parseHexBinary(objectGUID));
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, null);
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	public String getSid() {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_6, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			final String ajc$retval = sid;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, ajc$retval);
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	/**
	 * Accepts "<SID=...>", "SID=...", a textual SID such as "S-1-5-32-544", or hex bytes.
	 */
	public void setSid(String sid) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_7, this, this, sid);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			// Null is checked before replaceAll; a null then fails the emptiness test below, so
			// the field keeps its old value.
			sid = sid == null ? null : sid.replaceAll(ANGLE_BRACKET_REPLACE_REGEX, "");
			if (Util.isNotNullOrEmpty(sid)) {
				if (sid.toLowerCase().contains(SID_PREFIX_LOWERCASE)) {
					sid = sid.split(EQUAL)[1].trim();
				}
				// A hyphen marks the textual form, which is stored as is; anything else must be
				// hex bytes for SIDToString.
				if (sid.contains(HYPHEN)) {
					this.sid = sid;
				} else {
					this.sid = SIDToString(DatatypeConverter.parseHexBinary(sid));
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, null);
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	@Override
	public int hashCode() {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_8, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			final int prime = 31;
			int result = 1;
			int dnHash = 0;
			if (dn != null) {
				for (int i = 0; i < dn.length(); i++) {
					// Folding each character to upper then lower case mirrors the case-insensitive
					// equals, so "CN=A" and "cn=a" hash alike; "a" and "A" both add 97.
					dnHash = prime * dnHash + Character.toLowerCase(Character.toUpperCase(dn.charAt(i)));
				}
			}
			// A null dn gives dnHash 0 and a result of 31; "a" gives 31 + 97 = 128.
			result = prime * result + dnHash;
			final int ajc$retval = result;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, Conversions.intObject(ajc$retval));
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	@Override
	public boolean equals(final Object obj) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_9, this, this, obj);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			boolean ajc$retval;
			// The instanceof test alone already rejects null.
			if (obj == null || !(obj instanceof ExtendedDN)) {
				ajc$retval = false;
			} else {
				final ExtendedDN extDN = (ExtendedDN) obj;
				// Only the DN is compared; two objects with the same DN but different GUIDs or
				// SIDs are equal, matching hashCode.
				ajc$retval = Util.nullSafeCaseInsensitiveEq(dn, extDN.getDn());
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, Conversions.booleanObject(ajc$retval));
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	private boolean isObjectGUID(final String value) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_10, this, this, value);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			boolean ajc$retval;
			if (value == null) {
				ajc$retval = false;
			} else {
				// Compiled on every call; it matches the 8-4-4-4-12 hex groups of a textual GUID.
				final Pattern pattern =
						Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
				final Matcher matcher = pattern.matcher(value);

				// find() rather than matches(), so the groups may sit anywhere in the value, for
				// example inside braces or with trailing text.
				ajc$retval = matcher.find();
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, Conversions.booleanObject(ajc$retval));
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	@Override
	public String toString() {
		// Returns the field directly without tracing, so it is null after setDn(null).
		return dn;
	}

	/**
	 * The first three groups reverse their byte order (bytes 3 to 0, 5 to 4, 7 to 6) while the
	 * last two keep it; the array needs at least 16 bytes or indexing throws, and extra bytes are
	 * ignored.
	 */
	private static String GUIDToString(final byte[] objectGUID) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_11, null, null, objectGUID);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			final StringBuilder displayStr = new StringBuilder();

			displayStr.append(OPENING_CURLY_BRACE);
			displayStr.append(prefixZeros(objectGUID[3] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[2] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[1] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[0] & 0xFF));
			displayStr.append(HYPHEN);
			displayStr.append(prefixZeros(objectGUID[5] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[4] & 0xFF));
			displayStr.append(HYPHEN);
			displayStr.append(prefixZeros(objectGUID[7] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[6] & 0xFF));
			displayStr.append(HYPHEN);
			displayStr.append(prefixZeros(objectGUID[8] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[9] & 0xFF));
			displayStr.append(HYPHEN);
			displayStr.append(prefixZeros(objectGUID[10] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[11] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[12] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[13] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[14] & 0xFF));
			displayStr.append(prefixZeros(objectGUID[15] & 0xFF));
			displayStr.append(CLOSING_CURLY_BRACE);

			final String ajc$retval = displayStr.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, ajc$retval);
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	/**
	 * Callers pass byte & 0xFF, so the value is 0 to 255 and the result is always two lowercase
	 * hex digits: 10 gives "0a", 171 gives "ab".
	 */
	private static String prefixZeros(final int value) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_12, null, null, Conversions.intObject(value));
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			String ajc$retval;
			if (value <= 0xF) {
				final StringBuilder sb = new StringBuilder("0");
				sb.append(Integer.toHexString(value));
				ajc$retval = sb.toString();
			} else {
				ajc$retval = Integer.toHexString(value);
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, ajc$retval);
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	private static String SIDToString(final byte[] SID) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_13, null, null, SID);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);
			// Add "S" prefix to the SID
			String strSID = "S";

			// bytes[0] : revision
			final long version = SID[0];
			// Byte 0 is widened as a signed value; a revision byte of 1 gives "S-1".
			strSID = new StringBuilder(String.valueOf(strSID)).append(HYPHEN).append(Long.toString(version)).toString();

			// identifier authority, built from bytes 4 to 7
			long authority = SID[4];
			for (int i = 0; i < 4; i++) {
				authority <<= 8;
				authority += SID[4 + i] & 0xFF;
			}
			strSID = new StringBuilder(String.valueOf(strSID)).append(HYPHEN).append(Long.toString(authority)).toString();

			// sub-authorities, each a little-endian 32-bit value
			final long count = (SID[2] << 8) + (SID[1] & 0xFF);
			// Each loop turn reads one 4-byte sub-authority, so the array must hold 12 + 4 *
			// (count - 1) bytes or indexing throws.
			for (int j = 0; j < count; j++) {
				// Sub-authority j is built from byte 11 + 4j down to byte 8 + 4j, so bytes 0x20
				// 0x02 0x00 0x00 give 0x220 = 544 and 0x15 0x00 0x00 0x00 gives 21.
				long rid = SID[11 + (j * 4)] & 0xFF;
				for (int k = 1; k < 4; k++) {
					rid <<= 8;
					// Masking with 0xFF and accumulating in a long keeps values up to 4294967295
					// non-negative.
					rid += SID[11 - k + j * 4] & 0xFF;
				}
				strSID = new StringBuilder(String.valueOf(strSID)).append(HYPHEN).append(Long.toString(rid)).toString();
			}
			final String ajc$retval = strSID;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, ajc$retval);
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	/**
	 * Builds a new anonymous Control on each call, which callers add to an LDAP request so
	 * returned DNs come in the extended form parsed by this class.
	 */
	public static Control getExtendedDNControl() {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_14, null, null);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);

			final Control extendedDn = new Control() {

				private static final long serialVersionUID = 1L;

				@Override
				public boolean isCritical() {
					// Under LDAP rules a server that does not support a critical control must fail
					// the operation instead of ignoring the control.
					return true;
				}

				@Override
				public String getID() {
					return CONTROL_EXTENDED_DN;
				}

				@Override
				public byte[] getEncodedValue() {
					// Every control returned here hands out the same static array.
					return ASN_ENCODED_VALUE_1;
				}

			};
			final Control ajc$retval = extendedDn;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, ajc$retval);
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	public static boolean isTypeExtendedDN(final Object attribute) {
		JoinPoint _tjp = Factory.makeJP(ajc$tjp_15, null, null, attribute);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(_tjp);

			boolean isTypeDN = false;
			// Only a String or a List is considered; any other type, or null, gives false.
			if (!(attribute == null || !(attribute instanceof String || attribute instanceof List))) {
				// Only the first element is parsed, after Util.otos turns it into a string.
				if (!Util.isEmpty(Util.otol(attribute))) {
					final List attrList = Util.otol(attribute);
					// Parsing runs the normal setters, so a malformed hex GUID or SID in that
					// element throws instead of returning false.
					final ExtendedDN eDN = new ExtendedDN(Util.otos(attrList.get(0)));
					// True needs a non-empty DN plus at least one of GUID or SID, so a plain DN
					// without bracketed parts gives false.
					isTypeDN = (Util.isNotNullOrEmpty(eDN.getObjectGUID()) || Util.isNotNullOrEmpty(eDN.getSid())) && Util
							.isNotNullOrEmpty(eDN.getDn());
				}
			}
			final boolean ajc$retval = isTypeDN;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(_tjp, Conversions.booleanObject(ajc$retval));
			return  ajc$retval;
		} catch (final Throwable ajc$ex) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(_tjp, ajc$ex);
			throw  ajc$ex;
		}
	}

	/**
	 * One static part per traced member, filled by ajc$preClinit and passed to Factory.makeJP when
	 * the member runs.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;

	private static JoinPoint.StaticPart ajc$tjp_1;

	private static JoinPoint.StaticPart ajc$tjp_2;

	private static JoinPoint.StaticPart ajc$tjp_3;

	private static JoinPoint.StaticPart ajc$tjp_4;

	private static JoinPoint.StaticPart ajc$tjp_5;

	private static JoinPoint.StaticPart ajc$tjp_6;

	private static JoinPoint.StaticPart ajc$tjp_7;

	private static JoinPoint.StaticPart ajc$tjp_8;

	private static JoinPoint.StaticPart ajc$tjp_9;

	private static JoinPoint.StaticPart ajc$tjp_10;

	private static JoinPoint.StaticPart ajc$tjp_11;

	private static JoinPoint.StaticPart ajc$tjp_12;

	private static JoinPoint.StaticPart ajc$tjp_13;

	private static JoinPoint.StaticPart ajc$tjp_14;

	private static JoinPoint.StaticPart ajc$tjp_15;

	/**
	 * A single aspect instance for the class, shared by every object and returned by
	 * localAspectOf.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

	static {
		// Must run first, because initLogger and every makeJP call read the static parts it fills.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("branobex.connector.activedirectory.ExtendedDN");
		try {
			// BER encoding of the control value
			ASN_ENCODED_VALUE_1 = new byte[] { 48, 3, 2, 1, 1 };
		} catch (final Throwable ajc$ex) {
			// ExceptionInInitializerError is rethrown as is; any other failure still calls
			// initLogger before it is rethrown.
			if (ajc$ex instanceof ExceptionInInitializerError) {
				throw (ExceptionInInitializerError) ajc$ex;
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
			throw  ajc$ex;
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}

	/**
	 * Every traced member fetches the aspect through this method rather than reading the field
	 * directly.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	/**
	 * Records for each traced member the join point kind and its signature, so that trace output
	 * can name the member and its parameters.
	 */
	private static void ajc$preClinit() {
		Factory ajc$factory = new Factory("ExtendedDN.java", ExtendedDN.class);
		ajc$tjp_0 = ajc$factory.makeSJP("staticinitialization", ajc$factory
				.makeInitializerSig("8", "branobex.connector.activedirectory.ExtendedDN"), 59);
		ajc$tjp_1 = ajc$factory.makeSJP("constructor-execution", ajc$factory
				.makeConstructorSig("1", "branobex.connector.activedirectory.ExtendedDN", "java.lang.String",
						"extednedDN", ""), 67);
		ajc$tjp_10 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("2",
				"isObjectGUID", "branobex.connector.activedirectory.ExtendedDN", "java.lang.String", "value", "",
				"boolean"), 187);
		ajc$tjp_11 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("a",
				"GUIDToString", "branobex.connector.activedirectory.ExtendedDN", "[B", "objectGUID", "",
				"java.lang.String"), 202);
		ajc$tjp_12 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("a", "prefixZeros",
				"branobex.connector.activedirectory.ExtendedDN", "int", "value", "",
				"java.lang.String"), 230);
		ajc$tjp_13 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("a",
				"SIDToString", "branobex.connector.activedirectory.ExtendedDN", "[B", "SID", "",
				"java.lang.String"), 240);
		ajc$tjp_14 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("9", "getExtendedDNControl",
				"branobex.connector.activedirectory.ExtendedDN", "", "", "",
				"javax.naming.ldap.Control"), 275);
		ajc$tjp_15 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("9", "isTypeExtendedDN",
				"branobex.connector.activedirectory.ExtendedDN", "java.lang.Object", "attribute", "",
				"boolean"), 312);
		ajc$tjp_2 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("1",
				"getDn", "branobex.connector.activedirectory.ExtendedDN", "", "", "",
				"java.lang.String"), 87);
		ajc$tjp_3 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("1",
				"setDn", "branobex.connector.activedirectory.ExtendedDN", "java.lang.String", "dn", "",
				"void"), 96);
		ajc$tjp_4 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("1",
				"getObjectGUID", "branobex.connector.activedirectory.ExtendedDN", "", "",
				"", "java.lang.String"), 106);
		ajc$tjp_5 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("1",
				"setObjectGUID", "branobex.connector.activedirectory.ExtendedDN", "java.lang.String", "objectGUID",
				"", "void"), 115);
		ajc$tjp_6 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("1",
				"getSid", "branobex.connector.activedirectory.ExtendedDN", "", "", "",
				"java.lang.String"), 139);
		ajc$tjp_7 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("1",
				"setSid", "branobex.connector.activedirectory.ExtendedDN", "java.lang.String", "sid", "",
				"void"), 148);
		ajc$tjp_8 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("1",
				"hashCode", "branobex.connector.activedirectory.ExtendedDN", "", "", "",
				"int"), 166);
		ajc$tjp_9 = ajc$factory.makeSJP("method-execution", ajc$factory.makeMethodSig("1",
				"equals", "branobex.connector.activedirectory.ExtendedDN", "java.lang.Object", "obj", "",
				"boolean"), 177);
	}

}
