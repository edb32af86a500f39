/*
 * Forwards an activity result to FavoritesActivity.onImportResult, translating this callback's
 * request code into the code the activity expects.
 */
package app.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.albetia.smarttruckroute4.FavoritesActivity;

public final class FavoritesActionListener implements ActivityResultCallback {

    public final FavoritesActivity activity;

    /**
     * 0 selects code 241 and 1 selects 242; any other value yields 243.
     */
    public final int requestCode;

    public FavoritesActionListener ( FavoritesActivity owner, int requestCode ) {
        this.requestCode = requestCode;
        this.activity = owner;
    }

    @Override
    public final void onActivityResult ( Object result ) {
        FavoritesActivity owner = activity;
        int requestCode = this.requestCode;
        switch ( requestCode ) {
            case 0:
            {
                // The result is cast to ActivityResult, so this callback works only for launchers
                // whose contract produces that type. The result code and the data intent are
                // passed on as they are.
                ActivityResult apiResult = ( ActivityResult ) result;
                owner = this.activity;
                requestCode = FavoritesActivity.NO_REQUEST;
                owner.onImportResult ( 241, apiResult.getResultCode(), apiResult.getData() );
                break;
            }
            case 1:
            {
                ActivityResult apiResult = ( ActivityResult ) result;
                owner = this.activity;
                requestCode = FavoritesActivity.NO_REQUEST;
                owner.onImportResult ( 242, apiResult.getResultCode(), apiResult.getData() );
                break;
            }
            default:
            {
                ActivityResult apiResult = ( ActivityResult ) result;
                owner = this.activity;
                requestCode = FavoritesActivity.NO_REQUEST;
                owner.onImportResult ( 243, apiResult.getResultCode(), apiResult.getData() );
                break;
            }
        }
    }
}
