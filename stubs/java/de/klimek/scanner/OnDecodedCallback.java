// Stand-in for the library de.klimek.scanner (ZXingView), which no registry serves.
// Only the member the app calls is declared: the callback that receives a decoded code.
package de.klimek.scanner;

public interface OnDecodedCallback {
    void onDecoded(String decodedData);
}
