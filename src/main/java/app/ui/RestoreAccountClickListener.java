/*
 * Handles the confirm button of the account-restore dialogs: mode 0 restores by email and order
 * id, and any other mode restores by phone number. The entered values are trimmed and stored on
 * the AccountFragment, then checked for blanks. If they pass, a restore_account request is sent to
 * AccountJobIntentService while the activity is present. Afterwards the fragment's active dialog
 * is cancelled, or, if none is active, the fragment's restore fields and flags are reset here.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.DoubleInputDialog;
import androidx.core.app.JobIntentService;
import app.chatbot.MapUtils;
import androidx.appcompat.widget.AppCompatEditText;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import java.util.Objects;

public final class RestoreAccountClickListener implements View.OnClickListener {
  public final int mode;
  public final AccountFragment fragment;
  public final DoubleInputDialog dialog;

  public RestoreAccountClickListener(final AccountFragment fragment,
                                     final DoubleInputDialog dialog,
                                     final int mode) {
    this.mode = mode;
    this.fragment = fragment;
    this.dialog = dialog;
  }

  @Override
  public void onClick(final View v) {
    final AppCompatEditText field_1;
    final AppCompatEditText field_2;
    Editable text;
    final FragmentActivity activity_ref;
    Context application_context;
    Intent intent;
    switch (this.mode) {
      case 0:
        field_1 = this.dialog.firstInput;
        // A missing input view leaves the fragment's previous value in place. A null text makes
        // requireNonNull throw, and the value is stored as null.
        if (field_1 != null) {
          try {
            text = field_1.getText();
            Objects.requireNonNull(text);
            this.fragment.restoreEmail = text.toString().trim();
          } catch (final NullPointerException ignored) {
            this.fragment.restoreEmail = null;
          }
        }
        field_2 = this.dialog.secondInput;
        if (field_2 != null) {
          try {
            text = field_2.getText();
            Objects.requireNonNull(text);
            this.fragment.restoreOrderId = text.toString().trim();
          } catch (final NullPointerException ignored) {
            this.fragment.restoreOrderId = null;
          }
        }
        // Email is checked before order id, so with both blank only the email warning shows. In
        // either case the dialog remains open.
        if (TextUtils.isEmpty(this.fragment.restoreEmail)) {
          Toast.makeText(v.getContext(), R.string.restore_failed_warning_blank_email, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(this.fragment.restoreOrderId)) {
          Toast.makeText(v.getContext(), R.string.restore_failed_warning_blank_orderid, Toast.LENGTH_SHORT).show();
        } else {
          activity_ref = this.fragment.getActivity();
          if (!MapUtils.isActivityGone(activity_ref)) {
            // Orientation is locked before the request is queued. If the activity is gone, nothing
            // is sent, but the reset or cancel below still happens.
            MapUtils.setOrientationLock(activity_ref, true);
            application_context = v.getContext().getApplicationContext();
            intent = new Intent(application_context, AccountJobIntentService.class);
            intent.setAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.restore_account");
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_email",
                this.fragment.restoreEmail);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_orderid",
                this.fragment.restoreOrderId);
            // This is the same job id as the license activation in ActionClickListener2, since
            // JobIntentService needs one id per service class.
            JobIntentService.enqueueWork(application_context, AccountJobIntentService.class, 2147477647, intent);
          }
          // With no active dialog the restore fields and flag are cleared here. Otherwise cancel
          // is called and the fields stay as set.
          if (this.fragment.activeDialog == null) {
            this.fragment.restoreEmail = null;
            this.fragment.restoreOrderId = null;
            this.fragment.restoring = false;
          } else {
            this.fragment.activeDialog.cancel();
          }
        }
        break;

      default:
        // Phone mode reads only the first input and ignores the second.
        field_1 = this.dialog.firstInput;
        if (field_1 != null) {
          try {
            text = field_1.getText();
            Objects.requireNonNull(text);
            this.fragment.restorePhone = text.toString().trim();
          } catch (final NullPointerException ignored) {
            this.fragment.restorePhone = null;
          }
        }
        if (TextUtils.isEmpty(this.fragment.restorePhone)) {
          Toast.makeText(v.getContext(), R.string.restore_failed_warning_blank_phone, Toast.LENGTH_SHORT).show();
        } else {
          activity_ref = this.fragment.getActivity();
          if (!MapUtils.isActivityGone(activity_ref)) {
            MapUtils.setOrientationLock(activity_ref, true);
            application_context = v.getContext().getApplicationContext();
            intent = new Intent(application_context, AccountJobIntentService.class);
            // Same action as the email branch, but this request carries only the phone extra.
            intent.setAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.restore_account");
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_phone",
                this.fragment.restorePhone);
            JobIntentService.enqueueWork(application_context, AccountJobIntentService.class, 2147477647, intent);
          }
          if (this.fragment.activeDialog == null) {
            this.fragment.restorePhone = null;
            this.fragment.restoring = false;
            // This branch also clears restoringByPhone, which the email branch leaves as it is.
            this.fragment.restoringByPhone = false;
          } else {
            this.fragment.activeDialog.cancel();
          }
        }
        break;
    }
  }
}
