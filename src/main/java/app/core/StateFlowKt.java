/*
 * Static wrappers that expose a MutableStateFlow as a read-only StateFlow through kotlinx
 * FlowKt.asStateFlow.
 */
package app.core;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

public final class StateFlowKt {
    public static final StateFlow asStateFlow(MutableStateFlow mutableStateFlow) {
        return FlowKt.asStateFlow(mutableStateFlow);
    }

    public static StateFlow asStateFlow$default(MutableStateFlow mutableStateFlow, int i, Object obj) {
        // Bit 1 of the default mask replaces the argument with null; for example,
        // asStateFlow$default(flow, 1, null) passes null on to asStateFlow.
        if ((i & 1) != 0) {
            mutableStateFlow = null;
        }
        return StateFlowKt.asStateFlow(mutableStateFlow);
    }
}
