// Stand-in for the library io.github.g00fy2.quickie (QR code scanner): only its scan result type,
// with the members the app reads. Scanning itself is a camera device and is not rebuilt here.
package io.github.g00fy2.quickie

/**
 * The outcome of one QR scan: a decoded code, or the user leaving the scanner without one.
 */
sealed class QRResult {

    /** A decoded code; [content] holds the bytes it encodes. */
    class QRSuccess(val content: QRContent) : QRResult()

    /** The user left the scanner without scanning. */
    object QRUserCanceled : QRResult()

    /** The content of a decoded code: the bytes it encodes, or null when it holds none. */
    class QRContent(val rawBytes: ByteArray?)
}
