package com.zenredor.tutorial;

import android.os.Bundle;

import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;

/**
 * Shows the tutorial card deck on its own screen, opened from More; it closes when the last card
 * is swiped away.
 */
public class TutorialActivity extends BaseActivityNew {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.tutorial_container, new TutorialFragment())
                .commit();
        }
    }

    @Override
    protected void bindView() {
        findViewById(R.id.toolbar_close_button_ll).setOnClickListener(v -> finish());
    }

    public void removeTutorial() {
        finish();
    }
}
