/*
 * Shows a title and an HTML-rendered summary taken from the launching intent's "title" and
 * "summary" extras, applies fonts to both views, and finishes when the toolbar back arrow is
 * tapped.
 */
package com.zenredor.util.communities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

/**
 * Shows the "title" and the HTML "summary" of a list item.
 */
public class AttendeeSummaryActivity extends BaseActivityNew {

    private TextView title;
    private TextView summary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and summary views are dereferenced below, so bindView must have assigned them
        // before this point or the setText calls throw.
        setContentView(R.layout.activity_attendee_summary);

        Bundle extras = getIntent().getExtras();
        // Without extras both views keep whatever text the layout gives them, and only the fonts
        // are applied.
        if (extras != null) {
            title.setText(extras.getString("title"));
            String text = extras.getString("summary");
            // A missing or empty summary becomes an empty text instead of being passed to
            // fromHtml.
            summary.setText(TextUtils.isEmpty(text) ? "" : UIUtils.fromHtml(text));
        }
        FontContainer.setFont(App.latoBold, title);
        FontContainer.setFont(App.latoRegular, summary);
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.toolbar_title);
        summary = findViewById(R.id.summary_tv);
        findViewById(R.id.toolbar_back_arrow_container).setOnClickListener(v -> finish());
    }
}
