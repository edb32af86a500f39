/*
 * Feeds a RecyclerView either chat messages or route entrance rows, depending on which constructor
 * built it. In chat mode, each ChatBotMessage is bound as a user bubble, a bot typing indicator or
 * a bot bubble whose embedded image tags become clickable labels. Local messages also schedule a
 * delayed action. In entrance mode, each EntranceRecord from the owning fragment gets a tinted
 * icon and a set of radio buttons that are shown and checked from its entrance names and code.
 * Attach and detach keep owner pointing at the RecyclerView only in chat mode.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.ChatBotMessage;
import app.chatbot.MapUtils;
import androidx.core.content.ContextCompat;
import app.tasks.SelectionRunnable;
import app.tasks.DelayedAction;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Serves two row kinds chosen by the constructor. With viewType 0, items is the ArrayList of chat
 * messages and owner holds the attached RecyclerView. With viewType 1, owner is the
 * RouteEntrancesFragment and items holds the Context. Every cast below depends on this pairing.
 */
public final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Fixed at construction. Item count, binding, holder creation and attach handling all branch
     * on it, and any value other than 0 takes the entrance path.
     */
    public final int viewType;
    public final Object items;
    /**
     * Not final because in chat mode it stays null until onAttachedToRecyclerView stores the
     * RecyclerView, and detach clears it again.
     */
    public Object owner;

    /**
     * Chat mode starts with an empty message list and no owner.
     */
    public MessageAdapter() {
        super();
        this.viewType = 0;
        this.items = new ArrayList<>();
    }

    /**
     * The fragment's entries list sets the row count, and the Context is kept for the colour and
     * drawable lookups during binding.
     */
    public MessageAdapter(RouteEntrancesFragment avoidanceAdapter, Context context) {
        super();
        this.viewType = 1;
        this.owner = avoidanceAdapter;
        this.items = context;
    }

    public void scheduleScrollToBottom() {
        // Each call builds a new Handler and posts a separate DelayedAction with code 9, 300 ms
        // later on the main looper, so repeated calls queue repeated actions.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 9), 300L);
    }

    @Override
    public final int getItemCount() {
        return this.viewType != 0 ? ((RouteEntrancesFragment) this.owner).entries.size() : ((ArrayList) this.items).size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only chat mode stores the RecyclerView in owner; entrance mode must keep its fragment
        // there, so it only calls super.
        switch (this.viewType) {
            case 0: {
                super.onAttachedToRecyclerView(recyclerView);
                this.owner = recyclerView;
                return;
            }
        }
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (this.viewType == 0) {
            final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            final ArrayList list = (ArrayList) this.items;
            // A position past the end of the list throws IndexOutOfBoundsException, which is
            // caught below so the row is left unbound instead of crashing.
            try {
                final ChatBotMessage chatBotMessage = (ChatBotMessage) list.get(position);
                // The stored item is replaced by a new ChatBotMessage built from it, while the
                // rest of this bind reads the fields of the instance fetched before the swap.
                list.set(position, new ChatBotMessage(chatBotMessage));
                final boolean fromBot = "bot".equals(chatBotMessage.sender);
                final long timestamp = chatBotMessage.timestamp;
                final boolean isLocal = chatBotMessage.isLocal;
                final String message = chatBotMessage.message;
                final AnimationDrawable typing = messageViewHolder.typingAnimation;
                // Three layouts share one holder. Each branch hides the other container and clears
                // its text and the bot drawable, so a recycled holder keeps nothing from its
                // previous message.
                if (!fromBot) {
                    messageViewHolder.botContainer.setVisibility(View.GONE);
                    messageViewHolder.botText.setText(null);
                    messageViewHolder.botText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    if (typing != null) {
                        typing.stop();
                    }
                    messageViewHolder.botTime.setText(null);
                    messageViewHolder.userText.setText(message);
                    messageViewHolder.userTime.setText(DateUtils.formatDateTime(messageViewHolder.userTime.getContext(), timestamp, DateUtils.FORMAT_SHOW_TIME));
                    messageViewHolder.userContainer.setVisibility(View.VISIBLE);
                } else if (isLocal && typing != null) {
                    messageViewHolder.userContainer.setVisibility(View.GONE);
                    messageViewHolder.userText.setText(null);
                    messageViewHolder.userTime.setText(null);
                    final TextView botText = messageViewHolder.botText;
                    botText.setText(null);
                    botText.setCompoundDrawablesWithIntrinsicBounds(typing, null, null, null);
                    typing.start();
                    messageViewHolder.botTime.setText(null);
                    messageViewHolder.botContainer.setVisibility(View.VISIBLE);
                    // Typing indicator lasts a quarter of 500 ms per word, kept between 500 ms and 4 s
                    final int delay = Math.max(Math.min(Math.round((message == null ? new String[0] : message.split("\\s+")).length * 500.0f * 0.25f), 4000), 500);
                    // After the delay, a SelectionRunnable built with this position, code 3 and
                    // this adapter runs on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new SelectionRunnable(position, 3, this), delay);
                } else {
                    messageViewHolder.userContainer.setVisibility(View.GONE);
                    messageViewHolder.userText.setText(null);
                    messageViewHolder.userTime.setText(null);
                    final boolean empty = TextUtils.isEmpty(message);
                    final TextView textView = messageViewHolder.botText;
                    // Only text containing the literal "<img src" goes through span building.
                    // Everything else, including null or empty text, is set as it is.
                    if (!empty && message.contains("<img src")) {
                        // Replace each embedded image tag by a clickable "See ..." label
                        SpannableString spannableString = new SpannableString(message);
                        // A new matcher is built over the rewritten text on each pass, so every
                        // search starts again from the beginning, and the loop ends once no tag is
                        // left to match.
                        for (Matcher matcher = ChatBotFragment.IMAGE_PATTERN.matcher(spannableString); matcher.find(); matcher = ChatBotFragment.IMAGE_PATTERN.matcher(spannableString)) {
                            final String source = matcher.group(1);
                            final String altText = matcher.group(2);
                            final String label = "See " + (TextUtils.isEmpty(altText) ? "image" : altText);
                            final SpannableStringBuilder text = new SpannableStringBuilder();
                            text.append(spannableString.subSequence(0, matcher.start()));
                            text.append(label);
                            text.append(".");
                            text.append(spannableString.subSequence(matcher.end(), spannableString.length()));
                            spannableString = SpannableString.valueOf(text);
                            // The span starts where the tag started, because the text before it
                            // was copied unchanged, and covers the label but not the trailing full
                            // stop. For example, a tag at index 6 with alt text "map" becomes "See
                            // map." with a span over indexes 6 to 13. Group 1 supplies the source
                            // and group 2 the alt text.
                            spannableString.setSpan(new ActionSpan(altText, source), matcher.start(), matcher.start() + label.length(), 33);
                        }
                        textView.setText(spannableString);
                        // Without LinkMovementMethod, taps on the ActionSpan labels would not
                        // reach them.
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        textView.setText(message);
                    }
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    if (typing != null) {
                        typing.stop();
                    }
                    messageViewHolder.botTime.setText(DateUtils.formatDateTime(messageViewHolder.botTime.getContext(), timestamp, DateUtils.FORMAT_SHOW_TIME));
                    messageViewHolder.botContainer.setVisibility(View.VISIBLE);
                }
                // Any message flagged local, from the user or the bot, schedules the delayed
                // action, including one just shown as a typing indicator.
                if (isLocal) {
                    this.scheduleScrollToBottom();
                }
            }
            catch (IndexOutOfBoundsException ex) {
                return;
            }
            return;
        }
        // Avoidance mode: owner's entries supplies the rows and items supplies the Context.
        final ViaViewHolder viewHolder = (ViaViewHolder) holder;
        final EntranceRecord avoidanceItem = (EntranceRecord) ((RouteEntrancesFragment) this.owner).entries.get(position);
        viewHolder.titleText.setText(avoidanceItem.name);
        if (TextUtils.isEmpty(avoidanceItem.address)) {
            viewHolder.descriptionText.setVisibility(View.GONE);
            viewHolder.descriptionText.setText(null);
        }
        else {
            viewHolder.descriptionText.setText(avoidanceItem.address);
            viewHolder.descriptionText.setVisibility(View.VISIBLE);
        }
        // In this mode items holds the Context given to the constructor.
        final Context context2 = (Context) this.items;
        // A valid record gets one drawable tinted with a colour resource. Any other record gets a
        // different drawable with a null tint.
        if (avoidanceItem.valid) {
            final Integer colorFromId = ContextCompat.getColor(context2, 2131099759);
            final Float cachedZoom = MapUtils.cachedZoom;
            viewHolder.iconImage.setImageDrawable(MapUtils.getTintedDrawable(context2, 2131231463, colorFromId, PorterDuff.Mode.SRC_IN));
        }
        else {
            final Float cachedZoom2 = MapUtils.cachedZoom;
            viewHolder.iconImage.setImageDrawable(MapUtils.getTintedDrawable(context2, 2131231385, null, PorterDuff.Mode.SRC_IN));
        }
        // All four buttons start hidden and are shown again below only for names found in the
        // record's entrances, so a recycled row keeps no stale buttons.
        viewHolder.entranceRadio.setVisibility(View.GONE);
        viewHolder.radio10000012.setVisibility(View.GONE);
        viewHolder.radio10000011.setVisibility(View.GONE);
        viewHolder.radio10000014.setVisibility(View.GONE);
        // The checked state follows code alone. An unknown or null code leaves all four
        // unchecked.
        if ("10000012".equals(avoidanceItem.code)) {
            viewHolder.entranceRadio.setChecked(false);
            viewHolder.radio10000012.setChecked(true);
            viewHolder.radio10000011.setChecked(false);
            viewHolder.radio10000014.setChecked(false);
        }
        else if ("10000011".equals(avoidanceItem.code)) {
            viewHolder.entranceRadio.setChecked(false);
            viewHolder.radio10000012.setChecked(false);
            viewHolder.radio10000011.setChecked(true);
            viewHolder.radio10000014.setChecked(false);
        }
        else if ("10000014".equals(avoidanceItem.code)) {
            viewHolder.entranceRadio.setChecked(false);
            viewHolder.radio10000012.setChecked(false);
            viewHolder.radio10000011.setChecked(false);
            viewHolder.radio10000014.setChecked(true);
        }
        else if ("entrance".equals(avoidanceItem.code)) {
            viewHolder.entranceRadio.setChecked(true);
            viewHolder.radio10000012.setChecked(false);
            viewHolder.radio10000011.setChecked(false);
            viewHolder.radio10000014.setChecked(false);
        }
        else {
            viewHolder.entranceRadio.setChecked(false);
            viewHolder.radio10000012.setChecked(false);
            viewHolder.radio10000011.setChecked(false);
            viewHolder.radio10000014.setChecked(false);
        }
        int visibleCount = 0;
        // Assumes names has at least as many items as entranceLatLons. The count rises once per
        // recognised name, duplicates included, and unknown names are skipped by continue. For
        // example, names "entrance", "10000011" and "x" show two buttons and give visibleCount 2.
        for (int n = 0; n < avoidanceItem.entrances.entranceLatLons.size(); ++n) {
            final String anObject = (String) avoidanceItem.entrances.names.get(n);
            if ("10000011".equals(anObject)) {
                viewHolder.radio10000011.setVisibility(View.VISIBLE);
            }
            else if ("10000012".equals(anObject)) {
                viewHolder.radio10000012.setVisibility(View.VISIBLE);
            }
            else if ("10000014".equals(anObject)) {
                viewHolder.radio10000014.setVisibility(View.VISIBLE);
            }
            else {
                if (!"entrance".equals(anObject)) {
                    continue;
                }
                viewHolder.entranceRadio.setVisibility(View.VISIBLE);
            }
            ++visibleCount;
        }
        // The minimum height is rewritten only when the row already has a nonzero one. With more
        // than two options it is 32 dp per option, so 3 options at density 2.0 give round(2.0 ×
        // 96) = 192 px; otherwise it is 64 dp.
        if (viewHolder.rowView.getMinimumHeight() != 0) {
            if (visibleCount > 2) {
                viewHolder.rowView.setMinimumHeight(Math.round(MapUtils.getDensity(viewHolder.rowView.getContext()) * (visibleCount * 32.0f)));
            }
            else {
                viewHolder.rowView.setMinimumHeight(Math.round(MapUtils.getDensity(viewHolder.rowView.getContext()) * 64.0f));
            }
        }
        // Each listener gets this adapter, the holder and its button's index, 0 to 3 in the order
        // entrance, 10000012, 10000011, 10000014. The listeners are set after the checked states
        // above.
        viewHolder.entranceRadio.setOnCheckedChangeListener(new EntranceCheckListener(this, viewHolder, 0));
        viewHolder.radio10000012.setOnCheckedChangeListener(new EntranceCheckListener(this, viewHolder, 1));
        viewHolder.radio10000011.setOnCheckedChangeListener(new EntranceCheckListener(this, viewHolder, 2));
        viewHolder.radio10000014.setOnCheckedChangeListener(new EntranceCheckListener(this, viewHolder, 3));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
        // Any viewType other than 0 inflates the entrance row layout; chat mode inflates the
        // message layout.
        switch (this.viewType) {
            default: {
                return new ViaViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558443, viewGroup, false));
            }
            case 0: {
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558442, viewGroup, false));
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Chat mode clears owner so no RecyclerView reference remains after detach; entrance mode
        // keeps its fragment.
        switch (this.viewType) {
            case 0: {
                super.onDetachedFromRecyclerView(recyclerView);
                this.owner = null;
                return;
            }
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
