/*
 * Holds the views of one chat row so the adapter can switch between its bot and user halves
 * without repeated lookups. It also loads the animation drawable that the adapter uses as the
 * typing indicator.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.res.ResourcesCompat;

public final class MessageViewHolder extends RecyclerView.ViewHolder
{
    public final View botContainer;
    public final TextView botText;
    public final TextView botTime;
    public final AnimationDrawable typingAnimation;
    public final View userContainer;
    public final TextView userText;
    public final TextView userTime;

    public MessageViewHolder(final View itemView) {
        super(itemView);
        this.botContainer = itemView.findViewById(2131362015);
        this.botText = itemView.findViewById(2131362016);
        this.botTime = itemView.findViewById(2131362017);
        final Resources resources = itemView.getResources();
        // The drawable is cast to AnimationDrawable, so a resource of any other type throws here.
        // The adapter treats a null result as having no typing indicator and falls back to plain
        // bot text.
        this.typingAnimation = (AnimationDrawable) ResourcesCompat.getDrawable(resources, 2131231227, null);
        this.userContainer = itemView.findViewById(2131362020);
        this.userText = itemView.findViewById(2131362021);
        this.userTime = itemView.findViewById(2131362022);
    }
}
