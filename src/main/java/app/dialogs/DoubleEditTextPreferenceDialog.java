/*
 * Preference dialog that edits the two values held by a DoubleEditTextWithLabelsPreference as two
 * centered fields side by side, each with a label below it. onCreate takes the starting texts from
 * the preference, or from the saved bundle when the fragment is recreated, and onSaveInstanceState
 * writes the same two keys back. onBindDialogView swaps the layout's single EditText for the
 * two-column layout built from those texts. onDialogClosed then reads both fields and gives their
 * joined value to the preference's change listener before storing them.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatEditText;

import androidx.preference.PreferenceDialogFragmentCompat;
import com.albetia.smarttruckroute4.R;

public class DoubleEditTextPreferenceDialog extends PreferenceDialogFragmentCompat {
    /**
     * Kept across binds: it is created only when null and reconfigured each time onBindDialogView
     * runs.
     */
    public AppCompatEditText firstEdit;
    /**
     * Starting text for the first field, taken from the preference's text1 or from the saved
     * bundle. onBindDialogView copies it into firstEdit.
     */
    public CharSequence firstText;
    public AppCompatEditText secondEdit;
    public CharSequence secondText;

    @Override
    public final void onDialogClosed(boolean z) {
        // When z is false nothing is stored. The texts are stored only when the change listener
        // accepts their joined value.
        if (z) {
            String first = this.firstEdit.getText().toString();
            String second = this.secondEdit.getText().toString();
            // For example, fields holding "10" and "20" are combined by joinValues into one value
            // for the listener. Only if the listener returns true are the two raw strings written
            // back with setTexts.
            if (((DoubleEditTextWithLabelsPreference) getPreference()).callChangeListener(((DoubleEditTextWithLabelsPreference) getPreference()).joinValues(first, second))) {
                ((DoubleEditTextWithLabelsPreference) getPreference()).setTexts(first, second);
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A null bundle means a fresh dialog, so the texts come from the preference. Otherwise
        // they come from the keys written by onSaveInstanceState, and the two methods must use the
        // same key strings.
        if (bundle == null) {
            this.firstText = ((DoubleEditTextWithLabelsPreference) getPreference()).text1;
            this.secondText = ((DoubleEditTextWithLabelsPreference) getPreference()).text2;
            return;
        }
        this.firstText = bundle.getCharSequence("EditTextPreferenceDialogFragment.text1");
        this.secondText = bundle.getCharSequence("EditTextPreferenceDialogFragment.text2");
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // What gets stored is firstText and secondText, not the current contents of the edit
        // fields.
        bundle.putCharSequence("EditTextPreferenceDialogFragment.text1", this.firstText);
        bundle.putCharSequence("EditTextPreferenceDialogFragment.text2", this.secondText);
    }

    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The layout has to supply this field. It serves only to locate the parent group and is
        // removed once found; if it is missing, the method throws at the end.
        EditText editText = (EditText) view.findViewById(16908291);
        if (editText != null) {
            ViewParent parent = editText.getParent();
            // If the field's parent is not a ViewGroup, nothing is replaced and the method returns
            // with the inflated layout unchanged.
            if (parent instanceof ViewGroup) {
                View messageView = view.findViewById(16908299);
                if (messageView != null) {
                    messageView.setVisibility(8);
                }
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(editText);
                // One LayoutParams instance is shared by both edit fields, so a change to it
                // affects both.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.gravity = 17;
                Context context = view.getContext();
                if (this.firstEdit == null) {
                    this.firstEdit = new AppCompatEditText(context, null, 0);
                }
                this.firstEdit.setLayoutParams(layoutParams);
                // The first field takes the same id as the removed placeholder, so lookups by that
                // id find the new field.
                this.firstEdit.setId(16908291);
                this.firstEdit.setGravity(17);
                // Both fields select their whole text on focus and use the same input type, so
                // typing replaces the old value.
                this.firstEdit.setSelectAllOnFocus(true);
                this.firstEdit.setText(this.firstText);
                this.firstEdit.setInputType(2);
                if (this.secondEdit == null) {
                    this.secondEdit = new AppCompatEditText(context, null, 0);
                }
                this.secondEdit.setLayoutParams(layoutParams);
                this.secondEdit.setId(android.R.id.custom);
                this.secondEdit.setGravity(17);
                this.secondEdit.setSelectAllOnFocus(true);
                this.secondEdit.setText(this.secondText);
                this.secondEdit.setInputType(2);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
                layoutParams2.gravity = 17;
                AppCompatTextView firstLabel = new AppCompatTextView(context, null);
                firstLabel.setId(16908308);
                // The labels come from the preference's label1 and label2 and are read again on
                // every bind.
                firstLabel.setText(((DoubleEditTextWithLabelsPreference) getPreference()).label1);
                firstLabel.setLayoutParams(layoutParams2);
                firstLabel.setGravity(17);
                AppCompatTextView secondLabel = new AppCompatTextView(context, null);
                secondLabel.setId(16908309);
                secondLabel.setText(((DoubleEditTextWithLabelsPreference) getPreference()).label2);
                secondLabel.setLayoutParams(layoutParams2);
                secondLabel.setGravity(17);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(1);
                // A width of zero with a weight of 1 in each column makes the two columns split
                // the row's width equally.
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
                linearLayout.addView(this.firstEdit);
                linearLayout.addView(firstLabel);
                LinearLayout linearLayout2 = new LinearLayout(context);
                linearLayout2.setOrientation(1);
                linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
                linearLayout2.addView(this.secondEdit);
                linearLayout2.addView(secondLabel);
                LinearLayout linearLayout3 = new LinearLayout(context);
                linearLayout3.setOrientation(0);
                linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                linearLayout3.addView(linearLayout);
                linearLayout3.addView(linearLayout2);
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.dialogPreferredPadding, typedValue, true);
                // The row is appended at the end of the placeholder's former parent, so it stands
                // where the removed field's container holds its children.
                viewGroup.addView(linearLayout3);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService("window");
                // Only horizontal padding is applied. Without a WindowManager the parent keeps its
                // existing padding.
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    int dimension = (int) typedValue.getDimension(displayMetrics);
                    viewGroup.setPadding(dimension, 0, dimension, 0);
                    return;
                }
                return;
            }
            return;
        }
        // Reached only when the bound view has no field with that id.
        throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
    }
}
