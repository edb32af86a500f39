package app.billing;

/**
 * The screen that hosts a ProductsFragment (the account screen). PageWebView scrolls its scroll
 * view once the products page has loaded.
 */
public interface PurchaseUpdateListener {
}
