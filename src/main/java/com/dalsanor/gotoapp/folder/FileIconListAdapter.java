package com.dalsanor.gotoapp.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter over infoHolderList with one extra trailing row for the footer view.
 */
public class FileIconListAdapter extends BaseAdapter {

	/** A synchronized list holding the display data. */
	public List<ItemInfoHolder> infoHolderList = Collections
			.synchronizedList(new ArrayList<ItemInfoHolder>());

	/** {@link Context} used to load resources. */
	protected Context context;

	protected FileIconList appList;

	protected LayoutInflater layoutInflater;

	/** View that is inflated from the file list footer layout. */
	protected View footerView = null;

	private static String TAG = "GoToApp.AppIconListAdapter";

	protected FileIconListAdapter appListAdapter;

	/**
	 * The footer row counted on top of the file entries.
	 */
	protected static final int NON_MESSAGE_ITEMS = 1;
    
	/** {@link Handler} that adds items into our list. */
	public AppListHandler listHandler = new AppListHandler();

	FileIconListAdapter(FileIconList list, LayoutInflater inflater,
			Context baseContext) {
		appList = list;
		layoutInflater = inflater;

		this.context = baseContext;
		appListAdapter = this;
	}

	public String toString() {
		return "AppListAdapter : " + this.hashCode() + " : "
				+ infoHolderList.toString();
	}

	class ItemViewHolder {

		public TextView label;
		public TextView id;
		public ImageView fileIcon;
		public View selector1;
		public int position = -1;
	}

	class ItemInfoHolder {

		public Integer itemId;

		public String value = "/sdcard";

		public File file;

		public boolean isDir() {
			return file.isDirectory();
		}

		public ItemInfoHolder() {
		}

		public ItemInfoHolder(File info) {
			this();
			populate(info);
		}

		public long getId() {
			// itemId is null until populate runs, so this unboxing needs a populated holder.
			return itemId;
		}

		/**
		 * Populates {@link ItemInfoHolder} with data from given {@link File}.
		 */
		public void populate(File info) {
			try {
				// Taken from File.hashCode, so equal paths share an id and distinct paths are not
				// guaranteed distinct ids.
				itemId = info.hashCode();
				this.file = info;
				value = file.getAbsolutePath();
			} catch (Exception e) {
				Log.d(TAG, "Unable to load mainItem info", e);
			}
		}

		@Override
		public String toString() {
			return file.getName() + " : " + value + ", mainItem : " + file;
		}
	}

	/**
	 * Handler class to process data messages.
	 */
	class AppListHandler extends Handler {

		/**
		 * Adds a range of items into the list.
		 */
		public void addItems(List<ItemInfoHolder> list) {
			for (ItemInfoHolder item : list) {
				appListAdapter.infoHolderList.add(item);
			}
		}

		/**
		 * Inserts items starting from a specific index.
		 */
		public void addItems(int index, List<ItemInfoHolder> list) {
			// An index at or past the end appends instead of throwing.
			if (index < appListAdapter.infoHolderList.size())
				appListAdapter.infoHolderList.addAll(index, list);
			else
				appListAdapter.infoHolderList.addAll(list);
		}
	}

	/**
	 * Force refresh to ListView
	 */
	public void onRefreshView() {
		// notifyDataSetChanged must run on the UI thread. Posting it this way lets callers on any
		// thread use this method.
		appList.runOnUiThread(new Runnable() {
			public void run() {
				appListAdapter.notifyDataSetChanged();
			}
		});
	}

	public void addItems(List<File> items) {
		for (File info : items) {
			addItem(info);
		}
	}

	public void addItem(File info) {
		List<ItemInfoHolder> items = new ArrayList<ItemInfoHolder>();

		ItemInfoHolder appHolder = new ItemInfoHolder(info);

		items.add(appHolder);
		if (items.size() > 0) {
			listHandler.addItems(items);
		}
	}

	/**
	 * Returns the number of items plus one for the footer.
	 */
	@Override
	public int getCount() {
		// An empty list still yields 1 for the footer. Three files yield 4.
		return appListAdapter.infoHolderList == null
				|| appListAdapter.infoHolderList.size() == 0 ? NON_MESSAGE_ITEMS
				: (appListAdapter.infoHolderList.size() + NON_MESSAGE_ITEMS);
	}

	/**
	 * Returns the value mapped by {@code position}.
	 */
	@Override
	public long getItemId(int position) {
		try {
			ItemInfoHolder message = (ItemInfoHolder) getItem(position);
			if (message != null)
				return message.getId();
		} catch (Exception ex) {
			Log.i(TAG, "getItemId(" + position + ") ", ex);
		}
		// Returned for the footer position and for any lookup that finds no item.
		return -1;
	}

	/**
	 * Returns the value mapped by {@code position}.
	 */
	public Object getItem(long position) {
		return getItem((int) position);
	}

	/**
	 * Returns the value mapped by {@code position}.
	 */
	@Override
	public Object getItem(int position) {
		Object selected = null;
		try {
			// Positions at or past the list size, such as the footer row, give null. A negative
			// index throws, and the exception is logged before null is returned.
			if (position < appListAdapter.infoHolderList.size())
				selected = appListAdapter.infoHolderList.get(position);
		} catch (Exception ex) {
			Log.e(TAG, "getItem(" + position + "), but folder.messages.size() = "
					+ appListAdapter.infoHolderList.size(), ex);
		}
		return selected;
	}

	public void removeItem(ItemInfoHolder message) {
		try {
			if (appListAdapter.infoHolderList.contains(message)) {
				appListAdapter.infoHolderList.remove(message);
			}
		} catch (Exception ex) {
			Log.e(TAG, "removeItem(" + message + "), folder.messages.size() = "
					+ appListAdapter.infoHolderList.size(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position just past the last file entry is the footer row.
		return (position == appListAdapter.infoHolderList.size()) ? getFooterView(
				position, convertView, parent)
				: // last item
				getItemView(position, convertView, parent);
	}

	/**
	 * Returns a {@link View} that displays the file entry mapped by
	 * {@code position}.
	 */
	public View getItemView(int position, View convertView, ViewGroup parent) {
		ItemInfoHolder infoHolder = (ItemInfoHolder) getItem(position);

		ItemViewHolder itemViewHolder = null;
		View view = convertView;

		// null view?
		if (view == null || view.findViewById(R.id.label) == null) {
			// create new view
			view = layoutInflater.inflate(R.layout.file_icon_row, parent, false);
		} else {
			// use existing view, just update
			itemViewHolder = (ItemViewHolder) view.getTag();
		}

		if (itemViewHolder == null) {

			// has not been assigned into holder.
			itemViewHolder = new ItemViewHolder();

			// grab UI elements from view
			itemViewHolder.label = (TextView) view.findViewById(R.id.label);
			itemViewHolder.id = (TextView) view.findViewById(R.id.itemId);
			itemViewHolder.fileIcon = (ImageView) view
					.findViewById(R.id.fileicon);
			itemViewHolder.label.setTag(position);
			itemViewHolder.fileIcon.setTag(position);
			view.setTag(itemViewHolder);
		}
		// null data?
		if (infoHolder != null) {
			// Initialize the holder as an incomplete entry
			itemViewHolder.position = -1;

			itemViewHolder.id
					.setText(String.valueOf(infoHolder.itemId.longValue()));
			setCellValue(itemViewHolder.label, itemViewHolder.fileIcon,
					infoHolder.file, position);

			// Initialize the holder as a complete entry
			itemViewHolder.position = position;

		}
		return view;
	}

	/**
	 * Set cell value
	 * 
	 * @param cell
	 * @param cellIcon
	 * @param item
	 * @param position
	 */
	private void setCellValue(final TextView cell, final ImageView cellIcon,
			final File item, final int position) {
		if (item == null || item.getAbsolutePath() == null) {
			cell.setVisibility(View.INVISIBLE);
			cellIcon.setVisibility(View.INVISIBLE);
		} else {
			cell.setTextColor(GoToApp.backGroundColor == AppList.COLOR_BLACK ? Color.WHITE
					: Color.BLACK);

			cell.setText(item.getName());
			// Tags are reset on every bind because recycled views still carry the position of
			// their previous row.
			cell.setTag(new Integer(position));
			cellIcon.setTag(new Integer(position));
			if (item.isDirectory()) {
				cellIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.folder_closed));
			} else {
				// Decodes the whole file on the UI thread for every bind. This is bounded only by
				// the 15000-byte filter in FileIconList. An undecodable file yields null, which
				// leaves the icon empty.
				Bitmap bm = BitmapFactory.decodeFile(item
						.getAbsolutePath(), null);	
				cellIcon.setImageBitmap(bm);
			}

		}
	}

	/**
	 * Returns the {@link #footerView}, inflating it first if needed.
	 */
	public View getFooterView(int position, View convertView,
			final ViewGroup parent) {
		// Inflated once and returned for every footer request, ignoring convertView.
		if (footerView != null) {
			return footerView;
		}

		// draw our own footer at the bottom
		footerView = layoutInflater.inflate(R.layout.file_list_footer, parent,
				false);

		return footerView;
	}
}
