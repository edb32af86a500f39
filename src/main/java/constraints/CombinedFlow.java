/*
 * Treats an array of f_2 sources as one f_2. Its a method hands all of the sources, a
 * FlowArrayFactory and a CombineTransform to a w3.h_2 for the given collector, and runs that h_2
 * through Y3.g_2.U.
 */
package constraints;

import flows.FlowArrayFactory;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class CombinedFlow implements v3.f_2 {
    public final v3.f_2[] flows;

    public CombinedFlow(v3.f_2[] flowArr) {
        this.flows = flowArr;
    }

    @Override
    public final Object a(v3.g_2 collector, Continuation continuation) {
        // Combines all flows and emits the combined result into the collector
        FlowArrayFactory arrayFactory = new FlowArrayFactory(this.flows, 1);
        CombineTransform transform = new CombineTransform(3, null);
        w3.h_2 combineBlock = new w3.h_2(this.flows, arrayFactory, transform, collector, null);
        w3.i flowScope = new w3.i(continuation, continuation.getContext());
        // U runs the block in a w3.i built on the caller's continuation. A COROUTINE_SUSPENDED
        // result is passed up unchanged so the caller resumes later; any other result completes
        // with Unit.
        Object result = Y3.g_2.U(flowScope, flowScope, combineBlock);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
