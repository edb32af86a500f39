/*
 * Single-method callback that receives the View that was clicked.
 */
package app.ui;

import android.view.View;

public interface NavPanelClickListener2 {
	void onNavPanelClick(View view);
}
