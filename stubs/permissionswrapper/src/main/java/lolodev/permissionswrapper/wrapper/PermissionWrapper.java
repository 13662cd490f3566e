// Stand-in for the PermissionsWrapper library's PermissionWrapper: checks runtime permissions and asks the user for the missing ones.
package lolodev.permissionswrapper.wrapper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;

/**
 * Asks for the listed permissions that are not yet granted, calling onGrant at once when none are
 * missing. Otherwise it adds a RequestFragment to the context, which must be a FragmentActivity;
 * the fragment first shows the rationale if Android suggests explaining any of them, then reports
 * the first denied permission to the callback and removes itself. With goSettings, a denial
 * Android will not explain again opens the app's settings screen. A recreated fragment without its
 * wrapper just removes itself.
 */
public class PermissionWrapper {

    private static final int REQUEST_CODE = 4242;

    private final Context context;
    private final String[] permissions;
    private final String rationale;
    private final boolean goSettings;
    private final OnRequestPermissionsCallBack callBack;

    private PermissionWrapper(Builder builder) {
        context = builder.context;
        permissions = builder.permissions;
        rationale = builder.rationale;
        goSettings = builder.goSettings;
        callBack = builder.callBack;
    }

    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callBack != null) {
                callBack.onGrant();
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.wrapper = this;
        fragment.missing = missing.toArray(new String[0]);
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(fragment, RequestFragment.class.getName()).commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {

        PermissionWrapper wrapper;
        String[] missing;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (wrapper == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            boolean explain = false;
            for (String permission : missing) {
                explain |= shouldShowRequestPermissionRationale(permission);
            }
            if (explain && wrapper.rationale != null) {
                new AlertDialog.Builder(requireContext())
                        .setMessage(wrapper.rationale)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(missing, REQUEST_CODE))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish(missing[0]))
                        .setCancelable(false)
                        .show();
            } else {
                requestPermissions(missing, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            String denied = permissions.length == 0 ? missing[0] : null;
            for (int i = 0; i < permissions.length && denied == null; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = permissions[i];
                }
            }
            if (denied != null && wrapper.goSettings && !shouldShowRequestPermissionRationale(denied)) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", requireContext().getPackageName(), null)));
            }
            finish(denied);
        }

        private void finish(String denied) {
            OnRequestPermissionsCallBack callBack = wrapper.callBack;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callBack == null) {
                return;
            }
            if (denied == null) {
                callBack.onGrant();
            } else {
                callBack.onDenied(denied);
            }
        }
    }

    public static class Builder {

        private final Context context;
        private String[] permissions = new String[0];
        private String rationale;
        private boolean goSettings;
        private OnRequestPermissionsCallBack callBack;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder addPermissionRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder addPermissionsGoSettings(boolean goSettings) {
            this.goSettings = goSettings;
            return this;
        }

        public Builder addRequestPermissionsCallBack(OnRequestPermissionsCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public PermissionWrapper build() {
            return new PermissionWrapper(this);
        }
    }
}
