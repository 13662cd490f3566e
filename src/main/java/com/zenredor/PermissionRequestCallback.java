package com.zenredor;

import android.util.Log;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;

/**
 * Callback for a permission request of {@link MainFragmentActivity}.
 * <p>
 * this implement the returned methods that mean you permission was
 * granted (onGrant) or denied (onDenied).
 */
class PermissionRequestCallback implements OnRequestPermissionsCallBack {

    final MainFragmentActivity activity;

    PermissionRequestCallback(MainFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Both setups run only after the permission is granted. A denial leaves them unset and is only
     * logged.
     */
    @Override
    public void onGrant() {
        App.getInstance().setupClick2ConnectIfNeeded();
        App.getInstance().setupFloorPlans();
    }

    @Override
    public void onDenied(String permission) {
        Log.i(this.getClass().getSimpleName(), "Permission was not granted.");

    }

}
