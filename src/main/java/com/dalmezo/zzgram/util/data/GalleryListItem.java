/*
 * Builds one thumbnail cell of the gallery. The constructor inflates the given layout and finds
 * the delete button and root view. resizeItems then finds the thumbnail and progress bar, scales
 * them through the ResizingActivity and wires the listeners. A long press on a cell with a
 * positive id shows its delete button and makes the cell GalleryManager's one cell in delete mode.
 * Tapping that button asks the adapter to remove the id, so setAdapter must come first. setBitmap
 * hides the progress bar and shows the image, and resetState hides the image again.
 */
package com.dalmezo.zzgram.util.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.face.ResizingActivity;

/**
 * Thumbnail cell 의 Activity 데이터 저장/관리를 위한 객체
 *
 */
public class GalleryListItem {

    private static final int itemSide = 320;
    private static final int itemMargin = 20;

    private Context         context;
    private View            itemView;
    private View            rootContainer;
    private ImageView       thumbContainer;
    private ImageView       deleteBtn;//onDelete
    private ResizingActivity rootActivity;

    private LayoutInflater  mInflater;
    private ProgressBar     loadingProgress;

    private View.OnClickListener onClick;
    private ThumbsAdapter        mAdapter;

    private int mId;

    public GalleryListItem(final Context     ctx,
                           final ResizingActivity rootActivity,
                           final int         resourceId,
                           final View.OnClickListener click) {
        context = ctx;
        this.rootActivity = rootActivity;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = mInflater.inflate(resourceId, null);
        // Tagging the views with this object lets shared listeners and adapters get the cell back
        // from a view.
        itemView.setTag(this);
        // onClick must be set before resizeItems, which attaches it to the thumbnail; if it were
        // set later, the thumbnail would get null.
        onClick = click;

        deleteBtn = (ImageView)itemView.findViewById(R.id.deleteBtn);
        rootContainer = itemView.findViewById(R.id.rootView);
        resizeItems();
    }

    private void resizeItems() {
        thumbContainer = (ImageView)itemView.findViewById(R.id.thumbContainer);
        thumbContainer.setTag(this);

        loadingProgress = (ProgressBar)itemView.findViewById(R.id.loadingProgress);

        // The root is 320 by 320 units with a margin of 20 on each side and the thumbnail is 320
        // by 320, both scaled by the activity.
        rootActivity.scaleView(rootContainer, itemSide, itemSide, itemMargin, itemMargin, itemMargin, itemMargin, ResizingActivity.NO_CHANGE);
        rootActivity.scaleView(thumbContainer, itemSide, itemSide);
        rootActivity.setSrcResource(R.drawable.gallery_del, deleteBtn);
        thumbContainer.setOnClickListener(onClick);
        thumbContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Ids match GalleryManager's 1-based positions; the default 0 marks a cell without
                // an item, which cannot enter delete mode.
                if (mId > 0) {
                    deleteBtn.setVisibility(View.VISIBLE);
                    // The previously marked cell hides its button first, so at most one delete
                    // button shows.
                    GalleryManager.clearDeletion();
                    GalleryManager.markDeleted(GalleryListItem.this);
                }
                return true;
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.removeItem(mId);
                clearDeletion();
            }
        });
    }

    public ProgressBar getLoadingProgress() {
        return this.loadingProgress;
    }

    public ImageView getThumbContainer() {
        return this.thumbContainer;
    }

    public View getRootContainer() {
        return rootContainer;
    }

    public void setBitmap(final Bitmap imageData) {
        thumbContainer.setImageBitmap(imageData);
        loadingProgress.setVisibility(View.INVISIBLE);
        thumbContainer.setVisibility(View.VISIBLE);
    }

    public int getThumbnailSide() {
        return rootActivity.scaleLength(itemSide);
    }

    public void setId(int id) {
        mId = id;
    }
    public int getId() {
        return mId;
    }

    public void resetState() {
        thumbContainer.setVisibility(View.INVISIBLE);
    }

    public void clearDeletion() {
        deleteBtn.setVisibility(View.INVISIBLE);
    }

    public void setAdapter(ThumbsAdapter adapter) {
        mAdapter = adapter;
    }
}
