/*
 * Feeds a list with rows of up to three gallery cells. Cell 0 is a fixed "new" button and each
 * later cell shows a photo thumbnail. Cells are built fresh each time a row is bound, and photo
 * cells load their bitmaps in the background through ThumbsMaker. The cell total is the
 * GalleryManager photo count plus one, and it is recomputed after each removal.
 */
package com.dalmezo.zzgram.util.data;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalmezo.zzgram.R;
import com.dalmezo.zzgram.util.async.ThumbsMaker;
import com.dalmezo.zzgram.util.face.ResizingActivity;
import com.dalmezo.zzgram.util.face.ResizingSystem;

import java.util.HashMap;

public class ThumbsAdapter extends BaseAdapter {

	private int resourceId;
	/**
	 * Number of cells including the leading button; with 7 photos it is 8.
	 */
	private int count;
	private ResizingActivity rootActivity;
	private Bitmap[] items;
	private HashMap<Integer, Integer> itemsMap;
	private View.OnClickListener onClick;

	protected static final int itemsOnRow = 3;
	
	public ThumbsAdapter(ResizingActivity rActivity, int resourceId){
		rootActivity = rActivity;
		this.resourceId = resourceId;	
		this.itemsMap = new HashMap<Integer, Integer>();
		this.count = GalleryManager.count()+1;
	}

	@Override
	public int getCount() {
		// Rows needed to hold all cells, rounding up: 8 cells at 3 per row gives ceil(2.67) = 3
		// rows.
		return (int)Math.ceil( ((float)count) / itemsOnRow );
	}

	@Override
	public Object getItem(int index) {
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public void setOnClickListener(View.OnClickListener onClick) {
		this.onClick = onClick;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		GalleryListRow row;
		if (rowView == null) {
			row = new GalleryListRow(parent.getContext());
			rowView = row.getContainer();
		} else {
			// A recycled row view must carry its GalleryListRow as its tag for this cast to work.
			row = (GalleryListRow) rowView.getTag();
		}
		row.clear();
		// Covers this row's cell indices and stops at count on the last row: row 2 of 8 cells
		// covers 6 and 7.
		for (int i=position*itemsOnRow; i < Math.min((position+1)*itemsOnRow, count); i++){
			final GalleryListItem item = new GalleryListItem(parent.getContext(), rootActivity, resourceId, this.onClick);
			row.addCell(item);
			item.setId(i);
			item.resetState();
			item.setAdapter(this);
			if(i>0){
				// The cell index is passed unchanged as the photo index, and index 0 is taken by
				// the button.
				String path = GalleryManager.getPhotoPath(i);
				ThumbsMaker tMaker = new ThumbsMaker(path, item);
				tMaker.execute();
			} else {
				item.setBitmap(ResizingSystem.getScaledResource(R.drawable.gallery_btn_new, parent.getContext()));
			}
		}
		return rowView;
	}
	
	public void removeItem (int index){
		GalleryManager.removeItem(index);
		// Re-reads the count instead of decrementing it, so it matches whatever GalleryManager now
		// holds.
		count = GalleryManager.count()+1;
		this.notifyDataSetChanged();
	}
}
