/*
 * Hosts the account screen. It runs a Play Billing connection through BillingManager, shows
 * purchasable plans, forwards completed purchases to AccountJobIntentService, and offers restore
 * and activation dialogs. Billing callbacks can arrive on any thread; each one reposts itself to
 * the main looper before touching views, then returns early if the activity is gone. Product SKUs
 * come back as a ProductSkusResult, are cached in CacheViewModel under SAVED_PRODUCTSKUS, and are
 * then queried for details. The billing connection starts in onCreate and ends in onDestroy. The
 * broadcast receiver is registered in onCreateView and unregistered in onDestroyView.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import app.billing.BillingCallback
import app.billing.BillingException
import app.billing.BillingManager
import app.billing.ProductsFragment
import app.billing.ProductDetailsInfo
import app.billing.PurchaseData
import app.billing.PurchaseUpdateListener
import app.billing.QueryResultListener
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chatbot.CacheViewModel
import app.chatbot.MapUtils
import app.dialogs.DoubleInputDialog
import app.dialogs.LoadingDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.receivers.DelegatingReceiver
import app.storage.CallbackDispatcher
import app.route.ProductSkusResult
import app.types.SkuTypeResolver
import app.intents.IntentFactory
import androidx.core.app.JobIntentService
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetailsParams
import com.albetia.smarttruckroute4.R
import com.albetia.smarttruckroute4.services.AccountJobIntentService
import java.util.Arrays
import java.util.Collections
import java.util.Locale

/**
 * Acts at once as the billing callback target, the purchase-update listener and the click listener
 * for both buttons. That lets BillingManager, ProductsFragment and the layout all report back to
 * the same instance and share its dialog and flag state.
 */
open class AccountFragment : Fragment(), PurchaseUpdateListener, View.OnClickListener, BillingCallback {
    /**
     * Scoped to this fragment's own ViewModelStore, so the cached ProductSkusResult outlives a
     * configuration change, while the saved-state Bundle only carries strings and flags.
     */
    lateinit var viewModel: CacheViewModel
    @JvmField var scrollView: ScrollView? = null
    @JvmField var productNameView: TextView? = null
    @JvmField var productPriceView: TextView? = null
    @JvmField var planNameView: TextView? = null
    @JvmField var planPriceView: TextView? = null
    @JvmField var planDetailView: TextView? = null
    @JvmField var statusView: TextView? = null
    @JvmField var subscribeButton: Button? = null
    @JvmField var restoreButton: Button? = null
    /**
     * Filled from MapUtils.getGroupedCode() each time the view is created.
     */
    @JvmField var deviceId: String? = null
    /**
     * The activation and restore inputs below are written to the saved state in
     * onSaveInstanceState when non-empty, and read back in onViewStateRestored.
     */
    @JvmField var activateEmail: String? = null
    @JvmField var activateOrderId: String? = null
    @JvmField var restoreEmail: String? = null
    @JvmField var restoreOrderId: String? = null
    @JvmField var restorePhone: String? = null
    /**
     * At most one loading dialog is tracked. Callers dismiss the old one before assigning a new
     * one, so a replaced dialog is not left on screen.
     */
    @JvmField var progressDialog: LoadingDialog? = null
    /**
     * Whichever alert or input dialog was shown last; onDestroy dismisses it so it does not
     * outlive the fragment.
     */
    @JvmField var activeDialog: DialogInterface? = null
    /**
     * Re-entry guard for showActivationDialog: while it is true, further calls return at once.
     */
    @JvmField var activating = false
    /**
     * Set by both restore dialogs; the phone flag is set only by the phone variant, which checks
     * both flags before opening.
     */
    @JvmField var restoring = false
    @JvmField var restoringByPhone = false
    /**
     * One manager per fragment instance; onCreate connects it and onDestroy ends its client
     * connection.
     */
    @JvmField val billingManager = BillingManager()
    
    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * fragment is created, as the Activity Result API requires.
     */
    @JvmField val purchaseResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), CallbackDispatcher(this, 1))
    
    /**
     * Registered for the service broadcast action in onCreateView and removed in onDestroyView, so
     * it only listens while a view exists.
     */
    @JvmField val purchaseReceiver = DelegatingReceiver(this, 1)

    /**
     * Handles a product-details answer. It unlocks orientation and ends the loading dialog, then
     * picks one of three outcomes: a non-empty list opens a chooser, an empty list shows a
     * no-products message, and a null list with an exception shows a toast.
     */
    final override fun onProductsLoaded(productDetails: List<Any?>?, exception: BillingException?) { 
        // Callers may be on a billing thread; the same call is reposted to the main looper with
        // the same arguments and this invocation stops.
        if (MapUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post { 
                onProductsLoaded(productDetails, exception) }
            return
        }
        
        val context = activity
        if (MapUtils.isActivityGone(context)) {
            return
        }
        
        // Releases the orientation lock taken when the loading dialog was shown in showProductSkus
        // or onClick.
        MapUtils.setOrientationLock(context, false)
        
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        
        if (productDetails != null) {
            if (productDetails.isNotEmpty()) {
                // The list is cast unchecked to ProductDetailsInfo elements; the adapter drives
                // both the rows and the item click handler.
                val adapter = InfoListAdapter(context!!, productDetails as List<ProductDetailsInfo>)
                val dialogBuilder = MaterialAlertDialogBuilder(context!!)
                dialogBuilder.setTitle(R.string.title_subscribe)
                val clickListener = DialogClickHandler2(0, this, adapter)
                dialogBuilder.setAdapter(adapter, clickListener)
                dialogBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener(8))
                dialogBuilder.setOnCancelListener(DialogCancelListener2(this, 11))
                val dialog = dialogBuilder.create()
                // Rows are shown without separators.
                dialog.listView.divider = null
                dialog.show()
                activeDialog = dialog
            }
            else {
                val dialogBuilder = MaterialAlertDialogBuilder(context!!)
                dialogBuilder.setMessage(R.string.message_no_products_available)
                dialogBuilder.setNegativeButton(android.R.string.ok, DismissClickListener(9))
                dialogBuilder.setOnCancelListener(DialogCancelListener2(this, 12))
                val dialog = dialogBuilder.create()
                MapUtils.showDialog(dialog)
                activeDialog = dialog
            }
        }
        else if (exception != null) {
            // An unmapped response code yields an empty string, and then no toast is shown; for
            // example, code 12 falls into the else branch of getErrorMessage.
            val message = getErrorMessage(context!!, exception)
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Disables the subscribe button. onDisconnected is the callback that enables it again.
     */
    final override fun onConnected() { 
        if (MapUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post { 
                onConnected() }
            return
        }
        
        if (subscribeButton != null) {
            subscribeButton?.isEnabled = false
        }
    }

    /**
     * Handles a purchase update. On code 0 with a list, each entry with purchase state 1 is
     * acknowledged if needed and collected. If any were collected, they are sent to the service
     * under a loading dialog. Code 1 shows a cancel toast, and any other code shows it in a toast;
     * for example, 6 gives "There was an error (6)".
     */
    final override fun onPurchasesLoaded(success: Int, purchases: List<PurchaseData>?) { 
        if (MapUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post { 
                onPurchasesLoaded(success, purchases) }
            return
        }
        
        val context = activity
        if (MapUtils.isActivityGone(context)) {
            return
        }
        
        if (success == 0 && purchases != null) {
            val purchased = ArrayList<PurchaseData>()
            for (element in purchases) {
                // Entries in any other state are ignored. An entry in state 1 is still forwarded
                // when its acknowledgement is skipped because it is already acknowledged, has no
                // token, or the manager is disconnected.
                if (1 == element.purchaseState) {
                    if (!element.acknowledged) {
                        val purchaseToken = element.purchaseToken
                        if (purchaseToken != null) {
                            val manager = billingManager
                            if (manager.isConnected()) {
                                val client = manager.billingClient
                                val tokenParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchaseToken)
                                    .build()
                                // Every outcome, a failure too, is reported to the manager
                                // instead of thrown.
                                client.acknowledgePurchase(tokenParams, manager)
                            }
                        }
                    }
                    purchased.add(element)
                }
            }
            // Orientation stays locked while the loading dialog is up. The dialog's cancel
            // listener is DialogCancelListener2 with case 9.
            if (!purchased.isEmpty()) {
                MapUtils.setOrientationLock(context, true)
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                }
                // Created unconditionally after the old one is dismissed, so progressDialog always
                // refers to the dialog now on screen.
                progressDialog = LoadingDialog.showLoading(context, getString(R.string.progress_subscribing), true, DialogCancelListener2(this, 9))
                val applicationContext = context!!.applicationContext
                val intent = IntentFactory.create(applicationContext, AccountJobIntentService::class.java,
                    "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.subscribe")
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra.bundle",
                    MapUtils.singleValueBundle(purchased,
                        "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_purchase_data"))
                // Uses the same job id as the product-SKU request in onClick, so both kinds of
                // work go through one job queue for AccountJobIntentService.
                JobIntentService.enqueueWork(applicationContext, AccountJobIntentService::class.java, 2147477647, intent)
            }
        }
        else if (success == 1) {
            Toast.makeText(context, "Purchase was canceled", Toast.LENGTH_SHORT).show()
        }
        else {
            Toast.makeText(context, String.format(Locale.US, "There was an error (%d)", success), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a toast for a billing error unless its response code is -4, which is dropped without a
     * message.
     */
    final override fun onError(exception: BillingException) { 
        if (MapUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post { 
                onError(exception) }
            return
        }
        
        val code = exception.responseCode
        if (-4 != code) {
            val context = activity
            if (!MapUtils.isActivityGone(context)) {
                val message = getErrorMessage(context!!, exception)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reports the acknowledgement result. Codes 0 and 1 stay silent, and any other code appears in
     * a toast.
     */
    final override fun onResponseCode(code: Int) { 
        if (MapUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post { 
                onResponseCode(code) }
            return
        }
        
        val context = activity
        if (!MapUtils.isActivityGone(context)) {
            if (0 != code) {
                if (1 == code) { return }
                Toast.makeText(context, String.format(Locale.US, "There was an error (%d) acknowledging the purchase.", code), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Enables the subscribe button and handles the launch arguments once: show_plans wins over
     * show_restore when both are true. If billing is connected, cached SKUs are shown; otherwise a
     * fresh query is made through the manager.
     */
    final override fun onDisconnected() { 
        if (MapUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post { 
                onDisconnected() }
            return
        }
        
        val context = activity
        if (MapUtils.isActivityGone(context)) {
            return
        }
        
        val button = subscribeButton
        if (button != null) {
            button.isEnabled = true
            val arguments = arguments
            if (arguments != null
                && arguments.containsKey("com.albetia.smarttruckroute4.accountfragment.extra.show_plans")
                && arguments.getBoolean("com.albetia.smarttruckroute4.accountfragment.extra.show_plans", false)) {
                // The flag is cleared in the arguments Bundle itself, so a later call, or a
                // fragment restored with these arguments, does not open the plans again.
                arguments.putBoolean("com.albetia.smarttruckroute4.accountfragment.extra.show_plans", false)
                subscribeButton?.performClick()
            } else if (arguments != null
                && arguments.containsKey("com.albetia.smarttruckroute4.accountfragment.extra.show_restore")
                && arguments.getBoolean("com.albetia.smarttruckroute4.accountfragment.extra.show_restore", false)) {
                // Cleared the same way, so the phone-restore dialog is opened at most once per
                // true flag.
                arguments.putBoolean("com.albetia.smarttruckroute4.accountfragment.extra.show_restore", false)
                showRestoreByPhoneDialog()
            }
        }
        
        if (billingManager.isConnected()) {
            // A cached result from an earlier SKU fetch skips the query; showProductSkus then
            // requests details for those SKUs directly.
            val result = viewModel.cache.get("SAVED_PRODUCTSKUS") as ProductSkusResult?
            if (result != null) {
                showProductSkus(result)
                return
            }
            
            try {
                // A BillingException thrown here is turned into a toast rather than propagated to
                // the caller.
                billingManager.queryIfConnected()
            }
            catch (e: BillingException) {
                val message = getErrorMessage(context!!, e)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reports the result of consuming a purchase. Results 0 and 1 are silent, and other values are
     * shown with their number.
     */
    final override fun onFeatureResult(result: Int, token: String?) { 
        if (MapUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post { 
                onFeatureResult(result, token) }
            return
        }
        
        val context = activity
        if (!MapUtils.isActivityGone(context)) {
            if (result != 0) {
                if (1 == result) { return }
                Toast.makeText(context, String.format(Locale.US, "There was an error (%d) consuming the purchase.", result), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows the verifying-subscription dialog for an email and order ID. The flag is set before
     * the activity check, so a call made while the activity is gone still blocks later calls. The
     * values are kept for onSaveInstanceState.
     */
    fun showActivationDialog(email: String?, orderId: String?) {
        if (activating) {
            return
        }
        activating = true
        val context = activity
        if (MapUtils.isActivityGone(context)) {
            return
        }
        activateEmail = email
        activateOrderId = orderId
        val dialogBuilder = MaterialAlertDialogBuilder(context!!)
        dialogBuilder.setTitle(R.string.title_verifying_subscription)
        val message = context!!.getString(R.string.message_verifying_subscription, email, orderId)
        dialogBuilder.setMessage(message)
        dialogBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener(10))
        dialogBuilder.setNeutralButton(R.string.button_later, DialogActionListener(this, 8))
        dialogBuilder.setOnCancelListener(DialogCancelListener2(this, 14))
        val dialog = dialogBuilder.create()
        // Touches outside do not close the dialog; only its buttons or a back press cancel it.
        dialog.setCanceledOnTouchOutside(false)
        MapUtils.showDialog(dialog)
        activeDialog = dialog
    }

    /**
     * Handles the service's SKU answer. On response code 200, it caches the payload and requests
     * details for the SKUs. It uses the product-details API when supported and SKU details
     * otherwise; both answers go through QueryResultListener. Otherwise, or when the list is empty
     * or billing is disconnected, it shows a toast and ends the loading dialog.
     */
    fun showProductSkus(payload: ProductSkusResult) {
        val context = activity
        if (MapUtils.isActivityGone(context)) {
            return
        }
        
        if (payload.responseCode == 200) {
            viewModel.cache.put("SAVED_PRODUCTSKUS", payload)
            
            // Spreads the SKU array into a read-only list. An empty array leads to the
            // item-unavailable branch below.
            val products = Collections.unmodifiableList(Arrays.asList(*payload.skus))
            if (!products.isEmpty()) {
                // Reuses the dialog opened by onClick when it is still showing and only updates
                // its message. Otherwise it opens one and locks orientation.
                if (progressDialog == null) {
                    MapUtils.setOrientationLock(getActivity(), true)
                    progressDialog = LoadingDialog.showLoading(context, getString(R.string.progress_loading_products), true, DialogCancelListener2(this, 13))
                }
                else {
                    progressDialog?.setMessage(getString(R.string.progress_loading_products))
                }
                
                val manager = billingManager
                if (manager.isConnected()) {
                    var skuType = "subs"
                    // The product type is resolved for each entry from SkuTypeResolver.resolve(1);
                    // any result other than 1 selects "inapp", else "subs".
                    if (manager.isProductDetailsSupported()) {
                        val productList = ArrayList<QueryProductDetailsParams.Product>(products.size)
                        val iterator = products.iterator()
                        while (iterator.hasNext()) {
                            val productType = if (SkuTypeResolver.resolve(1) != 1) "inapp" else "subs"
                            productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(iterator.next())
                                .setProductType(productType)
                                .build())
                        }
                        val client = manager.billingClient
                        val queryParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build()
                        // Case 0 of QueryResultListener is used for product details; the
                        // SKU-details branch below uses case 1.
                        val listener = QueryResultListener(manager, 0)
                        // Failures are delivered through the listener with an empty list, the same
                        // path as a real answer. The return also skips the disconnected toast
                        // below.
                        client.queryProductDetailsAsync(queryParams, listener)
                        return
                    }
                    // The legacy path for clients without product-details support; it uses one
                    // type for the whole SKU list.
                    if (manager.isConnected()) {
                        val skuList = ArrayList(products)
                        if (SkuTypeResolver.resolve(1) != 1) {
                            skuType = "inapp"
                        }
                        val client = manager.billingClient
                        val listener = QueryResultListener(manager, 1)
                        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(skuType)
                            .build(), listener)
                        return
                    }
                }
                // Reached only when the manager is not connected. Code -1 makes getErrorMessage
                // return the exception's own message, and an empty or null message falls back to
                // the fixed text.
                val message = getErrorMessage(context!!, BillingException(null, -1))
                Toast.makeText(context, if (TextUtils.isEmpty(message)) "The service was disconnected" else message, Toast.LENGTH_SHORT).show()
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                }
                progressDialog = null
            }
            else {
                val message = context!!.getString(R.string.error_item_unavailable)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                }
                progressDialog = null
            }
        }
        else {
            // Any non-200 code shows the payload's own message; the payload is not cached in that
            // case.
            Toast.makeText(context, payload.message, Toast.LENGTH_SHORT).show()
            if (progressDialog != null) {
                progressDialog?.dismiss()
            }
            progressDialog = null
        }
    }

    /**
     * The subscribe button locks orientation, shows a loading dialog and asks
     * AccountJobIntentService for product SKUs. The restore button opens the phone-number restore
     * dialog, not the email and order ID one.
     */
    final override fun onClick(view: View) {
        var id = view.getId()
        val fatherContext = activity
        if (R.id.button_subscribe == id) {
            if (MapUtils.isActivityGone(fatherContext)) {
                return
            }
            MapUtils.setOrientationLock(fatherContext, true)
            if (progressDialog != null) {
                progressDialog?.dismiss()
            }
            progressDialog = LoadingDialog.showLoading(fatherContext, getString(R.string.progress_loading_products), true, DialogCancelListener2(this, 15))
            val applicationContext = fatherContext!!.applicationContext
            JobIntentService.enqueueWork(applicationContext, AccountJobIntentService::class.java, 2147477647,
                IntentFactory.create(applicationContext, AccountJobIntentService::class.java,
                    "com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.get_product_skus"))
        }
        else if (R.id.button_restore == id) {
            showRestoreByPhoneDialog()
        }
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the fragment's own store and factories, so the same CacheViewModel instance comes
        // back after recreation.
        viewModel = ViewModelProvider(viewModelStore, defaultViewModelProviderFactory, defaultViewModelCreationExtras)[CacheViewModel::class]
        // The billing connection lives with the fragment; onDestroy ends it.
        billingManager.startConnection(requireContext(), this)
    }

    /**
     * Builds the view: it swaps in a fresh ProductsFragment, registers the broadcast receiver,
     * clears the plan texts and wires both buttons. With no context it returns the bare inflated
     * layout, skipping the receiver registration.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        
        val root = inflater.inflate(R.layout.fragment_account, container, false)
        val currentContext = context ?: return root
        
        deviceId = MapUtils.getGroupedCode()

        scrollView = root.findViewById(R.id.scroll_view)
        
        // After recreation, the child manager restores the old ProductsFragment. Removing it first
        // keeps two instances from stacking in the same container.
        val childFragment = childFragmentManager.findFragmentById(R.id.products_fragment)
        if (childFragment != null) {
            childFragmentManager.beginTransaction().remove(childFragment).commit()
        }
        
        val params = Bundle()
        params.putString("PARAMS_URL", getString(R.string.billing_plans_url))
        val productsFragment = ProductsFragment()
        productsFragment.setArguments(params)
        // The new child reports its results back to this fragment.
        productsFragment.listener = this
        childFragmentManager.beginTransaction().add(R.id.products_fragment, productsFragment, null).commit()
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service")
        
        // Paired with the unregister in onDestroyView; each view creation registers once.
        LocalBroadcastManager.getInstance(currentContext).registerReceiver(purchaseReceiver, intentFilter)
        
        // The plan and status texts start empty.
        productNameView = root.findViewById<TextView>(R.id.text_account_plan_title_name)!!.apply {
            setText(null)
        }
        productPriceView = root.findViewById<TextView>(R.id.text_account_plan_title_amount)!!.apply {
            setText(null)
        }
        planNameView = root.findViewById<TextView>(R.id.text_account_plan_name)!!.apply {
            setText(null)
        }
        planPriceView = root.findViewById<TextView>(R.id.text_account_plan_amount)!!.apply {
            setText(null)
        }
        planDetailView = root.findViewById<TextView>(R.id.text_account_plan_detail)!!.apply {
            setText(null)
        }
        statusView = root.findViewById<TextView>(R.id.text_account_plan_status)!!.apply {
            setText(null)
        }
        subscribeButton = root.findViewById<Button>(R.id.button_subscribe)!!.apply {
            setOnClickListener(this@AccountFragment)
        }
        // The button is enabled here only when billing is already connected at view creation.
        if (billingManager.isConnected()) {
            subscribeButton?.isEnabled = true
        }
        restoreButton = root.findViewById<Button>(R.id.button_restore)!!.apply {
            setOnClickListener(this@AccountFragment)
        }
        return root
    }

    /**
     * Detaches this fragment by restoring the manager's default listener, so any callback after
     * endConnection no longer reaches a destroyed fragment. It then dismisses both tracked
     * dialogs.
     */
    final override fun onDestroy() {
        super.onDestroy()
        if (billingManager.isConnected()) {
            val manager = billingManager
            val connectionManager = manager.billingClient
            if (connectionManager != null) {
                manager.listener = manager.defaultListener
                connectionManager.endConnection()
                // Nulled only after the connection has ended.
                manager.billingClient = null
            }
        }
        activeDialog?.dismiss()
        activeDialog = null
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Unregisters the receiver registered in onCreateView; it is skipped when the fragment has no
     * context.
     */
    final override fun onDestroyView() {
        super.onDestroyView()
        val context = context
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(purchaseReceiver)
        }
    }

    /**
     * Strings are stored only when non-empty, so a null and an empty value both come back as null.
     * The two restore flags are always stored.
     */
    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        var email = activateEmail
        if (!TextUtils.isEmpty(email)) {
            outState.putString("SAVED_ACTIVATE_EMAIL", email)
        }
        email = activateOrderId
        if (!TextUtils.isEmpty(email)) {
            outState.putString("SAVED_ACTIVATE_ORDERID", email)
        }
        outState.putBoolean("SAVED_RESTORING", restoring)
        outState.putBoolean("SAVED_RESTORING_PHONE", restoringByPhone)
        email = restoreEmail
        if (!TextUtils.isEmpty(email)) {
            outState.putString("SAVED_RESTORE_EMAIL", email)
        }
        email = restoreOrderId
        if (!TextUtils.isEmpty(email)) {
            outState.putString("SAVED_RESTORE_ORDERID", email)
        }
        email = restorePhone
        if (!TextUtils.isEmpty(email)) {
            outState.putString("SAVED_RESTORE_PHONE", email)
        }
    }

    /**
     * Reads back the dialog inputs and, if billing is connected, re-shows cached SKUs. On every
     * call it also locks orientation and asks the service for the account, whether or not a saved
     * state exists.
     */
    final override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val context = activity ?: return
        if (savedInstanceState != null) {
            val productSkusResult = viewModel.cache.get("SAVED_PRODUCTSKUS") as ProductSkusResult?
            if (productSkusResult != null && billingManager.isConnected()) {
                showProductSkus(productSkusResult)
            }
            activateEmail = savedInstanceState.getString("SAVED_ACTIVATE_EMAIL")
            activateOrderId = savedInstanceState.getString("SAVED_ACTIVATE_ORDERID")
            restoreEmail = savedInstanceState.getString("SAVED_RESTORE_EMAIL")
            restoreOrderId = savedInstanceState.getString("SAVED_RESTORE_ORDERID")
            restorePhone = savedInstanceState.getString("SAVED_RESTORE_PHONE")
            // Only when a restore was in progress, missing inputs become empty strings. For
            // example, a saved email restore with no email or order ID ends with both fields set
            // to "".
            if (savedInstanceState.getBoolean("SAVED_RESTORING", false)) {
                if (savedInstanceState.getBoolean("SAVED_RESTORING_PHONE", false)) {
                    if (restorePhone == null) {
                        restorePhone = ""
                    }
                }
                else if (restoreEmail == null && restoreOrderId == null) {
                    restoreEmail = ""
                    restoreOrderId = restoreEmail
                }
            }
        }
        
        MapUtils.setOrientationLock(context, true)
        
        AccountJobIntentService.enqueueGetAccountFromFragment(context)
    }

    /**
     * Opens the email and order ID restore dialog, unless a restore is already in progress. Text
     * watchers with cases 0 and 1 track the two fields, and the Submit button goes to
     * DialogActionListener case 0.
     */
    fun showRestoreDialog() {
        if (restoring) {
            return
        }
        val context = activity
        if (MapUtils.isActivityGone(context)) {
            return
        }
        restoring = true
        val dialogBuilder = MaterialAlertDialogBuilder(context!!)
        dialogBuilder.setTitle(R.string.title_restore_subscription)
        dialogBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener(1))
        dialogBuilder.setNeutralButton(R.string.button_settings, null)
        dialogBuilder.setPositiveButton(R.string.button_submit, DialogActionListener(this, 0))
        dialogBuilder.setOnCancelListener(DialogCancelListener2(this, 0))
        val alertDialog = dialogBuilder.create()
        val dialog = DoubleInputDialog(alertDialog)
        dialog.setOnShowListener(DialogShowListener4(this, dialog, context, 0))
        val emailField = dialog.firstInput
        emailField.inputType = 33
        emailField.setHint(R.string.edittext_restore_email)
        emailField.setText(null)
        // A previously typed email, for instance restored from saved state, is appended after the
        // field is cleared, so the cursor ends after it.
        val email = restoreEmail
        if (email != null) {
            emailField.append(email)
        }
        emailField.addTextChangedListener(SearchTextWatcher2(this, 0))
        val orderIdField = dialog.secondInput
        orderIdField.inputType = 145
        orderIdField.setHint(R.string.edittext_restore_order_id)
        orderIdField.setText(null)
        val orderId = restoreOrderId
        if (orderId != null) {
            orderIdField.append(orderId)
        }
        orderIdField.addTextChangedListener(SearchTextWatcher2(this, 1))
        // Touches outside do not dismiss the dialog, so typed input is not lost by accident.
        dialog.disableCancelOnTouchOutside()
        dialog.show()
        activeDialog = dialog
    }

    /**
     * Opens the phone-number restore dialog. It sets both restore flags, so neither restore dialog
     * can open again while they stay set.
     */
    fun showRestoreByPhoneDialog() {
        if (restoring || restoringByPhone) {
            return
        }
        val context = activity
        if (MapUtils.isActivityGone(context)) {
            return
        }
        restoring = true
        restoringByPhone = true
        val dialogBuilder = MaterialAlertDialogBuilder(context!!)
        dialogBuilder.setTitle(R.string.title_restore_subscription)
        dialogBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener(0))
        dialogBuilder.setNeutralButton(R.string.button_settings, null)
        dialogBuilder.setPositiveButton(R.string.button_restore_phone_number, DialogActionListener(this, 2))
        dialogBuilder.setOnCancelListener(DialogCancelListener2(this, 7))
        val alertDialog = dialogBuilder.create()
        val dialog = DoubleInputDialog(alertDialog)
        dialog.setOnShowListener(DialogShowListener5(this, dialog, 0))
        val phoneField = dialog.firstInput
        phoneField.inputType = 3
        phoneField.setHint(R.string.edittext_restore_phone)
        phoneField.setText(null)
        val phone = restorePhone
        if (phone != null) {
            phoneField.append(phone)
        }
        phoneField.addTextChangedListener(SearchTextWatcher2(this, 2))
        // the phone restore only needs the first input field
        val orderIdField = dialog.secondInput
        orderIdField.setText(null)
        // Hiding the field removes it from the layout instead of leaving an empty gap.
        orderIdField.visibility = View.GONE
        dialog.disableCancelOnTouchOutside()
        dialog.show()
        activeDialog = dialog
    }

    companion object {
        @JvmStatic
        fun getErrorMessage(context: Context, exception: BillingException): String? { 
            val message = when (exception.responseCode) {
                -4, -1 -> exception.message
                0 -> context.getString(R.string.error_ok)
                1 -> context.getString(R.string.error_user_cancelled)
                2 -> context.getString(R.string.error_service_unavailable)
                3 -> context.getString(R.string.error_billing_unavailable)
                4 -> context.getString(R.string.error_item_unavailable)
                5 -> context.getString(R.string.error_developer_error)
                6 -> context.getString(R.string.error_error)
                7 -> context.getString(R.string.error_item_already_owned)
                8 -> context.getString(R.string.error_item_not_owned)
                else -> ""
            }
            return message
        }
    }
}
