/*
 * Handles a click on the auto-sync reminder dialog. The kind chosen at construction picks which
 * screen's "do not remind" preference flag gets set. The handler then shows a follow-up dialog
 * telling the user where the auto-sync icon lives. Before showing it, the placeholder token in the
 * message is replaced by a tinted cloud-sync icon drawn through an ImageSpan. The three branches
 * differ only in the preference key and the screen named in the message.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.albetia.smarttruckroute4.R;

public final class AutoSyncTipClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 for Favorites, 1 for Itineraries, and any other value for
     * the Mileage Report screen, which stores the ODOMETERS key.
     */
    public final int kind;
    public final Context context;

    public AutoSyncTipClickListener(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                Context context2 = this.context;
                // The do-not-remind flag is written first, so the reminder is suppressed even if
                // building or showing the tip dialog fails afterwards.
                MapUtils.getPreferences(context2).edit().putBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_FAVORITES", true).apply();
                // The literal always contains the placeholder, so indexOf never returns -1. The
                // placeholder starts after "In the future, Auto-sync can be enabled by tapping
                // this icon ", which puts it at index 61.
                int indexOf = TextUtils.indexOf("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Favorites screen.", "!@PLACEHOLDER@!");
                Drawable tintedDrawable = MapUtils.getTintedDrawable(context2, R.drawable.ic_cloud_sync_24px, ContextCompat.getColor(context2, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                // ImageSpan draws the drawable within its bounds, so without setBounds the icon
                // would have zero size and not appear.
                tintedDrawable.setBounds(0, 0, tintedDrawable.getIntrinsicWidth(), tintedDrawable.getIntrinsicHeight());
                // Alignment 0 is ImageSpan.ALIGN_BOTTOM, which lines the icon up with the bottom
                // of the text line.
                ImageSpan imageSpan = new ImageSpan(tintedDrawable, 0);
                SpannableString spannableString2 = new SpannableString("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Favorites screen.");
                // The span covers exactly the 15 characters of "!@PLACEHOLDER@!", here 61 to 76,
                // so the icon replaces the token. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                spannableString2.setSpan(imageSpan, indexOf, indexOf + 15, 33);
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context2);
                alertDialogBuilder.setMessage(spannableString2);
                // A null listener means OK only dismisses the dialog.
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                MapUtils.showNonCancelableDialog(alertDialogBuilder);
                return;
            case 1:
                Context context3 = this.context;
                MapUtils.getPreferences(context3).edit().putBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_ITINERARIES", true).apply();
                int indexOf2 = TextUtils.indexOf("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Itineraries screen.", "!@PLACEHOLDER@!");
                Drawable tintedDrawable2 = MapUtils.getTintedDrawable(context3, R.drawable.ic_cloud_sync_24px, ContextCompat.getColor(context3, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                tintedDrawable2.setBounds(0, 0, tintedDrawable2.getIntrinsicWidth(), tintedDrawable2.getIntrinsicHeight());
                ImageSpan imageSpan2 = new ImageSpan(tintedDrawable2, 0);
                SpannableString spannableString3 = new SpannableString("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Itineraries screen.");
                spannableString3.setSpan(imageSpan2, indexOf2, indexOf2 + 15, 33);
                MaterialAlertDialogBuilder alertDialogBuilder2 = new MaterialAlertDialogBuilder(context3);
                alertDialogBuilder2.setMessage(spannableString3);
                alertDialogBuilder2.setPositiveButton(android.R.string.ok, null);
                MapUtils.showNonCancelableDialog(alertDialogBuilder2);
                return;
            default:
                Context context4 = this.context;
                // The key names odometers while the message names the Mileage Report screen; both
                // belong to this default branch.
                MapUtils.getPreferences(context4).edit().putBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_ODOMETERS", true).apply();
                int indexOf3 = TextUtils.indexOf("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Mileage Report screen.", "!@PLACEHOLDER@!");
                Drawable tintedDrawable3 = MapUtils.getTintedDrawable(context4, R.drawable.ic_cloud_sync_24px, ContextCompat.getColor(context4, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                tintedDrawable3.setBounds(0, 0, tintedDrawable3.getIntrinsicWidth(), tintedDrawable3.getIntrinsicHeight());
                ImageSpan imageSpan3 = new ImageSpan(tintedDrawable3, 0);
                SpannableString spannableString4 = new SpannableString("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Mileage Report screen.");
                spannableString4.setSpan(imageSpan3, indexOf3, indexOf3 + 15, 33);
                MaterialAlertDialogBuilder alertDialogBuilder3 = new MaterialAlertDialogBuilder(context4);
                alertDialogBuilder3.setMessage(spannableString4);
                alertDialogBuilder3.setPositiveButton(android.R.string.ok, null);
                MapUtils.showNonCancelableDialog(alertDialogBuilder3);
                return;
        }
    }
}
