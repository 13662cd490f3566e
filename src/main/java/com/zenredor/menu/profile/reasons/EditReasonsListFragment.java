/*
 * Edits one of two shared word lists on the application singleton, interests or matches, chosen by
 * the "type" argument. The adapter shows the shared list directly. Adding from the text field
 * inserts a new item at the head, and a row's delete icon removes an item by position. Both edits
 * then refresh the adapter and send the whole list to the server through saveReasons.
 * initResources needs the views that bindView finds and a non-null arguments bundle. On destroy
 * the fragment notifies the optional save listener and sends a local profile-update broadcast.
 */
package com.zenredor.menu.profile.reasons;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Interests;
import com.zenredor.util.retrofit.models.Matches;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.postmodels.PostUserInterests;
import com.zenredor.util.retrofit.postmodels.PostUserMatches;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditReasonsListFragment extends BaseFragmentNew implements
        EditInterestsListAdapter.ItemDeleteClickListener {
    private static final String TAG = EditReasonsListFragment.class.getSimpleName();
    /**
     * Only this exact "type" value selects the interests list; any other value, or a missing one,
     * selects LOOKING_TO_MEET.
     */
    private static final String TYPE_INTERESTED_IN = "interested_in";
    private static final String TYPE_LOOKING_TO_MEET = "looking_to_meet";
    private TextView mTitleTv;
    private LinearLayout mBackArrowLl;

    private ListView mReasonsListLv;

    private EditInterestsListAdapter adapter;
    private SaveClickListener saveClickListener;

    /**
     * Fixed once in initResources and shared with the adapter, so the rows shown and the edits
     * made always target the same list.
     */
    private InterestListType mType;

    private TextView addSubjectTitle;
    private TextView interestSubjectTitle;
    private TextView addButton;
    private EditText interestEdit;

    @Override
    public int getLayoutResource() {
        return R.layout.dialog_fragment_edit_profile_reasons;
    }

    @Override
    protected void bindView(View view) {
        mTitleTv = view.findViewById(R.id.toolbar_title);
        addSubjectTitle = view.findViewById(R.id.add_subject_title);
        interestSubjectTitle = view.findViewById(R.id.interests_subject_title);
        addButton = view.findViewById(R.id.add_button);
        interestEdit = view.findViewById(R.id.interest_edit);

        mBackArrowLl = view.findViewById(R.id.toolbar_back_arrow_ll);
        mReasonsListLv = view.findViewById(R.id.edit_reasons_list_lv);

        // The add handler reads the text field, so the button is only useful once the watcher has
        // enabled it.
        addButton.setOnClickListener(view1 -> addReasonNew(view1));
    }

    @Override
    public void initResources(View view) {
        // getArguments is dereferenced without a check, so the fragment must be created with an
        // arguments bundle.
        Bundle args = getArguments();
        String type = args.getString("type");
        if (type != null && type.equals(TYPE_INTERESTED_IN)) {
            mType = InterestListType.INTERESTED_IN;
        } else {
            mType = InterestListType.LOOKING_TO_MEET;
        }

        // The fragment passes itself as the delete listener, so row deletions come back to
        // deletedClicked.
        adapter = new EditInterestsListAdapter(getContext(), this, mType);
        mReasonsListLv.setAdapter(adapter);

        mBackArrowLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment manager is null once the fragment is detached; then the click only
                // hides the keyboard.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                hideKeyboard();
            }
        });

        FontContainer.setFont(App.latoBold, mTitleTv, addSubjectTitle, interestSubjectTitle, addButton);
        addButton.setTextColor(UIUtils.getTextGlobalToGreyColorList());

        setTranslations();

        // From now on the add button is enabled only while the field holds at least one character.
        interestEdit.addTextChangedListener(textInputListener);
    }

    private void setTranslations() {
        // Each case sets the hint and both section titles from the translation table for the
        // selected list.
        switch (mType) {
            case INTERESTED_IN:
                interestEdit.setHint(App.getInstance().data.getTranslation().editProfileAddMatchesHint);
                addSubjectTitle.setText(App.getInstance().data.getTranslation().userAddInterestsTitle);
                interestSubjectTitle.setText(App.getInstance().data.getTranslation().userInterestsTitle);
                break;

            case LOOKING_TO_MEET:
                interestEdit.setHint(App.getInstance().data.getTranslation().editProfileAddSubjectsHint);
                addSubjectTitle.setText(App.getInstance().data.getTranslation().userAddLookingToMeetTitle);
                interestSubjectTitle.setText(App.getInstance().data.getTranslation().userLookingToMeetListTitle);
                break;
        }

        addButton.setText(App.getInstance().data.getTranslation().utilAdd);
    }

    @Override
    public void setFragment() {
        Bundle args = getArguments();
        // The toolbar title is replaced only by a non-empty "title" argument; otherwise the
        // layout's own title stays.
        if (!TextUtils.isEmpty(args.getString("title"))) {
            mTitleTv.setText(args.getString("title"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is called on every destroy, whether or not the list changed, and the
        // broadcast follows so other screens can reload the profile.
        if (saveClickListener != null) {
            saveClickListener.didClickSave();
        }

        Intent intent = new Intent("LOCALBROADCAST_UPDATE_PROFILE");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private TextWatcher textInputListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty or null text disables the button; for example, typing "a" enables it and
            // deleting that letter disables it again.
            addButton.setEnabled(!TextUtils.isEmpty(s));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Sends a full replacement rather than a delta: it collects every word of the current shared
     * list, so an item added at index 0 goes out first. The response body is ignored and a failure
     * is only logged, so after a failed call the local list and the server can differ until the
     * next successful save.
     */
    private void saveReasons() {
        ArrayList<String> reasonsList = new ArrayList<>();

        if (mType == InterestListType.INTERESTED_IN) {
            for (Interests reason: App.getInstance().data.getInterests()) {
                reasonsList.add(reason.getWord());
            }
            // pustUserSubjects carries the interests words, and putUserMatches in the other branch
            // carries the matches words.
            RetrofitApi.getInstance().getApiInterface().pustUserSubjects(new PostUserInterests(reasonsList)).enqueue(new Callback<BaseModel<MessageReturn>>() {
                @Override
                public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {}

                @Override
                public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                    Log.e(TAG, String.valueOf(t.getMessage()));
                }
            });
        } else {
            for (Matches reason: App.getInstance().data.getMatches()) {
                reasonsList.add(reason.getWord());
            }
            RetrofitApi.getInstance().getApiInterface().putUserMatches(new PostUserMatches(reasonsList)).enqueue(new Callback<BaseModel<MessageReturn>>() {
                @Override
                public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {}

                @Override
                public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                    Log.e(TAG, String.valueOf(t.getMessage()));
                }
            });
        }
    }

    /**
     * The new item takes index 0 so it appears at the top of the list, with an empty type and the
     * field's text as its word.
     */
    private void addReasonNew(View view) {
        if (mType == InterestListType.INTERESTED_IN) {
            Interests interests = new Interests();
            interests.setType("");
            interests.setWord(interestEdit.getText().toString());
            App.getInstance().data.getInterests().add(0, interests);
        } else {
            Matches matches = new Matches();
            matches.setType("");
            matches.setWord(interestEdit.getText().toString());
            App.getInstance().data.getMatches().add(0, matches);
        }

        // The adapter is refreshed before saveReasons, and saveReasons reads the list that already
        // holds the new item.
        adapter.notifyDataSetChanged();
        saveReasons();

        // Clearing the field fires the text watcher, which disables the add button until the user
        // types again.
        interestEdit.getText().clear();
    }

    public void setOnSaveClickListener(SaveClickListener saveClickListener) {
        this.saveClickListener = saveClickListener;
    }

    @Override
    public void deletedClicked(int position) {

        switch (mType) {
            case LOOKING_TO_MEET:
                    // This bounds check ignores a position from a row bound before the list shrank
                    // instead of letting remove throw.
                    if (position < App.getInstance().data.getMatches().size()) {
                        App.getInstance().data.getMatches().remove(position);
                    }
                break;
            case INTERESTED_IN:
                    if (position < App.getInstance().data.getInterests().size()) {
                        App.getInstance().data.getInterests().remove(position);
                    }
                break;
        }

        // The refresh and the save run even when nothing was removed, which resends the unchanged
        // list.
        adapter.notifyDataSetChanged();
        saveReasons();
    }

    @Override
    public void hideKeyboard() {
        // parentView belongs to the base class and can be null before the view exists; then
        // nothing is hidden.
        if (parentView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onBackClicked() {
        // The keyboard is hidden before the base class handles the back press, while the window
        // token is still valid.
        hideKeyboard();
        return super.onBackClicked();
    }



    public enum InterestListType {
        INTERESTED_IN, LOOKING_TO_MEET
    }

    /**
     * Called from onDestroy each time this fragment is destroyed.
     */
    public interface SaveClickListener {
        void didClickSave();
    }
}
