/*
 * Fills in an event image, an event name and a phase text from App.data through refresh. refresh
 * runs when the page is set up, each time the page is selected in the pager, and when
 * HostedBuyerInfoLoaded arrives on the main thread. The phase text comes from the hosted buyer
 * info: one message for the pre phase, another for the closed phase, and empty in every other
 * case, including when no info has loaded yet.
 */
package com.zenredor.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.eventbus.hostedbuyer.HostedBuyerInfoLoaded;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.HostedBuyerInfo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Menu page shown to hosted buyers while meeting scheduling is not open: the event and what the
 * current phase means.
 */
public class HostedBuyerInfoFragment extends BasePagerFragment {

    private ImageView eventImage;
    private TextView eventName;
    private TextView phaseText;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_hosted_buyer_info;
    }

    @Override
    protected void bindView(View view) {
        eventImage = view.findViewById(R.id.hosted_buyer_event_iv);
        eventName = view.findViewById(R.id.hosted_buyer_event_name_tv);
        phaseText = view.findViewById(R.id.hosted_buyer_phase_tv);
        FontContainer.setFont(App.latoBold, eventName);
        FontContainer.setFont(App.latoRegular, phaseText);
    }

    @Override
    public void setFragment() {
        refresh();
    }

    @Override
    public void onPageSelected() {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHostedBuyerInfoLoaded(HostedBuyerInfoLoaded event) {
        refresh();
    }

    private void refresh() {
        // The views exist only after bindView; before that, refresh does nothing, so early events
        // and page selections are ignored.
        if (eventName == null) {
            return;
        }
        // Without a container, the name and the icon keep whatever they last showed.
        if (App.data.getContainer() != null) {
            eventName.setText(App.data.getContainer().getName());
            UIUtils.loadCommunityIcon(eventImage, App.data.getContainer());
        }
        HostedBuyerInfo info = App.data.getHostedBuyerInfo();
        // isPrePhase is checked first, so if both flags were true the pre-phase text would win.
        if (info != null && info.isPrePhase()) {
            phaseText.setText("Meeting scheduling has not opened yet. You will be able to see and request meetings here once it opens.");
        } else if (info != null && info.isClosedPhase()) {
            phaseText.setText("Meeting scheduling is closed.");
        } else {
            // Cleared rather than left unchanged, so an old message does not remain after the
            // phase changes.
            phaseText.setText("");
        }
    }
}
