/*
 * Opens a viewer for the external image collection by sending ACTION_VIEW on
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI in a new task.
 */
package com.privenex.tafEventControl.actions.actions.media;

import android.content.Intent;
import android.provider.MediaStore;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;

public class GalleryAction extends Action {

    public static String ID = "gallery";

    public GalleryAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_gallery),
                R.attr.ic_gaction_gallery);
    }

    @Override
    public void run() {
        // The intent names only the data and no app, so the system resolves which activity views
        // this content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
