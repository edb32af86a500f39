/*
 * Supplies cursor loaders for the favorites screen and applies their results to the fragment, with
 * the kind field choosing between two roles. Kind 0 loads the folder column, sorted
 * case-insensitively, and copies each value into the fragment's items list. Any other kind builds
 * a LIKE filter from the search_phrase argument, optionally narrowed by the in_folder argument. It
 * then stores the resulting cursor on the fragment, refreshes the list adapter and rebuilds the
 * header, hint and empty-state title. Resetting the loader clears the same state that loading
 * filled, so the fragment drops its items or cursor when the loader's data goes away.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;
import app.route.FavoritesContract;
import app.route.RouteProvider;
import app.settings.SettingsPrefs;

import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class FolderSearchLoaderCallbacks
implements LoaderManager.LoaderCallbacks {
    /**
     * Selects the role: 0 for the folder list, any other value for the favorites query; every
     * callback branches on it.
     */
    public final int kind;
    public final FavoritesFragment fragment;

    public FolderSearchLoaderCallbacks(FavoritesFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    /**
     * Builds the query for the current kind, and for kind 0 the args are ignored. Otherwise
     * search_phrase becomes a WHERE clause over _data3 and _data4, and in_folder adds an equality
     * test on _data36 that is ANDed in front, with its value prepended to the arguments.
     */
    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        Fragment fragment = this.fragment;
        switch (this.kind) {
            case 0: {
                // Only the folder column is projected, so onLoadFinished reads every name from
                // column 0.
                return new CursorLoader(fragment.requireContext(), RouteProvider.URI_FAVORITE_FOLDERS, new String[]{"_data36"}, null, null, "_data36 COLLATE NOCASE ASC");
            }
            default:
                break;
        }
        Context context = fragment.requireContext();
        StringBuilder builder = null;
        String selection = null;
        String[] selectionArgs;
        // Null args means no filter at all: selection and arguments both stay null and every
        // favorite is loaded from FAVORITES_URI.
        if (args != null) {
            String phrase = args.getString("search_phrase");
            if (phrase != null && !TextUtils.isEmpty(phrase)) {
                // A one-character phrase matches only _data3, at its start or at the start of any
                // later space-separated word; for example "a" gives "a%" and "% a%".
                if (phrase.length() == 1) {
                    selectionArgs = new String[]{phrase + "%", "% " + phrase + "%"};
                    selection = "(`_data3` LIKE ?) OR (`_data3` LIKE ?)";
                } else {
                    // Longer phrases are split on runs of whitespace, and the resulting clauses
                    // are joined with OR, so a row matching any kept word is returned.
                    String[] words = phrase.split("\\s+");
                    selection = "(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)";
                    if (words.length > 1) {
                        ArrayList<String> wordArgs = new ArrayList<>(words.length * 2 + 2);
                        for (String word : words) {
                            // single letters are skipped when the phrase has several words
                            if (word.length() > 1) {
                                // The first kept word gets all four clauses (prefix and infix on
                                // both columns), and later words add only infix clauses. For "big
                                // rig" the arguments are big%, % big%, big%, % big%, % rig%, %
                                // rig%, so the six placeholders line up with six values in order.
                                if (builder == null) {
                                    builder = new StringBuilder("(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)");
                                    String prefix = word + "%";
                                    String infix = "% " + word + "%";
                                    wordArgs.add(prefix);
                                    wordArgs.add(infix);
                                    wordArgs.add(prefix);
                                    wordArgs.add(infix);
                                } else {
                                    builder.append(" OR (`_data3` LIKE ?) OR (`_data4` LIKE ?)");
                                    String infix = "% " + word + "%";
                                    wordArgs.add(infix);
                                    wordArgs.add(infix);
                                }
                            }
                        }
                        // If every word was a single letter, no builder was made and the
                        // four-clause selection set above is used with the whole phrase, spaces
                        // included; "a b" gives "a b%" and "% a b%" for each column.
                        if (builder == null) {
                            selectionArgs = new String[]{phrase + "%", "% " + phrase + "%", phrase + "%", "% " + phrase + "%"};
                        } else {
                            selection = builder.toString();
                            selectionArgs = wordArgs.toArray(new String[0]);
                        }
                    } else {
                        // A single word uses the same four clauses with the phrase itself as
                        // prefix and infix.
                        selectionArgs = new String[]{phrase + "%", "% " + phrase + "%", phrase + "%", "% " + phrase + "%"};
                    }
                }
            } else {
                // An empty or missing phrase leaves selection null, so only the folder filter
                // applies, if there is one.
                selectionArgs = null;
            }
            String folder = args.getString("in_folder");
            if (folder != null && !TextUtils.isEmpty(folder)) {
                String folderSelection;
                String[] folderArgs;
                // Without a phrase the folder test stands alone. With one, the folder value goes
                // first in the argument array because its placeholder comes first in the combined
                // clause.
                if (selection == null) {
                    folderArgs = new String[]{folder};
                    folderSelection = "`_data36` = ?";
                } else {
                    folderSelection = "(`_data36` = ?) AND (" + selection + ")";
                    folderArgs = ArrayUtils.concat(new String[][]{{folder}, selectionArgs});
                }
                // Inside a folder the query goes to URI_FAVORITES. Otherwise it falls
                // through to FAVORITES_URI below.
                return new CursorLoader(context, RouteProvider.URI_FAVORITES, null, folderSelection, folderArgs, "_data3 COLLATE NOCASE ASC");
            }
        } else {
            selection = null;
            selectionArgs = null;
        }
        // Reached when no folder is given: the phrase filter, or no filter, runs against
        // FAVORITES_URI.
        return new CursorLoader(context, FavoritesContract.FAVORITES_URI, null, selection, selectionArgs, "_data3 COLLATE NOCASE ASC");
    }

    /**
     * For kind 0, refills items from column 0 of every row, and a null or empty cursor leaves the
     * list empty. For other kinds, the cursor is stored on the fragment first, because the adapter
     * refresh and the header and title logic all read it from there.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        FavoritesFragment favoritesFragment = this.fragment;
        switch (this.kind) {
            case 0: {
                Cursor cursor = (Cursor) data;
                favoritesFragment.items.clear();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String string2 = cursor.getString(0);
                        favoritesFragment.items.add(string2);
                    } while (cursor.moveToNext());
                }
                break;
            }
            default: {
                Cursor cursor = (Cursor) data;
                Context context = favoritesFragment.requireContext();
                favoritesFragment.cursor = cursor;
                // An empty result inside a folder sends the fragment back to the root list instead
                // of showing an empty folder; a null cursor never triggers this.
                if (cursor != null && cursor.getCount() == 0 && favoritesFragment.inFolder != null) {
                    favoritesFragment.navigateToRoot();
                } else {
                    RecyclerView recyclerView = favoritesFragment.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = (CursorPlaceAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // The header, with the folder name as its hint, is shown only when rows exist
                    // and a folder is open. Otherwise it is set to GONE (8) and its text is
                    // cleared.
                    if (favoritesFragment.headerView != null && favoritesFragment.hintView != null) {
                        Cursor current = favoritesFragment.cursor;
                        if (current != null && current.getCount() > 0) {
                            String inFolder = favoritesFragment.inFolder;
                            if (inFolder != null) {
                                favoritesFragment.hintView.setText(MapUtils.applyStyleToText(inFolder, inFolder, favoritesFragment.boldSpan, favoritesFragment.italicSpan, favoritesFragment.smallSizeSpan));
                                favoritesFragment.headerView.setVisibility(0);
                            } else {
                                favoritesFragment.headerView.setVisibility(8);
                                favoritesFragment.hintView.setText(null);
                            }
                        } else {
                            favoritesFragment.headerView.setVisibility(8);
                            favoritesFragment.hintView.setText(null);
                        }
                    }
                    if (favoritesFragment.titleView != null) {
                        boolean bl3 = SettingsPrefs.isUseSyncFavorites(context);
                        Cursor current = favoritesFragment.cursor;
                        String[] searchPhrase = favoritesFragment.searchPhrase;
                        // With rows present the title is hidden. Turning sync on clears the
                        // do-not-remind preference, so the reminder check below applies again if
                        // sync is later turned off.
                        if (current != null && current.getCount() != 0) {
                            favoritesFragment.titleView.setVisibility(8);
                            favoritesFragment.titleView.setText(null);
                            if (bl3) {
                                MapUtils.getPreferences(context).edit().remove("PREFS_DO_NOT_REMIND_AUTO_SYNC_FAVORITES").apply();
                            } else if (!MapUtils.getPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_FAVORITES", false) && !favoritesFragment.useMetric) {
                                String phrase = searchPhrase[0];
                                if (phrase == null || phrase.isEmpty()) {
                                    favoritesFragment.useMetric = true;
                                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
                                    dialogBuilder.setTitle("Enable Auto-sync?");
                                    dialogBuilder.setMessage("Your favorites are not backed up with Auto-sync.\nThey will be lost if your device ever gets damaged.\nEnabling Auto-Sync will automatically save your favorites for retrieval when you need to reinstall SmartTruckRoute.");
                                    dialogBuilder.setNeutralButton("Remind me later", null);
                                    dialogBuilder.setNegativeButton("No", new AutoSyncTipClickListener(context, 0));
                                    dialogBuilder.setPositiveButton("Yes", new ClickDispatcher(this, 3));
                                    MapUtils.showNonCancelableDialog(dialogBuilder);
                                }
                            }
                        } else {
                            // No rows: a non-empty search phrase yields "No results", centred
                            // horizontally (gravity 1). Otherwise an explanatory text is built
                            // whose content depends on whether sync is on.
                            String phrase = searchPhrase[0];
                            boolean bl2 = phrase != null && !phrase.isEmpty();
                            if (bl2) {
                                favoritesFragment.titleView.setText("No results");
                                favoritesFragment.titleView.setGravity(1);
                            } else if (!bl3) {
                                TextView titleView = favoritesFragment.titleView;
                                String string2 = favoritesFragment.getString(2131953295);
                                // The format string is filled with marker tokens whose positions
                                // are found afterwards and covered by spans. The plain token only
                                // occurs inside the bracketed one, so n11 lies two characters
                                // after n12, inside the clickable range.
                                String string3 = favoritesFragment.getString(2131953294, "[ !@PLACEHOLDER1@! ]", "!@PLACEHOLDER2@!", string2);
                                int n11 = TextUtils.indexOf(string3, "!@PLACEHOLDER1@!");
                                int n12 = TextUtils.indexOf(string3, "[ !@PLACEHOLDER1@! ]");
                                int n13 = TextUtils.indexOf(string3, "!@PLACEHOLDER2@!");
                                int n14 = TextUtils.indexOf(string3, string2);
                                SpannableString spannableString = new SpannableString(string3);
                                // 20 and 16 are the lengths of the placeholders being replaced
                                spannableString.setSpan(new ClickSpan(favoritesFragment, 1), n12, n12 + 20, 33);
                                // The inner token and the second marker are replaced by tinted
                                // icons. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at
                                // a span's edges is not pulled into it.
                                Integer color = ContextCompat.getColor(context, 2131099695);
                                Float cachedZoom = MapUtils.cachedZoom;
                                PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
                                Drawable drawable2 = MapUtils.getTintedDrawable(context, 2131231377, color, mode);
                                // An ImageSpan needs bounds before it can draw, so each drawable
                                // is sized to its intrinsic dimensions.
                                drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
                                ImageSpan imageSpan = new ImageSpan(drawable2, 0);
                                Drawable drawable3 = MapUtils.getTintedDrawable(context, 2131231397, ContextCompat.getColor(context, 2131099759), mode);
                                drawable3.setBounds(0, 0, drawable3.getIntrinsicWidth(), drawable3.getIntrinsicHeight());
                                ImageSpan imageSpan2 = new ImageSpan(drawable3, 0);
                                spannableString.setSpan(imageSpan, n11, n11 + 16, 33);
                                spannableString.setSpan(imageSpan2, n13, n13 + 16, 33);
                                // The string2 text is located by its content and made clickable,
                                // so it must appear literally in the formatted message for indexOf
                                // to find it.
                                spannableString.setSpan(new ClickSpan(favoritesFragment, 2), n14, string2.length() + n14, 33);
                                titleView.setText(spannableString);
                                favoritesFragment.titleView.setGravity(17);
                            } else {
                                // With sync on, only one icon marker and one clickable phrase are
                                // placed, using a different format resource and ClickSpan code 0.
                                TextView titleView = favoritesFragment.titleView;
                                String string2 = favoritesFragment.getString(2131953295);
                                String string4 = favoritesFragment.getString(2131953296, "!@PLACEHOLDER1@!", string2);
                                int n15 = TextUtils.indexOf(string4, "!@PLACEHOLDER1@!");
                                int n16 = TextUtils.indexOf(string4, string2);
                                SpannableString spannableString = new SpannableString(string4);
                                Integer n17 = ContextCompat.getColor(context, 2131099759);
                                Float cachedZoom = MapUtils.cachedZoom;
                                Drawable drawable3 = MapUtils.getTintedDrawable(context, 2131231397, n17, PorterDuff.Mode.SRC_IN);
                                drawable3.setBounds(0, 0, drawable3.getIntrinsicWidth(), drawable3.getIntrinsicHeight());
                                ImageSpan imageSpan = new ImageSpan(drawable3, 0);
                                spannableString.setSpan(imageSpan, n15, n15 + 16, 33);
                                spannableString.setSpan(new ClickSpan(favoritesFragment, 0), n16, string2.length() + n16, 33);
                                titleView.setText(spannableString);
                                favoritesFragment.titleView.setGravity(17);
                            }
                            favoritesFragment.titleView.setVisibility(0);
                            // LinkMovementMethod routes taps to the ClickSpans; without it the
                            // spans would not respond.
                            favoritesFragment.titleView.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears what onLoadFinished filled: the folder names for kind 0, or the stored cursor
     * followed by an adapter refresh, so the list stops using a cursor the loader no longer
     * provides.
     */
    @Override
    public final void onLoaderReset(Loader loader) {
        switch (this.kind) {
            case 0: {
                this.fragment.items.clear();
                break;
            }
            default: {
                FavoritesFragment favoritesFragment = this.fragment;
                favoritesFragment.cursor = null;
                RecyclerView recyclerView = favoritesFragment.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = (CursorPlaceAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    }
}
