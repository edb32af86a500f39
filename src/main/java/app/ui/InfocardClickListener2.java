package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.AppUtils;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;

/**
 * Dialog button handler for the info card. branch 0 also resets the report form. confirm chooses
 * between showing the card again and leaving it.
 */
public final class InfocardClickListener2 implements DialogInterface.OnClickListener {
    public final int branch;
    public final InfocardFragment fragment;
    public final boolean confirm;

    public InfocardClickListener2(InfocardFragment fragment, boolean confirm, int branch) {
        this.branch = branch;
        this.fragment = fragment;
        this.confirm = confirm;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (branch) {
            case 0: {
                InfocardFragment infocardFragment = fragment;
                // Reset the report form
                infocardFragment.streetViewPanoramaInfo = null;
                infocardFragment.composeMode = false;
                infocardFragment.subjectSpinner.setSelection(0);
                infocardFragment.dateText.setText(null);
                infocardFragment.creationTimeMillis = 0L;
                infocardFragment.occurrenceDate = null;
                infocardFragment.reportBodyEdit.setText(null);
                // Posted, so the runnable runs after the resets above on a later pass of the UI
                // thread.
                infocardFragment.reportScrollView.post(new InfocardScrollRunnable(infocardFragment, 3));
                if (confirm) {
                    // geoPlace is cleared on the fragment, and the place is handed to the show
                    // methods only through this local.
                    GeoPlace place = infocardFragment.geoPlace;
                    infocardFragment.geoPlace = null;
                    // The order of precedence is restriction, then avoid mode, then placemark,
                    // then plain place. Only the placemark case works without a place.
                    if (infocardFragment.restriction != null && place != null) {
                        infocardFragment.showRestriction(place, infocardFragment.restriction);
                    } else if (infocardFragment.avoidMode && place != null) {
                        infocardFragment.showAvoidPlace(place);
                    } else if (infocardFragment.placemark != null) {
                        infocardFragment.showPlacemark(infocardFragment.placemark, infocardFragment.poiAmenities);
                    } else if (place != null) {
                        // This one icon resource sends the place to the custom-place card instead
                        // of the favorite or POI cards.
                        if (infocardFragment.resId == 2131231457) {
                            infocardFragment.showCustomPlace(place);
                        } else {
                            // A null or empty poiId shows the place with its favorite flag.
                            // Otherwise the POI card with amenities is shown.
                            if (TextUtils.isEmpty(place.poiId)) {
                                infocardFragment.showPlaceWithFavorite(place, infocardFragment.favorite);
                            } else {
                                infocardFragment.showFavoriteGeoPlace(place, infocardFragment.poiAmenities, infocardFragment.resId);
                            }
                        }
                    }
                } else if (infocardFragment.pendingReportId != -1L) {
                    FragmentActivity activity = infocardFragment.getActivity();
                    // No dialog is shown if the activity is already gone.
                    if (!AppUtils.isActivityGone(activity)) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setMessage(2131953253);
                        builder.setCancelable(false);
                        builder.setPositiveButton(android.R.string.ok, new InfocardDialogListener(infocardFragment, 3));
                        builder.setNegativeButton(2131951816, new InfocardDialogListener(infocardFragment, 4));
                        AlertDialog dialogBox = builder.create();
                        dialogBox.setCanceledOnTouchOutside(false);
                        AppUtils.showDialog(dialogBox);
                    }
                } else {
                    // requestCode is cleared before the card is closed.
                    infocardFragment.requestCode = null;
                    ((MainActivity) infocardFragment.activityListener).closeInfoCard();
                }
                return;
            }
            // Uses the same precedence as branch 0, but geoPlace and the report form are left
            // untouched.
            default: {
                InfocardFragment infocardFragment = fragment;
                if (confirm) {
                    if (infocardFragment.restriction != null && infocardFragment.geoPlace != null) {
                        infocardFragment.showRestriction(infocardFragment.geoPlace, infocardFragment.restriction);
                        return;
                    }
                    if (infocardFragment.avoidMode && infocardFragment.geoPlace != null) {
                        infocardFragment.showAvoidPlace(infocardFragment.geoPlace);
                    } else if (infocardFragment.placemark != null) {
                        infocardFragment.showPlacemark(infocardFragment.placemark, infocardFragment.poiAmenities);
                    } else if (infocardFragment.geoPlace != null) {
                        if (infocardFragment.resId == 2131231457) {
                            infocardFragment.showCustomPlace(infocardFragment.geoPlace);
                        } else {
                            if (TextUtils.isEmpty(infocardFragment.geoPlace.poiId)) {
                                infocardFragment.showPlaceWithFavorite(infocardFragment.geoPlace, infocardFragment.favorite);
                            } else {
                                infocardFragment.showFavoriteGeoPlace(infocardFragment.geoPlace, infocardFragment.poiAmenities, infocardFragment.resId);
                            }
                        }
                    }
                } else {
                    infocardFragment.requestCode = null;
                    ((MainActivity) infocardFragment.activityListener).closeInfoCard();
                }
                return;
            }
        }
    }
}
