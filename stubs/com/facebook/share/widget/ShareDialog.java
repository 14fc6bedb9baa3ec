// Stand-in for the Facebook SDK's ShareDialog (a sharing service, not rebuilt): opens the share
// screen with the link ("link") or the photos ("photos") of the content.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareContent content) {
        Intent screen = new Intent("com.facebook.SHARE");
        if (content instanceof ShareLinkContent) {
            screen.putExtra("link", ((ShareLinkContent) content).getContentUrl());
        } else {
            ArrayList<Bitmap> photos = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                photos.add(photo.getBitmap());
            }
            screen.putParcelableArrayListExtra("photos", photos);
        }
        activity.startActivity(screen);
    }
}
