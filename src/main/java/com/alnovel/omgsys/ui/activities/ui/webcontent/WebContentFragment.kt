package com.alnovel.omgsys.ui.activities.ui.webcontent

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.server.ServiceRequest
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.widgets.DefaultTextView
import com.alnovel.omgsys.widgets.ViewDialog

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference
import java.util.HashMap

import org.json.JSONObject

/**
 * Shows one page in a WebView under a header. The banner link loads straight from its url, and the
 * contact page gets the home-style header and is fetched when it is unhidden. Any other url is
 * fetched 200 ms after the view is created. Fetched pages arrive as JSON whose title and content
 * fill both header titles, a text view and the WebView.
 */
class WebContentFragment() : BaseFragment() {

    /**
     * Defaults to the contact page, so a fragment created with the no-argument constructor and no
     * arguments takes the contact-page header and waits for onHiddenChanged to fetch.
     */
    var url: String? = ServerUrls.pageContactUs
    /**
     * String resource id for the contact-page header title; null leaves that title empty until a
     * fetch fills it.
     */
    var title: Int? = null
    /**
     * Title string of the last loaded page, stored on the fragment so the UI-thread blocks in
     * fetchContent can read it back through the weak reference.
     */
    var data: String? = null

    private lateinit var viewModel: WebContentViewModel

    constructor(url: String, title: Int?) : this() {
        this.url = url
        this.title = title
        // Kept in the arguments too, so a fragment that the system recreates shows the same page.
        arguments = Bundle().apply { putString("url", url); putSerializable("title", title) }
    }

    /**
     * ITEM_MAP is shared by every instance for the life of the process. Entries are only added, on
     * a successful fetch, and nothing here removes them, so after one good load later fetches for
     * that url read the entry instead of the network.
     */
    companion object {
        // Page data already loaded, keyed by page url
        val ITEM_MAP: MutableMap<String, JSONObject> = HashMap()

        /**
         * Same as calling the two-argument constructor, which also writes url and title into the
         * arguments.
         */
        fun newInstance(
            url: String,
            title: Int?
        ): WebContentFragment {
            return WebContentFragment(url, title)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Arguments win over the fields, so a recreated fragment restores its page; if the bundle
        // has no "url" key, getString yields null and url becomes null.
        arguments?.let { url = it.getString("url"); title = it.getSerializable("title") as Int? }
        // The root view is held by this fragment-scoped view model, which is why rootView() and
        // every view lookup go through viewModel.
        viewModel = ViewModelProviders.of(this).get(WebContentViewModel::class.java)
        viewModel.rootView = inflater.inflate(R.layout.web_content_fragment, container, false) as ViewGroup
        // Must run after the inflate above, because it reads viewModel.rootView.
        updateBasicUI()

        // The banner link is loaded directly by updateBasicUI and the contact page is fetched from
        // onHiddenChanged, so only other urls are fetched here. The call is posted to the current
        // thread's looper with a 200 ms delay, so it runs after onCreateView has returned the
        // view.
        if (url != ServerUrls.HomeBannerLink && url != ServerUrls.pageContactUs) {
            Handler().postDelayed({ fetchContent() }, 200)
        }

        return viewModel.rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Each time the contact page becomes visible it fetches again. After one successful load
        // that fetch is served from ITEM_MAP and only repaints the views.
        if (!hidden && url == ServerUrls.pageContactUs) {
            fetchContent()
        }
    }

    override fun updateBasicUI() {
        super.updateBasicUI()

        val rootView = viewModel.rootView

        updateTitle(null)

        // Banner pages get a mirrored back icon in the plain header.
        if (url == ServerUrls.HomeBannerLink) {
            rootView.findViewById<View>(R.id.header_layout)
                    .findViewById<ImageButton>(R.id.back_image_view)
                .setImageDrawable(
                        ContextCompat.getDrawable(
                            rootView.context,
                            R.drawable.login_sepecial_mirrored
                        )
                    )
        }

            // Set up for every page, even though the contact page later hides header_layout; this
            // button always shares the same fixed text rather than the page url.
            val shareButton = rootView
                    .findViewById<View>(R.id.header_layout)
                    .findViewById<ImageView>(R.id.notification_icon)
            shareButton.setImageDrawable(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.share_header_icon
                )
            )

            rootView
                    .findViewById<View>(R.id.header_layout)
                    .findViewById<ImageView>(R.id.notification_icon)
                    .setOnClickListener {
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, " ")
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://sample-tv.example/")
                        sendIntent.type = "text/plain"
                        startActivity(
                            Intent.createChooser(
                                sendIntent,
                                resources.getString(R.string.app_name))
                        )
                    }

        val image = rootView
            .findViewById<View>(R.id.header_layout_home)
            .findViewById<CircleImageView>(R.id.user_image_view)
        image.visibility = View.VISIBLE

            val webView = rootView
                    .findViewById<WebView>(R.id.web_view)
            // JavaScript and DOM storage let page scripts run; overview mode with a wide viewport
            // fits wide pages to the screen width.
            webView.settings.javaScriptEnabled = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
        webView.settings.domStorageEnabled = true

            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (this@WebContentFragment.url != ServerUrls.HomeBannerLink) {
                        try {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            (view.context as Activity).startActivity(browserIntent)
                            return true
                        } catch (e: Exception) {

                        }
                    }
                    view.loadUrl(url)
                    return true
                }

                // Certificate errors are left to the platform's default handling
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    super.onReceivedSslError(view, handler, error)
                }

                override fun onPageFinished(view: WebView, url: String) {
                }
            }

            val header = rootView
                    .findViewById<View>(R.id.header_layout_home)
            val imageViewMenu = header.findViewById<CircleImageView>(R.id.user_image_view)
            // Drops the circle border around the home-header image, which the contact page turns
            // into its share button.
            imageViewMenu.borderWidth = 0


            webView.webChromeClient = WebChromeClient()

            // Only these two urls are set up here; any other url keeps the plain header and gets
            // its content from fetchContent.
            if (url == ServerUrls.HomeBannerLink) {
                webView.loadUrl(url)
            } else if (url == ServerUrls.pageContactUs) {
                // The contact page swaps to the home header, whose menu button opens the drawer
                // only when the host activity is a MainActivity.
                rootView.findViewById<View>(R.id.header_layout_home)
                    .visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.header_layout)
                    .visibility = View.GONE

                rootView
                        .findViewById<View>(R.id.header_layout_home)
                        .findViewById<ImageView>(R.id.menu_image_view)
                        .setOnClickListener {
                            if (activity is MainActivity) {
                                (activity as MainActivity).slidingRootNav?.openMenu()
                            }
                        }

                // Tints the menu icon by multiplying it with the drawer background colour.
                rootView
                        .findViewById<View>(R.id.header_layout_home)
                        .findViewById<ImageView>(R.id.menu_image_view)
                        .setColorFilter(
                                resources.getColor(R.color.drawer_background_color),
                                PorterDuff.Mode.MULTIPLY)

                val imageView = rootView
                        .findViewById<View>(R.id.header_layout_home)
                        .findViewById<CircleImageView>(R.id.user_image_view)
                imageView.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.share_header_icon))


                rootView
                        .findViewById<View>(R.id.header_layout_home)
                        .findViewById<DefaultTextView>(R.id.header_title_text_view)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.black))

                // title holds a string resource id, so setText takes the resource overload;
                // without one the title stays empty until fetchContent writes the page title over
                // it.
                if (title == null) {
                    rootView
                            .findViewById<View>(R.id.header_layout_home)
                            .findViewById<DefaultTextView>(R.id.header_title_text_view).text = ""
                } else {
                    rootView
                            .findViewById<View>(R.id.header_layout_home)
                            .findViewById<DefaultTextView>(R.id.header_title_text_view).setText(title!!)
                }

                // Inside this lambda this is still the fragment, so the shared text is the
                // fragment's page url.
                rootView
                        .findViewById<View>(R.id.header_layout_home)
                        .findViewById<CircleImageView>(R.id.user_image_view)
                        .setOnClickListener {
                            val sendIntent = Intent()
                            sendIntent.action = Intent.ACTION_SEND
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, " ")
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "" + this.url)
                            sendIntent.type = "text/plain"
                            startActivity(Intent.createChooser(sendIntent,
                                    resources.getString(R.string.app_name)))
                        }

        }



    }

    /**
     * Throws if called before onCreateView has set viewModel, since it is lateinit.
     */
    override fun rootView(): ViewGroup {
        return viewModel.rootView
    }

    private fun fetchContent() {
        // Each UI step re-reads the reference and is skipped once it yields null or the fragment
        // has no activity.
        val reference = WeakReference(this)
        // Cache hit: the page is painted from ITEM_MAP on the UI thread without a request or
        // progress dialog; getString throws if the cached object lacks a title or content key.
        if (url != null && ITEM_MAP.containsKey(url!!)) {
            val item = ITEM_MAP[url!!]!!
            this.data = item.getString("title")
            // Both headers get the title, though only one is visible for a given page; the content
            // goes to context_text_view as parsed HTML and to the WebView as raw HTML.
            reference.get()?.activity?.runOnUiThread {
                reference.get()?.rootView()
                    ?.findViewById<View>(R.id.header_layout)
                    ?.findViewById<DefaultTextView>(R.id.header_title_text_view)
                    ?.text = AppUtil.htmlString(reference.get()?.data)
                reference.get()?.rootView()
                    ?.findViewById<View>(R.id.header_layout_home)
                    ?.findViewById<DefaultTextView>(R.id.header_title_text_view)
                    ?.text = AppUtil.htmlString(reference.get()?.data)
                reference.get()?.rootView()
                    ?.findViewById<DefaultTextView>(R.id.context_text_view)
                    ?.text = AppUtil.htmlString(item.getString("content"))
                // Using the page url as base url lets relative links and resources in the content
                // resolve against it.
                reference.get()?.rootView()
                    ?.findViewById<WebView>(R.id.web_view)
                    ?.loadDataWithBaseURL(
                        this.url,
                        item.getString("content"),
                        "text/html",
                        "utf-8",
                        null)
                reference.get()?.updateAndReload()
            }
            return
        }

        // Cache miss: this needs an attached fragment, since activity and context are forced
        // non-null. The dialog cannot be cancelled by the user and is dismissed by either
        // callback.
        progressDialog = ViewDialog(this.activity!!)
        progressDialog?.setCancelable(false)
        // Show Progress Dialog
        progressDialog?.show()
        val requestHandler = ServiceRequest()
        requestHandler.get(
            url!!,
            reference.get()?.context!!,
            null,
            object : ServiceRequest.ServiceResponseHandler {
                // The dialog is dismissed before the response is checked, so it closes whether or
                // not the body is usable.
                override fun onSuccess(jsonObject: JSONObject) {
                reference.get()?.activity?.runOnUiThread {
                    // Dismiss Progress Dialog
                    progressDialog?.dismiss()
                }

                try {
                    // When isSuccess is false, the body is ignored and the views keep what they
                    // showed.
                    if (ServiceRequest.isSuccess(jsonObject)) {
                        val data = jsonObject.getJSONObject("data")
                        if (data != null) {
                            // Cached before the views are updated. The next fetch for this url,
                            // such as the contact page being shown again, uses the entry even if
                            // this UI update is skipped.
                            ITEM_MAP[url!!] = data
                            this@WebContentFragment.data = data.getString("title")
                            reference.get()?.activity?.runOnUiThread {
                                reference.get()?.rootView()
                                    ?.findViewById<View>(R.id.header_layout)
                                    ?.findViewById<DefaultTextView>(R.id.header_title_text_view)
                                    ?.text = AppUtil.htmlString(reference.get()?.data)

                                reference.get()?.rootView()
                                    ?.findViewById<View>(R.id.header_layout_home)
                                    ?.findViewById<DefaultTextView>(R.id.header_title_text_view)
                                    ?.text = AppUtil.htmlString(reference.get()?.data)

                                reference.get()?.rootView()
                                    ?.findViewById<DefaultTextView>(R.id.context_text_view)
                                    ?.text = AppUtil.htmlString(data.getString("content"))

                                reference.get()?.rootView()
                                    ?.findViewById<WebView>(R.id.web_view)
                                    ?.loadDataWithBaseURL(
                                        this@WebContentFragment.url,
                                        data.getString("content"),
                                        "text/html",
                                        "utf-8",
                                        null)
                                reference.get()?.updateAndReload()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Error occurred
                    reference.get()?.activity?.runOnUiThread {
                        // Reached when a missing data, title or content key makes the JSON getters
                        // throw; nothing is cached in that case.
                        reference.get()?.updateAndReload()
                    }
                }
            }

            // Only the dialog is closed; nothing is cached, so the next fetch for this url tries
            // the network again.
            override fun onFailure(error : String) {
                reference.get()?.activity?.runOnUiThread {
                    // Dismiss Progress Dialog
                    progressDialog?.dismiss()
                }
            }
        })
    }

    internal fun updateAndReload() {
        this.rootView()
    }

}
