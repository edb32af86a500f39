/*
 * Drives a two-step picker on an EditFavoriteFragment. Mode 0 handles a click on an image option:
 * it records the matching drawable in savedIconRes and shows a dialog of eight tinted previews of
 * that drawable. Mode 1 handles a click on one of those previews: it records that preview's color,
 * applies both image and color to the fragment's iconButton and closes both dialogs. The color
 * dialog, its eight-view array and their shared mode-1 listener are built once and cached on the
 * fragment in pendingDialog and iconViews, so mode 1 relies on mode 0 having run first. Cancelling
 * the color dialog goes through ColorDialogListener mode 1, which returns to the icon picker.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public final class ColorOptionListener implements View.OnClickListener {
    /**
     * 0 for a click on an image option; any other value for a click on a color preview inside the
     * color dialog.
     */
    public final int mode;

    public final EditFavoriteFragment host;

    public ColorOptionListener(EditFavoriteFragment host, int mode) {
        this.mode = mode;

        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // The id is read first because it drives the drawable lookup below, whether or not
                // the dialog was just built.
                int viewId = view.getId();
                FragmentActivity activity = this.host.getActivity();
                // When the activity is reported gone, nothing is built, recorded or shown.
                if (!MapUtils.isActivityGone(activity)) {
                    // The dialog is built only on the first click; later clicks reuse the cached
                    // dialog and preview views and only re-tint them.
                    if (this.host.pendingDialog == null) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setTitle(2131951938);
                        // Cancel hands back to the icon picker through ColorDialogListener mode 1
                        // instead of only closing the dialog.
                        builder.setNegativeButton(android.R.string.cancel, new ColorDialogListener(this.host, 1));

                        // The dialog is stored on the fragment at once, so the setup below and
                        // later clicks all refer to the same instance.
                        AlertDialog dialog = this.host.pendingDialog = builder.create();
                        // A single mode-1 listener serves all eight previews and tells them apart
                        // by view id.
                        ColorOptionListener clickListener = new ColorOptionListener(this.host, 1);
                        // Slot order matters. Mode 0 tints slot n with the nth color further down,
                        // and mode 1 maps each slot's view id to that same color, so the preview
                        // the user taps is the color that gets saved. Changing any one of these
                        // three lists means changing all of them.
                        this.host.iconViews = new ImageView[8];
                        // Inflated against a throwaway ScrollView so that the layout params
                        // resolve without the view being attached to it.
                        View dialogView = dialog.getLayoutInflater().inflate(2131558466, new ScrollView(activity), false);
                        // Each lookup is cast to ImageView, so the inflated layout must provide an
                        // ImageView under each of these eight ids or the cast fails.
                        this.host.iconViews[0] = (ImageView) dialogView.findViewById(2131362036);
                        this.host.iconViews[0].setOnClickListener(clickListener);
                        this.host.iconViews[1] = (ImageView) dialogView.findViewById(2131362042);
                        this.host.iconViews[1].setOnClickListener(clickListener);
                        this.host.iconViews[2] = (ImageView) dialogView.findViewById(2131362041);
                        this.host.iconViews[2].setOnClickListener(clickListener);
                        this.host.iconViews[3] = (ImageView) dialogView.findViewById(2131362037);
                        this.host.iconViews[3].setOnClickListener(clickListener);
                        this.host.iconViews[4] = (ImageView) dialogView.findViewById(2131362038);
                        this.host.iconViews[4].setOnClickListener(clickListener);
                        this.host.iconViews[5] = (ImageView) dialogView.findViewById(2131362039);
                        this.host.iconViews[5].setOnClickListener(clickListener);
                        this.host.iconViews[6] = (ImageView) dialogView.findViewById(2131362043);
                        this.host.iconViews[6].setOnClickListener(clickListener);
                        this.host.iconViews[7] = (ImageView) dialogView.findViewById(2131362040);
                        this.host.iconViews[7].setOnClickListener(clickListener);

                        // The view is set after create() and before the first show.
                        this.host.pendingDialog.setView(dialogView);
                        // Touches outside do not close the dialog, so the only ways out are a
                        // preview tap, the cancel button or the back key.
                        this.host.pendingDialog.setCanceledOnTouchOutside(false);
                    }

                    // Maps the clicked option's view id to its drawable, pairing one id with one
                    // drawable in each branch. For example, a click on view 2131362242 stores
                    // 2131230920.
                    if (viewId == 2131362242) {
                        this.host.savedIconRes = 2131230920;
                    } else if (viewId == 2131362269) {
                        this.host.savedIconRes = 2131230921;
                    } else if (viewId == 2131362270) {
                        this.host.savedIconRes = 2131230922;
                    } else if (viewId == 2131362271) {
                        this.host.savedIconRes = 2131230923;
                    } else if (viewId == 2131362272) {
                        this.host.savedIconRes = 2131230924;
                    } else if (viewId == 2131362274) {
                        this.host.savedIconRes = 2131230926;
                    } else if (viewId == 2131362275) {
                        this.host.savedIconRes = 2131230927;
                    } else if (viewId == 2131362276) {
                        this.host.savedIconRes = 2131230928;
                    } else if (viewId == 2131362278) {
                        this.host.savedIconRes = 2131230930;
                    } else if (viewId == 2131362279) {
                        this.host.savedIconRes = 2131230931;
                    } else if (viewId == 2131362280) {
                        this.host.savedIconRes = 2131230932;
                    } else if (viewId == 2131362282) {
                        this.host.savedIconRes = 2131230934;
                    } else if (viewId == 2131362283) {
                        this.host.savedIconRes = 2131230935;
                    } else if (viewId == 2131362284) {
                        this.host.savedIconRes = 2131230936;
                    } else if (viewId == 2131362285) {
                        this.host.savedIconRes = 2131230937;
                    } else if (viewId == 2131362286) {
                        this.host.savedIconRes = 2131230938;
                    } else if (viewId == 2131362287) {
                        this.host.savedIconRes = 2131230939;
                    } else if (viewId == 2131362298) {
                        this.host.savedIconRes = 2131230940;
                    } else if (viewId == 2131362299) {
                        this.host.savedIconRes = 2131230941;
                    } else if (viewId == 2131362300) {
                        this.host.savedIconRes = 2131230942;
                    } else if (viewId == 2131362301) {
                        this.host.savedIconRes = 2131230943;
                    } else if (viewId == 2131362302) {
                        this.host.savedIconRes = 2131230944;
                    } else if (viewId == 2131362304) {
                        this.host.savedIconRes = 2131230946;
                    } else if (viewId == 2131362305) {
                        this.host.savedIconRes = 2131230947;
                    } else if (viewId == 2131362306) {
                        this.host.savedIconRes = 2131230948;
                    } else if (viewId == 2131362308) {
                        this.host.savedIconRes = 2131230950;
                    } else if (viewId == 2131362309) {
                        this.host.savedIconRes = 2131230951;
                    } else if (viewId == 2131362310) {
                        this.host.savedIconRes = 2131230952;
                    } else if (viewId == 2131362311) {
                        this.host.savedIconRes = 2131230953;
                    } else if (viewId == 2131362273) {
                        this.host.savedIconRes = 2131230925;
                    } else if (viewId == 2131362307) {
                        this.host.savedIconRes = 2131230949;
                    } else if (viewId == 2131362281) {
                        this.host.savedIconRes = 2131230933;
                    } else if (viewId == 2131362303) {
                        this.host.savedIconRes = 2131230945;
                    } else if (viewId == 2131362243) {
                        this.host.savedIconRes = 2131230839;
                    } else if (viewId == 2131362244) {
                        this.host.savedIconRes = 2131230840;
                    } else if (viewId == 2131362245) {
                        this.host.savedIconRes = 2131230841;
                    } else if (viewId == 2131362246) {
                        this.host.savedIconRes = 2131230842;
                    } else if (viewId == 2131362247) {
                        this.host.savedIconRes = 2131230843;
                    } else if (viewId == 2131362248) {
                        this.host.savedIconRes = 2131230844;
                    } else if (viewId == 2131362249) {
                        this.host.savedIconRes = 2131230845;
                    } else if (viewId == 2131362250) {
                        this.host.savedIconRes = 2131230846;
                    } else if (viewId == 2131362251) {
                        this.host.savedIconRes = 2131230847;
                    } else if (viewId == 2131362252) {
                        this.host.savedIconRes = 2131230848;
                    } else if (viewId == 2131362253) {
                        this.host.savedIconRes = 2131230849;
                    } else if (viewId == 2131362254) {
                        this.host.savedIconRes = 2131230850;
                    } else if (viewId == 2131362255) {
                        this.host.savedIconRes = 2131230851;
                    } else if (viewId == 2131362256) {
                        this.host.savedIconRes = 2131230852;
                    } else if (viewId == 2131362257) {
                        this.host.savedIconRes = 2131230853;
                    } else if (viewId == 2131362258) {
                        this.host.savedIconRes = 2131230854;
                    } else if (viewId == 2131362259) {
                        this.host.savedIconRes = 2131230855;
                    } else if (viewId == 2131362260) {
                        this.host.savedIconRes = 2131230856;
                    } else if (viewId == 2131362261) {
                        this.host.savedIconRes = 2131230857;
                    } else if (viewId == 2131362262) {
                        this.host.savedIconRes = 2131230858;
                    } else if (viewId == 2131362263) {
                        this.host.savedIconRes = 2131230859;
                    } else if (viewId == 2131362264) {
                        this.host.savedIconRes = 2131230860;
                    } else if (viewId == 2131362265) {
                        this.host.savedIconRes = 2131230861;
                    } else if (viewId == 2131362266) {
                        this.host.savedIconRes = 2131230862;
                    } else if (viewId == 2131362267) {
                        this.host.savedIconRes = 2131230863;
                    } else if (viewId == 2131362268) {
                        this.host.savedIconRes = 2131230864;
                    } else if (viewId == 2131362288) {
                        this.host.savedIconRes = 2131231059;
                    } else if (viewId == 2131362289) {
                        this.host.savedIconRes = 2131231060;
                    } else if (viewId == 2131362290) {
                        this.host.savedIconRes = 2131231061;
                    } else if (viewId == 2131362291) {
                        this.host.savedIconRes = 2131231062;
                    } else if (viewId == 2131362292) {
                        this.host.savedIconRes = 2131231063;
                    } else if (viewId == 2131362293) {
                        this.host.savedIconRes = 2131231064;
                    } else if (viewId == 2131362294) {
                        this.host.savedIconRes = 2131231065;
                    } else if (viewId == 2131362295) {
                        this.host.savedIconRes = 2131231066;
                    } else if (viewId == 2131362296) {
                        this.host.savedIconRes = 2131231067;
                    } else if (viewId == 2131362297) {
                        this.host.savedIconRes = 2131231068;
                    } else {
                        // Any id not listed falls back to one default drawable rather than keeping
                        // the previous value.
                        this.host.savedIconRes = 2131230929;
                    }

                    // Every preview shows the same chosen drawable under its own color filter, so
                    // the dialog offers that one image in eight colors. ContextCompat.getColor
                    // resolves each color resource to a packed ARGB int for the filter.
                    this.host.iconViews[0].setImageResource(this.host.savedIconRes);
                    this.host.iconViews[0].setColorFilter(ContextCompat.getColor(activity, 2131099712));
                    this.host.iconViews[1].setImageResource(this.host.savedIconRes);
                    this.host.iconViews[1].setColorFilter(ContextCompat.getColor(activity, 2131099773));
                    this.host.iconViews[2].setImageResource(this.host.savedIconRes);
                    this.host.iconViews[2].setColorFilter(ContextCompat.getColor(activity, 2131099771));
                    this.host.iconViews[3].setImageResource(this.host.savedIconRes);
                    this.host.iconViews[3].setColorFilter(ContextCompat.getColor(activity, 2131099714));
                    this.host.iconViews[4].setImageResource(this.host.savedIconRes);
                    this.host.iconViews[4].setColorFilter(ContextCompat.getColor(activity, 2131099726));
                    this.host.iconViews[5].setImageResource(this.host.savedIconRes);
                    this.host.iconViews[5].setColorFilter(ContextCompat.getColor(activity, 2131099740));
                    this.host.iconViews[6].setImageResource(this.host.savedIconRes);
                    this.host.iconViews[6].setColorFilter(ContextCompat.getColor(activity, 2131099801));
                    this.host.iconViews[7].setImageResource(this.host.savedIconRes);
                    this.host.iconViews[7].setColorFilter(ContextCompat.getColor(activity, 2131099727));

                    // Shown on every mode-0 click, reusing the cached dialog after the first one.
                    this.host.pendingDialog.show();
                }

                return;
            default:
                // Colors are resolved from the clicked view's own context rather than from the
                // fragment's activity.
                Context context = view.getContext();
                int viewId2 = view.getId();

                // Uses the same id-to-color pairing as the mode-0 tints. An id that matches none
                // of the eight leaves savedIconColor at its previous value, which may be whatever
                // ColorDialogListener mode 0 last copied in.
                if (viewId2 == 2131362036) {
                    this.host.savedIconColor = ContextCompat.getColor(context, 2131099712);
                } else if (viewId2 == 2131362042) {
                    this.host.savedIconColor = ContextCompat.getColor(context, 2131099773);
                } else if (viewId2 == 2131362041) {
                    this.host.savedIconColor = ContextCompat.getColor(context, 2131099771);
                } else if (viewId2 == 2131362037) {
                    this.host.savedIconColor = ContextCompat.getColor(context, 2131099714);
                } else if (viewId2 == 2131362038) {
                    this.host.savedIconColor = ContextCompat.getColor(context, 2131099726);
                } else if (viewId2 == 2131362039) {
                    this.host.savedIconColor = ContextCompat.getColor(context, 2131099740);
                } else if (viewId2 == 2131362043) {
                    this.host.savedIconColor = ContextCompat.getColor(context, 2131099801);
                } else if (viewId2 == 2131362040) {
                    this.host.savedIconColor = ContextCompat.getColor(context, 2131099727);
                }

                // Applies the staged image and color to the fragment's button. The int overload of
                // setColorFilter tints the image with that color. The fragment is then asked to
                // re-evaluate its save button.
                this.host.iconButton.setImageResource(this.host.savedIconRes);
                this.host.iconButton.setColorFilter(this.host.savedIconColor);
                this.host.updateSaveButton();
                // Both dialogs must be non-null here: pendingDialog is set by mode 0 and
                // optionsDialog by the fragment. Dismissing both lets one preview tap end the
                // whole picker.
                this.host.pendingDialog.dismiss();
                this.host.optionsDialog.dismiss();
                break;
        }
    }
}
