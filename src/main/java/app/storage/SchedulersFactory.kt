/*
 * Holds a six-argument function reference, shared through INSTANCE, whose invoke takes a Context,
 * a configuration, a WorkDatabase and three more values. It returns a list of two elements. The
 * first is built from the context, the database and the configuration. The second is built from
 * the context, the configuration, p5, p6 and p3. Two other calls run between building the first
 * element and building the list.
 */
package app.storage

import android.content.Context
import androidx.work.impl.WorkDatabase
import androidx.work.impl.background.systemjob.SystemJobService
import kotlin.jvm.functions.Function6
import kotlin.jvm.internal.FunctionReferenceImpl

class SchedulersFactory(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, owner, name, signature, flags),
    Function6<Any, Any?, S0.i?, WorkDatabase?, S0.i?, K0.h_2?, List<K0.j_2>> {

    override fun invoke(
        p1: Any,
        p2: Any?,
        p3: S0.i?,
        p4: WorkDatabase?,
        p5: S0.i?,
        p6: K0.h_2?
    ): List<K0.j_2> {
        // p1 must be a Context, and p2 is cast to the configuration type, which may be null.
        val context = p1 as Context
        val configuration = p2 as J0.a_2?
        val systemJobScheduler = N0.b(context, p4, configuration)
        T0.k_2.a(context, SystemJobService::class.java, true)
        J0.q_2.c()
        return listOf(
            systemJobScheduler,
            L0.c_2(context, configuration, p5, p6, S0.c_2(p6, p3), p3)
        )
    }

    companion object {
        /**
         * Arity 6 and the JVM signature string name the referenced createSchedulers function.
         */
        @JvmField
        val INSTANCE = SchedulersFactory(
            6,
            K0.x_2::class.java,
            "createSchedulers",
            "createSchedulers(Landroid/content/Context;Landroidx/work/Configuration;Landroidx/work/impl/utils/taskexecutor/TaskExecutor;Landroidx/work/impl/WorkDatabase;Landroidx/work/impl/constraints/trackers/Trackers;Landroidx/work/impl/Processor;)Ljava/util/List;",
            1
        )
    }
}
