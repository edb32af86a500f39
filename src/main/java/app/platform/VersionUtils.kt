package app.platform

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object VersionUtils {

    const val ZERO: Int = 0

    // A "REL" codename never counts as a preview of a newer release
    fun isCodenameAtLeast(target: String, actual: String): Boolean {
        if ("REL" == actual) return false
        // Case is ignored by upper-casing both in the root locale, so "tiramisu" against
        // "Tiramisu" compares equal and counts as reached, while "UpsideDownCake" sorts after
        // "Tiramisu" and also counts.
        return actual.uppercase(Locale.ROOT).compareTo(target.uppercase(Locale.ROOT)) >= 0
    }

    // True on API 33+, or on API 32 with a Tiramisu preview codename
    fun isTiramisuOrLater(): Boolean {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 33) return true
        return sdk >= 32 && isCodenameAtLeast("Tiramisu", Build.VERSION.CODENAME)
    }

    // On API 30 and above the listener is called once for each level; results are unused
    init {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 30) SdkExtensions.getExtensionVersion(30)
        if (sdk >= 30) SdkExtensions.getExtensionVersion(31)
        if (sdk >= 30) SdkExtensions.getExtensionVersion(33)
        if (sdk >= 30) SdkExtensions.getExtensionVersion(1_000_000)
    }
}
