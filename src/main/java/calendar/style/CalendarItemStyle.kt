// Types 16 and 20 are the fragment and lifecycle libraries' own view-model factories, whose view
// models (FragmentManagerViewModel, SavedStateHandlesVM) those libraries keep to themselves; the app
// makes neither type. FragmentManagerViewModel(true) is package-private, which the compiler can't
// reach from here, so type 16 calls that constructor of the requested class through reflection.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package calendar.style

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.graphics.Path
import android.graphics.Rect
import androidx.core.provider.FontsContractCompat
import androidx.core.util.Preconditions
import androidx.fragment.app.FragmentManagerViewModel
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.billing.BillingCallback
import app.billing.BillingException
import app.billing.FetchListener
import app.billing.PurchaseData
import com.google.android.material.R
import com.google.android.material.resources.MaterialResources
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.api.client.http.EmptyContent
import com.google.api.client.http.HttpExecuteInterceptor
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.UrlEncodedContent
import kotlin.reflect.KClass
import org.slf4j.ILoggerFactory
import org.slf4j.Logger
import org.slf4j.helpers.NOPLogger

/**
 * One object implements several unrelated interfaces, and the type field picks its behaviour. The
 * view-model create methods branch on 16 and 20 and send every other value to a default. The
 * remaining methods behave the same for any type: the SQLite, HTTP, logger and billing members,
 * and the font, signature and UTM helpers.
 */
class CalendarItemStyle : SupportSQLiteOpenHelper.Factory, BillingCallback, FetchListener, HttpRequestInitializer,
  HttpExecuteInterceptor, ILoggerFactory, ViewModelProvider.Factory {
  /** Selects which behaviour the factory methods use. */
  @JvmField val type: Int

  constructor(type: Int) {
    this.type = type
  }

  constructor(flag: Boolean) {
    // Whatever the flag, this constructor selects type 10, which reaches only the default branches
    // of the create methods.
    type = 10
  }

  constructor(
    textColor: ColorStateList?,
    drawableTintColor: ColorStateList?,
    strokeColor: ColorStateList?,
    strokeWidth: Int,
    shapeAppearanceModel: ShapeAppearanceModel?,
    fontPadding: Rect
  ) {
    type = 25

    // Each side of the padding must be zero or more, or checkArgumentNonnegative throws
    // IllegalArgumentException; the other arguments are not checked or stored.
    Preconditions.checkArgumentNonnegative(fontPadding.left)
    Preconditions.checkArgumentNonnegative(fontPadding.top)
    Preconditions.checkArgumentNonnegative(fontPadding.right)
    Preconditions.checkArgumentNonnegative(fontPadding.bottom)
  }

  companion object {
    /**
     * Shared static slot, visible from Java as a plain field; it starts null and nothing here
     * assigns it.
     */
    @JvmField var instance: CalendarItemStyle? = null

    /**
     * Creates a `CalendarItemStyle` from a style resource.
     *
     * @param context Context for accessing resources.
     * @param calendarItemStyle Style resource ID.
     * @return `CalendarItemStyle`.
     */
    @JvmStatic
    fun fromAttributes(
      context: Context, calendarItemStyle: Int
    ): CalendarItemStyle {
      // A style id of 0 throws IllegalArgumentException before any attributes are read.
      Preconditions.checkArgument(
        calendarItemStyle != 0, "Cannot create a CalendarItemStyle with a styleResId of 0"
      )
      val attributes = context.obtainStyledAttributes(
        calendarItemStyle,
        R.styleable.MaterialCalendarItem
      )
      // Rect takes left, top, right, bottom, so index 0 becomes left, 2 top, 1 right and 3 bottom;
      // a missing index gives 0.
      val padding = Rect(
        attributes.getDimensionPixelOffset(0, 0),
        attributes.getDimensionPixelOffset(2, 0),
        attributes.getDimensionPixelOffset(1, 0),
        attributes.getDimensionPixelOffset(3, 0)
      )
      val textColor = MaterialResources.getColorStateList(
        context,
        attributes,
        4
      )
      val drawableTintColor = MaterialResources.getColorStateList(
        context,
        attributes,
        9
      )
      val strokeColor = MaterialResources.getColorStateList(
        context,
        attributes,
        7
      )
      // A missing stroke width gives 0.
      val strokeWidth = attributes.getDimensionPixelSize(8, 0)
      // Both shape resource ids fall back to 0 when the style does not set them.
      val shape = ShapeAppearanceModel.builder(
          context,
          attributes.getResourceId(5, 0),
          attributes.getResourceId(6, 0)
        )
        .build()
      // Recycle only after the last read, because a TypedArray must not be read once it is
      // returned to the pool.
      attributes.recycle()

      return CalendarItemStyle(
        textColor,
        drawableTintColor,
        strokeColor,
        strokeWidth,
        shape,
        padding
      )
    }

    /**
     * Returns a path for a line.
     *
     * @param startX Start x-coordinate.
     * @param startY Start y-coordinate.
     * @param endX End x-coordinate.
     * @param endY End y-coordinate.
     * @return Path of line.
     */
    @JvmStatic
    fun linePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
      // Each call returns a new Path holding one open segment, so callers can change it without
      // touching other callers.
      val linePath: Path = Path()
      linePath.moveTo(startX, startY)
      linePath.lineTo(endX, endY)
      return linePath
    }
  }

  /**
   * The billing and fetch callbacks here have empty bodies, so every event passed to this object
   * is dropped.
   */
  override fun onProductsLoaded(list: List<*>?, source: BillingException?) {}

  override fun onDisconnected() {}

  override fun getLogger(name: String?): Logger {
    // Every name gets the same no-op logger, so anything logged through this factory is discarded.
    return NOPLogger.NOP_LOGGER
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    when (type) {
      16 -> return modelClass.getDeclaredConstructor(Boolean::class.javaPrimitiveType).apply { isAccessible = true }.newInstance(true)
      // Type 20 refuses the class-only call, so callers must use an overload that takes
      // CreationExtras.
      20 -> throw UnsupportedOperationException(
        "`Factory.create(String, CreationExtras)` is not implemented. You may need to override the method and provide a custom implementation. Note that using `Factory.create(String)` is not supported and considered an error."
      )
      else -> return ViewModelProvider.NewInstanceFactory().create(modelClass)
    }
  }

  override fun onPurchasesLoaded(position: Int, list: List<PurchaseData>?) {}

  override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
    // The framework factory builds its helper from the configuration's context, name, callback,
    // no-backup and data-loss flags.
    return FrameworkSQLiteOpenHelperFactory().create(configuration)
  }

  override fun onError(source: BillingException) {}

  override fun onConnecting(state: Int) {}

  override fun onResponseCode(responseCode: Int) {}

  override fun onConnected() {}

  override fun initialize(request: HttpRequest) {
    // Registering this object as the interceptor makes intercept run on the request before it is
    // executed.
    request.interceptor = this
  }

  override fun onFeatureResult(code: Int, message: String?) {}

  @Throws(PackageManager.NameNotFoundException::class)
  fun getSignatures(manager: PackageManager, packageName: String): Array<Signature>? {
    // Throws NameNotFoundException for a package that is not installed, and the signatures array
    // can be null.
    return manager.getPackageInfo(packageName, 64).signatures
  }

  override fun onRequestSent(count: Int) {}

  fun getWeight(entry: Any): Int {
    // Throws ClassCastException unless the entry is a FontsContractCompat.FontInfo.
    return (entry as FontsContractCompat.FontInfo).weight
  }

  /**
   * Sends the request as POST with an `X-HTTP-Method-Override` header when its method
   * should not or cannot be sent directly.
   */
  override fun intercept(request: HttpRequest) {
    val method = request.requestMethod
    // POST is never rewritten, a GET whose full URL is over 2048 characters always is, and any
    // other method is rewritten only if the transport lacks it; for example, a PATCH on a
    // transport without PATCH becomes a POST with the header set to PATCH.
    val overrideMethod = if (method.equals("POST")) {
      false
    } else if (method.equals("GET") && request.url.build().length > 2048) {
      true
    } else {
      !request.transport.supportsMethod(method)
    }
    if (overrideMethod) {
      // The method is read before it is overwritten, so the header carries the caller's method and
      // not POST.
      val originalMethod = request.requestMethod
      request.setRequestMethod("POST")
      request.headers.set("X-HTTP-Method-Override", originalMethod)
      if (originalMethod.equals("GET")) {
        // The query moves from the URL into a form-encoded body.
        val url = request.url.clone()
        val content = UrlEncodedContent(null)
        content.data = url
        request.content = content
        // Clearing after the clone drops the query parameters from the URL, so they go only in the
        // body.
        request.url.clear()
      } else if (request.content == null) {
        // A rewritten method with no body gets empty content, so the POST still carries a body.
        request.content = EmptyContent()
      }
    }
  }

  fun isItalic(entry: Any): Boolean {
    // Throws ClassCastException unless the entry is a FontsContractCompat.FontInfo.
    return (entry as FontsContractCompat.FontInfo).isItalic
  }

  /**
   * Converts UTM coordinates to latitude and longitude in degrees.
   *
   * @return An array holding the latitude and the longitude.
   */
  fun utmToLatLon(easting: Double, northing: Double, zone: Int, latitudeBand: String): DoubleArray {
    val result = doubleArrayOf(0.0, 0.0)
    val hemisphere: String
    // The letters in this string count as southern bands, so "C" gives S; any band not in the
    // string, such as "T", counts as northern.
    if ("ACDEFGHJKLM".contains(latitudeBand)) {
      hemisphere = "S"
    } else {
      hemisphere = "N"
    }
    // For the south the northing is measured back from 1.0E7 and the sign is restored at the end;
    // for example, northing 9,000,000 gives 1,000,000 before scaling by 0.9996.
    val arc = (if (hemisphere.equals("S")) 1.0E7 - northing else northing) / 0.9996
    // Dividing the arc by the ellipsoid series turns metres into an angle in radians, which seeds
    // the footpoint series below.
    val mu = arc / ((1.0 - Math.pow(0.081819191, 2.0) / 4.0 - Math.pow(0.081819191, 4.0) * 3.0 / 64.0
        - Math.pow(0.081819191, 6.0) * 5.0 / 256.0) * 6.378137E6)
    val e1 = (1.0 - Math.pow(0.9933056199841055, 0.5)) / (Math.pow(0.9933056199841055, 0.5) + 1.0)
    val j1 = e1 * 3.0 / 2.0 - Math.pow(e1, 3.0) * 27.0 / 32.0
    val j2 = Math.pow(e1, 2.0) * 21.0 / 16.0 - Math.pow(e1, 4.0) * 55.0 / 32.0
    val j3 = Math.pow(e1, 3.0) * 151.0 / 96.0
    val j4 = Math.pow(e1, 4.0) * 1097.0 / 512.0
    // Four sine terms added in turn refine mu into the footpoint latitude, and every later term
    // depends on it.
    val footprint1 = Math.sin(mu * 2.0) * j1 + mu
    val footprint2 = Math.sin(mu * 4.0) * j2 + footprint1
    val footprint3 = Math.sin(mu * 6.0) * j3 + footprint2
    val footprint = Math.sin(mu * 8.0) * j4 + footprint3
    val primeVerticalRadius = 6.378137E6 / Math.pow(1.0 - Math.pow(Math.sin(footprint) * 0.081819191, 2.0), 0.5)
    val meridionalRadius =
      6.335439327128563E6 / Math.pow(1.0 - Math.pow(Math.sin(footprint) * 0.081819191, 2.0), 1.5)
    val q1 = Math.tan(footprint) * primeVerticalRadius / meridionalRadius
    // The offset is taken as 500000 minus easting, so points east of the zone's centre give a
    // negative x.
    val x = (500000.0 - easting) / (primeVerticalRadius * 0.9996)
    val t1 = Math.pow(Math.tan(footprint), 2.0)
    val c1 = Math.pow(Math.cos(footprint), 2.0) * 0.006739497
    val q3 = Math.pow(x, 4.0) * (10.0 * c1 + (t1 * 3.0 + 5.0) - c1 * 4.0 * c1 - 0.060655472999999994) / 24.0
    val q4 = Math.pow(x, 6.0) *
      (45.0 * t1 * t1 + (298.0 * c1 + (90.0 * t1 + 61.0)) - 1.698353244 - c1 * 3.0 * c1) / 720.0
    val lonTerm3 = Math.pow(x, 3.0) * (t1 * 2.0 + 1.0 + c1) / 6.0
    val lonCoefficient = 28.0 * t1 + (5.0 - c1 * 2.0) - Math.pow(c1, 2.0) * 3.0 + 0.053915976
    val lonTerm5 = Math.pow(t1, 2.0) * 24.0 + lonCoefficient
    val lonOffset = (x - lonTerm3 + Math.pow(x, 5.0) * lonTerm5 / 120.0) / Math.cos(footprint) * 180.0 /
      3.141592653589793
    // The series correction is subtracted from the footpoint, and the radian result is turned into
    // degrees.
    val latitude = (footprint - (x * x / 2.0 - q3 + q4) * q1) * 180.0 / 3.141592653589793
    // Zone 33 gives 33 * 6 - 183 = 15 degrees, and a zone of 0 or less uses 3.0; lonOffset is
    // subtracted because x grows westward.
    val longitude = (if (zone > 0) zone * 6 - 183.0 else 3.0) - lonOffset
    result[0] = if (hemisphere.equals("S")) -latitude else latitude
    result[1] = longitude
    return result
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
    when (type) {
      16 -> return create(modelClass)
      // Type 20 returns a new SavedStateHandlesVM whatever class was asked for, so the unchecked
      // cast only succeeds at the caller when that class fits it.
      20 -> return SavedStateHandlesVM() as T
      else -> return create(modelClass)
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
    when (type) {
      // Each branch passes the Java class to the CreationExtras overload, so the type dispatch
      // happens there.
      16 -> return create(modelClass.java, extras)
      20 -> return create(modelClass.java, extras)
      else -> return create(modelClass.java, extras)
    }
  }
}
