// Stand-in for the library xyz.danoz:recyclerviewfastscroller, whose published build is pre-AndroidX and
// is not in this build. Only what the app calls: the indicator a fast scroller shows beside its handle
// while it is dragged, naming the section (of the adapter's SectionIndexer) at the handle's position.
package xyz.danoz.recyclerviewfastscroller.sectionindicator;

public interface SectionIndicator<T> {

    /** Shows {@code section}, the section at the scroller's position. */
    void setSection(T section);

    /** Moves the indicator to {@code progress} (0 top .. 1 bottom) of the scroller's height. */
    void setProgress(float progress);

    /** Shows the indicator while the scroller is dragged, hides it when the drag ends. */
    void setVisible(boolean visible);
}
