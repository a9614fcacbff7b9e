package branobex.connector.sm;

import connector.common.logging.Untraced;

// The two chain values DesCore.fp folds its input into.
@Untraced
public class FPCHN
{
    int c1[] = new int[8];
    int c2[] = new int[8];
}
