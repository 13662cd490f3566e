/*
 * Shows one onboarding metadata question: it loads the options for the metadata id passed in the
 * arguments, then the user's saved values, and lets the user move values between an available list
 * and a selected list or type free text before saving. Control passes through the event bus.
 * loadData calls the endpoint, onMetadataLoaded reads the options from App.data and requests the
 * user's values, and onUserMetadataValuesLoaded fills the selection. Every change rebuilds both
 * containers in refreshUI, which derives visibility and button states from the two lists and the
 * flags read in initResources. onNextClicked saves or deletes the selection, and
 * onUserMetadataSaved posts NextStepEvent to move to the next step.
 */
package com.zenredor.fragments;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.MetadataValuesLoadedEvent;
import com.zenredor.eventbus.onboarding.NextStepEvent;
import com.zenredor.eventbus.onboarding.UserMetadataSavedEvent;
import com.zenredor.eventbus.onboarding.UserMetadataValuesLoadedEvent;
import com.zenredor.metadata.OnboardingMetadataValue;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingMetadataFragment extends BaseFragmentNew
{

    public static final String ARGS_METADATA_ID = "ARGS_METADATA_ID";
    public static final String ARGS_METADATA_NAME = "ARGS_METADATA_NAME";
    public static final String ARGS_METADATA_IS_FREEFORM = "ARGS_METADATA_IS_FREEFORM";
    public static final String ARGS_METADATA_IS_SINGLE_CHOICE = "ARGS_METADATA_IS_SINGLE_CHOICE";
    public static final String ARGS_METADATA_IS_FREEFORM_ALLOWED = "ARGS_METADATA_IS_FREEFORM_ALLOWED";

    private int metadataId;
    private String metadataName;
    /**
     * Options for this metadata id. onMetadataLoaded replaces this list with the one held in
     * App.data, and the remove listener may append to it.
     */
    private List<OnboardingMetadataValue> availableMetadataValues = new ArrayList<>();
    /**
     * Current selection, in display order and in the order values are sent on save; it is filled
     * from the server, from option taps and from free text.
     */
    private List<OnboardingMetadataValue> selectedMetadataValues = new ArrayList<>();
    /**
     * Overwritten from the arguments in initResources, so this default only holds before that
     * call.
     */
    private boolean isFreeForm = true;
    private boolean isFreeFormAllowed;
    /**
     * Set by any add or remove, so Next can be enabled with an empty selection; saving that empty
     * selection deletes the user's values.
     */
    private boolean isUserChanged = false;
    private boolean isSingleChoice = false;
    private TextView optionsTitle, emptyText, title, addButton;
    private ViewGroup selectedValuesContainer, availableValuesContainer, freeformContainer, nextButtonContainer;
    private Button nextButton;
    private EditText freeformEdit;
    private ProgressBar progressBar;
    private LayoutInflater layoutInflater;

    @Override
    public void setFragment()
    {

    }

    @Override
    public void initResources(View view)
    {
        // Relies on the views already being bound by bindView, since every view used here is
        // assigned there.
        FontContainer.setFont(App.latoBold
            , title
            , optionsTitle
            , addButton
            , nextButton);
        FontContainer.setFont(App.latoRegular, emptyText);

        // Needs the arguments bundle set by whoever creates the fragment; a missing id or name
        // reads as 0 or null.
        metadataId = getArguments().getInt(ARGS_METADATA_ID);
        metadataName = getArguments().getString(ARGS_METADATA_NAME);
        isFreeForm = getArguments().getBoolean(ARGS_METADATA_IS_FREEFORM);
        isSingleChoice = getArguments().getBoolean(ARGS_METADATA_IS_SINGLE_CHOICE, false);
        isFreeFormAllowed = getArguments().getBoolean(ARGS_METADATA_IS_FREEFORM_ALLOWED, false);

        layoutInflater = LayoutInflater.from(getContext());

        optionsTitle.setText(App.data.getTranslation().onboardingMetadataOptionsText);
        addButton.setText(App.data.getTranslation().utilAdd);
        nextButton.setText(App.data.getTranslation().apptourNext);

        emptyText.setText(App.data.getTranslation().onboardingMetadataPlaceholder);

        loadData();
        updateTitle();
    }

    private void updateTitle()
    {
        // Exactly one branch matches each of the four flag combinations; for example, free form
        // with single choice gives the name, a space, then the Singlevaluefreeform text.
        if (isFreeForm && isSingleChoice)
        {
            title.setText(metadataName + " " + App.data.getTranslation().Singlevaluefreeform);
        }
        else if (isFreeForm && !isSingleChoice)
        {
            title.setText(metadataName + " " + App.data.getTranslation().Multivaluefreeform);
        }
        else if (!isFreeForm && !isSingleChoice)
        {
            title.setText(metadataName + " " + App.data.getTranslation().Multichoice);
        }
        else if (!isFreeForm && isSingleChoice)
        {
            title.setText(metadataName + " " + App.data.getTranslation().Singlechoice);
        }
    }

    private void loadData()
    {
        ((BaseActivityNew) getActivity()).showProgress();
        // The result comes back as MetadataValuesLoadedEvent; the progress shown here is hidden in
        // onUserMetadataValuesLoaded or onAPIError.
        OnboardingMetadataEndpoint.getMetadataValues(metadataId);
    }

    @Subscribe
    public void onMetadataLoaded(MetadataValuesLoadedEvent metadataValuesLoadedEvent)
    {
        availableMetadataValues = App.data.getMetadataValues(metadataId);

        // With no options, and free text neither the mode nor allowed, nothing could be chosen, so
        // the step is skipped; the user-values request below still runs.
        if (availableMetadataValues.isEmpty() && (!isFreeForm && !isFreeFormAllowed))
        {
            EventBus.getDefault().post(new NextStepEvent());
        }

        // Chained here so the user's values are requested only after the options are known.
        OnboardingMetadataEndpoint.getUserMetadataValues(metadataId);
        refreshUI();
    }

    @Subscribe
    public void onUserMetadataValuesLoaded(UserMetadataValuesLoadedEvent userMetadataValuesLoadedEvent)
    {
        ((BaseActivityNew) getActivity()).hideProgress();
        // A null list hides progress but leaves the current selection and UI untouched.
        if (userMetadataValuesLoadedEvent.getMetadataValues() == null)
        {
            return;
        }

        selectedMetadataValues.clear();
        for (String selectedValue : userMetadataValuesLoadedEvent.getMetadataValues())
        {
            // Each saved string is wrapped as a new value with -1 and 1. Whether it hides the
            // matching option in refreshUI depends on how OnboardingMetadataValue implements
            // equals, because contains uses it.
            selectedMetadataValues.add(new OnboardingMetadataValue(-1, 1, selectedValue));
        }
        refreshUI();
    }

    private void refreshUI()
    {
        // The free-text input appears when typing is the question's mode or is allowed alongside
        // the options.
        if (isFreeForm || isFreeFormAllowed)
        {
            freeformContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            freeformContainer.setVisibility(View.GONE);
        }

        if (availableMetadataValues.isEmpty())
        {
            optionsTitle.setVisibility(View.GONE);
            availableValuesContainer.setVisibility(View.GONE);
        }
        else
        {
            optionsTitle.setVisibility(View.VISIBLE);
            availableValuesContainer.setVisibility(View.VISIBLE);
        }

        // The placeholder shows only when nothing is selected and the user has no way to type a
        // value.
        emptyText.setVisibility((selectedMetadataValues.isEmpty() && !isFreeFormAllowed && !isFreeForm) ? View.VISIBLE : View.GONE);

        // Both containers are emptied before rebuilding, so repeated refreshes never duplicate
        // views.
        availableValuesContainer.removeAllViews();
        selectedValuesContainer.removeAllViews();

        for (OnboardingMetadataValue metadataValue : availableMetadataValues)
        {
            // Selected options are left out here, so each value shows in only one of the two
            // lists.
            if (!selectedMetadataValues.contains(metadataValue))
            {
                addValueToUI(metadataValue);
            }
        }

        for (OnboardingMetadataValue metadataValue : selectedMetadataValues)
        {
            addSelectedValueToUI(metadataValue);
        }
        updateNextButton();
        updateAddButton();
        updateTextInput();
    }

    private void updateTextInput()
    {
        // Only single-choice questions lock the input; for multiple choice, neither the input nor
        // the add button is changed here.
        if(isSingleChoice)
        {
            freeformEdit.setEnabled(selectedMetadataValues.isEmpty());
        }
    }

    private void updateAddButton()
    {
        if (isSingleChoice)
        {
            if(selectedMetadataValues.isEmpty())
            {
                enableAddButton();
            }
            else
            {
                disableAddButton();
            }
        }
    }

    private void updateNextButton()
    {
        // Next is disabled only while the selection is empty and untouched. If the user removes
        // the last loaded value, isUserChanged becomes true and Next stays enabled, so the empty
        // selection can be saved.
        if(selectedMetadataValues.isEmpty() && !isUserChanged)
        {
            disableNextButton();
        }
        else
        {
            enableNextButton();
        }
    }

    private void enableAddButton()
    {
        addButton.setEnabled(true);
        addButton.setTextColor(Properties.getInstance().getGlobalColor());
    }

    private void disableAddButton()
    {
        addButton.setEnabled(false);
        addButton.setTextColor(Color.GRAY);
    }

    private void addValueToUI(OnboardingMetadataValue value)
    {
        // Options with a null or blank value are not shown at all.
        if (value.getValue() == null || TextUtils.isEmpty(value.getValue().trim()))
        {
            return;
        }
        View metadataOptionView = layoutInflater.inflate(R.layout.layout_metadata_value, null);
        TextView metadataOptionText = metadataOptionView.findViewById(android.R.id.text1);

        FontContainer.setFont(App.latoBold, metadataOptionText);
        metadataOptionText.setText(value.getValue());
        // The tag carries the value so the shared click listener knows which option was tapped.
        metadataOptionView.setTag(value);
        metadataOptionView.setOnClickListener(metadataAddClickListener);

        availableValuesContainer.addView(metadataOptionView);
    }

    private void addSelectedValueToUI(OnboardingMetadataValue value)
    {
        // Unlike addValueToUI, this method does not skip blank values, so every selected entry
        // gets a view.
        View metadataOptionView = layoutInflater.inflate(R.layout.layout_metadata_selected_item, null);
        TextView metadataOptionText = metadataOptionView.findViewById(android.R.id.text1);
        FontContainer.setFont(App.latoBold, metadataOptionText);

        metadataOptionText.setText(value.getValue());
        metadataOptionView.setTag(value);

        UIUtils.setBackgroundDrawableGlobalTint(metadataOptionView);

        metadataOptionView.setOnClickListener(metadataRemoveClickListener);
        selectedValuesContainer.addView(metadataOptionView);
    }

    private void enableNextButton()
    {
        // Makes the button visible again after showProgressOnNextButton has hidden it.
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.shape_primary_cornered);

        UIUtils.setBackgroundDrawableGlobalTint(nextButton);
        nextButtonContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        UIUtils.setBackgroundDrawableGlobalTint(nextButton);
    }

    private void showProgressOnNextButton()
    {
        // The spinner takes the button's place while the save request runs; updateNextButton
        // restores the button after an API error.
        nextButton.setVisibility(View.GONE);
        nextButtonContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void disableNextButton()
    {
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        nextButtonContainer.setVisibility(View.VISIBLE);
        // The tint is cleared so the grey drawable shows instead of the global colour.
        nextButton.setBackgroundTintList(null);
        nextButton.setBackgroundResource(R.drawable.shape_greyish_purple_cornered);
    }

    private void onAddClicked()
    {
        if(TextUtils.isEmpty(freeformEdit.getText().toString().trim()))
        {
            return;
        }

        // The text is trimmed, so "  Java " becomes "Java". There is no duplicate check: adding
        // the same text twice adds two entries.
        OnboardingMetadataValue value = new OnboardingMetadataValue(-1,
            1,
            freeformEdit.getText().toString().trim());

        selectedMetadataValues.add(value);

        freeformEdit.setText("");

        ((BaseActivityNew) getActivity()).hideKeyboard();
        isUserChanged = true;
        refreshUI();
    }

    private void onNextClicked()
    {
        // Values are sent as plain strings in selection order; an empty selection is sent as a
        // delete instead.
        showProgressOnNextButton();

        List<String> metadataValues = new ArrayList<>();
        for (OnboardingMetadataValue metadataValue : selectedMetadataValues)
        {
            metadataValues.add(metadataValue.getValue());
        }

        if(metadataValues.isEmpty())
        {
            OnboardingMetadataEndpoint.deleteUserMetadataValues(metadataId);
        }
        else
        {
            OnboardingMetadataEndpoint.setUserMetadataValues(metadataId, metadataValues, isSingleChoice);
        }
    }

    @Subscribe
    public void onUserMetadataSaved(UserMetadataSavedEvent userMetadataSavedEvent)
    {
        // The step advances only after the server confirms the save.
        EventBus.getDefault().post(new NextStepEvent());
    }

    @Subscribe
    public void onAPIError(ApiCallFailedEvent apiCallFailedEvent)
    {
        ((BaseActivityNew) getActivity()).hideProgress();
        // Reacts to any failed API call posted on the bus and restores the Next button state.
        updateNextButton();
    }

    @Override
    protected void bindView(View view)
    {
        title = view.findViewById(R.id.metadata_title);
        optionsTitle = view.findViewById(R.id.metadata_options_title);
        addButton = view.findViewById(R.id.add_button);
        emptyText = view.findViewById(R.id.empty_text);
        freeformEdit = view.findViewById(R.id.freeform_edit);

        selectedValuesContainer = view.findViewById(R.id.selected_values_container);
        availableValuesContainer = view.findViewById(R.id.available_values_container);
        freeformContainer = view.findViewById(R.id.freeform_container);
        nextButtonContainer = view.findViewById(R.id.next_button_container);

        nextButton = view.findViewById(R.id.next_button);
        progressBar = view.findViewById(R.id.progress);

        // Listeners are attached at bind time, before initResources has read the flags that the
        // handlers use.
        addButton.setOnClickListener(clickedView -> onAddClicked());
        nextButton.setOnClickListener(clickedView -> onNextClicked());
    }

    View.OnClickListener metadataAddClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            OnboardingMetadataValue selectedValue = (OnboardingMetadataValue) view.getTag();

            if (selectedValue == null)
            {
                return;
            }

            // In single choice, tapping an option replaces any earlier selection instead of adding
            // to it.
            if(isSingleChoice)
            {
                selectedMetadataValues.clear();
            }

            selectedMetadataValues.add(selectedValue);

            isUserChanged = true;
            refreshUI();
        }
    };

    View.OnClickListener metadataRemoveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            OnboardingMetadataValue value = (OnboardingMetadataValue) view.getTag();
            if (value == null)
            {
                return;
            }

            selectedMetadataValues.remove(value);

            // A removed value is put back into the options only when options exist and free text
            // is in play, so removed typed entries become tappable. Removed options that are
            // already in the list reappear through refreshUI anyway.
            if(!availableMetadataValues.isEmpty() && (isFreeForm || isFreeFormAllowed))
            {
                if(!availableMetadataValues.contains(value))
                {
                    availableMetadataValues.add(value);
                }
            }

            isUserChanged = true;
            refreshUI();
        }
    };

    @Override
    public int getLayoutResource()
    {
        return R.layout.fragment_onboarding_metadata;
    }

}
