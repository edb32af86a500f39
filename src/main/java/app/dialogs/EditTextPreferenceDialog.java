/*
 * Preference dialog for an EditTextWithLabelPreference: it shows a centered numeric field with the
 * preference's label added below it, and can offer a neutral button that resets the field to a
 * default. The factory methods put the preference key, and optionally the default value and its
 * button label, into the arguments. onCreateDialog builds the dialog, reads the default into
 * defaultValue and binds the content through onBindDialogView, which keeps the field in editText.
 * onClick uses both of these when the neutral button is pressed.
 */
package app.dialogs;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

import com.albetia.common.widget.EditTextWithLabelPreference;

import androidx.appcompat.widget.AppCompatTextView;
import com.albetia.smarttruckroute4.R;

public class EditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {
    public EditText editText;
    public String defaultValue;

    /**
     * The base class uses the "key" argument to find the preference through the target fragment,
     * so the target must host a preference with that key.
     */
    public static EditTextPreferenceDialog newInstance(Fragment target, String key) {
        EditTextPreferenceDialog dialogFragment = new EditTextPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        dialogFragment.setArguments(args);
        dialogFragment.setTargetFragment(target, 0);
        return dialogFragment;
    }

    /**
     * Same as newInstance, plus the default value and the neutral button's label. If defaultValue
     * is null, onCreateDialog adds no neutral button.
     */
    public static EditTextPreferenceDialog newInstanceWithDefaults(String key, String defaultLabel, String defaultValue, Fragment target) {
        EditTextPreferenceDialog dialogFragment = new EditTextPreferenceDialog();
        Bundle args = new Bundle(3);
        args.putString("key", key);
        args.putString("defaultLabel", defaultLabel);
        args.putString("defaultValue", defaultValue);
        dialogFragment.setArguments(args);
        dialogFragment.setTargetFragment(target, 0);
        return dialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The neutral button restores the default value and then acts as the positive button
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            if (defaultValue != null && editText != null) {
                editText.setText(defaultValue);
            }
            // The base class saves the text on close only when it has recorded the positive
            // button. Relabelling the click this way makes the restored default get saved.
            which = DialogInterface.BUTTON_POSITIVE;
        }
        super.onClick(dialog, which);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Without an activity the base class builds the dialog. In that case no neutral button is
        // added and defaultValue is not read from the arguments.
        if (activity != null) {
            EditTextWithLabelPreference preference = (EditTextWithLabelPreference) getPreference();
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(preference.getDialogTitle());
            builder.setIcon(preference.getDialogIcon());
            builder.setPositiveButton(preference.getPositiveButtonText(), this);
            builder.setNegativeButton(preference.getNegativeButtonText(), this);
            Bundle arguments = getArguments();
            if (arguments != null) {
                defaultValue = arguments.getString("defaultValue");
                // The neutral button exists only when a default value was passed, so the reset
                // branch in onClick can only fire then.
                if (defaultValue != null) {
                    String defaultLabel = arguments.getString("defaultLabel");
                    builder.setNeutralButton(defaultLabel, this);
                }
            }
            // A zero layout id, or inflation yielding no view, falls back to the preference's
            // dialog message instead of a content view.
            int resId = preference.getDialogLayoutResource();
            View contentView = null;
            if (resId != 0) {
                LayoutInflater inflater = getLayoutInflater();
                contentView = inflater.inflate(resId, null);
            }
            if (contentView != null) {
                // Binding happens before setView, so the label and padding are in place when the
                // dialog is created.
                onBindDialogView(contentView);
                builder.setView(contentView);
            } else {
                builder.setMessage(preference.getDialogMessage());
            }
            return builder.create();
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Context context = view.getContext();
        // Kept in a field so that the neutral-button handler can write the default into it.
        editText = (EditText) view.findViewById(android.R.id.edit);
        if (editText != null) {
            ViewParent wrapper = editText.getParent();
            if (wrapper instanceof ViewGroup) {
                editText.setGravity(Gravity.CENTER);
                editText.setSelectAllOnFocus(true);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // super.onBindDialogView has already set the stored text, so this puts the cursor
                // after its last character. For example, with "250" the selection becomes 3.
                editText.setSelection(editText.getText().length());
                View message = view.findViewById(android.R.id.message);
                if (message != null) {
                    message.setVisibility(View.GONE);
                }
                AppCompatTextView label = new AppCompatTextView(context, null);
                label.setId(android.R.id.text1);
                label.setText(((EditTextWithLabelPreference) getPreference()).label);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                label.setLayoutParams(layoutParams);
                label.setGravity(Gravity.CENTER);
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.dialogPreferredPadding, outValue, true);
                ViewGroup vg = (ViewGroup) wrapper;
                // The label is appended after the existing children of the field's parent, so it
                // follows the field in that parent's order.
                vg.addView(label);
                DisplayMetrics outMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Only horizontal padding is applied. With no WindowManager the parent's padding
                // is left as it was.
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(outMetrics);
                    int dialogPadding = (int) outValue.getDimension(outMetrics);
                    vg.setPadding(dialogPadding, 0, dialogPadding, 0);
                }
            }
        } else {
            // Thrown when the layout lacks the required field; by then only the base class binding
            // has run.
            throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
        }
    }
}
