/*
 * Loads a place from the fragment arguments, asks the POI service for its reviews, and lets the
 * user write or edit one in an inline form. onCreateView builds the view and reads the comment
 * field's length limit. onClick either switches between the form and the summary or calls
 * submitReview, which queues the upload and returns to the summary. editIndex, when set, selects
 * the user's own review in the reviews list for editing.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.ArrayList;

import app.billing.BackPressedHandler;
import app.billing.CrashHandler;
import app.location.Review;
import app.chatbot.MapUtils;
import app.receivers.DelegatingReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.app.JobIntentService;

/**
 * Shows the reviews of one place and a form for writing or editing the user's review. Either the
 * form is visible, or the summary, actions and write button are. Pois broadcasts are received from
 * onCreate until onDestroy.
 */
public class ReviewsFragment extends Fragment implements View.OnClickListener {
    /**
     * Set from the arguments in onCreate; it stays null without them, which skips the header
     * texts, the review query and any upload.
     */
    public GeoPlace place;
    public View reviewSummary;
    public RatingBar summaryRating;
    public TextView summaryLabel;
    public Button writeReviewButton;
    public View reviewActions;
    public View reviewForm;
    public RatingBar userRatingBar;
    public TextView characterCount;
    public EditText commentInput;
    /**
     * The activity title captured in onViewCreated and restored when the form closes.
     */
    public String savedTitle;
    /**
     * The list that editIndex indexes when the edit form is opened.
     */
    public final ArrayList reviews;
    public final ReviewAdapter reviewsAdapter;
    /**
     * The largest comment length from the input's LengthFilter, or -1 when there is none; in that
     * case no counter watcher is attached.
     */
    public int maxCommentLength;
    /**
     * Position of the user's own review in reviews, or null; it chooses between the new and edit
     * forms and sets the write button label.
     */
    public Integer editIndex;
    public final DelegatingReceiver poisReceiver;

    public ReviewsFragment() {
        this.reviews = new ArrayList<>();
        this.reviewsAdapter = new ReviewAdapter(this);
        this.maxCommentLength = -1;
        this.poisReceiver = new DelegatingReceiver(this, 9);
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        // Both the write button and a second clickable view open the form. With editIndex set, the
        // form is filled from that review; an index past the end of the list falls back to an
        // empty new-review form.
        if (2131362767 == id || 2131362756 == id) {
            Integer num = this.editIndex;
            if (num == null) {
                showNewReviewForm();
                return;
            } else {
                try {
                    showEditForm((Review) this.reviews.get(num));
                    return;
                } catch (IndexOutOfBoundsException e) {
                    showNewReviewForm();
                    return;
                }
            }
        }
        // The two remaining registered views either close the form without saving or submit it.
        if (2131362757 == id) {
            showReviewActions();
        } else if (2131362766 == id) {
            submitReview();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The back callback is tied to this fragment's lifecycle, so it is removed when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new BackPressedHandler(this, 2));
        Bundle bundle2 = this.getArguments();
        if (bundle2 != null) {
            this.place = (GeoPlace) MapUtils.getParcelableFromBundle(bundle2, "com.albetia.smarttruckroute4.ReviewsFragment.extra.geoplace", GeoPlace.class);
        }
        // The receiver is registered only when a context is attached; onDestroy unregisters the
        // same instance under the same condition.
        Context context = this.getContext();
        DelegatingReceiver poisServiceReceiver = this.poisReceiver;
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service");
            LocalBroadcastManager.getInstance(context).registerReceiver(poisServiceReceiver, intentFilter);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view;
        // An inflation failure is reported through the crash handler with device info and then
        // rethrown, so creating the view still fails.
        try {
            view = layoutInflater.inflate(2131558516, viewGroup, false);
        } catch (Exception e) {
            CrashHandler crashHandler = new CrashHandler(layoutInflater.getContext());
            crashHandler.collectDeviceInfo();
            crashHandler.uncaughtException(Thread.currentThread(), e);
            throw e;
        }
        Context context = view.getContext();
        int dimensionPixelOffset = context.getResources().getDimensionPixelOffset(2131166007);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(2131362762);
        // Reviews scroll vertically (orientation 1) in a non-reversed list, and the decoration
        // uses the same pixel offset for both spacing values.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 1, false));
        recyclerView.addItemDecoration(new SpacingItemDecoration(dimensionPixelOffset, dimensionPixelOffset, 3));
        recyclerView.setAdapter(this.reviewsAdapter);
        if (this.place != null) {
            ((TextView) view.findViewById(2131362761)).setText(place.name);
            ((TextView) view.findViewById(2131362753)).setText(place.getAddress(false));
            // Reviews are requested only for a place with a POI id, which is sent inside a
            // single-entry bundle under the extra.bundle key.
            if (!TextUtils.isEmpty(place.poiId)) {
                String poiId = place.poiId;
                Object listLock = PoiJobIntentService.listLock;
                Context applicationContext = context.getApplicationContext();
                Intent intent = new Intent(applicationContext, PoiJobIntentService.class).setAction( "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.query_poi_reviews_on_server");
                String paramName = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_poiid";
                intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.bundle", MapUtils.singleValueBundle(poiId, paramName));
                JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
            }
        }
        this.reviewSummary = view.findViewById(2131362755);
        view.findViewById(2131362756).setOnClickListener(this);
        this.summaryRating = (RatingBar) view.findViewById(2131362754);
        this.summaryLabel = (TextView) view.findViewById(2131362764);
        Button button = (Button) view.findViewById(2131362767);
        this.writeReviewButton = button;
        button.setOnClickListener(this);
        this.reviewActions = view.findViewById(2131362763);
        this.reviewForm = view.findViewById(2131362760);
        this.userRatingBar = (RatingBar) view.findViewById(2131362765);
        this.characterCount = (TextView) view.findViewById(2131362758);
        // The first LengthFilter on the comment input sets maxCommentLength, and the loop stops
        // there, so any later length filters are ignored.
        InputFilter[] filters = (this.commentInput = (EditText) view.findViewById(2131362759)).getFilters();
        int length = filters.length;
        int index = 0;
        while (index < length) {
            InputFilter inputFilter = filters[index];
            if (inputFilter instanceof InputFilter.LengthFilter) {
                InputFilter.LengthFilter lengthFilter = (InputFilter.LengthFilter) inputFilter;
                this.maxCommentLength = lengthFilter.getMax();
                break;
            }
            index++;
        }
        // Without a length filter, maxCommentLength stays -1 and the counter watcher is never
        // attached.
        if (this.maxCommentLength != -1) {
            this.commentInput.addTextChangedListener(new FieldTextWatcher(this, 1));
        }
        view.findViewById(2131362757).setOnClickListener(this);
        view.findViewById(2131362766).setOnClickListener(this);
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Context context = this.getContext();
        DelegatingReceiver poisServiceReceiver = this.poisReceiver;
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(poisServiceReceiver);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        FragmentActivity activity = this.getActivity();
        // The title is saved only while the activity is alive; otherwise savedTitle stays null,
        // and closing the form later sets a null title.
        if (!MapUtils.isActivityGone(activity)) {
            this.savedTitle = String.valueOf(activity.getTitle());
        }
        MenuActionHandler menuActionHandler = new MenuActionHandler(this, 4);
        // The menu provider is bound to the view lifecycle and shown only while RESUMED, so it
        // goes away with the view.
        this.requireActivity().addMenuProvider(menuActionHandler, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * This clears and shows an empty form. invalidateOptionsMenu makes the activity rebuild its
     * menu for the form state.
     */
    public final void showNewReviewForm() {
        this.reviewSummary.setVisibility(8);
        this.reviewActions.setVisibility(8);
        this.writeReviewButton.setVisibility(8);
        this.commentInput.setText(null);
        this.userRatingBar.setRating(0.0f);
        this.reviewForm.setVisibility(0);
        FragmentActivity activity = this.getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            String title = "New review";
            activity.setTitle(title);
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Leaving the form clears it as well as hiding it. The write button label follows editIndex,
     * and the saved title is restored with the keyboard closed.
     */
    public final void showReviewActions() {
        this.reviewForm.setVisibility(8);
        this.commentInput.setText(null);
        this.userRatingBar.setRating(0.0f);
        if (this.editIndex == null) {
            this.writeReviewButton.setText("Write a review");
        } else {
            this.writeReviewButton.setText("Edit your review");
        }
        this.writeReviewButton.setVisibility(0);
        this.reviewActions.setVisibility(0);
        this.reviewSummary.setVisibility(0);
        FragmentActivity activity = this.getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            activity.setTitle(this.savedTitle);
            activity.invalidateOptionsMenu();
            EditText editText = this.commentInput;
            if (editText != null) {
                MapUtils.hideKeyboard(activity, editText);
            }
        }
    }

    /**
     * This is the same layout switch as showNewReviewForm, but the form starts with the review's
     * comment and rating, and the title marks it as an edit.
     */
    public final void showEditForm(Review review) {
        this.reviewSummary.setVisibility(8);
        this.reviewActions.setVisibility(8);
        this.writeReviewButton.setVisibility(8);
        this.commentInput.setText("");
        this.commentInput.append(review.comment);
        this.userRatingBar.setRating(review.rating);
        this.reviewForm.setVisibility(0);
        FragmentActivity activity = this.getActivity();
        if (!MapUtils.isActivityGone(activity)) {
            String title = "Edit review";
            activity.setTitle(title);
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Validates and uploads the form, then returns to the summary unless the activity is gone or
     * validation fails. A place without a POI id skips the upload but still closes the form.
     */
    public final void submitReview() {
        FragmentActivity activity = this.getActivity();
        if (MapUtils.isActivityGone(activity)) {
            return;
        }
        GeoPlace geoPlace = this.place;
        if (!(geoPlace == null || TextUtils.isEmpty(geoPlace.poiId))) {
            String text = this.commentInput.getText().toString();
            // A blank comment or a zero rating keeps the form open and shows a short toast (0 is
            // Toast.LENGTH_SHORT).
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(activity, "Reviews can not be blank", 0).show();
                return;
            }
            // The float rating is truncated, so 3.5 stars is sent as 3 and anything below 1
            // becomes 0 and is rejected.
            int rating = (int) this.userRatingBar.getRating();
            if (rating == 0) {
                Toast.makeText(activity, "Please rate between 1 to 5 stars", 0).show();
                return;
            }
            String poiId = this.place.poiId;
            Object listLock = PoiJobIntentService.listLock;
            Context applicationContext = activity.getApplicationContext();
            Intent intent = new Intent(applicationContext, PoiJobIntentService.class).setAction( "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.upload_poi_comment");
            String paramName1 = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_poiid";
            String paramName2 = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_comment";
            String paramName3 = "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_rating";
            // The POI id, comment and rating are packed into one bundle under three parameter
            // keys, in that order.
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.bundle", MapUtils.createBundle(new String[]{paramName1, paramName2, paramName3}, poiId, text, rating));
            JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
            String extra = "com.albetia.smarttruckroute4.ReviewsFragment.extra.poi_id";
            String poiId2 = this.place.poiId;
            Intent data = new Intent().putExtra(extra, poiId2);
            // RESULT_OK (-1) carries the POI id back to the activity's caller. It is set as soon
            // as the upload is queued, not when the upload succeeds.
            activity.setResult(-1, data);
        }
        showReviewActions();
    }
}
