/*
 * Shows the About page with a translated title, the configured app name, the installed version
 * name and the horizontal logo. bindView finds the views and wires the close button, and
 * initResources fills them.
 */
package com.zenredor.menu.profile;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;

/**
 * "About us" page from More: the app's logo, name and version.
 */
public class AboutFragment extends BaseFragmentNew {

    private TextView title;
    private TextView appName;
    private TextView version;
    private ImageView logo;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_about;
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        appName = view.findViewById(R.id.about_app_name_tv);
        version = view.findViewById(R.id.about_version_tv);
        logo = view.findViewById(R.id.about_logo_iv);
        // Closing pops the activity back stack.
        view.findViewById(R.id.toolbar_close_button_ll).setOnClickListener(v -> popActivityBackStack());
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        FontContainer.setFont(App.latoBold, title, appName);
        FontContainer.setFont(App.latoRegular, version);
        title.setText(App.data.getTranslation().settingsAboutUs);
        appName.setText(Properties.getInstance().APP_NAME);
        try {
            // The version name comes from the package manager; if the package is not found, the
            // trace is printed and the field keeps its layout text.
            version.setText(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        GlideUtils.loadImage(logo, R.drawable.horizontal_logo, App.IMAGE_TRANSFORM_TYPE.NONE, false);
    }

    /**
     * There is nothing to reload, so this does nothing.
     */
    @Override
    public void setFragment() {
    }
}
