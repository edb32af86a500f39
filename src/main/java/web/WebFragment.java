package web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows the page at the PARAMS_URL argument in a WebView. PARAMS_ENABLE_JAVASCRIPT turns
 * JavaScript on; with PARAMS_OPEN_LINK_IN_NEW_WINDOW a followed link opens in another app instead
 * of this view. Without arguments the view stays blank.
 */
public class WebFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        Bundle arguments = getArguments();
        if (arguments != null) {
            webView.getSettings().setJavaScriptEnabled(arguments.getBoolean("PARAMS_ENABLE_JAVASCRIPT", false));
            webView.setWebViewClient(new LinkClient(arguments.getBoolean("PARAMS_OPEN_LINK_IN_NEW_WINDOW", false)));
            webView.loadUrl(arguments.getString("PARAMS_URL"));
        }
        return webView;
    }

    /** Keeps links in the view, or hands them to another app when newWindow is set. */
    public static final class LinkClient extends WebViewClient {
        public final boolean newWindow;

        public LinkClient(boolean newWindow) {
            this.newWindow = newWindow;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!newWindow) {
                return false;
            }
            Uri uri = request.getUrl();
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }
    }
}
