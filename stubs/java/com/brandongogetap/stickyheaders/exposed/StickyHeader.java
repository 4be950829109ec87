// Stand-in for the library com.brandongogetap:stickyheaders, which no registry serves: marker for the items
// of StickyHeaderHandler.getAdapterData() that StickyLayoutManager keeps pinned at the top while their
// section scrolls.
package com.brandongogetap.stickyheaders.exposed;

public interface StickyHeader {
}
