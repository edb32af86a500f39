/*
 * Runs one of several unrelated actions chosen by the integer kind, casting target to the type
 * that branch expects. Kind 2 checks for a delegate worker class name, creates the worker, looks
 * up its stored spec and starts constraint tracking. It then registers a kind-3 TaskRunnable on
 * cw.m, so the tracking job can be cancelled through its CheckableHolder. Kind 11 loads an emoji
 * font on the calling thread and hands the built ResourceHolder, or the error, to the EmojiLoader
 * callback. If target does not match the type its kind expects, the cast throws
 * ClassCastException.
 */
package app.chatbot

import android.media.ToneGenerator
import android.os.Trace
import androidx.lifecycle.H_2
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.firebase.installations.FirebaseInstallations
import app.intents.IntentFactory
import app.misc.EmojiLoader
import app.graphics.TypefaceFactory
import app.fonts.FontFamilyResult
import app.core.ResourceHolder
import app.work.RetryResult
import app.work.FailureResult
import app.work.WorkLogger
import app.log.LogTags
import app.storage.CallbackDispatcher
import app.dialog.DialogBuilder
import app.async.CheckableHolder
import app.async.FolderMergeListener
import app.async.SuspendedContinuation
import app.continuation.ContinuationHolder
import app.callbacks.CallbackHolder
import app.completion.WorkerCompletion
import app.executor.DirectExecutor
import app.concurrent.CancelledState
import app.constraints.ConstraintJobs
import app.observe.ObservableHolder
import app.observable.ObservableSource
import org.json.JSONException
import org.json.JSONObject

/**
 * kind picks the branch in run, and target must be the type that branch casts to; any kind outside
 * 0 to 12 treats target as a CarouselLayoutManager.
 */
class TaskRunnable(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as ToneGenerator).release()
            1 -> {
                val t = target as String
                val urlstr = IntentFactory.createFetcher("https://main.crashhost.example/app/support/crash_logs.php", "https://backup.crashhost.example/app/support/crash_logs.php")
                // The crash text t is sent as the Data parameter of a POST request, with a 5 s
                // connect timeout and a 60 s read timeout.
                urlstr.usePost = true
                urlstr.connectTimeout = 5 * 1000 //5 seconds
                urlstr.readTimeout = 60 * 1000 //60 seconds
                urlstr.doInput = true
                urlstr.addParam("Package", "com.example.navigator")
                try{
                    urlstr.addParam("Data", t)
                    // The body is parsed only when execute returns true; a JSONException from a
                    // malformed body is dropped, as is an OutOfMemoryError while adding the data
                    // or sending.
                    if (urlstr.execute()) {
                        try {
                            val jObj = JSONObject(urlstr.responseBody)
                            val functionReturnValue = ("200"==jObj.getString("status"))
                        } catch (e: JSONException) {}
                    }
                } catch (err: OutOfMemoryError) {}
            }
            2 -> {
                val cw = target as ConstraintTrackingWorker
                // Nothing is done once cw.m already holds a CancelledState.
                if (cw.m.value !is CancelledState) {
                    val delegateClassName = cw.g.b.d("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
                    val logger = WorkLogger.get()
                    val TAG = LogTags.TAG
                    // A missing or an empty class name both end with FailureResult.
                    if (delegateClassName == null || delegateClassName.length == 0) {
                        logger.warn(TAG, "No worker to delegate to.")
                        cw.m.set(FailureResult())
                    } else {
                        // A null worker from the factory also ends with FailureResult.
                        cw.n=app.work.WorkerFactory.createWorker(cw.f, delegateClassName, cw.j)
                        if (cw.n == null) {
                            cw.m.set(FailureResult())
                        } else {
                            val workManager = app.storage.WorkManagerHelper.getInstance(cw.f)
                            val workSpecDao = workManager.database.workSpecDao()
                            // The spec is looked up by cw.g.a as a string, and a spec that is not
                            // stored ends with FailureResult.
                            val workSpec = workSpecDao.getWorkSpec(cw.g.a.toString())
                            if (workSpec == null) {
                                cw.m.set(FailureResult())
                            } else {
                                val trackers =
                                    workManager.trackers
                                val constraintTracker = DialogBuilder(
                                    trackers
                                )
                                val taskCoroutineDispatcher =
                                    workManager.workTaskExecutor.taskCoroutineDispatcher
                                val mTrackConstraints = ConstraintJobs.launch(
                                    constraintTracker,
                                    workSpec,
                                    taskCoroutineDispatcher,
                                    cw
                                )
                                // so that we stop when the future was cancelled. Use the
                                // directExecutor, so that we don't need to
                                // run this on the background thread.
                                val frun = TaskRunnable(mTrackConstraints, 3)
                                cw.m.addListener(frun, DirectExecutor(0))
                                // The delegate is started only when isConstrained returns true;
                                // otherwise cw.m gets RetryResult at once.
                                if (constraintTracker.isConstrained(workSpec)) {
                                    try {
                                        // Call delegated worker and update future with result
                                        val innerFuture = cw.n!!.startWork()
                                        // When innerFuture finishes, WorkerCompletion with code 10
                                        // runs on the executor cw.g.c.
                                        val mRunnable =
                                            WorkerCompletion(10, cw, innerFuture)
                                        innerFuture.addListener(
                                            mRunnable,
                                            cw.g.c
                                        )
                                    } catch (throwable: Throwable) {
                                        // If startWork throws, the flag cw.l is read under the
                                        // lock cw.k; true gives RetryResult and false gives
                                        // FailureResult.
                                        synchronized(cw.k) {
                                            if (cw.l) {
                                                cw.m.set(RetryResult())
                                            } else {
                                                cw.m.set(FailureResult())
                                            }
                                        }
                                    }
                                } else {
                                    cw.m.set(RetryResult())
                                }
                            }
                        }
                    }
                }
            }
            3 -> {
                val box = target as CheckableHolder
                // Cancels the holder with a null cause, which is how kind 2 stops the job built by
                // ConstraintJobs.launch.
                box.cancel(null)
            }
            4 -> {
                val pub = target as CallbackHolder
                // The holder must also be a ContinuationHolder whose continuation is a
                // SuspendedContinuation of Unit, or the casts throw.
                val block = (pub as ContinuationHolder).continuation as SuspendedContinuation<Unit>
                // resume only while the continuation's state is still pending
                if (SuspendedContinuation.stateUpdater.get(block) is FolderMergeListener) {
                    block.resumeWith(Result.success(Unit))
                }
            }
            5 -> run {(target as androidx.activity.n_2).invalidateMenu()}
            6 -> run {
                val holder = target as androidx.activity.m_2
                val pending = holder.g
                if (pending != null) {
                    // g is cleared only after run returns, so if run throws, g keeps its value.
                    pending.run()
                    holder.g = null
                }
            }
            7 -> androidx.activity.o_2.a(target as androidx.activity.o_2)
            8 -> run {
                val owner = target as H_2
                // With g at 0, h is set before the ON_STOP check, so a single call can dispatch
                // both events. For example, g = 0 and f = 0 dispatch ON_PAUSE and then ON_STOP.
                // With g = 1, ON_STOP fires only if h was already true.
                val noneResumed =
                    owner.g == 0
                val registry = owner.k
                if (noneResumed) {
                    owner.h = true
                    registry.e(androidx.lifecycle.n_2.ON_PAUSE)
                }
                if (owner.f == 0 && owner.h) {
                    registry.e(androidx.lifecycle.n_2.ON_STOP)
                    owner.i = true
                }
            }
            9 -> run {
                (target as com.google.android.material.timepicker.e_2).f()
            }
            // Reading id calls the getter, and the returned value is not kept.
            10 -> (target as FirebaseInstallations).id
            11 -> loadEmojiFont()
            12 -> {
                val holder = target as ObservableHolder
                // Wraps holder in a CallbackDispatcher with code 19 and registers it on
                // holder.source, which must be an ObservableSource.
                val action = CallbackDispatcher(holder,19)
                (holder.source as ObservableSource).addObserver(action)
            }
            else -> (target as CarouselLayoutManager).u0()
        }
    }

    /**
     * Builds the emoji typeface and metadata from the fetched font info and passes the result to
     * obj.callback.onLoaded, or passes the thrown error to onFailed; obj.release runs on both
     * paths.
     */
    private fun loadEmojiFont() {
        val obj = target as EmojiLoader
        synchronized(obj.lock) {
            // Returns before fetching when no callback is set, so no font work is done.
            if (obj.callback==null) {
                return
            }
        }
        try {
            val fontResult = obj.fetchFonts()
            val resultCode = fontResult.statusCode
            if (resultCode == 2) {
                // for this status the lock is only taken and released
                synchronized(obj.lock) {
                }
            }
            // Any status other than 0, including 2, throws here and reaches onFailed through the
            // outer catch.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val newRepo = try {
                // The trace sections are nested: the inner finally ends MetadataRepo.create and
                // the outer one ends buildTypeface, so every begin is matched even when a step
                // throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val typeface = TypefaceFactory.impl.createFromFontInfo(
                    obj.context,
                    arrayOf<FontFamilyResult>(fontResult),
                    0
                )
                val buffer =
                    app.storage.TypefaceLoader.mapFontFile(obj.context, fontResult.fileName)
                // A null mapped buffer or a null typeface is turned into an exception, so that the
                // catch reports it through onFailed.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    ResourceHolder(typeface, app.storage.TypefaceLoader.parse(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            // The callback is checked again here because the lock from the first check was
            // released before the font work.
            synchronized(obj.lock) {
                if (obj.callback != null) {
                    val callback = obj.callback
                    callback!!.onLoaded(newRepo)
                }
            }
            obj.release()
        } catch (le: Throwable) {
            synchronized(obj.lock) {
                if (obj.callback != null) {
                    val callback = obj.callback
                    callback!!.onFailed(le)
                }
            }
            obj.release()
        }
    }
}
