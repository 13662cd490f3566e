/*
 * Edits the profile's job title, then replaces the profile photo three ways: from the camera, from
 * the gallery, and with a cancelled capture. Each photo is answered as the other app would answer
 * it and run through the real crop screen. The test then checks what the server stores and fetches
 * the uploaded image to check its size. The enabled save button is the signal that an upload round
 * has finished.
 */
package com.zenredor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.testing.AppHost;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class EditProfileTest extends ProfileFlows {
    @Test
    public void editFieldsThenPhotoFromCameraAndGalleryCroppedAndUploaded() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        AppHost.settle(1000);
        // The profile icon opens the profile screen, which must settle before its fragment is
        // taken from the main holder.
        main.findViewById(R.id.profile_icon_container).performClick();
        AppHost.settle(1500);
        ProfileFragment profile = (ProfileFragment) top(main);
        EditText jobTitle = profile.getView().findViewById(R.id.profile_details_jobtitle_et);
        assertEquals("Product Lead", jobTitle.getText().toString());
        jobTitle.setText("Chief Product Officer");
        // Typing alone saves the field: the test waits for the signed-in user to change and then
        // checks the server's copy, with no save tap.
        until(() -> "Chief Product Officer".equals(App.getInstance().getSignedInUser().getJobTitle()));
        assertEquals("Chief Product Officer", serverMe().getJobTitle());

        // Kept so that each upload can be checked against the picture it replaced.
        String oldPicture = serverMe().getPictureUrl();
        // The device has a camera app, and the user has allowed the camera.
        ResolveInfo camera = new ResolveInfo();
        // The fake camera entry lets the image-capture intent resolve, so the app offers the
        // camera instead of treating the device as having none.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.getView().findViewById(R.id.profile_image_fl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(300);
        // The camera app writes its photo into the media entry the app gave it.
        Intent capture = request(main, i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
        // The app chooses where the photo goes; the test reads that Uri from the request and
        // serves its own JPEG from it.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = photo(1600, 1200);
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(photo));
        answer(main, capture, Activity.RESULT_OK, new Intent());
        // UCrop is built from the app's own request and run for real, so its output is what gets
        // uploaded.
        runForResult(main, UCropActivity.class);
        View save = profile.getView().findViewById(R.id.profile_btn);
        until(save::isEnabled);

        String picture = serverMe().getPictureUrl();
        assertNotEquals(oldPicture, picture);
        // A 1600 by 1200 capture comes back as a 1000 by 1000 square, so the crop makes it square
        // and scales it to 1000.
        assertEquals(1000, uploaded(picture).getWidth());
        assertEquals(1000, uploaded(picture).getHeight());

        // From the gallery: the picked document is copied, cropped square and uploaded.
        profile.getView().findViewById(R.id.profile_image_fl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        byte[] portrait = photo(600, 900);
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(portrait));
        // The gallery path asks with ACTION_OPEN_DOCUMENT; the answer carries the picked Uri as
        // data, which the app reads through the registered stream.
        answer(main, request(main, i -> Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction())), Activity.RESULT_OK, new Intent().setData(picked));
        runForResult(main, UCropActivity.class);
        until(save::isEnabled);
        assertNotEquals(picture, serverMe().getPictureUrl());
        picture = serverMe().getPictureUrl();
        // A 600 by 900 portrait is uploaded 600 high. That fits a square taken from its shorter
        // side and not enlarged to the 1000 seen above.
        assertEquals(600, uploaded(picture).getHeight());

        // A cancelled capture opens no crop screen: nothing is uploaded.
        profile.getView().findViewById(R.id.profile_image_fl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(300);
        // A null result with RESULT_CANCELED is what a camera app returns when the user backs out.
        answer(main, request(main, i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())), Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult started;
        // Every screen started after the cancel is drained, and none of them may be the crop
        // screen.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            assertNotEquals(new ComponentName(main, UCropActivity.class), started.intent.getComponent());
        }
        AppHost.settle(1500);
        // After the cancel the save button is still enabled and the server keeps the gallery
        // picture, so nothing new was uploaded.
        assertTrue(save.isEnabled());
        assertEquals(picture, serverMe().getPictureUrl());
    }

    /**
     * Fetches the server's stored image over its URL and decodes it, so its real pixel size can be
     * checked.
     */
    private static Bitmap uploaded(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Builds a solid-colour JPEG of the given size at quality 90, which is enough for the app to
     * decode, crop and re-encode.
     */
    private static byte[] photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
