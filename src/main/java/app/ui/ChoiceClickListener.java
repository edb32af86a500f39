/*
 * Click listener that writes one of three fixed int codes into slot 0 of a shared array, chosen by
 * the action id given at construction, and then shows the button.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

public final class ChoiceClickListener implements View.OnClickListener {

    /**
     * Only element 0 is written, so the array needs at least one slot or onClick throws.
     */
    public final Integer[] choice;
    public final Button button;
    public final int actionId;

    public ChoiceClickListener(Integer[] choice, Button button, int actionId) {
        this.actionId = actionId;
        this.choice = choice;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Action ids other than 0 and 1, such as 2 or -1, all store the third code.
        switch (actionId) {
            case 0:
                this.choice[0] = 2131362900;
                button.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.choice[0] = 2131362901;
                button.setVisibility(View.VISIBLE);
                break;
            default:
                this.choice[0] = 2131362899;
                button.setVisibility(View.VISIBLE);
        }
    }
}
