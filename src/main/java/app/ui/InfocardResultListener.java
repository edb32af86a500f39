/*
 * Forwards a result from the Activity Result API to the fragment's onActivityResult. The kind
 * given at construction is mapped to a fixed request code, so one fragment method can tell the
 * launchers apart. Kind 0 maps to 240, 1 to 257, 2 to 258, and any other value to 259.
 */
package app.ui;

import com.albetia.smarttruckroute4.InfocardFragment;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import com.albetia.route_lib.model.GeoPlace;
import app.route.RouteManager;

public final class InfocardResultListener implements ActivityResultCallback {

    public final InfocardFragment fragment;
    /**
     * Chooses the request code; a negative or out-of-range value falls to 259.
     */
    public final int kind;

    public InfocardResultListener(InfocardFragment fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }

    @Override  // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                // The callback's object is cast to ActivityResult, and its result code and data
                // Intent are passed on unchanged.
                ActivityResult result1 = (ActivityResult) obj;
                InfocardFragment fragment = this.fragment;
                // Throws a NullPointerException when the fragment field is null, before anything
                // is forwarded.
                fragment.getClass();
                fragment.onActivityResult(240, result1.getResultCode(), result1.getData());
                break;
            case 1:
                ActivityResult result2 = (ActivityResult) obj;
                InfocardFragment fragment1 = this.fragment;
                fragment1.getClass();
                fragment1.onActivityResult(257, result2.getResultCode(), result2.getData());
                break;
            case 2:
                ActivityResult result3 = (ActivityResult) obj;
                InfocardFragment fragment2 = this.fragment;
                fragment2.getClass();
                fragment2.onActivityResult(258, result3.getResultCode(), result3.getData());
                break;
            default:
                ActivityResult result4 = (ActivityResult) obj;
                InfocardFragment fragment3 = this.fragment;
                fragment3.getClass();
                fragment3.onActivityResult(259, result4.getResultCode(), result4.getData());
        }
    }

}
