// Stand-in for the Play billing library.
package thirdparty.play.services.gms.internal.billing;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
    @SuppressWarnings("rawtypes")
    public static final List EMPTY = Collections.emptyList();
}
