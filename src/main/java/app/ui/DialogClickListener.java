package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.chatbot.AppUtils;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;

/**
 * Dialog button handler with two modes set by the constructor. In mode 0, extra is the account
 * result Intent. In mode 1, extra is the host activity, used to queue an infocard report.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object extra;
    public final boolean flag;
    public final Fragment target;
    public final int mode;

    public DialogClickListener(AccountFragment target, boolean flag, Intent extra) {
        mode = 0;
        this.target = target;
        this.flag = flag;
        this.extra = extra;
    }

    public DialogClickListener(InfocardFragment target, FragmentActivity extra, boolean flag) {
        mode = 1;
        this.target = target;
        this.extra = extra;
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any mode other than 0 takes the report branch.
        switch (mode) {
            case 0:
                AccountFragment af = (AccountFragment)target;
                Intent data = (Intent)extra;
                // flag selects restore by phone rather than by email and order id.
                if (flag) {
                    af.restorePhone = data.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_orig_phone");
                    af.showRestoreByPhoneDialog();
                } else {
                    af.restoreEmail = data.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_orig_email");
                    af.restoreOrderId = data.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_orig_orderid");
                    af.showRestoreDialog();
                }
                break;
            default:
                InfocardFragment cf = (InfocardFragment)target;
                int pos = cf.subjectSpinner.getSelectedItemPosition();
                // Unset fields are sent as null: no calendar gives no time, an id of -1 gives no
                // id, and a blank body gives no body.
                Long timeMillis = cf.occurrenceDate != null ? cf.occurrenceDate.getTimeInMillis() : null;
                String body = cf.reportBodyEdit.getText().toString().trim();
                String pTitle = null;
                Float pOrientation = null;
                if (cf.streetViewPanoramaInfo != null) {
                    pOrientation = cf.streetViewPanoramaInfo.bearing;
                    pTitle = cf.streetViewPanoramaInfo.name;
                }
                LatLon latLon = cf.reportLatLon;
                Long id = cf.pendingReportId != -1L ? cf.pendingReportId : null;
                Integer category = pos;
                body = TextUtils.isEmpty(body) ? null : body;
                Activity hostActivity = (Activity)extra;
                // The report is queued before the form is reset below, because its values are read
                // from those fields.
                TripStatsJobIntentService.enqueueInsertFailedReport(hostActivity, latLon, id, pTitle, pOrientation, timeMillis, category, body);
                cf.streetViewPanoramaInfo = null;
                cf.composeMode = false;
                cf.subjectSpinner.setSelection(0);
                cf.dateText.setText(null);
                cf.creationTimeMillis = 0L;
                cf.occurrenceDate = null;
                cf.reportBodyEdit.setText(null);
                cf.pendingReportId = -1;
                cf.reportScrollView.post(new InfocardScrollRunnable(cf, 2));
                String raw = cf.getString(R.string.report_success_string, "!@PLACEHOLDER@!");
                // The resource must contain the placeholder. Otherwise indexOf returns -1 and
                // setSpan rejects the range.
                int si = TextUtils.indexOf(raw, "!@PLACEHOLDER@!");
                CharSequence spanned = new SpannableString(raw);
                Float cachedZoom = AppUtils.cachedZoom;
                Drawable d = AppUtils.getTintedDrawable(hostActivity, R.drawable.ic_fab_happy, null, PorterDuff.Mode.SRC_IN);
                // An ImageSpan draws its drawable at its bounds, so zero bounds would show
                // nothing.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                // replace the 15-character placeholder with the icon
                ((SpannableString)spanned).setSpan(new ImageSpan(d, 0), si, si + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity);
                builder.setCancelable(false);
                builder.setMessage(spanned);
                builder.setPositiveButton(android.R.string.ok, new InfocardClickListener2(cf, flag, 1));
                AlertDialog dialog1 = builder.create();
                // The dialog cannot be dismissed by tapping outside it. Closing it means pressing
                // OK, which runs the infocard listener.
                dialog1.setCanceledOnTouchOutside(false);
                AppUtils.showDialog(dialog1);
                break;
        }
        return;
    }
}
