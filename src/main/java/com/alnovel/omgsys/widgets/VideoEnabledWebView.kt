package com.alnovel.omgsys.widgets

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A web view whose videos VideoEnabledWebChromeClient can show full screen.
 */
class VideoEnabledWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs)
