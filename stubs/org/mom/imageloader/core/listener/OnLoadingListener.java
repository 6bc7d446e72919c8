// Stand-in for the image loader library's OnLoadingListener (not served by any registry): progress
// of one load, reported on the main thread. The View is the target view, or null.
package org.mom.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import org.mom.imageloader.core.model.UriInfo;

public interface OnLoadingListener {

    void onLoadingStarted(UriInfo uriInfo, View view);

    void onLoadingFailed(UriInfo uriInfo, View view, String failReason);

    void onLoadingComplete(UriInfo uriInfo, View view, Bitmap loadedImage);
}
