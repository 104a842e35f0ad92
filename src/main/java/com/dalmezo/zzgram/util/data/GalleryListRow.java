/*
 * Holds one row of gallery cells in a transparent horizontal LinearLayout tagged with this row;
 * clear empties it for reuse.
 */
package com.dalmezo.zzgram.util.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Thumbnail row 의 Activity 데이터 저장/관리를 위한 객체
 */
public class GalleryListRow {

    private LinearLayout container;

    public GalleryListRow(final Context ctx) {

        container = new LinearLayout(ctx);
        container.setTag(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(Color.TRANSPARENT);
    }

    public void addCell(GalleryListItem cell) {
        // Android allows one parent per view, so a cell's root must leave its old row first.
        container.addView(cell.getRootContainer());
    }

    public void clear() {
        container.removeAllViews();
    }

    public View getContainer() {
        return container;
    }
}
