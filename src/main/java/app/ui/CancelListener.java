package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import app.chatbot.AppUtils;

/**
 * Kinds 0 to 3 all react the same way to a cancelled progress dialog. They stop the routing job,
 * drop the activity's dialog reference and release the orientation lock. Any other kind expects
 * the owner to be an Activity and finishes it.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object owner;

    public CancelListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                IntentEventReceiver holder = (IntentEventReceiver) this.owner;
                holder.getClass();
                RouteJobIntentService.requestCancel();
                MainActivity activity = holder.activity;
                // Clearing the reference keeps other code from treating the cancelled dialog as
                // still showing.
                activity.progressDialog = null;
                AppUtils.setOrientationLock(activity, false);
                return;
            case 1:
                IntentEventReceiver holder1 = (IntentEventReceiver) this.owner;
                holder1.getClass();
                RouteJobIntentService.requestCancel();
                MainActivity activity1 = holder1.activity;
                activity1.progressDialog = null;
                AppUtils.setOrientationLock(activity1, false);
                return;
            case 2:
                IntentEventReceiver holder2 = (IntentEventReceiver) this.owner;
                holder2.getClass();
                RouteJobIntentService.requestCancel();
                MainActivity activity2 = holder2.activity;
                activity2.progressDialog = null;
                AppUtils.setOrientationLock(activity2, false);
                return;
            case 3:
                IntentEventReceiver holder3 = (IntentEventReceiver) this.owner;
                holder3.getClass();
                RouteJobIntentService.requestCancel();
                MainActivity activity3 = holder3.activity;
                activity3.progressDialog = null;
                AppUtils.setOrientationLock(activity3, false);
                return;
            default:
                ((Activity) this.owner).finish();
                return;
        }
    }
}
