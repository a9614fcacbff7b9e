/*
 * Implements an 8-byte block cipher and uses it in two ways: a byte-stream cipher with an optional
 * 4-byte check value, and a keyed chaining fold that condenses an int buffer into 16 values. The
 * constructor fills the lookup tables. ks turns an 8-entry key row into a 32-word schedule, and
 * des uses that schedule to transform one 8-entry block. strenc and strdec keep their position and
 * feedback blocks in a STRCHN, and strfpcon keeps its partial blocks in a STRFP, so input can be
 * split across calls. The tables are written only in the constructor, so all per-message state
 * lives in the chain objects passed in.
 */
package branobex.connector.sm;

import connector.common.logging.Untraced;

@Untraced
public class DesCore
{
    /**
     * Read in pairs by ks: an index into the key row, then a single-bit mask. The first 28 pairs
     * fill one 28-bit register and the last 28 pairs fill the other.
     */
    int pc1[];
    /**
     * Per-round left-rotation counts for both 28-bit registers. The sixteen values add up to 28,
     * so after the last round each register is back at its starting value.
     */
    int ARshifts[];
    /**
     * Read in pairs by ks: a mask tested against the first register, then the bit set in k1 when
     * that test succeeds. The 24 pairs give up to 24 bits of k1.
     */
    long pc21[];
    /**
     * Same pair layout as pc21, but tested against the second register and setting bits of k2.
     */
    long pc22[];
    /**
     * Indexed by a whole input byte in des. Every entry has bits only at positions 0, 8, 16 and
     * 24, so after eight shift-and-OR steps each byte of l holds one bit from each of the eight
     * input bytes.
     */
    long ipldisp[];
    /**
     * Same entry layout as ipldisp with its own mapping, used to build r.
     */
    long iprdisp[];
    /**
     * s1 to s8 are 64-entry tables indexed by a 6-bit value cut from one byte of the round input.
     * Each entry is XORed into the half being updated.
     */
    long s1[];
    long s2[];
    long s3[];
    long s4[];
    long s5[];
    long s6[];
    long s7[];
    long s8[];
    /**
     * Used only on output in des. It is indexed by a byte of the round result and has the same
     * one-bit-per-byte entry layout; together with ipirdisp it rebuilds the two output words.
     */
    long ipildisp[];
    long ipirdisp[];

    public DesCore()
    {
        // Allocated at full size, so entries not assigned below, such as index 14, keep the
        // default 0.
        pc1 = new int[112];
        pc1[0] = 7;
        pc1[1] = 128;
        pc1[2] = 6;
        pc1[3] = 128;
        pc1[4] = 5;
        pc1[5] = 128;
        pc1[6] = 4;
        pc1[7] = 128;
        pc1[8] = 3;
        pc1[9] = 128;
        pc1[10] = 2;
        pc1[11] = 128;
        pc1[12] = 1;
        pc1[13] = 128;
        pc1[15] = 128;
        pc1[16] = 7;
        pc1[17] = 64;
        pc1[18] = 6;
        pc1[19] = 64;
        pc1[20] = 5;
        pc1[21] = 64;
        pc1[22] = 4;
        pc1[23] = 64;
        pc1[24] = 3;
        pc1[25] = 64;
        pc1[26] = 2;
        pc1[27] = 64;
        pc1[28] = 1;
        pc1[29] = 64;
        pc1[31] = 64;
        pc1[32] = 7;
        pc1[33] = 32;
        pc1[34] = 6;
        pc1[35] = 32;
        pc1[36] = 5;
        pc1[37] = 32;
        pc1[38] = 4;
        pc1[39] = 32;
        pc1[40] = 3;
        pc1[41] = 32;
        pc1[42] = 2;
        pc1[43] = 32;
        pc1[44] = 1;
        pc1[45] = 32;
        pc1[47] = 32;
        pc1[48] = 7;
        pc1[49] = 16;
        pc1[50] = 6;
        pc1[51] = 16;
        pc1[52] = 5;
        pc1[53] = 16;
        pc1[54] = 4;
        pc1[55] = 16;
        pc1[56] = 7;
        pc1[57] = 2;
        pc1[58] = 6;
        pc1[59] = 2;
        pc1[60] = 5;
        pc1[61] = 2;
        pc1[62] = 4;
        pc1[63] = 2;
        pc1[64] = 3;
        pc1[65] = 2;
        pc1[66] = 2;
        pc1[67] = 2;
        pc1[68] = 1;
        pc1[69] = 2;
        pc1[71] = 2;
        pc1[72] = 7;
        pc1[73] = 4;
        pc1[74] = 6;
        pc1[75] = 4;
        pc1[76] = 5;
        pc1[77] = 4;
        pc1[78] = 4;
        pc1[79] = 4;
        pc1[80] = 3;
        pc1[81] = 4;
        pc1[82] = 2;
        pc1[83] = 4;
        pc1[84] = 1;
        pc1[85] = 4;
        pc1[87] = 4;
        pc1[88] = 7;
        pc1[89] = 8;
        pc1[90] = 6;
        pc1[91] = 8;
        pc1[92] = 5;
        pc1[93] = 8;
        pc1[94] = 4;
        pc1[95] = 8;
        pc1[96] = 3;
        pc1[97] = 8;
        pc1[98] = 2;
        pc1[99] = 8;
        pc1[100] = 1;
        pc1[101] = 8;
        pc1[103] = 8;
        pc1[104] = 3;
        pc1[105] = 16;
        pc1[106] = 2;
        pc1[107] = 16;
        pc1[108] = 1;
        pc1[109] = 16;
        pc1[111] = 16;
        ARshifts = (new int[] {
            1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 
            2, 2, 2, 2, 2, 1
        });
        pc21 = (new long[] {
            16384L, 2147483648L, 2048L, 1073741824L, 131072L, 536870912L, 16L, 268435456L, 134217728L, 134217728L, 
            8388608L, 67108864L, 33554432L, 8388608L, 1L, 4194304L, 8192L, 2097152L, 4194304L, 1048576L, 
            128L, 524288L, 262144L, 262144L, 32L, 32768L, 512L, 16384L, 65536L, 8192L, 
            16777216L, 4096L, 4L, 2048L, 1048576L, 1024L, 4096L, 128L, 2097152L, 64L, 
            2L, 32L, 256L, 16L, 32768L, 8L, 67108864L, 4L
        });
        pc22 = (new long[] {
            32768L, 2147483648L, 16L, 1073741824L, 33554432L, 536870912L, 524288L, 268435456L, 512L, 134217728L, 
            2L, 67108864L, 67108864L, 8388608L, 65536L, 4194304L, 32L, 2097152L, 2048L, 1048576L, 
            8388608L, 524288L, 256L, 262144L, 4096L, 32768L, 128L, 16384L, 131072L, 8192L, 
            1L, 4096L, 4194304L, 2048L, 8L, 1024L, 1024L, 128L, 16384L, 64L, 
            64L, 32L, 1048576L, 16L, 134217728L, 8L, 16777216L, 4L
        });
        ipldisp = (new long[] {
            0L, 1L, 0L, 1L, 256L, 257L, 256L, 257L, 0L, 1L, 0L, 1L, 256L, 257L, 256L, 257L, 
            65536L, 65537L, 65536L, 65537L, 65792L, 65793L, 65792L, 65793L, 65536L, 65537L, 65536L, 65537L, 65792L, 65793L, 65792L, 65793L, 
            0L, 1L, 0L, 1L, 256L, 257L, 256L, 257L, 0L, 1L, 0L, 1L, 256L, 257L, 256L, 257L, 
            65536L, 65537L, 65536L, 65537L, 65792L, 65793L, 65792L, 65793L, 65536L, 65537L, 65536L, 65537L, 65792L, 65793L, 65792L, 65793L, 
            16777216L, 16777217L, 16777216L, 16777217L, 16777472L, 16777473L, 16777472L, 16777473L, 16777216L, 16777217L, 16777216L, 16777217L, 16777472L, 16777473L, 16777472L, 16777473L, 
            16842752L, 16842753L, 16842752L, 16842753L, 16843008L, 16843009L, 16843008L, 16843009L, 16842752L, 16842753L, 16842752L, 16842753L, 16843008L, 16843009L, 16843008L, 16843009L, 
            16777216L, 16777217L, 16777216L, 16777217L, 16777472L, 16777473L, 16777472L, 16777473L, 16777216L, 16777217L, 16777216L, 16777217L, 16777472L, 16777473L, 16777472L, 16777473L, 
            16842752L, 16842753L, 16842752L, 16842753L, 16843008L, 16843009L, 16843008L, 16843009L, 16842752L, 16842753L, 16842752L, 16842753L, 16843008L, 16843009L, 16843008L, 16843009L, 
            0L, 1L, 0L, 1L, 256L, 257L, 256L, 257L, 0L, 1L, 0L, 1L, 256L, 257L, 256L, 257L, 
            65536L, 65537L, 65536L, 65537L, 65792L, 65793L, 65792L, 65793L, 65536L, 65537L, 65536L, 65537L, 65792L, 65793L, 65792L, 65793L, 
            0L, 1L, 0L, 1L, 256L, 257L, 256L, 257L, 0L, 1L, 0L, 1L, 256L, 257L, 256L, 257L, 
            65536L, 65537L, 65536L, 65537L, 65792L, 65793L, 65792L, 65793L, 65536L, 65537L, 65536L, 65537L, 65792L, 65793L, 65792L, 65793L, 
            16777216L, 16777217L, 16777216L, 16777217L, 16777472L, 16777473L, 16777472L, 16777473L, 16777216L, 16777217L, 16777216L, 16777217L, 16777472L, 16777473L, 16777472L, 16777473L, 
            16842752L, 16842753L, 16842752L, 16842753L, 16843008L, 16843009L, 16843008L, 16843009L, 16842752L, 16842753L, 16842752L, 16842753L, 16843008L, 16843009L, 16843008L, 16843009L, 
            16777216L, 16777217L, 16777216L, 16777217L, 16777472L, 16777473L, 16777472L, 16777473L, 16777216L, 16777217L, 16777216L, 16777217L, 16777472L, 16777473L, 16777472L, 16777473L, 
            16842752L, 16842753L, 16842752L, 16842753L, 16843008L, 16843009L, 16843008L, 16843009L, 16842752L, 16842753L, 16842752L, 16842753L, 16843008L, 16843009L, 16843008L, 16843009L
        });
        iprdisp = (new long[] {
            0L, 0L, 1L, 1L, 0L, 0L, 1L, 1L, 256L, 256L, 257L, 257L, 256L, 256L, 257L, 257L, 
            0L, 0L, 1L, 1L, 0L, 0L, 1L, 1L, 256L, 256L, 257L, 257L, 256L, 256L, 257L, 257L, 
            65536L, 65536L, 65537L, 65537L, 65536L, 65536L, 65537L, 65537L, 65792L, 65792L, 65793L, 65793L, 65792L, 65792L, 65793L, 65793L, 
            65536L, 65536L, 65537L, 65537L, 65536L, 65536L, 65537L, 65537L, 65792L, 65792L, 65793L, 65793L, 65792L, 65792L, 65793L, 65793L, 
            0L, 0L, 1L, 1L, 0L, 0L, 1L, 1L, 256L, 256L, 257L, 257L, 256L, 256L, 257L, 257L, 
            0L, 0L, 1L, 1L, 0L, 0L, 1L, 1L, 256L, 256L, 257L, 257L, 256L, 256L, 257L, 257L, 
            65536L, 65536L, 65537L, 65537L, 65536L, 65536L, 65537L, 65537L, 65792L, 65792L, 65793L, 65793L, 65792L, 65792L, 65793L, 65793L, 
            65536L, 65536L, 65537L, 65537L, 65536L, 65536L, 65537L, 65537L, 65792L, 65792L, 65793L, 65793L, 65792L, 65792L, 65793L, 65793L, 
            16777216L, 16777216L, 16777217L, 16777217L, 16777216L, 16777216L, 16777217L, 16777217L, 16777472L, 16777472L, 16777473L, 16777473L, 16777472L, 16777472L, 16777473L, 16777473L, 
            16777216L, 16777216L, 16777217L, 16777217L, 16777216L, 16777216L, 16777217L, 16777217L, 16777472L, 16777472L, 16777473L, 16777473L, 16777472L, 16777472L, 16777473L, 16777473L, 
            16842752L, 16842752L, 16842753L, 16842753L, 16842752L, 16842752L, 16842753L, 16842753L, 16843008L, 16843008L, 16843009L, 16843009L, 16843008L, 16843008L, 16843009L, 16843009L, 
            16842752L, 16842752L, 16842753L, 16842753L, 16842752L, 16842752L, 16842753L, 16842753L, 16843008L, 16843008L, 16843009L, 16843009L, 16843008L, 16843008L, 16843009L, 16843009L, 
            16777216L, 16777216L, 16777217L, 16777217L, 16777216L, 16777216L, 16777217L, 16777217L, 16777472L, 16777472L, 16777473L, 16777473L, 16777472L, 16777472L, 16777473L, 16777473L, 
            16777216L, 16777216L, 16777217L, 16777217L, 16777216L, 16777216L, 16777217L, 16777217L, 16777472L, 16777472L, 16777473L, 16777473L, 16777472L, 16777472L, 16777473L, 16777473L, 
            16842752L, 16842752L, 16842753L, 16842753L, 16842752L, 16842752L, 16842753L, 16842753L, 16843008L, 16843008L, 16843009L, 16843009L, 16843008L, 16843008L, 16843009L, 16843009L, 
            16842752L, 16842752L, 16842753L, 16842753L, 16842752L, 16842752L, 16842753L, 16842753L, 16843008L, 16843008L, 16843009L, 16843009L, 16843008L, 16843008L, 16843009L, 16843009L
        });
        s1 = (new long[] {
            4210944L, 0L, 16384L, 4210945L, 4210689L, 16641L, 1L, 16384L, 
            256L, 4210944L, 4210945L, 256L, 4194561L, 4210689L, 4194304L, 1L, 
            257L, 4194560L, 4194560L, 16640L, 16640L, 4210688L, 4210688L, 4194561L, 
            16385L, 4194305L, 4194305L, 16385L, 0L, 257L, 16641L, 4194304L, 
            16384L, 4210945L, 1L, 4210688L, 4210944L, 4194304L, 4194304L, 256L, 
            4210689L, 16384L, 16640L, 4194305L, 256L, 1L, 4194561L, 16641L, 
            4210945L, 16385L, 4210688L, 4194561L, 4194305L, 257L, 16641L, 4210944L, 
            257L, 4194560L, 4194560L, 0L, 16385L, 16640L, 0L, 4210689L
        });
        s2 = (new long[] {
            537141256L, 536879104L, 8192L, 270344L, 262144L, 8L, 537133064L, 536879112L, 
            536870920L, 537141256L, 537141248L, 536870912L, 536879104L, 262144L, 8L, 537133064L, 
            270336L, 262152L, 536879112L, 0L, 536870912L, 8192L, 270344L, 537133056L, 
            262152L, 536870920L, 0L, 270336L, 8200L, 537141248L, 537133056L, 8200L, 
            0L, 270344L, 537133064L, 262144L, 536879112L, 537133056L, 537141248L, 8192L, 
            537133056L, 536879104L, 8L, 537141256L, 270344L, 8L, 8192L, 536870912L, 
            8200L, 537141248L, 262144L, 536870920L, 262152L, 536879112L, 536870920L, 262152L, 
            270336L, 0L, 536879104L, 8200L, 536870912L, 537133064L, 537141256L, 270336L
        });
        s3 = (new long[] {
            130L, 33587328L, 0L, 33587202L, 33554560L, 0L, 32898L, 33554560L, 
            32770L, 33554434L, 33554434L, 32768L, 33587330L, 32770L, 33587200L, 130L, 
            33554432L, 2L, 33587328L, 128L, 32896L, 33587200L, 33587202L, 32898L, 
            33554562L, 32896L, 32768L, 33554562L, 2L, 33587330L, 128L, 33554432L, 
            33587328L, 33554432L, 32770L, 130L, 32768L, 33587328L, 33554560L, 0L, 
            128L, 32770L, 33587330L, 33554560L, 33554434L, 128L, 0L, 33587202L, 
            33554562L, 32768L, 33554432L, 33587330L, 2L, 32898L, 32896L, 33554434L, 
            33587200L, 33554562L, 130L, 33587200L, 32898L, 2L, 33587202L, 32896L
        });
        s4 = (new long[] {
            1075841024L, 1073743904L, 1073743904L, 32L, 2099232L, 1075839008L, 1075838976L, 1073743872L, 
            0L, 2099200L, 2099200L, 1075841056L, 1073741856L, 0L, 2097184L, 1075838976L, 
            1073741824L, 2048L, 2097152L, 1075841024L, 32L, 2097152L, 1073743872L, 2080L, 
            1075839008L, 1073741824L, 2080L, 2097184L, 2048L, 2099232L, 1075841056L, 1073741856L, 
            2097184L, 1075838976L, 2099200L, 1075841056L, 1073741856L, 0L, 0L, 2099200L, 
            2080L, 2097184L, 1075839008L, 1073741824L, 1075841024L, 1073743904L, 1073743904L, 32L, 
            1075841056L, 1073741856L, 1073741824L, 2048L, 1075838976L, 1073743872L, 2099232L, 1075839008L, 
            1073743872L, 2080L, 2097152L, 1075841024L, 32L, 2097152L, 2048L, 2099232L
        });
        s5 = (new long[] {
            64L, 8519744L, 8519680L, 276824128L, 131072L, 64L, 268435456L, 8519680L, 
            268566592L, 131072L, 8388672L, 268566592L, 276824128L, 276955136L, 131136L, 268435456L, 
            8388608L, 268566528L, 268566528L, 0L, 268435520L, 276955200L, 276955200L, 8388672L, 
            276955136L, 268435520L, 0L, 276824064L, 8519744L, 8388608L, 276824064L, 131136L, 
            131072L, 276824128L, 64L, 8388608L, 268435456L, 8519680L, 276824128L, 268566592L, 
            8388672L, 268435456L, 276955136L, 8519744L, 268566592L, 64L, 8388608L, 276955136L, 
            276955200L, 131136L, 276824064L, 276955200L, 8519680L, 0L, 268566528L, 276824064L, 
            131136L, 8388672L, 268435520L, 131072L, 0L, 268566528L, 8519744L, 268435520L
        });
        s6 = (new long[] {
            134217732L, 135266304L, 4096L, 135270404L, 135266304L, 4L, 135270404L, 1048576L, 
            134221824L, 1052676L, 1048576L, 134217732L, 1048580L, 134221824L, 134217728L, 4100L, 
            0L, 1048580L, 134221828L, 4096L, 1052672L, 134221828L, 4L, 135266308L, 
            135266308L, 0L, 1052676L, 135270400L, 4100L, 1052672L, 135270400L, 134217728L, 
            134221824L, 4L, 135266308L, 1052672L, 135270404L, 1048576L, 4100L, 134217732L, 
            1048576L, 134221824L, 134217728L, 4100L, 134217732L, 135270404L, 1052672L, 135266304L, 
            1052676L, 135270400L, 0L, 135266308L, 4L, 4096L, 135266304L, 1052676L, 
            4096L, 1048580L, 134221828L, 0L, 135270400L, 134217728L, 1048580L, 134221828L
        });
        s7 = (new long[] {
            524288L, 2164785152L, 2164261376L, 0L, 512L, 2164261376L, 2148008448L, 17302016L, 
            2164785664L, 524288L, 0L, 2164260864L, 2147483648L, 16777216L, 2164785152L, 2147484160L, 
            16777728L, 2148008448L, 2148007936L, 16777728L, 2164260864L, 17301504L, 17302016L, 2148007936L, 
            17301504L, 512L, 2147484160L, 2164785664L, 524800L, 2147483648L, 16777216L, 524800L, 
            16777216L, 524800L, 524288L, 2164261376L, 2164261376L, 2164785152L, 2164785152L, 2147483648L, 
            2148007936L, 16777216L, 16777728L, 524288L, 17302016L, 2147484160L, 2148008448L, 17302016L, 
            2147484160L, 2164260864L, 2164785664L, 17301504L, 524800L, 0L, 2147483648L, 2164785664L, 
            0L, 2148008448L, 17301504L, 512L, 2164260864L, 16777728L, 512L, 2148007936L
        });
        s8 = (new long[] {
            67109904L, 1024L, 65536L, 67175440L, 67108864L, 67109904L, 16L, 67108864L, 
            65552L, 67174400L, 67175440L, 66560L, 67175424L, 66576L, 1024L, 16L, 
            67174400L, 67108880L, 67109888L, 1040L, 66560L, 65552L, 67174416L, 67175424L, 
            1040L, 0L, 0L, 67174416L, 67108880L, 67109888L, 66576L, 65536L, 
            66576L, 65536L, 67175424L, 1024L, 16L, 67174416L, 1024L, 66576L, 
            67109888L, 16L, 67108880L, 67174400L, 67174416L, 67108864L, 65536L, 67109904L, 
            0L, 67175440L, 65552L, 67108880L, 67174400L, 67109888L, 67109904L, 0L, 
            67175440L, 66560L, 66560L, 1040L, 1040L, 65552L, 67108864L, 67175424L
        });
        ipildisp = (new long[] {
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L, 
            0L, 16777216L, 65536L, 16842752L, 256L, 16777472L, 65792L, 16843008L, 1L, 16777217L, 65537L, 16842753L, 257L, 16777473L, 65793L, 16843009L
        });
        ipirdisp = (new long[] {
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 
            16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 16777216L, 
            65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 65536L, 
            16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 16842752L, 
            256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 256L, 
            16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 16777472L, 
            65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 65792L, 
            16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 16843008L, 
            1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 
            16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 16777217L, 
            65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 65537L, 
            16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 16842753L, 
            257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 257L, 
            16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 16777473L, 
            65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 65793L, 
            16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L, 16843009L
        });
    }

    // Builds the 16-round key schedule; with ed == -1 it is filled in reverse order.
    private void ks(int key[][], int startIndex, long[] ksch, int ed)
    {
        // Write position in ksch. Rounds normally fill pairs 0,1 then 2,3 and so on up to 30,31.
        // With ed == -1 the first round lands at 30 and each later round two slots lower, so ksch
        // needs at least 32 entries either way.
        int index = 0;
        if(ed == -1)
        {
            index += 30;
        }
        int i = 0;
        int d = 0;
        int c2 = 0;
        // Gathers 28 bits, one per pc1 pair, most significant first, into c2; the next loop does
        // the same for d. Every byte index in pc1 is at most 7, so key[startIndex] needs at least
        // 8 entries.
        for(i = 0; i < 56;)
        {
            int t;
            if((key[startIndex][pc1[i]] & pc1[i + 1]) == 0)
            {
                t = 0;
            } else
            {
                t = 1;
            }
            c2 = (c2 << 1) | t;
            i += 2;
        }

        for(i = 56; i < 112;)
        {
            int t;
            if((key[startIndex][pc1[i]] & pc1[i + 1]) == 0)
            {
                t = 0;
            } else
            {
                t = 1;
            }
            d = (d << 1) | t;
            i += 2;
        }

        for(int round = 0; round < 16; round++)
        {
            // Rotates the 28-bit register left: bits pushed above bit 27 are brought back in at
            // the bottom and then masked off the top. Example with shift 1: 0x08000000 becomes
            // 0x10000000, the OR adds 0x1, and the mask leaves 0x00000001.
            c2 <<= ARshifts[round];
            c2 = (c2 | c2 >>> 28) & 0x0fffffff;
            d <<= ARshifts[round];
            d = (d | d >>> 28) & 0x0fffffff;
            long k2 = 0L;
            long k1 = 0L;
            // Selects 24 bits from each register: when a tested mask bit is set, the paired output
            // bit is set in k1 or k2.
            for(i = 0; i < 48; i += 2)
            {
                if((c2 & pc21[i]) != 0L)
                {
                    k1 |= pc21[i + 1];
                }
                if((d & pc22[i]) != 0L)
                {
                    k2 |= pc22[i + 1];
                }
            }

            // Interleaves bytes of k1 and k2 into two 32-bit words. This word holds, from high to
            // low, byte 3 of k1, byte 1 of k1, byte 3 of k2 and byte 1 of k2; the next word holds
            // bytes 2 and 0 of each. des XORs the first word with the straight half and the second
            // with the rotated half.
            ksch[index] = k1 & ~0xffffffL | (k1 << 8) & 0xff0000L | (k2 >>> 16) & 0xff00L | (k2 >>> 8) & 0xffL;
            ksch[index + 1] = (k1 << 8) & 0xff000000L | (k1 << 16) & 0xff0000L | (k2 >>> 8) & 0xff00L | k2 & 0xffL;
            // Any ed other than -1 starts at slot 0 and steps by 2*ed. With ed 0, every round
            // writes slots 0 and 1.
            index += 2 * ed;
        }

    }

    /**
     * Public entry to the key schedule. The filled ksch is the schedule argument that desf,
     * strenc, strdec and the fold functions take.
     */
    public void ksf(int key[][], int startIndex, long[] ksch, int ed)
    {
        ks(key, startIndex, ksch, ed);
    }

    /**
     * Writes the low 32 bits of value big-endian into data[StartIndex..StartIndex+3] and drops any
     * higher bits. Example: 0x11223344 gives 0x11, 0x22, 0x33, 0x44.
     */
    private void copyLongToArray(int StartIndex, long value, int data[])
    {
        long bitMask = 255L;
        long temp = value;
        for (int i = StartIndex + 3; i >= StartIndex; i--) {
            data[i] = (int)(temp & bitMask);
            temp >>>= 8;
        }
    }

    /**
     * Transforms the 8 byte values in arg into res using the 32-word schedule ksch. All of arg is
     * read in the first loop before res is written, so callers may pass the same array for both,
     * as strenc and fp do.
     */
    private void des(int arg[], int res[], long ksch[])
    {
        int i = 0;
        long l = 0L;
        long r = 0L;
        // Takes the bytes from last to first. Each table entry has one bit per byte lane, and the
        // shift moves earlier lanes up, so after eight steps l and r each hold 32 bits.
        for(i = 7; i >= 0; i--)
        {
            l = (l << 1) | ipldisp[arg[i] & 0xff];
            r = (r << 1) | iprdisp[arg[i] & 0xff];
        }

        // A 32-bit rotate right by one, e.g. 0x00000001 becomes 0x80000000. The rotate left by one
        // after the rounds undoes it.
        l = (l >>> 1) | (0xffffffffL & l << 31);
        r = (r >>> 1) | (0xffffffffL & r << 31);
        long ll;
        long rr;
        // Eight passes of two half-rounds make 16 rounds and read ksch[0] through ksch[31] four at
        // a time. Because ll and rr are updated in turn, the halves stay in place between passes
        // and no swap is needed.
        for(int j = 0; j < 32; j += 4)
        {
            ll = l;
            rr = r;
            // Each table index is bits 2 to 7 of one byte of t, a value from 0 to 63. Masking with
            // 252 keeps those six bits, and the shift drops the two low ones; a byte 0xFF gives
            // index 63.
            long t = rr ^ ksch[j + 0];
            ll ^= s7[(int)((t & 252L) >>> 2)];
            ll ^= s5[(int)(((t >>> 8) & 252L) >>> 2)];
            ll ^= s3[(int)(((t >>> 16) & 252L) >>> 2)];
            ll ^= s1[(int)(((t >>> 24) & 252L) >>> 2)];
            // Rotates rr left by 4 within 32 bits before mixing in the second key word, so the
            // other four tables see bits offset by four positions.
            t = (0xffffffffL & (rr << 4) | rr >>> 28) ^ ksch[j + 1];
            ll ^= s8[(int)((t & 252L) >>> 2)];
            ll ^= s6[(int)(((t >>> 8) & 252L) >>> 2)];
            ll ^= s4[(int)(((t >>> 16) & 252L) >>> 2)];
            ll ^= s2[(int)(((t >>> 24) & 252L) >>> 2)];
            if(j == 8)
            {
                i = 0;
            }
            // The second half-round updates rr from the new ll in the same way.
            t = ll ^ ksch[j + 2];
            rr ^= s7[(int)((t & 252L) >>> 2)];
            rr ^= s5[(int)(((t >>> 8) & 252L) >>> 2)];
            rr ^= s3[(int)(((t >>> 16) & 252L) >>> 2)];
            rr ^= s1[(int)(((t >>> 24) & 252L) >>> 2)];
            t = (0xffffffffL & (ll << 4) | ll >>> 28) ^ ksch[j + 3];
            rr ^= s8[(int)((t & 252L) >>> 2)];
            rr ^= s6[(int)(((t >>> 8) & 252L) >>> 2)];
            rr ^= s4[(int)(((t >>> 16) & 252L) >>> 2)];
            rr ^= s2[(int)(((t >>> 24) & 252L) >>> 2)];
            r = rr;
            l = ll;
        }

        // The output bytes are taken with the halves crossed over: r goes into bl1 and l into br1,
        // and at each step br1's byte enters the final tables before bl1's.
        l = 0xffffffffL & (l << 1) | (l >>> 31);
        r = 0xffffffffL & (r << 1) | (r >>> 31);
        int bl1[] = (new int[4]);
        copyLongToArray(0, r, bl1);
        int br1[] = (new int[4]);
        copyLongToArray(0, l, br1);
        r = 0L;
        l = 0L;
        // Each step shifts in one byte from each half, eight shifts in total, so each output word
        // again gathers one bit per lane from all eight bytes. The 0xffffffffL mask keeps l and r
        // to 32 bits.
        for(i = 0; i < 4; i++)
        {
            l = 0xffffffffL & l << 1 | ipildisp[br1[i] & 0xff];
            r = 0xffffffffL & r << 1 | ipirdisp[br1[i] & 0xff];
            l = 0xffffffffL & l << 1 | ipildisp[bl1[i] & 0xff];
            r =  0xffffffffL & r << 1 | ipirdisp[bl1[i] & 0xff];
        }

        // Writes l big-endian into res[0..3] and r into res[4..7]. bitMask is an int, so in l &
        // bitMask it widens with sign extension; this has no effect because l holds only 32 bits.
        int shiftBy = 24;
        int bitMask = 0xff000000;
        for(i = 0; i < 4; i++)
        {
            res[i] = (int)((l & bitMask) >>> shiftBy);
            shiftBy -= 8;
            bitMask >>>= 8;
        }

        shiftBy = 24;
        bitMask = 0xff000000;
        for(i = 4; i < 8; i++)
        {
            res[i] = (int)((r & bitMask) >>> shiftBy);
            shiftBy -= 8;
            bitMask >>>= 8;
        }

    }

    /**
     * Public wrapper around des, used by the stream and fold code in this class.
     */
    public void desf(int arg[], int res[], long ksch[])
    {
        des(arg, res, ksch);
    }

    /**
     * XORs 8 consecutive entries of b into a, starting at the given offsets.
     */
    private void XOR8(int a[], int aIndex, int b[], int bIndex)
    {
        a[aIndex++] ^= b[bIndex++];
        a[aIndex++] ^= b[bIndex++];
        a[aIndex++] ^= b[bIndex++];
        a[aIndex++] ^= b[bIndex++];
        a[aIndex++] ^= b[bIndex++];
        a[aIndex++] ^= b[bIndex++];
        a[aIndex++] ^= b[bIndex++];
        a[aIndex++] ^= b[bIndex++];
    }

    /**
     * Byte variant: & binds tighter than ^, so b is read as unsigned and a byte -1 contributes
     * 255.
     */
    private void XOR8(int a[], int aIndex, byte b[], int bIndex)
    {
        for(int i = 0; i < 8;i++,aIndex++, bIndex++)
        {
            a[aIndex] = a[aIndex] ^ b[bIndex]&0xff;
        }
    }

    /**
     * Copies 8 entries from b to a. The byte overloads below convert to values 0..255 or truncate
     * to a byte.
     */
    public void COPYDDW(int a[], int aIndex, int b[], int bIndex)
    {
        a[aIndex++] = b[bIndex++];
        a[aIndex++] = b[bIndex++];
        a[aIndex++] = b[bIndex++];
        a[aIndex++] = b[bIndex++];
        a[aIndex++] = b[bIndex++];
        a[aIndex++] = b[bIndex++];
        a[aIndex++] = b[bIndex++];
        a[aIndex++] = b[bIndex++];
    }

    public void COPYDDW(int a[], int aIndex, byte b[], int bIndex)
    {
        for(int i = 0; i < 8; i++)
        {
            a[aIndex++] = b[bIndex++] & 0xff;
        }

    }

    public void COPYDDW(byte a[], int aIndex, int b[], int bIndex)
    {
        for(int i = 0; i < 8; i++)
        {
            a[aIndex++] = (byte)(b[bIndex++] & 0xff);
        }

    }

     /**
      * Copies len entries into the byte array, keeping the low 8 bits of each.
      */
     private void arraycopy(int source[], int sourceStartIndex ,byte cipher[],int destStartIndex, int len) 
     {
        for(int i = 0;i < len;i++)
        {
            cipher[destStartIndex++] = (byte)(source[sourceStartIndex++]&0xff);
        }
    }

    /**
     * Encrypts len bytes of clearText into cipher, both starting at index 0, and continues the
     * stream state in chn. After each full block, o0 holds that ciphertext block and i0 the
     * plaintext block. The next keystream block is des(o0 ^ fh2) ^ i0, so each block depends on
     * both the previous ciphertext and the previous plaintext. With auth nonzero, cipher needs 4
     * more bytes for the check value.
     */
    public void strenc(byte clearText[], byte cipher[], long len, STRCHN chn, long desr[], int auth)
    {
        int cipherIndex = 0;

        int clearTextIndex = 0;
        int t[] = new int[8];
        
        // An empty call returns at once, leaving chn unchanged and writing no check value even
        // when auth is set.
        if(len == 0L)
        {
            return;
        }

        // Finishes a block left partly used by the previous call. Each byte is XORed with the
        // keystream byte waiting in o0, which then holds the ciphertext byte, while i0 stores the
        // plaintext byte for the next block's feedback.
        int l = chn.lentail;
        if(l > 0)
        {
            while(l < 8 && len > 0L)
            {
                chn.o0[l] ^= chn.i0[l] = clearText[clearTextIndex]&0xff;
                cipher[cipherIndex] = (byte)(chn.o0[l]&0xff);
                cipherIndex++;
                clearTextIndex++;
                l++;
                len--;
            }
        }
        if(len != 0L) {
            do
            {
                // Makes the next keystream block in o0 from the previous ciphertext block, fh2 and
                // the previous plaintext block.
                XOR8(chn.o0, 0, chn.fh2, 0);
                desf(chn.o0, chn.o0, desr);
                XOR8(chn.o0, 0, chn.i0, 0);

                // A remainder of 1 to 7 bytes leaves the keystream in o0, and the byte loop below
                // uses it one byte at a time.
                if (len < 8L) {
                    break;
                }
                // After these steps o0 holds the ciphertext block, which is the state the next
                // block expects.
                COPYDDW(chn.i0, 0, clearText, clearTextIndex);
                XOR8(chn.o0, 0, chn.i0, 0);
                COPYDDW(cipher, cipherIndex, chn.o0, 0);

                clearTextIndex += 8;
                cipherIndex += 8;
                len -= 8L;
            } while(len > 0L);

        // Example: 13 bytes with lentail 0 encrypt one full block, then make a new keystream block
        // and use 5 of its bytes, leaving lentail at 5.
        l = 0;
        while(len-- > 0L)
        {
            chn.o0[l] ^= chn.i0[l] = clearText[clearTextIndex]&0xff;
            cipher[cipherIndex] = (byte) (chn.o0[l]&0xff);
            cipherIndex++;
            clearTextIndex++;
            l++;
        }
    }
    // Saved so the next call resumes at this byte of the current block. A value of 8 makes the
    // next call generate a new block first, giving the same output as if the data had come in one
    // call.
    chn.lentail = l;
    // The check value is the first 4 bytes of des applied to the current o0, written right after
    // the ciphertext; strdec recomputes it the same way.
    if (auth != 0)
    {
        desf(chn.o0, t, desr);

        arraycopy(t, 0, cipher, cipherIndex, 4);
    }
}

    /**
     * Returns true when the first elements bytes of a, read as unsigned, equal the ints in b. A
     * zero or negative count returns true without reading, and the scan stops at the first
     * mismatch.
     */
    private boolean compareElements(byte a[], int aIndex, int b[], int bIndex, int elements)
    {
        do
        if(elements-- <= 0)
        {
            return true;
        }while((a[aIndex++]&0xff) == b[bIndex++]);
        return false;
    }

    /**
     * Reverses strenc: given the same schedule, fh2 and starting state, it recovers the plaintext
     * and leaves chn as strenc would, because o0 takes the ciphertext bytes and i0 the recovered
     * plaintext. Returns 4 when auth is set and the 4 bytes after the ciphertext differ from the
     * recomputed check value, and 0 otherwise, including for an empty call.
     */
    public int strdec(byte cipher[], byte clear[], long len, STRCHN chn, long desr[], int auth)
{

    int cipherIndex = 0;
    int clearIndex = 0;
    int t[] = new int[8];
    if (len == 0L) {
      return 0;
    }
    int l = chn.lentail;
    boolean lWasGreaterThanZero = false;
    if (l > 0)
    {
      lWasGreaterThanZero = true;
      while ((l < 8) && (len > 0L))
      {
        // The plaintext byte is keystream XOR ciphertext. o0 then takes the ciphertext byte so the
        // feedback matches the encrypting side.
        chn.i0[l] = (chn.o0[l] ^ cipher[cipherIndex] & 0xFF);
        chn.o0[l] = (cipher[cipherIndex] & 0xFF);
        cipherIndex++;
        clear[clearIndex] = ((byte)(chn.i0[l] & 0xFF));
        clearIndex++;
        l++;
        len -= 1L;
      }
    }
    if (len != 0L) {
      do
      {
        XOR8(chn.o0, 0, chn.fh2, 0);
        desf(chn.o0, chn.o0, desr);
        XOR8(chn.o0, 0, chn.i0, 0);
        if (len < 8L)
        {
          break;
        }
        // o0 becomes the plaintext block, which is kept in i0 before o0 is overwritten with the
        // ciphertext block.
        XOR8(chn.o0, 0, cipher, cipherIndex);
        System.arraycopy(chn.o0, 0, chn.i0, 0, 8);
        COPYDDW(chn.o0, 0, cipher, cipherIndex);
        COPYDDW(clear, clearIndex, chn.i0, 0);
        cipherIndex += 8;
        clearIndex += 8;
        len -= 8L;
      } while (len > 0L);
      // The remaining 1 to 7 bytes use the keystream left in o0 by the break above.
      l = 0;
      while (len-- > 0L)
      {
        chn.i0[l] = (chn.o0[l] ^ cipher[cipherIndex] & 0xFF);
        chn.o0[l] = (cipher[cipherIndex] & 0xFF);
        cipherIndex++;
        clear[clearIndex] = ((byte)(chn.i0[l] & 0xFF));
        clearIndex++;
        l++;
      }
    }
    chn.lentail = l;
    if (auth != 0)
    {
      // Compared against the 4 bytes right after the ciphertext. The plaintext has already been
      // written to clear when the check fails, so callers have to act on the return value.
      desf(chn.o0, t, desr);
      if (compareElements(cipher, cipherIndex, t, 0, 4)) {
        return 0;
      }
      return 4;
    }
    return 0;
}

    // Folds the input into the chain values c1/c2 in 8-byte blocks; missing bytes count as zero.
    private void fp(int inbuf[], int index, long len, FPCHN c, long desr[])
    {
        // Each block updates the chain byte by byte over 8 entries: new c2 = des(in ^ old c1 ^
        // roundConstants) ^ in, and new c1 = old c2.
        int block[] = new int[8];
        int t[] = new int[8];
        int i = 0;
        int inbufIndex = index;
        int tIndex = 0;
        // Fixed per-position values XORed in before des; the loops read only the first 8 of the 9
        // entries.
        int roundConstants[] = (new int[]
        {
            1, 35, 69, 103, 137, 171, 205, 239, 0
        });
        long l = len;
        // A final block shorter than 8 still costs a whole block, because l is raised to 8 and
        // then drops to 0. Example: len 10 runs two blocks, with l going 10, 2, then 0.
        while(l > 0L) 
        {
            if(l == 0L)
            {
                return;
            }
            if(l < 8L)
            {
                l = 8L;
            }
            // t keeps the old c2. The copy from t after the loop runs after the per-byte c1
            // writes, so c1 ends up holding the old c2.
            System.arraycopy(c.c2, 0, t, tIndex, 8);
            for(i = 0; i < 8; i++)
            {
                // Only positions past the end of inbuf are taken as zero. Bytes inside inbuf but
                // past len are still read, so a short final block mixes in whatever follows it in
                // the array.
                if(inbuf.length - 1 < inbufIndex + i)
                {
                    c.c2[i] = c.c1[i] ^ roundConstants[i];
                } else
                {
                    c.c2[i] = inbuf[inbufIndex + i] ^ c.c1[i] ^ roundConstants[i];
                }
                c.c1[i] = c.c2[i];
            }

            System.arraycopy(t, tIndex, c.c1, 0, 8);
            // Encrypts the mixed block in place; the loop then XORs the same input bytes back in.
            desf(c.c2, c.c2, desr);
            for(i = 0; i < 8; i++)
            {
                if(inbuf.length - 1 < inbufIndex + i)
                {
                    c.c2[i] = c.c2[i] ^ 0;
                } else
                {
                    c.c2[i] = c.c2[i] ^ inbuf[inbufIndex + i];
                }
            }

            l -= 8L;
            inbufIndex += 8;
        }
    }

    /**
     * Has no body, so the chain starts from the state a new STRFP has.
     */
    private void strfpbeg(STRFP chn)
    {
    }

    /**
     * Smaller of two values; strfpcon uses it to top up the tail without going past len.
     */
    private long min(long a, long b)
    {
        return a >= b ? b : a;
    }

    /**
     * Feeds len entries of inbuf, starting at index, into the fold chain chn.cc1. Up to 7 leftover
     * entries wait in chn.tail between calls, so fp sees only whole 8-entry blocks until last is
     * nonzero; then everything is folded, including a short final block.
     */
    private void strfpcon(int inbuf[], int index, int len, int last, STRFP chn, long desr1[], long desr2[])
    {
        int inbufIndex = index;
        // Tops up a partial tail first. It is folded once it reaches 8 entries, or at once on the
        // last call.
        if(chn.lentail > 0)
        {
            long i = min(len, 8 - chn.lentail);
            System.arraycopy(inbuf, inbufIndex, chn.tail, chn.lentail, (int)i);
            chn.lentail = (int)((long)chn.lentail + i);
            len -= i;
            inbufIndex += i;
            if(chn.lentail == 8 || last != 0)
            {
                fp(chn.tail, 0, chn.lentail, chn.cc1, desr1);
                if(desr2 != null && desr2.length < 0)
                {
                    fp(chn.tail, 0, chn.lentail, chn.cc2, desr2);
                }
                chn.lentail = 0;
            }
        }
        if(len == 0)
        {
            return;
        }
        // Except on the last call, rounds down to a multiple of 8: -8L clears the low three bits,
        // so 20 becomes 16.
        long i = len;
        if(last == 0)
        {
            i &= -8L;
        }
        // Example: lentail 5, len 20, last 0. Three entries complete the tail, which is folded; 16
        // of the remaining 17 are folded here, and 1 is stored, leaving lentail at 1.
        if(i != 0L)
        {
            fp(inbuf, inbufIndex, i, chn.cc1, desr1);
            if(desr2 != null && desr2.length > 0)
            {
                fp(inbuf, inbufIndex, 1L, chn.cc2, desr2);
            }
            inbufIndex += i;
            len -= i;
        }
        // Leftover entries, always fewer than 8 here, wait in tail for the next call.
        if(len > 0)
        {
            System.arraycopy(inbuf, inbufIndex, chn.tail, 0, len);
            chn.lentail = len;
        }
    }

     /**
      * Condenses len entries of weak into 16 values. The input goes in 256-entry chunks that are
      * not last, then the remainder as the last call. random[0..7] then gets cc1.c1 and
      * random[8..15] gets cc1.c2, so random needs at least 16 entries.
      */
     void make_random(int weak[], int len, int[] random)
     {
        STRFP chn = new STRFP();
        int bufferIndex = 0;
        long des0[] = (new long[64]);
        int buf_len = len;
        int[] buffer = weak;
        strfpbeg(chn);
        // Chunks are 256 entries, a multiple of 8, so no tail is carried between them. Example:
        // len 600 sends two chunks and then 88 entries with last set. len 256 goes entirely as the
        // last call, since the loop needs more than 256.
        for(; buf_len > 256; buf_len -= 256)
        {
            strfpcon(buffer, bufferIndex, 256, 0, chn, des0, null);
            bufferIndex += 256;
        }

        strfpcon(buffer, bufferIndex, buf_len, 1, chn, des0, null);

        System.arraycopy(chn.cc1.c1, 0, random, 0, 8);
        System.arraycopy(chn.cc1.c2, 0, random, 8, 8);
    }

}
