/*
 * Turns a map of form answers into a QR code bitmap and reads scanned QR text back into QRFormPair
 * objects. getQRBitmapFromFormMap first builds a JSON array string of key/value objects and then
 * draws that string as a 512-pixel black and white QR image. getFeedObjectFromQRResult parses the
 * same array format with Moshi.
 */
package com.norvario.core.utility.qrManager

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.json.JSONObject
import java.lang.reflect.Type

//Helper methods responsible for handling building the qr code
class QRFormManager {
    companion object {
        /** Public other areas can use to generate the bitmap **/
        fun getQRBitmapFromFormMap(formResults: Map<String, String>): Bitmap? {
            // The early return matters: with no entries, the trailing-comma removal below would
            // delete the opening bracket.
            if (formResults.isEmpty()) return null
            val qrString = generateQRString(formResults)
            return generateQRCode(qrString)
        }

        fun getFeedObjectFromQRResult(json: String): List<QRFormPair>? {
            val type: Type = Types.newParameterizedType(MutableList::class.java, QRFormPair::class.java)
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            // Moshi returns null for a JSON null literal and throws on JSON that does not match
            // the expected format.
            val pairListAdapter: JsonAdapter<List<QRFormPair>> = moshi.adapter(type)
            return pairListAdapter.fromJson(json)
        }

        //Private helpers for handling the creation of the QR code
        private fun generateQRString(formResults: Map<String, String>): String {
            val sb: StringBuilder = java.lang.StringBuilder()
            //starting array thus "["
            sb.append("[")

            formResults.forEach {
                val key = it.key
                val value = it.value
                // JSONObject.quote adds quotes and escapes, so {"a":"1"} becomes [{"key":
                // "a","value": "1"}].
                sb.append("{\"key\": ${JSONObject.quote(key)},\"value\": ${JSONObject.quote(value)}},")
            }

            //remove the last , thus end of json array "]"
            val count = sb.count()
            sb.deleteCharAt(count-1)
            sb.append("]")
            return sb.toString()
        }

        private fun generateQRCode(qrString: String): Bitmap {
            val size = 512 //pixels
            // ZXing throws WriterException when the text is too long to fit in a QR code.
            val bitMatrix = QRCodeWriter().encode(qrString, BarcodeFormat.QR_CODE, size, size)
            val bmp = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.RGB_565)
            for (x in 0 until bitMatrix.width) {
                for (y in 0 until bitMatrix.height) {
                    // Pixels are set one at a time, 512 by 512, which is slow but simple.
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            return bmp
        }
    }
}
