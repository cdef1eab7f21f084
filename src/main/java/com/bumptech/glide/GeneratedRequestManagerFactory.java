/*
 * Builds the RequestManager that Glide's retriever hands out, always as a ThumbnailRequestManager
 * given the same glide, lifecycle, tree node and context. Requests made through Glide.with()
 * therefore reach that subclass's methods.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.dalbefen.nxplayer.thumbnail.ThumbnailRequestManager;

/**
 * Generated-API factory (see GeneratedAppGlideModuleImpl): every RequestManager that Glide.with()
 * hands out is a ThumbnailRequestManager.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle,
            RequestManagerTreeNode treeNode, Context context) {
        return new ThumbnailRequestManager(glide, lifecycle, treeNode, context);
    }
}
