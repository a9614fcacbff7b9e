package branobex.connector.sm;

import connector.common.logging.Untraced;

// State of DesCore's fingerprint over a stream: the bytes of an unfinished 8-byte block (tail,
// lentail) and the chains of the first and second key schedule.
@Untraced
public class STRFP
{
    int lentail;
    int tail[] = new int[8];
    FPCHN cc1 = new FPCHN();
    FPCHN cc2 = new FPCHN();
}
