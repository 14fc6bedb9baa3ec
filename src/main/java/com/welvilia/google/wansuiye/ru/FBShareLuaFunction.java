/*
 * Implements the Lua function "FBShare", which opens a Facebook share dialog over the Corona
 * activity. Argument 1 selects the kind of share. The value "link" shares argument 2 as a URL. Any
 * other value treats argument 2 as an image file path, decodes that file to a bitmap and shares it
 * as a single photo.
 */
package com.welvilia.google.wansuiye.ru;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class FBShareLuaFunction implements NamedJavaFunction
{
    /**
     * A new dialog is created and stored here on each call.
     */
    ShareDialog shareDialog;
    @Override
    public String getName()
    {
        return "FBShare";
    }


    @Override
    public int invoke(LuaState L) {

        String shareType = L.checkString(1);
        String shareData = L.checkString(2);
        CoronaActivity coronaActivity =
                CoronaEnvironment.getCoronaActivity();
        shareDialog = new ShareDialog(coronaActivity);
        System.out.println("type is " + shareType);
        if (shareType.equals("link")) {
            System.out.println("link");
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareData))
                    .build();

            shareDialog.show(content);
        } else {
            System.out.println("image");
            Bitmap image = BitmapFactory.decodeFile(shareData);
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();

            shareDialog.show(content);
        }

        // No values are returned to Lua, and the outcome of the dialog is not reported back.
        return 0;
    }
}
