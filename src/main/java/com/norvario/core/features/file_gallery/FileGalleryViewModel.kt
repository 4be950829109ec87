package com.norvario.core.features.file_gallery

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * FileGalleryViewModel - ViewModel for the file gallery feature. Files open through the
 * coordinator's current activity, so a model kept across a recreation holds no destroyed one.
 *
 * @param feedURL The URL for the PDF Feed's endpoint
 * @param subtypes The subtypes configured for the feature
 */
class FileGalleryViewModel(val feedURL: String, val subtypes: ArrayList<String>): ViewModel() {

    val selectedFile: MutableState<FileGalleryItem?> = mutableStateOf(null)
    val imageDialogVisible = mutableStateOf(false)
    private val _fileFeed = MutableStateFlow<List<FileGalleryItem>>(emptyList())
    val fileGalleryFeed: StateFlow<List<FileGalleryItem>> get() = _fileFeed
    val isRefreshing = mutableStateOf(false)

    fun refresh(showLoading: Boolean){
        if(showLoading) isRefreshing.value = true

        viewModelScope.launch {

            // Retrieve the APICoordinator and APIService
            val APIService: APICoordinator.API = APICoordinator.createAPI(feedURL.substring(0,feedURL.lastIndexOf('/', feedURL.length)+1))

            // Make API call
            val internal = try {
                APIService.getPDFFeed(feedURL.substring(feedURL.lastIndexOf('/', feedURL.length)+1))
            } catch(e: Exception){
                OCVLog.d("OCV - Feed Error","Couldn't load feed for " + feedURL)
                isRefreshing.value = false
                return@launch
            }
            // The feed is published before viewed flags are merged, so observers can briefly see
            // items without cached viewed state.
            _fileFeed.value = internal.data

            // Try reading from the cache
            val filename = TransactionCoordinator.getInstance().activity.packageName+"_"+URLEncoder.encode("PDFViewer", "UTF-8") +"_"+ URLEncoder.encode(feedURL,"UTF-8")

            // A missing or unreadable cache file falls back to an empty list, so every item keeps
            // its default viewed state.
            val cacheItems = try {
                TransactionCoordinator.getInstance().activity.openFileInput(filename).use { fis ->
                    ObjectInputStream(fis).use { ois ->
                        ois.readObject() as List<FileGalleryItem>
                    }
                }
            } catch(e: Exception){
                OCVLog.d("OCV - Caching Error","Couldn't read cache for " + URLEncoder.encode("PDFViewer") +"_"+ URLEncoder.encode(feedURL))
                emptyList()
            }

            // Viewed tags will default to false unless an item with the same title is found in
            // the cache
            // KNOWN CACHING ISSUE: filters on duplicate titles will survive even if they
            // shouldn't - order in the cache isn't set up for this
            for(item in _fileFeed.value){
                // Only the viewed flag is taken from the cache, matched by title; the first cached
                // item with that title wins.
                val cachedItem = cacheItems.find { it.title == item.title }
                if(cachedItem != null) item.viewed = cachedItem.viewed
            }

            // With exactly one file in the feed, it is selected and opened straight away rather
            // than waiting for a card click.
            if(_fileFeed.value.size == 1){
                selectedFile.value = _fileFeed.value[0]
                openFile()
            }

            // Keep the spinner persisting for half a second to reduce flashiness
            viewModelScope.launch {
                // A separate coroutine keeps the spinner up for 500 ms after loading finishes; it
                // is cleared even when refresh was called without showLoading.
                delay(500)
                isRefreshing.value = false
            }
        }
    }

    fun onCardClicked(fileCheckBox: MutableState<Boolean>, fileGalleryItem: FileGalleryItem){

        // The item is marked viewed and the whole feed cached before the file opens, so the viewed
        // state persists even if opening fails.
        fileCheckBox.value = true
        fileGalleryItem.viewed = true
        cacheFiles()

        selectedFile.value = fileGalleryItem

        // Images open the image dialog instead of immediately opening the file, unless the
        // 'external' setting is specified
        if((fileGalleryItem.type == "jpg" ||fileGalleryItem.type == "jpeg" ||fileGalleryItem.type == "png") && !subtypes.contains("external")) imageDialogVisible.value = true
        else openFile()
    }

    /**
     * Runs after all properties are initialised, so refresh can use the feed and state fields; it
     * loads without showing the spinner.
     */
    init {
        refresh(false)
    }

    fun openFile(){
        // If the 'external' setting is specified open the file in a GoogleDocs Viewer instead
        // of opening it through a view intent
        if (subtypes.contains("external")){
            // selectedFile must be set before openFile is called.
            TransactionCoordinator.getInstance().openLink("https://docs.google.com/gview?url="+selectedFile.value!!.url)
        } else {
            try {
                val uri = Uri.parse(selectedFile.value!!.url)
                val mimeTypeMap = MimeTypeMap.getSingleton()
                val fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                // A URL with no recognised extension gives a null mime type, leaving the intent
                // with data but no type.
                val mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExt)
                val intent2 = Intent()
                intent2.action = Intent.ACTION_VIEW
                intent2.setDataAndType(uri, mimeType)
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ContextCompat.startActivity(TransactionCoordinator.getInstance().activity, intent2, null)
            } catch (e: Exception){
                // If the link can't be opened in this intent format, fall back on the
                // GoogleDocs viewer
                TransactionCoordinator.getInstance().openLink("https://docs.google.com/gview?url="+selectedFile.value!!.url)
            }
        }
    }

    private fun cacheFiles(){
        TransactionCoordinator.getInstance().cache("PDFViewer",feedURL,_fileFeed.value )
    }

    fun epochToFormattedDateTime(epoch: Long): String {
        var date = Date(epoch*1000)
        // Date.year counts from 1900, so this test passes only when epoch*1000 lands past year
        // 11900; that happens when epoch was already in milliseconds (a current millisecond value
        // times 1000 is far beyond it), so the raw value is used instead.
        if (date.year >= 10000) {  // Epoch date intepreted as milliseconds
            date = Date(epoch)
        }

        val sdf = SimpleDateFormat("MMMM d, yyyy 'at' h:mm a", Locale.ENGLISH)

        // Convert epoch time to a formatted date-time string
        return sdf.format(date)
    }

}
