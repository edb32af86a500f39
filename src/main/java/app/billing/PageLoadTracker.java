package app.billing;

/**
 * One-time page load listener of a PageWebView: it names the screen hosting the page, whose
 * scroll view the web view moves once the page has loaded.
 */
public final class PageLoadTracker {
    public final PurchaseUpdateListener contentHost;

    public PageLoadTracker(PurchaseUpdateListener contentHost) {
        this.contentHost = contentHost;
    }
}
