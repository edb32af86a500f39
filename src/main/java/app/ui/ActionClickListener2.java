package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.dialogs.DoubleInputDialog;
import app.dialogs.SuggestionDialog;
import androidx.core.app.JobIntentService;
import app.chatbot.AppUtils;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import com.albetia.route_lib.model.GeoPlace;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared click handler. The mode decides how target, host and extra are cast: 0 renames a
 * Favorites folder, 1 sends a parking survey answer, 2 activates a license, and anything else
 * sends a feedback message.
 */
public final class ActionClickListener2 implements View.OnClickListener {
  public final int mode;
  public final Object target;
  public final Object extra;
  public final Object host;

  /**
   * Fixes mode 3. The host argument is stored in extra and the extra argument in host, so extra
   * holds the sender String and host the Activity, as the default branch casts them.
   */
  public ActionClickListener2(final DoubleInputDialog target,
                              final String host,
                              final Activity extra) {
    this.mode = 3;
    this.target = target;
    this.extra = host;
    this.host = extra;
  }

  @Override
  public void onClick(final View v) {
    final String action;
    Context application_context;
    Intent intent;
    switch (this.mode) {
      case 0:
        final FavoritesFragment fragment = (FavoritesFragment) this.target;
        final Context folder_context = v.getContext();
        final SuggestionDialog suggestion_dialog = (SuggestionDialog) this.host;
        final String new_name = suggestion_dialog.input.getText().toString().trim();
        if (TextUtils.isEmpty(new_name)) {
          Toast.makeText(folder_context, "Please enter a folder name", Toast.LENGTH_SHORT).show();
        } else {
          final String old_name = (String) this.extra;
          // Keeping the same name queues nothing and just closes the dialog.
          if (!old_name.equals(new_name)) {
            boolean exists = false;
            // Case-sensitive exact match against the existing folder names.
            final Iterator iterator = fragment.items.iterator();
            while (iterator.hasNext()) {
              if (new_name.equals((String) iterator.next())) {
                exists = true;
                break;
              }
            }
            if (exists) {
              // renaming onto an existing folder asks before merging
              final MaterialAlertDialogBuilder alert_builder = new MaterialAlertDialogBuilder(folder_context);
              alert_builder.setMessage("Any Favorites inside the folder will be combined with the Favorites in the existing folder.");
              alert_builder.setNegativeButton(android.R.string.cancel, null);
              alert_builder.setPositiveButton(android.R.string.ok,
                  new ChoiceClickListener2(folder_context, old_name, new_name, 0));
              AppUtils.showDialog(alert_builder.create());
              AppUtils.hideKeyboard(folder_context, v);
              suggestion_dialog.dismiss();
              // Leaving the switch here skips enqueueUpdateFavoriteFolder. After the user confirms, the
              // rename is left to the OK button's ChoiceClickListener2.
              break;
            }
            GeoPlacesJobIntentService.enqueueUpdateFavoriteFolder(folder_context, old_name, new_name);
          }
          AppUtils.hideKeyboard(folder_context, v);
          suggestion_dialog.dismiss();
        }
        break;

      case 1:
        final IntentEventReceiver receiver;
        receiver = (IntentEventReceiver) this.target;
        final MainActivity activity = receiver.activity;
        // host is an Integer array whose first element is the chosen answer id. Null means nothing
        // is selected yet.
        if (!AppUtils.isActivityGone(activity) && (((Integer[]) this.host)[0] != null)) {
          // Maps answer ids to option ids "1", "2" and "3". Any other id sends nothing and leaves
          // the dialog open.
          action = ((Integer[]) this.host)[0] == R.id.answer_yes ? "1" :
              (((Integer[]) this.host)[0] == R.id.answer_some ? "2" :
                  (((Integer[]) this.host)[0] == R.id.answer_no ? "3" : null));
          if (action != null) {
            application_context = activity.getApplicationContext();
            intent = new Intent(application_context, ReportJobIntentService.class);
            intent.setAction("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.action.survey_parking_availability");
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_geoplace",
                (GeoPlace) this.extra);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.report_intent_service.extra.param_question_option_id",
                action);
            JobIntentService.enqueueWork(application_context, ReportJobIntentService.class, 2147471647, intent);
            receiver.poiDialog.dismiss();
            receiver.poiDialog = null;
          }
        }
        break;

      case 2:
        final DoubleInputDialog dialog;
        dialog = (DoubleInputDialog) this.host;
        final String msisdn = dialog.firstInput.getText().toString();
        if (TextUtils.isEmpty(msisdn)) {
          AppUtils.showToastResource(((IntentEventReceiver) this.target).activity, R.string.activation_failed_warning_missing_phone, Toast.LENGTH_SHORT);
        } else {
          // Accepts an optional 1–3 digit country code, then 3, 3 and 4 digits separated by
          // spaces, dashes, dots or parentheses, and an optional "x" extension. For example, "+1
          // (555) 123-4567 x89" becomes "15551234567", with the extension dropped.
          final Matcher m = Pattern.compile("^\\s*(?:\\+?(\\d{1,3}))?[-. (]*(\\d{3})[-. )]*(\\d{3})[-. ]*(\\d{4})(?: *x(\\d+))?\\s*$")
              .matcher(msisdn.trim());
          if (m.matches()) {
            final StringBuilder sb = new StringBuilder();
            String country_code = m.group(1);
            // Without a country code, the result is just the 10 digits.
            if (country_code == null) {
              country_code = "";
            }
            sb.append(country_code);
            sb.append(m.group(2)); // area code
            sb.append(m.group(3));
            sb.append(m.group(4)); // suffix
            AppUtils.discard("Phone Number: " + sb.toString());
            application_context = ((IntentEventReceiver) this.target).activity.getApplicationContext();
            intent = new Intent(application_context, AccountJobIntentService.class);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_orderid",
                (String) this.extra);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_phone",
                sb.toString());
            intent.setAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.activate_license");
            JobIntentService.enqueueWork(application_context, AccountJobIntentService.class, 2147477647, intent);
            // The dialog is cancelled only on a match. Invalid input shows a toast and keeps the
            // dialog open.
            dialog.cancel();
          } else {
            AppUtils.showToastResource(((IntentEventReceiver) this.target).activity, R.string.activation_failed_warning_invalid_phone, Toast.LENGTH_SHORT);
          }
        }
        break;

      default:
        final String sender, message;
        Context context;
        dialog = (DoubleInputDialog) this.target;
        sender = (String) this.extra;
        message = dialog.firstInput.getText().toString();
        // An empty message refills the field with the sender text and keeps the dialog open.
        if (TextUtils.isEmpty(message)) {
          dialog.firstInput.setText(sender);
        } else {
          context = (Activity) this.host;
          if (!TextUtils.isEmpty(message)) {
            application_context = context.getApplicationContext();
            intent = new Intent(application_context, FirebaseJobIntentService.class);
            intent.setAction("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.action.send_message");
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.param_message",
                message);
            JobIntentService.enqueueWork(application_context, FirebaseJobIntentService.class, 2147481647, intent);
          }
          // The dialog closes and the thank-you toast shows after the job is queued.
          dialog.cancel();
          Toast.makeText(context, "Your message was sent. Thank you for " +
              "using " + context.getString(R.string.send_feedback_using) +
              "!", Toast.LENGTH_LONG).show();
        }
        break;
    }
  }

  public ActionClickListener2(final Object target, final Object host,
                              final Object extra, final int mode) {
    this.mode = mode;
    this.target = target;
    this.host = host;
    this.extra = extra;
  }
}
