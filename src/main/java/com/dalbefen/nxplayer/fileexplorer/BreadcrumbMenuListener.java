/*
 * Handles a pick from the breadcrumb popup by jumping up to the chosen ancestor directory. Before
 * asking the presenter to open it, it restores that directory's saved scroll position from the
 * fragment's pathHistory stack.
 */
package com.dalbefen.nxplayer.fileexplorer;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dalbefen.nxplayer.widget.RecyclerViewTypeSwitcher;

import java.io.File;

class BreadcrumbMenuListener implements PopupMenu.OnMenuItemClickListener {

    final BreadcrumbClickListener owner;

    BreadcrumbMenuListener(BreadcrumbClickListener hostFragment) {
        owner = hostFragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int lastIndex = owner.pathItems.size() - 1;

        // Do nothing when click the item in the leaf position
        if (item.getItemId() != lastIndex) {
            RecyclerViewTypeSwitcher.ScrollPosition scrollPos = new RecyclerViewTypeSwitcher.ScrollPosition(0, 0);
            // openFolder pushed one entry per level entered, so climbing from lastIndex to i pops
            // lastIndex - i entries and keeps the last one. With three items and item 0 picked,
            // two are popped. A short stack falls back to the top.
            for (int i = item.getItemId(); i < lastIndex; ++i) {
                if (owner.fragment.pathHistory.size() > 0) {
                    scrollPos = owner.fragment.pathHistory.pop();
                }
                else {
                    scrollPos = new RecyclerViewTypeSwitcher.ScrollPosition(0, 0);
                }
            }
            owner.fragment.adapter.setPendingScroll(scrollPos);

            owner.fragment.currentPath = owner.pathItems.get(item.getItemId()).path;
            owner.fragment.presenter.openDirectory(new File(owner.fragment.currentPath));
        }
        return true;
    }
}
