package branobex.connector.sm;

import connector.common.logging.Untraced;

// Chain state of DesCore's stream encryption (strenc/strdec): the feedback block o0, the last
// clear block i0, the chaining constant fh2 and how far into the current block the stream is.
@Untraced
public class STRCHN
{
    int lentail;
    int o0[] = new int[8];
    int i0[] = new int[8];
    int fh2[] = new int[8];
}
