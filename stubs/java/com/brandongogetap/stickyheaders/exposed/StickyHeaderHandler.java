// Stand-in for the library com.brandongogetap:stickyheaders, which no registry serves: implemented by the
// adapter; StickyLayoutManager reads the adapter's items from it to find the header positions.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

public interface StickyHeaderHandler {
    /** The same list the adapter binds, position for position. */
    List<?> getAdapterData();
}
