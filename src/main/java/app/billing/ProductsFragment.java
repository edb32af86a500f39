package app.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows the page at the PARAMS_URL argument (the plans page) in a PageWebView. Once the page has
 * loaded, the web view scrolls the hosting screen, listener, one time.
 */
public final class ProductsFragment extends Fragment {
    public PurchaseUpdateListener listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PageWebView webView = new PageWebView(inflater.getContext());
        webView.setOneTimeListener(new PageLoadTracker(listener));
        Bundle arguments = getArguments();
        if (arguments != null) {
            webView.loadUrl(arguments.getString("PARAMS_URL"));
        }
        return webView;
    }
}
