/*
 * Builds an expandable notification whose tap opens DeeplinkingHandlerActivity, carrying the
 * deep-link type and id as extras. The deep-link type picks the large icon unless a bitmap is
 * passed, and lights, vibration, defaults and auto-cancel are applied both through the builder and
 * on the built Notification.
 */
package com.zenredor.util.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zenredor.DeeplinkingHandlerActivity;
import com.zenredor.R;

public class NotificationBuilder {


  public Notification buildNotification(Context context, int deepLinkingType, String title,
                                        String text, String bottomLine, int count, long id, Bitmap bm)
  {
    long when = System.currentTimeMillis();

    Intent callingIntent = new Intent(Intent.ACTION_MAIN);
    callingIntent.setClass(context,DeeplinkingHandlerActivity.class);
    callingIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    callingIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    // Extras are added only when both the type and the id are set; -1 in either one means no deep
    // link.
    if(deepLinkingType != -1 && id != -1){
      callingIntent.putExtra("BUNDLE_DEEPLINK_TYPE", deepLinkingType);
      callingIntent.putExtra("BUNDLE_ID", id);
    }

    // A unique action per call makes each intent differ under Intent.filterEquals, so with the
    // shared request code 0, FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
    // notification's PendingIntent.
    callingIntent.setAction(Long.toString(System.currentTimeMillis()));

    // Newer Android releases require a mutability flag when creating a PendingIntent.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, callingIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // For some reason when you are passing contentIntent above as PendingIntent you can not reuse
    // it - it have been used.
    int iconD = -1;
    // Picks the large-icon resource by type: 1001 and 1002 each have their own drawable, all other
    // types use push_icon, and any exception falls back to app_icon.
    try {
      Bundle extras = generateBundleWithDeeplink(deepLinkingType, id);
      callingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
      callingIntent.putExtras(extras);

      switch (deepLinkingType) {
        case 1001:
          iconD = R.drawable.menu_icon_dialogues_purple;
          break;
        case 1002:
          iconD = R.drawable.icon_flipcard_match;
          break;
        default:
          iconD = R.drawable.push_icon;
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
      iconD = R.drawable.app_icon;
    }


    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(text);
    bigTextStyle.setBigContentTitle(title);
    bigTextStyle.setSummaryText(bottomLine);


    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setContentTitle(title)
            .setContentText(text)
            .setSubText(bottomLine)
            .setTicker(text)
            .setWhen(when)
            .setVibrate(new long[200])
            .setLights(Color.argb(255,75,31,207),250, 1000)
            .setSmallIcon(R.drawable.push_icon)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),iconD))
            .setStyle(bigTextStyle)
            .setColor(context.getResources().getColor(R.color.colorPrimary))
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

    // A supplied bitmap replaces the resource icon already set on the builder; otherwise the
    // resource icon is decoded and set again.
    if(bm != null){
      builder.setLargeIcon(bm);
    }else{
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),iconD));
    }

    // A zero or negative count leaves the number unset.
    if (count > 0){
      builder.setNumber(count);
    }

    Notification notification = builder.build();

    // Canceling the notification on click

    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    notification.defaults = Notification.DEFAULT_ALL;
    notification.ledARGB = Color.argb(255,75,31,207);
    notification.vibrate = new long[200];

    // contentView can be null on the built notification, so it is checked before its icon view is
    // pointed at iconD.
    if (notification.contentView != null) notification.contentView.setImageViewResource(android.R.id.icon, iconD);
    return notification;
  }

  private static Bundle generateBundleWithDeeplink(int type, long id) throws Exception {
    Bundle bundle = new Bundle();
    bundle.putInt("BUNDLE_DEEPLINK_TYPE", type);
    bundle.putLong("BUNDLE_ID", id );
    return bundle;
  }

}
