package com.alteto.disploy.utils

import android.webkit.WebView
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * Page tweaks for signage WebViews. Each call remembers a script for that WebView;
 * [SignageWebViewClient] runs them at the start of every page.
 */
object WebViewCodec {

    private val scripts = WeakHashMap<WebView, MutableList<String>>()

    /** Pages see VP8/VP9/AV1 as unsupported, so players pick H.264 (hardware-decoded on TVs). */
    private const val H264_JS = """(function () {
  if (window.__disployH264) return; window.__disployH264 = 1;
  var bad = /vp0?8|vp0?9|av01/i;
  if (window.MediaSource && MediaSource.isTypeSupported) {
    var ist = MediaSource.isTypeSupported.bind(MediaSource);
    MediaSource.isTypeSupported = function (t) { return bad.test(t) ? false : ist(t); };
  }
  var cpt = HTMLMediaElement.prototype.canPlayType;
  HTMLMediaElement.prototype.canPlayType = function (t) { return bad.test(t) ? '' : cpt.call(this, t); };
})();"""

    /** The page always reads as visible, and visibilitychange never reaches it. */
    private const val VISIBLE_JS = """(function () {
  if (window.__disployVisible) return; window.__disployVisible = 1;
  try {
    Object.defineProperty(document, 'hidden', { configurable: true, get: function () { return false; } });
    Object.defineProperty(document, 'visibilityState', { configurable: true, get: function () { return 'visible'; } });
  } catch (e) {}
  var stop = function (e) { e.stopImmediatePropagation(); };
  window.addEventListener('visibilitychange', stop, true);
  document.addEventListener('visibilitychange', stop, true);
})();"""

    internal fun scriptsFor(webView: WebView): List<String> = scripts[webView]?.toList().orEmpty()

    private fun remember(webView: WebView, script: String) {
        scripts.getOrPut(webView) { mutableListOf() }.add(script)
    }

    fun forceH264(webView: WebView) = remember(webView, H264_JS)

    fun forcePageVisible(webView: WebView) = remember(webView, VISIBLE_JS)

    /** Lays pages out [widthPx] device pixels wide (in CSS px) and zooms them to fit the view. */
    fun forceViewport(webView: WebView, widthPx: Int) {
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.setInitialScale(0)
        val cssWidth = (widthPx / webView.resources.displayMetrics.density).roundToInt()
        // Applied now and again at DOMContentLoaded, after the page's own viewport tag is parsed.
        remember(
            webView, """(function () {
  function set() {
    var parent = document.head || document.documentElement; if (!parent) return;
    var m = document.querySelector('meta[name=viewport]');
    if (!m) { m = document.createElement('meta'); m.name = 'viewport'; parent.appendChild(m); }
    m.content = 'width=$cssWidth';
  }
  set(); document.addEventListener('DOMContentLoaded', set);
})();"""
        )
    }
}
