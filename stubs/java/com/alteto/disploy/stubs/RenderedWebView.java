// Part of the device stand-in (see DeviceStandIn): Robolectric's WebView has no page engine, so it
// takes no size and has nothing to scroll. This shadow shows the page in its parent's height and gives
// every page the height of four such views, as a long document has on the TV.
package com.alteto.disploy.stubs;

import android.view.View;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RenderedWebView extends ShadowWebView {
    @Implementation
    protected int computeVerticalScrollOffset() {
        return realView.getScrollY();
    }

    @Implementation
    protected int computeVerticalScrollExtent() {
        return ((View) realView.getParent()).getHeight();
    }

    @Implementation
    protected int computeVerticalScrollRange() {
        return 4 * computeVerticalScrollExtent();
    }
}
