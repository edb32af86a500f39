// Stand-in for Play services' com.google.android.gms.wearable.MessageClient (Wear OS can't be
// reached here): no node is connected, so every message fails.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    MessageClient() {
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR,
                "Node " + nodeId + " is not connected")));
    }
}
