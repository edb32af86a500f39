/*
 * Keeps the views of one via_item row for ViaAdapter so binding does not look them up again. The
 * constructor finds each view once, makes the start icon visible and hides the empty-state view.
 * Every id looked up must exist in the layout, because the start icon and the empty view are used
 * at once.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.R;

public final class ViaViewHolder2 extends RecyclerView.ViewHolder {

	public final TextView titleView;
	public final TextView notesView;
	public final View container;
	public final ImageView startIcon;
	public final ImageView middleIcon;
	public final ImageView removeButton;
	public final ImageView endIcon;
	public final ImageView layoverIcon;
	public final TextView layoverView;

	public ViaViewHolder2(View itemView) {
		super(itemView);
		container = itemView.findViewById(R.id.viaContainer);
		startIcon = itemView.findViewById(R.id.viaStartIcon);
		middleIcon = itemView.findViewById(R.id.viaMiddleIcon);
		titleView = itemView.findViewById(R.id.viaTitle);
		notesView = itemView.findViewById(R.id.viaNotes);
		removeButton = itemView.findViewById(R.id.viaRemove);
		startIcon.setVisibility(View.VISIBLE);
		itemView.findViewById(R.id.viaEmpty).setVisibility(View.GONE);
		endIcon = itemView.findViewById(R.id.viaEndIcon);
		layoverIcon = itemView.findViewById(R.id.viaLayoverIcon);
		layoverView = itemView.findViewById(R.id.viaLayover);
	}
}
