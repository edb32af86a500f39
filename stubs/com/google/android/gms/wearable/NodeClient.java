// Stand-in for Play services' com.google.android.gms.wearable.NodeClient (Wear OS can't be reached
// here): no wearable is ever connected.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class NodeClient {
    NodeClient() {
    }

    /** Always an empty list. */
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Collections.emptyList());
    }
}
