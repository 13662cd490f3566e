/*
 * Fills the editor from the arguments in initResources, and saving hands the edited text back
 * through the bus. The close control only hides the keyboard and pops the back stack, so leaving
 * that way posts no event and discards the edits. The caller therefore receives the text only from
 * PersonalMessageSavedEvent.
 */
package com.zenredor.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.PersonalMessageSavedEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Edits the personal message of a meeting request, starting from ARGS_MESSAGE; saving posts
 * PersonalMessageSavedEvent and closes.
 */
public class PersonalMessageFragment extends BaseFragmentNew {

    private TextView title;
    private EditText messageEdit;
    private TextView saveButton;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_personal_message;
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        messageEdit = view.findViewById(R.id.personal_message_et);
        saveButton = view.findViewById(R.id.personal_message_save_btn);
        view.findViewById(R.id.toolbar_close_button_ll).setOnClickListener(v -> {
            hideKeyboard();
            popActivityBackStack();
        });
        saveButton.setOnClickListener(v -> onSaveClick());
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        FontContainer.setFont(App.latoBold, title, saveButton);
        FontContainer.setFont(App.latoRegular, messageEdit);
        title.setText(App.data.getTranslation().personalMessageTitle);
        messageEdit.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        saveButton.setText(App.data.getTranslation().editProfileSaveButton);
        UIUtils.setBackgroundDrawableGlobalTint(saveButton);
        // Without arguments, the editor starts empty and shows the translated placeholder.
        if (getArguments() != null) {
            messageEdit.setText(getArguments().getString("ARGS_MESSAGE"));
        }
    }

    private void onSaveClick() {
        // The text is trimmed, so "  hi  " is sent as "hi" and a message of only spaces is sent as
        // an empty string.
        EventBus.getDefault().post(new PersonalMessageSavedEvent(messageEdit.getText().toString().trim()));
        // Hides the keyboard before leaving so it does not stay open over the previous screen.
        hideKeyboard();
        popActivityBackStack();
    }

    @Override
    public void setFragment() {
    }
}
