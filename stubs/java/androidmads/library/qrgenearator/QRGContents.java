// Stand-in for the library "androidmads.library.qrgenearator" (QRGenearator), which no registry
// serves. Only what the app uses: the content type constant passed to QRGEncoder.
package androidmads.library.qrgenearator;

public final class QRGContents {

    private QRGContents() {
    }

    /** What the data given to a QRGEncoder is. */
    public static final class Type {
        /** Plain text, encoded as it is. */
        public static final String TEXT = "TEXT_TYPE";

        private Type() {
        }
    }
}
