/*
 * Writes a list of form answers as a CSV file in the app's external documents folder, then opens a
 * share chooser for it. One pass collects a header set that ignores letter case. A second pass
 * writes one row per map in header order, using cleanForCSV for each cell. The file is written and
 * closed before its content URI is placed on the share intent.
 */
package com.norvario.core.utility.csvManager

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileWriter

class CSVFormManager {
    companion object{
        fun exportCSVFromPairs(listOfFormPairLists: List<Map<String, String>>, context: Context, fileName: String){
            /** Create Headers **/
            val headers = mutableListOf<String>()
            listOfFormPairLists.forEach { listOfSimplePairs ->
                listOfSimplePairs.forEach {
                    // Headers are compared case-insensitively and the first spelling seen is kept,
                    // so maps [{Name:a},{name:b, Age:3}] give the headers Name,Age.
                    if (!headers.map { t -> t.lowercase() }.contains(it.key.lowercase())){
                        headers.add(it.key)
                    }
                }
            }
            val csvBuilder: StringBuilder = kotlin.text.StringBuilder()

            // Every header, including the last, is followed by a comma, and each data row does the
            // same, so the columns stay lined up.
            headers.forEach {
                csvBuilder.append(it + ",")
            }
            csvBuilder.append("\n")
            /** Create Data **/
            listOfFormPairLists.forEach { listOfSimplePairs ->
                headers.forEach { header ->
                    var data = listOfSimplePairs[header]
                        ?: listOfSimplePairs.entries.firstOrNull { e -> e.key.equals(header, ignoreCase = true) }?.value
                    // A map with no key matching the header, even ignoring case, gets an empty
                    // cell, so every row has the same number of cells.
                    if (data == null) data = ""
                    csvBuilder.append(cleanForCSV(data))
                    csvBuilder.append(",")
                }
                csvBuilder.append("\n")
            }
            /** Intent **/
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
            val ext = ".csv"
            val path = directory.absolutePath + File.separator + fileName + ext
            val fl = File(path)
            val writer = FileWriter(fl)
            writer.append(csvBuilder)
            writer.flush()
            writer.close()
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/csv"
            intent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, context.packageName + ".provider", fl)
            )
            intent.putExtra(Intent.EXTRA_SUBJECT,"Sharing File...")
            intent.putExtra(Intent.EXTRA_TEXT,"Sharing File...")
            // The receiving app needs this flag to read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent,"Share File"))
        }

        /** Helper methods **/
        private fun cleanForCSV(string: String): String{
            var s = string
            // Newlines become spaces and quotes are doubled, so a"b,c becomes "a""b,c" once it is
            // wrapped in quotes.
            s = s.replace("\n", " ")
            s = s.replace("\"", "\"\"")
            //wrap in quotes if the data contains a "," or a quote
            if (s.contains(",") || s.contains("\"")){
                s = "\"$s\""
            }
            return s
        }
    }
}
