/*
 * Loads the "link" argument into the layout's WebView, with JavaScript and DOM storage on. The
 * activity's loading indicator shows until a page finishes. onViewInflated does the work on the
 * layout chosen in setLayoutID, and a custom client stops loading from onPageFinished.
 */
package com.norvario.core.features.webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs

/**
 * A web page inside the app: the "link" argument shown in a WebView under the "title" toolbar.
 * Links followed on the page open in the same view.
 */
class WebviewFragment : OCVFragment() {

    /**
     * Looked up on first use, which is in onViewInflated.
     */
    private val webView by lazy { findViewById<WebView>(R.id.webview_frag_web) }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WebviewFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.webview_frag
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewInflated() {
        // Loading stops in onPageFinished, or straight away below when there is no link.
        mAct.startLoading()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The subclass replaces the default client, so links followed on the page still open in
        // this view, and each finished page calls stopLoading again.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                mAct.stopLoading()
            }
        }
        val link = arguments["link"] as String?
        if (link.isNullOrEmpty()) {
            // An absent or empty link would never finish a page, so loading is stopped here and a
            // toast explains why.
            mAct.stopLoading()
            mAct.displayToast("This page has no address.")
        } else {
            webView.loadUrl(link)
        }
    }

    override fun onClick(v: View?) {}
}
