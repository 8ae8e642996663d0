/*
 * Recognises YouTube links by their host, extracts the 11-character video id from the common URL
 * shapes, and builds the HTML and JavaScript strings a WebView loads or evaluates. Both isYouTube
 * and videoId go through parse, so scheme-less input is handled the same way in each. html returns
 * a complete player page that loads the IFrame API script. mutePolicyJs returns a script meant to
 * be run inside a page that is already loaded. The object keeps no mutable state.
 */
package com.alteto.disploy.utils

import android.net.Uri

/**
 * YouTube URL recognition and the IFrame-API player page the WebView shows. The page reports
 * through the `DisployYT` JavaScript bridge.
 */
object YouTubeEmbed {

    /**
     * The lowercased host must match one of these entries exactly, so any subdomain that is not
     * listed is not recognised.
     */
    private val HOSTS = setOf(
        "youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com",
        "youtu.be", "youtube-nocookie.com", "www.youtube-nocookie.com",
    )
    /**
     * Used with matches, so the whole candidate must be exactly 11 of these characters; a 10- or
     * 12-character string fails.
     */
    private val ID = Regex("[A-Za-z0-9_-]{11}")

    private fun parse(url: String): Uri =
        Uri.parse(url.trim().let { if ("://" in it) it else "https://$it" })

    fun isYouTube(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // A string with no parsable host yields a null here, and null is never in HOSTS, so the
        // result is false.
        return parse(url).host?.lowercase() in HOSTS
    }

    /** The 11-character id from watch?v=, youtu.be/<id>, /embed/<id> or /shorts/<id>; else null. */
    fun videoId(url: String?): String? {
        // Checking isYouTube first means a non-YouTube URL that happens to carry a v= parameter
        // still returns null.
        if (url == null || !isYouTube(url)) return null
        val uri = parse(url)
        val segs = uri.pathSegments
        val id = when {
            // Short links carry the id as the first path segment: "youtu.be/AAAAAAAAAAA?t=5" gives
            // segments ["AAAAAAAAAAA"].
            uri.host.equals("youtu.be", ignoreCase = true) -> segs.firstOrNull()
            // For /embed/<id> and /shorts/<id> the id is the second segment; any other path,
            // /watch included, falls back to the v query parameter.
            segs.firstOrNull() == "embed" || segs.firstOrNull() == "shorts" -> segs.getOrNull(1)
            else -> uri.getQueryParameter("v")
        }
        // A missing id, or one of the wrong length or characters, gives null rather than a partial
        // id.
        return id?.takeIf { ID.matches(it) }
    }

    /**
     * A full-page looping player for [videoId]. With [hold] the video is only cued and starts
     * when the page's `window.disployRelease()` is called.
     */
    fun html(videoId: String, mute: Boolean, hold: Boolean): String {
        // This one flag is used twice in the page: as the mute player variable and in onReady,
        // which calls mute() or unMute().
        val m = if (mute) 1 else 0
        // onYouTubeIframeAPIReady is defined before the iframe_api script tag, so the API finds it
        // once it loads. playlist repeats the same id because looping a single video needs it.
        // With hold, autoplay is 0 and held starts true, so onReady only cues the video.
        // disployRelease then clears held and plays at once if the player exists; otherwise
        // onReady plays it later.
        return """
<!DOCTYPE html><html><head>
<meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}
#player{position:absolute;top:0;left:0;width:100%;height:100%}</style>
</head><body><div id="player"></div>
<script>
var held = $hold, player = null;
function onYouTubeIframeAPIReady() {
  window.DisployYT && window.DisployYT.onApiReady("");
  player = new YT.Player('player', {
    width: '100%', height: '100%', videoId: '$videoId',
    playerVars: { autoplay: ${if (hold) 0 else 1}, controls: 0, mute: $m, loop: 1, playlist: '$videoId',
                  playsinline: 1, rel: 0, fs: 0, disablekb: 1, iv_load_policy: 3 },
    events: {
      onReady: function (e) {
        if ($m) e.target.mute(); else e.target.unMute();
        window.DisployYT && window.DisployYT.onReady("");
        if (!held) e.target.playVideo();
      },
      onStateChange: function (e) {
        if (e.data === YT.PlayerState.PLAYING) window.DisployYT && window.DisployYT.onPlaying("");
      },
      onError: function (e) { window.DisployYT && window.DisployYT.onError(String(e.data)); }
    }
  });
}
window.disployRelease = function () {
  held = false;
  if (player && player.playVideo) player.playVideo();
};
</script>
<script src="https://www.youtube.com/iframe_api"></script>
</body></html>
""".trimIndent()
    }

    /** Script that keeps every <video>/<audio> of the page, including later ones, at muted = [mute]. */
    fun mutePolicyJs(mute: Boolean): String = """
(function () {
  var muted = $mute;
  function apply() { document.querySelectorAll('video,audio').forEach(function (e) { e.muted = muted; }); }
  apply();
  var prev = window.__disployMute;
  if (prev) { prev.obs.disconnect(); document.removeEventListener('play', prev.fn, true); }
  var obs = new MutationObserver(apply);
  obs.observe(document.documentElement, { childList: true, subtree: true });
  document.addEventListener('play', apply, true);
  window.__disployMute = { obs: obs, fn: apply };
})();
""".trimIndent()
}
