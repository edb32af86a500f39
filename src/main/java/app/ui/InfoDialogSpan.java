/*
 * Makes a clickable infocard span that opens a confirmation dialog with the link message. OK goes
 * to ClickDispatcher with code 4 and this span, and cancel only closes the dialog.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;

public final class InfoDialogSpan extends ClickableSpan {

    public final InfocardFragment fragment;

    public InfoDialogSpan(InfocardFragment fragment) {
        super();

        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(v.getContext());
        alertBuilder.setMessage(R.string.link_to_weatherbug_dialog_message);
        alertBuilder.setPositiveButton(android.R.string.ok, new ClickDispatcher(this, 4));
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        MapUtils.showDialog(alertBuilder.create());
    }
}
