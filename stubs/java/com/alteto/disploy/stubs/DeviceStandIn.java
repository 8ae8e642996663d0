// Stand-in for the TV: its hardware video decoders, the display surface a TextureView draws on, and the
// WebView's page renderer, none of which Robolectric has. The app's code runs unchanged on top of it.
package com.alteto.disploy.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceStandIn {
    private static final int BUFFER_SIZE = 256 * 1024;
    /** The WebViews seen so far, each with the last player page whose bridge was driven. */
    private static final Map<WebView, Object> rendered = new WeakHashMap<>();
    /** Player pages that hold their video until the page's release is called. */
    private static final Set<WebView> held = Collections.newSetFromMap(new WeakHashMap<>());

    private DeviceStandIn() {}

    /** Registers a pass-through hardware decoder for the sample media's format (H.264 video). */
    public static void install() {
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecCapabilitiesBuilder caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false);
        int[] profiles = {CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileBaseline,
            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel51;
        }
        caps.setProfileLevels(levels).setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        // Named after its MIME type: Robolectric finds a codec created by name under that key.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(mime).setIsEncoder(false).setIsHardwareAccelerated(true)
            .setCapabilities(caps.build()).build());
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }

    /**
     * Does what the display and the page renderer do for the views under {@code root}: a TextureView
     * that is laid out gets a surface, and a WebView whose page changed "finishes" loading it; a
     * player page also reports through its JavaScript bridge that the player is up, and that it plays
     * (a held page once its release is called).
     */
    public static void drive(View root) {
        if (root instanceof TextureView) {
            TextureView tv = (TextureView) root;
            if (!tv.isAvailable() && tv.getWidth() > 0 && tv.getSurfaceTextureListener() != null) {
                SurfaceTexture st = new SurfaceTexture(0);
                tv.setSurfaceTexture(st);
                tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, tv.getWidth(), tv.getHeight());
            }
        } else if (root instanceof WebView) {
            renderPage((WebView) root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) drive(group.getChildAt(i));
        }
    }

    private static void renderPage(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        if (!rendered.containsKey(webView)) {
            // From now on every load finishes by itself; a page loaded before this finishes here.
            shadow.performSuccessfulPageLoadClientCallbacks();
            rendered.put(webView, null);
            String url = shadow.getLastLoadedUrl();
            if (url != null) webView.getWebViewClient().onPageFinished(webView, url);
        }
        ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
        if (data == null || !data.data.contains("DisployYT")) return;
        Object bridge = shadow.getJavascriptInterface("DisployYT");
        if (data != rendered.get(webView)) {
            // A new player page: its player comes up and, unless the page holds it, plays.
            rendered.put(webView, data);
            report(bridge, "onApiReady");
            report(bridge, "onReady");
            if (data.data.contains("var held = true")) held.add(webView);
            else report(bridge, "onPlaying");
        } else if (held.contains(webView) && String.valueOf(shadow.getLastEvaluatedJavascript()).contains("disployRelease")) {
            held.remove(webView);
            report(bridge, "onPlaying");
        }
    }

    private static void report(Object bridge, String call) {
        try {
            Method m = bridge.getClass().getMethod(call, String.class);
            m.setAccessible(true);
            m.invoke(bridge, "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
