// Stand-in for Play services' com.google.android.gms.wearable.Wearable (Wear OS can't be reached
// here): gives clients that see no connected node.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }
}
