/*
 * Builds the About settings screen from an XML preference resource and reacts to taps on its
 * entries by keys such as "PREFS_ABOUT_CONTACT". On resume it fills entry summaries with the app
 * version, a grouped code, and live RAM and storage figures, and it reloads the persisted
 * "advanced" flag. Tapping the app entry three times in a row sets that flag. Static helpers build
 * feedback text from app version, OS release, manufacturer, model, a device hash and the last
 * known location, then send it by SMS or email, or show it in an editable dialog. A local
 * broadcast receiver is registered in onStart and unregistered in onStop.
 */
package app.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.camera.CameraRunnable;
import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;
import app.widget.ContextHolder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.dialogs.DoubleInputDialog;
import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceFragmentCompat;
import app.receivers.DelegatingReceiver;
import app.route.RouteManager;
import app.ui.DialogShowListener4;
import app.ui.DialogShowListener5;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class AboutFragment extends PreferenceFragmentCompat {
	
	/**
	 * Bound to the main looper, so the delayed tap task posted from onPreferenceTreeClick runs on
	 * the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Removed at the start of every counted tap on the app entry and posted again one second
	 * later, so the pending copy always belongs to the latest tap.
	 */
	public final CameraRunnable resetTapCountTask = new CameraRunnable(this, 8);
	
	/**
	 * Number of taps on the app entry counted so far; set back to 0 when it reaches 3.
	 */
	public int tapCount;
	/**
	 * Mirrors the "PREFS_SHOW_ADVANCE" preference; once true, taps on the app entry are no longer
	 * counted.
	 */
	public boolean showAdvanced;
	/**
	 * Created lazily on the second tap and reused, so later hints replace the shown text instead
	 * of stacking new toasts; cancelled in onPause and on the third tap.
	 */
	public Toast toast;
	
	/**
	 * Registered with LocalBroadcastManager between onStart and onStop for the account service
	 * broadcast action.
	 */
	public final DelegatingReceiver accountReceiver = new DelegatingReceiver(this, 19);
	public boolean registered = false;
	
	/**
	 * Returns false without building anything when the host activity is gone. Otherwise it builds
	 * a non-cancelable dialog with one phone-type input for a code and hides the second input. It
	 * returns true after passing the dialog to MapUtils.enlargeDialogMessage. The positive button
	 * gets no click listener here, so its handling must come from the on-show listener created
	 * with the fragment and the dialog.
	 */
	public static boolean showInputDialog(AboutFragment fragment) {
		final FragmentActivity activityRef = fragment.getActivity();
		boolean shown = false;
		if (!MapUtils.isActivityGone(activityRef)) {
			final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activityRef);
			alertDialogBuilder.setTitle(R.string.invalid_code);
			alertDialogBuilder.setMessage(R.string.enter_invalid_code);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(R.string.retry, null);
			alertDialogBuilder.setNegativeButton(android.R.string.cancel, new ChoiceDialogListener(fragment, 1));
			final AlertDialog inputDialog = alertDialogBuilder.create();
			final DoubleInputDialog doubleInputDialog = new DoubleInputDialog(inputDialog);
			doubleInputDialog.setOnShowListener(new DialogShowListener5(fragment, doubleInputDialog, 5));
			final TextView textView = doubleInputDialog.firstInput;
			textView.setHint(R.string.promo_code);
			// A phone input type brings up a dial-pad style keyboard suited to a numeric code.
			textView.setInputType(InputType.TYPE_CLASS_PHONE);
			doubleInputDialog.secondInput.setVisibility(android.view.View.GONE);
			// The keyboard stays hidden when the dialog opens; the user has to tap the field to
			// bring it up.
			inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			doubleInputDialog.disableCancelOnTouchOutside();
			MapUtils.enlargeDialogMessage(doubleInputDialog);
			shown = true;
		}
		return shown;
	}
	
	/**
	 * Builds the SMS body as lines in this order: version and device line, device hash, optional
	 * location, instructions. For example, "3.1, 13, Google, Pixel 7" is followed by the hash
	 * line. The message is opened in an SMS composer rather than sent directly.
	 */
	public static void sendSmsReport(Context context) {
		String smsNumber = context.getString(R.string.phoneNumberForSmsFeedback);
		String buildTag = MapUtils.getAppVersion(context) + ", "
				+ android.os.Build.VERSION.RELEASE + ", "
				+ android.os.Build.MANUFACTURER + ", "
				+ android.os.Build.MODEL;
		String reportBody = buildTag + "\n" +
				RouteManager.getInstance2().getDeviceHash("ttt");
		// The location line is added only when a last known location exists, so the body has three
		// or four lines.
		Location lastLocation = Application.getLastLocation();
		if (lastLocation != null) {
			reportBody = new StringBuilder(reportBody).append("\n")
					.append(new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude()))
					.toString();
		}
		reportBody = new StringBuilder(reportBody).append("\n")
				.append(context.getString(R.string.sms_instructions))
				.toString();
		Intent smsIntent = new Intent();
		// The recipient goes both in the sms: URI and in the "address" extra.
		smsIntent.setData(Uri.parse("sms:" + smsNumber));
		smsIntent.putExtra("address", smsNumber);
		// The body is put in both "sms_body" and EXTRA_TEXT because different SMS apps read
		// different keys.
		smsIntent.putExtra("sms_body", reportBody);
		smsIntent.putExtra(Intent.EXTRA_TEXT, reportBody);
		smsIntent.setAction(Intent.ACTION_SENDTO);
		// When a default SMS app is set, the intent goes straight to it. When none is set, the
		// system resolves the intent normally and may show a picker.
		String packageName = Telephony.Sms.getDefaultSmsPackage(context);
		if (packageName != null) {
			smsIntent.setPackage(packageName);
		}
		try {
			context.startActivity(smsIntent);
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
		}
		catch (SecurityException ex) {
			Toast.makeText(context, "Unable to use SMS/Text. Please use Instant Message.",
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows a non-cancelable dialog whose message is the same version, hash and location text used
	 * for SMS. Its single visible input is a five-line multi-line field prefilled with the three
	 * feedback prompt lines. The send button has no listener here; the on-show listener receives
	 * the dialog, the prompt text and the activity.
	 */
	public static void showDiagnosticsDialog(@NonNull final Activity activity) {
		String buildInfo = MapUtils.getAppVersion(activity) + ", "
				+ android.os.Build.VERSION.RELEASE + ", "
				+ android.os.Build.MANUFACTURER + ", "
				+ android.os.Build.MODEL;
		String emailBody = buildInfo + "\n" +
				RouteManager.getInstance2().getDeviceHash("ttt");
		Location lastLocation = Application.getLastLocation();
		if (lastLocation != null) {
			emailBody = new StringBuilder(emailBody).append("\n")
					.append(new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude()))
					.toString();
		}
		final String defaultText = activity.getString(R.string.first_line_feedback) + "\n"
				+ activity.getString(R.string.second_line_feedback) + "\n"
				+ activity.getString(R.string.third_line_feedback) + "\n";
		activity.getString(2131951879);
		final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
		alertDialogBuilder.setTitle(R.string.error_report_subject);
		alertDialogBuilder.setMessage(emailBody);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(R.string.action_send,null);
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
		final AlertDialog inputDialog = alertDialogBuilder.create();
		final DoubleInputDialog doubleInputDialog = new DoubleInputDialog(inputDialog);
		doubleInputDialog.setOnShowListener(new DialogShowListener4(doubleInputDialog, defaultText, activity));
		final TextView messageView = doubleInputDialog.firstInput;
		messageView.setMinLines(5);
		messageView.setMaxLines(5);
		messageView.setGravity(Gravity.TOP | Gravity.START);
		messageView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The field is cleared before the prompts are appended, so reused text never doubles the
		// prompts.
		messageView.setText("");
		messageView.append(defaultText);
		doubleInputDialog.secondInput.setVisibility(android.view.View.GONE);
		inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		doubleInputDialog.disableCancelOnTouchOutside();
		doubleInputDialog.show();
	}
	
	/**
	 * Sends an email through a chooser. The body holds the three prompt lines separated by blank
	 * lines, then the version line, device hash and optional location. After these comes one
	 * sorted line for every non-null preference whose key starts with "PREFS_".
	 */
	public static void sendFeedbackEmail(final Context context) {
		String[] emailAddresses = {context.getString(R.string.key_email)};
		String subject = context.getString(R.string.error_report_subject);
		String line1 = context.getString(R.string.first_line_feedback);
		String line2 = context.getString(R.string.second_line_feedback);
		String line3 = context.getString(R.string.third_line_feedback);
		String buildTag = MapUtils.getAppVersion(context) + ", "
				+ android.os.Build.VERSION.RELEASE + ", "
				+ android.os.Build.MANUFACTURER + ", "
				+ android.os.Build.MODEL;
		String emailBody = line1 + "\n\n\n" + line2 + "\n\n\n" + line3 + "\n\n\n\n" + buildTag
				+ "\n" + RouteManager.getInstance2().getDeviceHash("ttt");
		Location lastLocation = Application.getLastLocation();
		if (lastLocation != null) {
			emailBody = new StringBuilder(emailBody).append("\n")
					.append(new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude()))
					.toString();
		}
		emailBody = emailBody + "\n\n";
		ArrayList<String> settingsStrings = new ArrayList<>();
		for (Map.Entry<String, ?> entry : MapUtils.getPreferences(context).getAll()
				.entrySet()) {
			// substring(6) strips the six-character "PREFS_" prefix. For example, the key
			// "PREFS_UNITS" with value "metric" becomes "UNITS : metric". Null values are skipped
			// so no "null" text appears.
			if (entry.getKey().startsWith("PREFS_") && entry.getValue() != null) {
				try {
					settingsStrings.add(entry.getKey()
							.substring(6) + " : " + entry.getValue() + "\n");
				}
				catch (IndexOutOfBoundsException ex) {
				}
			}
		}
		// Each line starts with its stripped key, so sorting the lines orders the settings by key
		// name.
		Collections.sort(settingsStrings);
		StringBuilder sb = new StringBuilder(emailBody);
		for (String str : settingsStrings) {
			sb.append(str);
		}
		emailBody = sb.toString();
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		// The mailto: selector limits the resolved apps to email clients, while the outer SENDTO
		// intent still carries the address, subject and body extras.
		emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
		String form = context.getString(R.string.data_push_success_2);
		try {
			context.startActivity(Intent.createChooser(emailIntent, form));
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The whole screen comes from this XML resource. Every key that the other methods look up
		// with findPreference must exist in it, or those updates are skipped.
		addPreferencesFromResource(R.xml.preferencescreens_about);
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FragmentActivity activityRef = getActivity();
		if (!MapUtils.isActivityGone(activityRef)) {
			activityRef.setTitle(R.string.title_about_page);
		}
		// Adds a divider decoration to the preference list, built from the view's context.
		getListView().addItemDecoration(new ContextHolder(view.getContext()));
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// getContext() can be null if the fragment is detached; in that case every summary update
		// is skipped.
		Context context = getContext();
		if (context == null) {
			return;
		}
		String versionName = MapUtils.getAppVersion(context);
		Preference versionPreference = findPreference("PREFS_ABOUT_VERSION");
		if (versionPreference != null) {
			versionPreference.setSummary(versionName);
		}
		Preference specialProductCodePreference = findPreference("PREFS_ABOUT_SERIAL");
		if (specialProductCodePreference != null) {
			// The serial entry shows MapUtils.getGroupedCode(), which takes no context.
			specialProductCodePreference.setSummary(MapUtils.getGroupedCode());
		}
		Preference memUsagePreference = findPreference("PREFS_ABOUT_MEM_USAGE");
		if (memUsagePreference != null) {
			showMemoryUsage(context, memUsagePreference);
		}
		Preference storageUsagePreference = findPreference("PREFS_ABOUT_STORAGE_USAGE");
		if (storageUsagePreference != null) {
			showStorageUsage(context, storageUsagePreference);
		}
		boolean isShowingAdvanced;
		// A ClassCastException means the key holds a non-boolean value; that case is treated as
		// "not advanced" instead of crashing.
		try {
			isShowingAdvanced = MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_ADVANCE", false);
		}
		catch (ClassCastException ex) {
			isShowingAdvanced = false;
		}
		// Reloaded on every resume, so a flag written elsewhere while the screen was paused takes
		// effect here.
		showAdvanced = isShowingAdvanced;
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		// Cancels any pending tap hint so it doesn't stay on screen after leaving.
		if (toast != null) {
			toast.cancel();
		}
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		Context context = getContext();
		if (context == null) {
			return;
		}
		// Registered in onStart and unregistered in onStop, so broadcasts for this action reach
		// the receiver only while the fragment is started.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service");
		LocalBroadcastManager.getInstance(context).registerReceiver(accountReceiver, intentFilter);
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		Context context = getContext();
		if (context == null) {
			return;
		}
		// Must pair with the registration in onStart. If the context was null there, this
		// unregister runs on a receiver that was never registered.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver);
	}
	
	@Override
	public final boolean onPreferenceTreeClick(final Preference preference) {
		final FragmentActivity activityRef = getActivity();
		// Every key handled below needs a live activity. When it is gone, the method falls
		// straight through to the superclass call.
		if (!MapUtils.isActivityGone(activityRef)) {
			final Activity activity = activityRef;
			switch (preference.getKey()) {
				case "PREFS_ABOUT_LOCATION_PERMISSIONS":
					try {
						// Opens the system app-details screen for this package, where the user can
						// change permissions such as location.
						startActivity(new Intent()
								.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
								.setData(Uri.fromParts("package", activity.getPackageName(), null)));
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(activity, R.string.no_app_intent_open_security, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case "PREFS_ABOUT_MEM_USAGE":
					showMemoryUsage(activity, preference);
					break;
				case "PREFS_ABOUT_STORAGE_USAGE":
					showStorageUsage(activity, preference);
					break;
				case "PREFS_ABOUT_DATA_USAGE":
					try {
						// Targets one explicit settings activity by component name. Devices
						// without that component throw ActivityNotFoundException, which is shown
						// as a toast.
						startActivity(new Intent().setComponent(new ComponentName(
								"com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity")));
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(activity, R.string.no_app_intent_open_security, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case "PREFS_ABOUT_VISIT":
					MapUtils.openUrl(activity, getString(R.string.updates_url));
					break;
				case "PREFS_ABOUT_REGISTER": {
					// The application context keeps the enqueued work from holding a reference to
					// this activity.
					Context applicationContext = activity.getApplicationContext();
					Intent registerIntent = new Intent(applicationContext, AccountJobIntentService.class);
					registerIntent.setAction("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.action.get_is_registration_required");
					// The request code 100 travels with the work as an extra so the service can
					// tag its result.
					registerIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.account_intent_service.extra_param_request_code",
							100);
					JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, registerIntent);
					break;
				}
				case "PREFS_ABOUT_CONTACT": {
					final MaterialAlertDialogBuilder contactAlertDialogBuilder = new MaterialAlertDialogBuilder(activity);
					contactAlertDialogBuilder.setTitle(R.string.action_contact_app_maker);
					// Shows a list of contact types; the choice is handled by the listener built
					// with this fragment and 0.
					contactAlertDialogBuilder.setItems(R.array.contact_types, new ChoiceDialogListener(this, 0));
					contactAlertDialogBuilder.show();
					break;
				}
				case "PREFS_ABOUT_TELL_A_FRIEND": {
					final FragmentActivity activityRef3 = getActivity();
					if (!MapUtils.isActivityGone(activityRef3)) {
						String subject = getString(R.string.tell_a_friend_email_subject);
						String emailText = getString(R.string.tell_a_friend_email_body);
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						// The recipient list is a single empty string, so the user fills in the
						// friend's address.
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
						intent.putExtra(Intent.EXTRA_SUBJECT, subject);
						intent.putExtra(Intent.EXTRA_TEXT, emailText);
						intent.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
						String form = getString(R.string.share_app_form);
						try {
							startActivity(Intent.createChooser(intent, form));
						}
						catch (ActivityNotFoundException ex) {
							Toast.makeText(activityRef3, R.string.no_app, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case "PREFS_ABOUT_TOS": {
					final FragmentActivity activityRef4 = getActivity();
					if (!MapUtils.isActivityGone(activityRef4)) {
						final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activityRef4);
						alertDialogBuilder.setTitle(R.string.action_tos_title);
						alertDialogBuilder.setMessage(R.string.action_offline_data_message);
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
						AlertDialog dialog = alertDialogBuilder.create();
						// The dialog can only be closed with OK because it is not cancelable.
						MapUtils.showDialog(dialog);
					}
					break;
				}
				case "PREFS_ABOUT_SINGLEDATEANDTIMEPICKER_LICENSE": {
					final FragmentActivity activityRef5 = getActivity();
					if (!MapUtils.isActivityGone(activityRef5)) {
						// Joins the license pieces with TextUtils.concat, which keeps any spans in
						// the string resources, such as links, instead of flattening them to plain
						// text.
						CharSequence s = TextUtils.concat(activityRef5.getText(R.string.single_date_scroller_about), "\n\n",
								activityRef5.getText(R.string.mit_license_header), "\n\n",
								activityRef5.getText(R.string.single_date_scroller_mit_line_1), "\n\n",
								activityRef5.getText(R.string.single_date_scroller_mit_line_2), "\n\n",
								activityRef5.getText(R.string.single_date_scroller_mit_line_3), "\n\n",
								activityRef5.getText(R.string.single_date_scroller_mit_line_4), "\n\n",
								activityRef5.getText(R.string.mit_license_permission));
						MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(activityRef5);
						alertBuilder.setTitle(R.string.single_date_and_time_picers_about);
						alertBuilder.setMessage(s);
						alertBuilder.setCancelable(false);
						alertBuilder.setPositiveButton(android.R.string.ok, null);
						AlertDialog dialog = alertBuilder.create();
						MapUtils.showDialog(dialog);
						// The message view exists only after the dialog is shown, so this lookup
						// must follow showDialog. The link movement method makes any links in the
						// text clickable.
						View message = dialog.findViewById(android.R.id.message);
						if (message instanceof TextView) {
							((TextView) message).setMovementMethod(LinkMovementMethod.getInstance());
						}
					}
					break;
				}
				case "PREFS_ABOUT_INTERACTIVE_MANUAL":
					MapUtils.openUrl(activity, getString(R.string.interactive_manual_url));
					break;
				case "PREFS_ABOUT_APP":
					// Hidden toggle. The first tap shows nothing, the second shows "1 more" (3 −
					// 2), and the third persists the flag and shows the confirmation dialog. The
					// third tap returns through the break without reposting the delayed task, so
					// no task is pending after it.
					if (!showAdvanced) {
						handler.removeCallbacks(resetTapCountTask);
						++tapCount;
						if (tapCount >= 3) {
							tapCount = 0;
							if (toast != null) {
								toast.cancel();
							}
							showAdvanced = true;
							// apply() writes the preference in the background; onResume reads it
							// back through the same MapUtils.getPreferences store.
							MapUtils.getPreferences(activity).edit().putBoolean("PREFS_SHOW_ADVANCE", true).apply();
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
							builder.setTitle(R.string.show_advanced_dialog_title);
							builder.setMessage(R.string.show_advanced_dialog_message);
							builder.setPositiveButton(android.R.string.ok, null);
							AlertDialog dialog = builder.create();
							MapUtils.showDialog(dialog);
							break;
						}
						else if (tapCount > 1) {
							if (toast == null) {
								toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
							}
							// Only reached when tapCount is 2, so count is always 1 here. The
							// count is passed both to choose the plural form and to fill the
							// format argument.
							int count = 3 - tapCount;
							toast.setText(activity.getResources().getQuantityString(R.plurals.advanced_button_tap_message, count, count));
							toast.show();
						}
						handler.postDelayed(resetTapCountTask, 1000);
					}
			}
		}
		// Runs for every key, including unhandled ones and taps while the activity is gone, so the
		// default preference handling still happens.
		return super.onPreferenceTreeClick(preference);
	}
	
	/**
	 * Reports four figures for the summary. Free and total are for the volume holding the app's
	 * data directory. App space is the size of that directory. Cache is the internal cache plus
	 * the external cache. Each figure is shown at 1.1 times the text size.
	 */
	public final void showStorageUsage(Context context, Preference preference) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		StatFs stat = new StatFs(appInfo.dataDir);
		long totalSpace = stat.getTotalBytes();
		long freeSpace = stat.getAvailableBytes();
		File appDir = new File(appInfo.dataDir);
		long appSpace = MapUtils.getFolderSize(appDir);
		long cacheSpace = MapUtils.getFolderSize(context.getCacheDir());
		// The external cache is added to the internal cache size, so the shown cache figure covers
		// both locations.
		cacheSpace += MapUtils.getFolderSize(context.getExternalCacheDir());
		String usedSpaceText = MapUtils.formatByteSize(appSpace);
		String cacheSpaceText = MapUtils.formatByteSize(cacheSpace);
		String freeSpaceText = MapUtils.formatByteSize(freeSpace);
		String totalSpaceText = MapUtils.formatByteSize(totalSpace);
		CharSequence s = getString(R.string.storage_info_summary, usedSpaceText, cacheSpaceText, freeSpaceText, totalSpaceText);
		preference.setSummary(MapUtils.applySpansToAll(s, new CharSequence[] {
				usedSpaceText, cacheSpaceText, freeSpaceText, totalSpaceText
		}, new RelativeSizeSpan(1.1f)));
	}
	
	/**
	 * Shows the process's own memory next to the system's available and total RAM. A null
	 * ActivityManager, or any exception while reading, leaves the summary at the "unknown" text
	 * instead of failing the screen.
	 */
	public final void showMemoryUsage(Context context, Preference preference) {
		try {
			ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager == null) {
				preference.setSummary(preference.getContext().getString(R.string.ram_info_unknown));
				return;
			}
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(memoryInfo);
			long totalMem = memoryInfo.totalMem;
			long freeMem = memoryInfo.availMem;
			Debug.MemoryInfo[] mi = manager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
			// The private dirty and private clean totals are in kilobytes; multiplying by 1024
			// gives bytes. For example, 120000 + 30000 kB gives 153,600,000 bytes. The cast makes
			// the multiplication happen in long, although the sum itself is still added as int.
			final long usedMem = (long) (mi[0].getTotalPrivateDirty() + mi[0].getTotalPrivateClean()) * 1024;
			String usedMemText = MapUtils.formatByteSize(usedMem);
			String freeMemText = MapUtils.formatByteSize(freeMem);
			String totalMemText = MapUtils.formatByteSize(totalMem);
			CharSequence s = getString(R.string.ram_info_summary, usedMemText, freeMemText, totalMemText);
			s = MapUtils.applySpansToAll(s, new CharSequence[] {
					usedMemText, freeMemText, totalMemText
			}, new RelativeSizeSpan(1.1f));
			// Free memory is colored with the accent color only when the system does not report a
			// low-memory state. When memory is low it keeps the default color.
			if (!memoryInfo.lowMemory) {
				s = MapUtils.applyStyleToText(s, freeMemText, new ForegroundColorSpan(ContextCompat.getColor(
						context, R.color.colorAccent)));
			}
			preference.setSummary(s);
		} catch (Exception e) {
			preference.setSummary(preference.getContext().getString(R.string.ram_info_unknown));
		}
	}

}
