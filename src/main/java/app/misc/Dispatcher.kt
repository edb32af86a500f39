/*
 * Dispatcher is one class that stands behind several callback and factory interfaces, and the
 * integer kind fixed at construction picks what most methods do. Showing and hiding a view run
 * either a circular reveal or an alpha fade. Other methods keep a card drawable's padding in step
 * with its CardView, build preference summaries, hand out fresh collections or fixed values,
 * create ViewModels and log failed install results. A static helper deletes text around the
 * cursor, widened to whole SymbolSpans. Apart from kind, the only shared state is three static
 * slots.
 */
package app.misc

import android.animation.ObjectAnimator
import android.graphics.Point
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.view.inputmethod.InputConnection
import androidx.cardview.widget.CardView
import androidx.concurrent.futures.a_2
import androidx.lifecycle.V_2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.array.ArrayHolder
import app.card.CardDrawable
import app.card.CardMath
import app.collection.FlagHolder
import app.collection.ObjectFactory
import app.core.PanelHelper
import app.extras.ModelExtras
import app.holder.ConstantHolder
import app.holder.DefaultHolder
import app.install.ActionListener
import app.model.DefaultViewModel
import app.provider.ValueHolder
import app.reveal.AnimationCallback
import app.reveal.RevealAnimator
import app.reveal.RevealAnimatorListener
import app.reveal.ShowAnimatorListener
import app.state.StateCallback
import app.state.StateChange
import app.summary.ProviderInterface
import app.text.CustomSequence
import java.io.Serializable
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass
import com.albetia.smarttruckroute4.R

/**
 * kind is read by animateShow and animateReveal (9), getSummaryText (25), onInstallResult (27),
 * createCollection (15 to 22) and get (6, 7, 8, 11); every other value takes each method's
 * fallback branch.
 */
class Dispatcher(@JvmField val kind: Int):
    ActionListener,
    RevealAnimator,
    StateCallback,
    V_2,
    ObjectFactory,
    ProviderInterface,
    ValueHolder {

    /**
     * Reports false for every state change, including null.
     */
    override fun shouldSkip(stateChange: StateChange?) = false

    companion object {
        /**
         * These three static slots start null, and this class never assigns or reads them.
         */
        @JvmField
        var primary: Dispatcher? = null

        @JvmField
        var secondary: Dispatcher? = null

        @JvmField
        var tertiary: Dispatcher? = null

        // Deletes the text around a collapsed selection and widens the range to cover every
        // SymbolSpan it touches; with inCodePoints the lengths count code points, not chars.
        @JvmStatic
        fun deleteSurroundingSpans(
            connection: InputConnection?,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            // Rejects bad input before the selection is read, so nothing is edited on these paths.
            if (editable == null || connection == null || beforeLength < 0 || afterLength < 0) {
                return false
            }
            val selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)
            // Only a collapsed cursor is handled; a highlighted range or a missing selection
            // returns false.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false
            }

            var start: Int
            var end: Int
            if (inCodePoints) {
                val beforeCount = Math.max(beforeLength, 0)
                // Walks left from the cursor, counting a surrogate pair as one code point. For
                // example, with "a" followed by an emoji and the cursor at 3, a length of 1 sees
                // the low surrogate at 2, then the high one at 1, and returns 1.
                start = run backward@{
                    var index = selectionStart
                    val textLength = editable.length
                    if (index >= 0 && textLength >= index && beforeCount >= 0) {
                        var remaining = beforeCount
                        var pendingLowSurrogate = false
                        while (true) {
                            // Checking the count first means a length of 0 returns the cursor
                            // itself.
                            if (remaining == 0) return@backward index
                            index--
                            if (index < 0) {
                                // Reaching the start of the text clamps to 0, unless the walk
                                // stopped halfway through a pair.
                                if (pendingLowSurrogate) return@backward -1
                                return@backward 0
                            }
                            val ch = editable[index]
                            if (pendingLowSurrogate) {
                                // An unpaired surrogate gives -1, which makes the whole call
                                // return false.
                                if (!Character.isHighSurrogate(ch)) return@backward -1
                                remaining--
                                pendingLowSurrogate = false
                            } else if (!Character.isSurrogate(ch)) {
                                remaining--
                            } else if (Character.isHighSurrogate(ch)) {
                                return@backward -1
                            } else {
                                pendingLowSurrogate = true
                            }
                        }
                    }
                    -1
                }

                val afterCount = Math.max(afterLength, 0)
                // Mirrors the backward walk going right. A high surrogate is stepped over and
                // marked pending, and the next char must be its low half before the pair counts.
                end = run forward@{
                    var index = selectionEnd
                    val textLength = editable.length
                    if (index >= 0 && textLength >= index && afterCount >= 0) {
                        var remaining = afterCount
                        var pendingHighSurrogate = false
                        while (true) {
                            if (remaining == 0) return@forward index
                            if (index >= textLength) {
                                if (pendingHighSurrogate) return@forward -1
                                // Running past the end clamps to the text length, so asking for
                                // more than exists deletes up to the end.
                                return@forward textLength
                            }
                            val ch = editable[index]
                            if (pendingHighSurrogate) {
                                if (!Character.isLowSurrogate(ch)) return@forward -1
                                remaining--
                                index++
                                pendingHighSurrogate = false
                            } else if (!Character.isSurrogate(ch)) {
                                remaining--
                                index++
                            } else if (Character.isLowSurrogate(ch)) {
                                return@forward -1
                            } else {
                                index++
                                pendingHighSurrogate = true
                            }
                        }
                    }
                    -1
                }

                // A malformed surrogate on either side aborts the call without editing.
                if (start == -1 || end == -1) {
                    return false
                }
            } else {
                // In char mode the range is clamped to the text. For example, a cursor at 2 with
                // beforeLength 5 gives a start of 0.
                start = Math.max(selectionStart - beforeLength, 0)
                end = Math.min(selectionEnd + afterLength, editable.length)
            }

            // Text is deleted only when at least one SymbolSpan overlaps the range. With none, the
            // method returns false and leaves plain text alone.
            val spans = editable.getSpans(start, end, SymbolSpan::class.java)
            if (spans != null && spans.isNotEmpty()) {
                for (span in spans) {
                    val spanStart = editable.getSpanStart(span)
                    val spanEnd = editable.getSpanEnd(span)
                    // Each span can only widen the range. For example, a range [4,6] and a span
                    // [2,5] become [2,6].
                    start = Math.min(spanStart, start)
                    end = Math.max(spanEnd, end)
                }
                val deleteStart = Math.max(start, 0)
                val deleteEnd = Math.min(end, editable.length)
                // The delete goes straight to the Editable, wrapped in a batch edit on the
                // connection.
                connection.beginBatchEdit()
                editable.delete(deleteStart, deleteEnd)
                connection.endBatchEdit()
                return true
            }
            return false
        }
    }

    private fun onDiagnostic(code: Int, data: Serializable?) {
    }

    /**
     * True only when the instance is a CustomSequence, not for other text with equal content.
     */
    fun isCustomSequence(sequence: CharSequence) = sequence is CustomSequence

    override fun animateShow(
        view: View,
        center: Point,
        duration: Long,
        callback: AnimationCallback
    ) {
        when (kind) {
            9 -> {
                // The radius is the longer side. A 300x500 view opens from 0 to 500 around center.
                val maxRadius =
                    if (view.width > view.height) view.width.toFloat() else view.height.toFloat()
                val anim = ViewAnimationUtils.createCircularReveal(
                    view,
                    center.x,
                    center.y,
                    0f,
                    maxRadius
                )
                // The listener gets 0 for the circular path and 1 for the alpha path.
                anim.setDuration(duration)
                    .addListener(ShowAnimatorListener(callback, 0))

                anim.start()
            }

            else -> { // Animate Alpha
                val anim =
                    ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f)
                anim.setDuration(duration)
                    .addListener(ShowAnimatorListener(callback, 1))

                anim.start()
            }
        }
    }

    override fun animateReveal(
        view: View,
        center: Point,
        duration: Long,
        callback: AnimationCallback
    ) {
        when (kind) {
            9 -> {
                val maxRadius =
                    if (view.width > view.height) view.width.toFloat() else view.height.toFloat()
                // This grows from the full radius down to 0, so the view is hidden, not shown.
                val anim = ViewAnimationUtils.createCircularReveal(
                    view,
                    center.x,
                    center.y,
                    maxRadius,
                    0f
                )
                anim.setDuration(duration)
                    .addListener(RevealAnimatorListener(callback, 0))
                anim.start()
            }

            else -> { // Animate Alpha
                val anim =
                    ObjectAnimator.ofFloat(view, "alpha", 0.0f)
                anim.setDuration(duration)
                    .addListener(RevealAnimatorListener(callback, 1))
                anim.start()
            }
        }
    }

    fun applyCardPadding(holder: PanelHelper, padding: Float) {
        // Both casts throw if the helper does not hold a CardDrawable and a CardView.
        val drawable = holder.first as CardDrawable
        val card = holder.second as CardView
        val useCompatPadding = card.useCompatPadding
        val preventCornerOverlap = card.preventCornerOverlap
        // The drawable is updated only when a value changed, which skips needless bounds work and
        // redraws.
        if (padding != drawable.padding
            || drawable.useCompatPadding != useCompatPadding
            || drawable.preventCornerOverlap != preventCornerOverlap
        ) {
            drawable.padding = padding
            drawable.useCompatPadding = useCompatPadding
            drawable.preventCornerOverlap = preventCornerOverlap
            drawable.updateBounds(null)
            drawable.invalidateSelf()
        }

        // Without compat padding, the content padding is set to zero on all sides.
        if (!card.useCompatPadding)
            holder.setCardPadding(0, 0, 0, 0)
        else {
            // Reads back the values just written, so the insets use the updated padding and
            // radius.
            val current = holder.first as CardDrawable
            val paddingShadow = current.padding
            val cornerRadius = current.radius

            // Rounding up turns fractional insets into whole pixels, for example 3.2 into 4. The
            // left and right sides get the same value, and so do the top and bottom.
            val insetHorizontal = Math.ceil(
                CardMath.horizontalPadding(
                    paddingShadow,
                    cornerRadius,
                    card.preventCornerOverlap
                ).toDouble()
            )
                .toInt()
            val insetVertical = Math.ceil(
                CardMath.verticalPadding(
                    paddingShadow,
                    cornerRadius,
                    card.preventCornerOverlap
                ).toDouble()
            )
                .toInt()

            holder.setCardPadding(
                insetHorizontal,
                insetVertical,
                insetHorizontal,
                insetVertical
            )
        }
    }

    override fun getSummaryText(preference: Preference): CharSequence {
        // Kind 25 casts to EditTextPreference and any other kind casts to ListPreference; a
        // mismatched preference throws ClassCastException.
        return when (kind) {
            25 -> (preference as EditTextPreference).run {
                // When Z is null or empty, the summary_not_set string is returned instead.
                if (TextUtils.isEmpty(Z))
                    f.getString(R.string.summary_not_set)
                else Z!!
            }
            else -> (preference as ListPreference).run {
                if (TextUtils.isEmpty(J()))
                    f.getString(R.string.summary_not_set)
                else J()
            }
        }
    }

    override fun create(
        modelClass: KClass<*>,
        extras: CreationExtras
    ): ViewModel = a_2.a(this, modelClass as ClassReference, extras as ModelExtras)

    override fun onInstallResult(resultCode: Int, response: Serializable?) {
        // Kind 27 ignores all results.
        if (kind == 27) return
        // Code 9 and unknown codes map to an empty message.
        val resultMessage = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Only codes 6, 7 and 8 are logged. Every other code produces no output.
        val isErrorCode = (resultCode
                == 6
                || resultCode == 7
                || resultCode == 8)

        if (isErrorCode) {
            // The response must be null or a Throwable, or this cast throws.
            Log.e("ProfileInstaller", resultMessage, response as Throwable?)
        }
    }

    override fun createCollection(): Any {
        // Each call returns a new, empty instance. Kinds outside 15 to 22 get a FlagHolder built
        // with true.
        return when (kind) {
            15 -> {
                TreeSet<Any>()
            }
            16 -> {
                LinkedHashSet<Any>()
            }
            17 -> {
                ArrayDeque<Any>()
            }
            18 -> {
                ArrayList<Any>()
            }
            19 -> {
                ConcurrentSkipListMap<Any, Any>()
            }
            20 -> {
                ConcurrentHashMap<Any, Any>()
            }
            21 -> {
                TreeMap<Any, Any>()
            }
            22 -> {
                LinkedHashMap<Any, Any>()
            }
            else -> {
                FlagHolder(true)
            }
        }
    }

    /**
     * Both overloads ignore the class and the extras and always return a new DefaultViewModel.
     */
    override fun create(modelClass: Class<*>, extras: CreationExtras) = create(modelClass)
    override fun create(modelClass: Class<*>): ViewModel {
        return DefaultViewModel()
    }

    override fun get(): Any {
        // Kinds 6, 7 and 8 return fixed values. Kind 11 and every other kind return a new
        // ArrayHolder on each call, built with 1 and 0.
        return when (kind) {
            6 -> {
                "com.google.android.datatransport.events"
            }
            7 -> {
                ConstantHolder.VALUE
            }
            8 -> {
                DefaultHolder.VALUE
            }
            11 -> {
                ArrayHolder(1)
            }
            else -> {
                ArrayHolder(0)
            }
        }
    }

    /**
     * Ignores every state change.
     */
    override fun onStateChanged(
        stateChange: StateChange?,
        active: Boolean,
    ) {
    }
}
