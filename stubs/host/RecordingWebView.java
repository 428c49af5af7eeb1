// Host stand-in: Robolectric's WebView loads nothing over the network and keeps no POST; this
// shadow keeps the last URL and body that the app posted, as a real WebView would send them.
package host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public String postedUrl;
    public byte[] postedData;

    /**
     * The page is never loaded here, unlike Android's WebView, which sends the POST and shows the
     * answer; this shadow only keeps the URL and body.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }
}
