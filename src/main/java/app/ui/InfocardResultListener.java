package app.ui;

import com.albetia.smarttruckroute4.InfocardFragment;

import app.result.ApiResult;
import app.result.ResultCallback;
import com.albetia.route_lib.model.GeoPlace;
import app.route.RouteManager;

/**
 * Forwards an ApiResult to the fragment as if it were an activity result. Each kind maps to a
 * fixed request code: 0→240, 1→257, 2→258, anything else→259.
 */
public final class InfocardResultListener implements ResultCallback {

    public final InfocardFragment fragment;
    public final int kind;

    public InfocardResultListener(InfocardFragment fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }

    @Override  // app.result.ResultCallback
    public final void onResult(Object obj) {
        switch (this.kind) {
            case 0:
                // The callback must receive an ApiResult; any other object throws
                // ClassCastException.
                ApiResult result1 = (ApiResult) obj;
                InfocardFragment fragment = this.fragment;
                fragment.getClass();
                fragment.onActivityResult(240, result1.resultCode, result1.data);
                break;
            case 1:
                ApiResult result2 = (ApiResult) obj;
                InfocardFragment fragment1 = this.fragment;
                fragment1.getClass();
                fragment1.onActivityResult(257, result2.resultCode, result2.data);
                break;
            case 2:
                ApiResult result3 = (ApiResult) obj;
                InfocardFragment fragment2 = this.fragment;
                fragment2.getClass();
                fragment2.onActivityResult(258, result3.resultCode, result3.data);
                break;
            default:
                ApiResult result4 = (ApiResult) obj;
                InfocardFragment fragment3 = this.fragment;
                fragment3.getClass();
                fragment3.onActivityResult(259, result4.resultCode, result4.data);
        }
    }

}
