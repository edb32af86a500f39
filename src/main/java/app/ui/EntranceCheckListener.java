/*
 * Each instance is wired to one choice in a ViaViewHolder row. When that choice is checked, it
 * looks up the row's EntranceRecord in the RouteEntrancesFragment entries list by adapter position
 * and overwrites its code string.
 */
package app.ui;

import android.widget.CompoundButton;

/**
 * When a choice becomes checked, writes its entrance code into the row's EntranceRecord; type
 * picks the code. owner.owner must be a RouteEntrancesFragment.
 */
public final class EntranceCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * 0 writes "entrance"; 1, 2 and any other value each write their own fixed numeric code
     * string.
     */
    public final int type;
    public final MessageAdapter owner;
    public final ViaViewHolder holder;

    public EntranceCheckListener(MessageAdapter messageAdapter, ViaViewHolder viaViewHolder, int i) {
        this.type = i;
        this.owner = messageAdapter;
        this.holder = viaViewHolder;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.type) {
            case 0:
                // Unchecking changes nothing, so the record keeps the code written by the last
                // choice that was checked.
                if (isChecked) {
                    // The holder must be bound. getAdapterPosition returns -1 otherwise, and
                    // entries.get(-1) throws IndexOutOfBoundsException.
                    int adapterPosition = this.holder.getAdapterPosition();
                    ((EntranceRecord) ((RouteEntrancesFragment) this.owner.owner).entries.get(adapterPosition)).code = "entrance";
                }
                return;
            case 1:
                if (isChecked) {
                    int adapterPosition = this.holder.getAdapterPosition();
                    ((EntranceRecord) ((RouteEntrancesFragment) this.owner.owner).entries.get(adapterPosition)).code = "10000012";
                }
                return;
            case 2:
                if (isChecked) {
                    int adapterPosition = this.holder.getAdapterPosition();
                    ((EntranceRecord) ((RouteEntrancesFragment) this.owner.owner).entries.get(adapterPosition)).code = "10000011";
                }
                return;
            default:
                if (isChecked) {
                    int adapterPosition = this.holder.getAdapterPosition();
                    ((EntranceRecord) ((RouteEntrancesFragment) this.owner.owner).entries.get(adapterPosition)).code = "10000014";
                }
                return;
        }
    }
}
