/*
 * Reacts to the user cancelling a progress dialog on the main activity. Every kind asks
 * RouteJobIntentService to cancel, drops the activity's reference to the dialog and sets the
 * requested orientation to 2. Kind 6, and any value outside 0 to 8, first clears the activity's
 * current route and vehicle. The other kinds run identical code, so kind only decides whether that
 * route state is cleared.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import app.chatbot.MapUtils;

public final class MainCancelListener implements DialogInterface.OnCancelListener {

    public final MainActivity activity;
    /**
     * Chooses the branch in onCancel. Values 0 to 5, 7 and 8 act the same, and 6 acts like the
     * default.
     */
    public final int kind;

    public MainCancelListener(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            // Kinds 0 to 5, 7 and 8 share exactly this sequence and leave currentRoute and vehicle
            // untouched.
            case 0:
                boolean flag3 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                // A static call, so no handle to this dialog or activity is passed to the service.
                RouteJobIntentService.requestCancel();
                // Clears the activity's reference to the dialog that has just been cancelled.
                activity.progressDialog = null;
                Float float2 = MapUtils.cachedZoom;
                // 2 is ActivityInfo.SCREEN_ORIENTATION_USER, so orientation follows the user's
                // preference again instead of any fixed value.
                activity.setRequestedOrientation(2);
                break;
            case 1:
                boolean flag4 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float3 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
                break;
            case 2:
                boolean flag5 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float4 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
                break;
            case 3:
                boolean flag6 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float5 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
                break;
            case 4:
                boolean flag7 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float6 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
                break;
            case 5:
                boolean flag8 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float7 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
                break;
            case 6:
                // Unlike most kinds, this one also discards the pending route and vehicle before
                // cancelling the job.
                activity.currentRoute = null;
                activity.vehicle = null;
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float8 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
                break;
            case 7:
                boolean flag9 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float9 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
                break;
            case 8:
                boolean flag10 = MainActivity.defaultFlagEnabled;
                activity.getClass();
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float10 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
                break;
            // Any kind above 8 or below 0 also clears route and vehicle, like kind 6.
            default:
                activity.currentRoute = null;
                activity.vehicle = null;
                RouteJobIntentService.requestCancel();
                activity.progressDialog = null;
                Float float11 = MapUtils.cachedZoom;
                activity.setRequestedOrientation(2);
        }
    }

}
