/*
 * Backs the folder editor's list as an Android BaseAdapter that shows one row per folder, followed
 * by one footer row holding the Add and Settings buttons. FolderInfoHolder wraps each Folder with
 * its selection state, and infoHolderList keeps them in display order. FolderViewHolder binds one
 * recycled row and routes clicks and checkbox changes back to the MainFolderEditor activity.
 * FolderListHandler makes the list edits: sorting, moving selected folders up or down by swapping
 * order numbers, and deleting selected folders. Those three run through runOnUiThread. Sorting
 * reads the adapter-wide sortType and the activity's ascending flag, so changing either has to be
 * followed by sortItems before the rows show it.
 */
package com.dalsanor.gotoapp.folder;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FolderListAdapter extends BaseAdapter {
	private static String LOG_TAG = "FolderListAdapter";
	
	/**
	 * Backing list in display order: row position n shows element n, and position size() is the
	 * footer. It is wrapped as synchronized so single calls lock, and the handler takes the same
	 * lock for sorting and bulk removal.
	 */
	public List<FolderInfoHolder> infoHolderList = Collections
    .synchronizedList(new ArrayList<FolderInfoHolder>());

  /**
   * Every row holder ever created by getItemView, never pruned here. deleteItems walks it to find
   * selected folders through each holder's last bound position.
   */
  public List<FolderViewHolder> viewHolderList = Collections
    .synchronizedList(new ArrayList<FolderViewHolder>());
  
  /**
   * Sort keys for sortType. compareTo handles SORT_LABEL specially and orders every other value,
   * including SORT_DATE and SORT_ID, by order number.
   */
  public static int SORT_LABEL = 1; 
  public static int SORT_ORDER_NUMBER = 2; 
  public static int SORT_DATE = 3; 
  public static int SORT_ID = 4; 
  
  /**
   * Inflated once by getFooterView and returned for the footer position every time, instead of a
   * recycled view.
   */
  private View footerView = null;
  private int sortType = SORT_ORDER_NUMBER;

	/**
	 * Rows that follow the folders: the single footer, added to the count in getCount.
	 */
	private static final int NON_MESSAGE_ITEMS = 1;

	  private LayoutInflater layoutInflater;
	  MainFolderEditor folderActivity;
	  /**
	   * Set to this in the constructor; the inner classes reach the backing list through it.
	   */
	  private FolderListAdapter folderListAdapter;
	  /**
	   * Calls on this Handler are direct method calls, not messages; any move to the UI thread
	   * happens inside its methods.
	   */
	  FolderListHandler listHandler = new FolderListHandler();
	  
	FolderListAdapter(MainFolderEditor folderActivity,
	      LayoutInflater layoutInflater) {
	    super();
      this.folderActivity = folderActivity;
	    this.layoutInflater = layoutInflater;
      this.folderListAdapter = this;
	  }
	  
  @Override
  public String toString() {
    return "ItemListAdapter : " + this.hashCode() + " : " + infoHolderList.toString();
	}

	  /**
	   * The key is stored before sorting because compareTo reads sortType while the sort runs.
	   */
	  public void onChangeSortType(int newSortType) {
	    sortType = newSortType;
	    listHandler.sortItems();
	}
	  
		public void onDeleteItems() {
			if (listHandler != null) {
				listHandler.deleteItems();
			}
		}
		
		/**
		 * Reorders first, then forces order-number sorting so rows appear at their new places.
		 * Called on the UI thread, both run at once in this order; otherwise both are posted in
		 * this order. The sort's notifyDataSetChanged also redraws the swap, since orderItems
		 * requests no redraw itself.
		 */
		public void onChangeOrder(boolean up) {
			listHandler.orderItems(up);
			sortType = SORT_ORDER_NUMBER;
			listHandler.sortItems();
		}

		public void onChangeIcon(FolderViewHolder item) {
			item.setIcon();
		}

	  /**
	   * Inserts at folder.position when it is not -1, otherwise appends. For example, a folder
	   * with position 2 lands before the item currently at index 2. No redraw is requested here.
	   */
	  public void addItem(Folder aFolder) {
		List<Folder> collection = new ArrayList<Folder>();
		collection.add(aFolder);
		List<FolderInfoHolder> itemsToAdd = new ArrayList<FolderInfoHolder>();
		final Folder folder = aFolder;
		FolderInfoHolder itemInfoHolder = new FolderInfoHolder(folder);
		itemsToAdd.add(itemInfoHolder);
		if (itemsToAdd.size() > 0) {
			int pos = folder.position;
			if (pos != -1) {
				listHandler.addItems(pos, itemsToAdd);
			} else {
				listHandler.addItems(itemsToAdd);
			}
		}
	  }
		
	  public void removeItem(FolderInfoHolder itemInfoHolder) {
	    listHandler.removeItem(itemInfoHolder);
	  }

	  /**
	   * This is needed to render the list correctly
	   * 
	   * @return The size of the backing list + 1
	   */
	  @Override
	  public int getCount() {
	    // A null or empty list still yields one row, so the footer with the Add button stays
	    // reachable.
	    if (folderListAdapter.infoHolderList == null
	        || folderListAdapter.infoHolderList.size() == 0) {
	      // Footer only
	      return NON_MESSAGE_ITEMS;
	    } else {
	      return folderListAdapter.infoHolderList.size()
	          + NON_MESSAGE_ITEMS;
	    }
	  }

	  /**
	   * @return Returns the folder ID of the item at the position, or -1.
	   */
	  @Override
	  public long getItemId(int position) {
	    	  // The footer position gets null from getItem and so returns -1; a folder's id is
	    	  // widened to long.
	    	  try {
  	      FolderInfoHolder infoHolder = (FolderInfoHolder) getItem(position);
  	      if (infoHolder != null) {
  	        return infoHolder.folder.id;
  	      }
        } catch (Exception e) {
          Log.i(LOG_TAG, "getItemId(" + position + ") ", e);
        }
	    return -1;
	  }

	  /**
	   * Return item from the backing list
	   * 
	   * @param position
	   *            Index of the item to return
	   * @return The item to return
	   */
	  public Object getItem(long position) {
	    return getItem((int)position);
	  }
	  
	  @Override
	  public Object getItem(int position) {
	  	  try {
          // Positions at or past size(), such as the footer, give null. A negative index throws
          // inside get, which is caught and logged and also gives null.
          if (position < folderListAdapter.infoHolderList.size()) {
            return folderListAdapter.infoHolderList.get(position);
          }
        } catch (Exception e) {
          Log.e(LOG_TAG, "getItem(" + position + "), but folder.messages.size() = "
              + folderListAdapter.infoHolderList.size(), e);
        }
	    return null;
	  }

	  /**
	   * Linear scan comparing folder ids; returns null when no folder matches.
	   */
	  public Object getItemById(int id) {
		try {
			for (int i = 0; i < folderListAdapter.infoHolderList.size(); i++) {
				FolderInfoHolder infoHolder = folderListAdapter.infoHolderList
						.get(i);
				if (infoHolder.folder.id == id) {
					return infoHolder;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getItemById(" + id + ")", e);
		}
	    return null;
	  }

	  /**
	   * Render item into view
	   * 
	   * @param position
	   *            Position of the item to render
	   * @param convertView
	   *            View into which item is being rendered
	   * @return The view containing the list item
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // Exactly one position past the folders is the footer; every lower position goes to
	    // getItemView.
	    if (position == folderListAdapter.infoHolderList.size()) {
		      convertView = getFooterView(position, convertView, parent);
		      }
	    else {
	      convertView = getItemView(position, convertView, parent);
	      }

	    return convertView;
	  }
	
	    public View getItemView(int position, View convertView, ViewGroup parent) {
	      FolderInfoHolder infoHolder = (FolderInfoHolder) getItem(position);

	      // The footer view never gets a tag, so if it is offered for recycling it is not reused
	      // as a folder row and a fresh row is inflated instead.
	      if (convertView == null || convertView.getTag() == null) {
		      convertView = layoutInflater.inflate(R.layout.folder_item, parent,
		          false);
	      }

	      FolderViewHolder viewHolder = (FolderViewHolder) convertView.getTag();

	      // For a new holder, the holder itself is the listener for its widgets, and it is kept in
	      // viewHolderList so deleteItems can find it later.
	      if (viewHolder == null) {
		      viewHolder = new FolderViewHolder();
		      viewHolderList.add(viewHolder);
		      viewHolder.label = (TextView) convertView.findViewById(R.id.folderLabel);
          	      viewHolder.orderNumber = (TextView) convertView.findViewById(R.id.folderNumber);
		      viewHolder.id = (TextView) convertView.findViewById(R.id.itemId);
		      viewHolder.selectButton = (CheckBox) convertView.findViewById(R.id.selected_checkbox);
		      viewHolder.flagButton1 = (ImageView) convertView.findViewById(R.id.folderShowFlag);
		      viewHolder.folderIcon = (ImageView) convertView.findViewById(R.id.folderIcon);
		      viewHolder.label.setOnClickListener(viewHolder);
		      if (viewHolder.flagButton1 != null) {
		    		  viewHolder.flagButton1.setOnClickListener(viewHolder);
		      }
		      if (viewHolder.folderIcon != null) {
		    		  viewHolder.folderIcon.setOnClickListener(viewHolder);
		      }
		      if (viewHolder.selectButton != null) {
		    	  viewHolder.selectButton.setOnCheckedChangeListener(viewHolder);
		      }
		      convertView.setTag(viewHolder);
	      }

	      if (infoHolder != null) {
        viewHolder.folderInfo = infoHolder;
        // The tags carry the row position: onClick passes the label's tag to onItemClick, and
        // deleteItems reads it back to find the folder.
        viewHolder.label.setTag(position);
        viewHolder.orderNumber.setTag(position);
        viewHolder.label.setTypeface(null, Typeface.NORMAL);
        // Position -1 while binding makes onCheckedChanged ignore the setChecked call below.
        // Restoring a recycled checkbox therefore neither rewrites selection nor toggles the list
        // buttons; the real position is set again at the end.
        viewHolder.position = -1;

        viewHolder.setVisibility(infoHolder.folder.visible);
        viewHolder.selectButton.setChecked(infoHolder.selected);
        viewHolder.label.setText(infoHolder.folder.title);
        viewHolder.setIcon();
        viewHolder.orderNumber.setText(String.valueOf(infoHolder.folder.orderNumber));
        // Records the row this folder is drawn at; addItem treats a folder's position, when not
        // -1, as an insertion index.
        infoHolder.folder.position = position;
        viewHolder.id.setText(String.valueOf(infoHolder.folder.id));
        
        viewHolder.position = position;
      }
      return convertView;
    }
	    
	/**
	 * @return The footer view of the list
	 */
	public View getFooterView(int position, View convertView, ViewGroup parent) {
		// The first call inflates the footer and hands its buttons to the activity. Later calls
		// reuse it, so setAddButton and setSettingsButton run only once.
		if (footerView == null) {
			footerView = layoutInflater.inflate(R.layout.folder_footer, parent,
					false);
			folderActivity.setAddButton((Button) footerView
					.findViewById(R.id.btnAdd));
			folderActivity.setSettingsButton((Button) footerView.findViewById(R.id.btnSettings));
		}
		convertView = footerView;
		return convertView;
	}

	/**
	 * Sorting, reordering and deleting post their work through the activity's runOnUiThread, so
	 * list changes and redraws happen on the UI thread. Adding and removing change the list on the
	 * calling thread and request no redraw.
	 */
	class FolderListHandler extends Handler {

		public void addItems(List<FolderInfoHolder> itemsToAdd) {
			folderListAdapter.infoHolderList.addAll(itemsToAdd);
		}
		public void addItems(int pos, List<FolderInfoHolder> itemsToAdd) {
			folderListAdapter.infoHolderList.addAll(pos, itemsToAdd);
		}

	  public void removeItem(FolderInfoHolder infoHolder) {
	    try {
        // Removal matches by folder id through FolderInfoHolder.equals; nothing changes if no
        // element matches.
        folderListAdapter.infoHolderList.remove(infoHolder);
	      
	    } catch (Exception e) {
	      Log.e(LOG_TAG, "removedItem: " + infoHolder, e);
	    }
	  }
      public void sortItems() {
        folderActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Holds the list lock so other synchronized access waits while compareTo reorders the
            // elements.
            synchronized (folderListAdapter.infoHolderList) {
              Collections.sort(folderListAdapter.infoHolderList);
            }
            folderListAdapter.notifyDataSetChanged();
          }
        });
      }
      
    // keyed by order number
    private HashMap<Integer, FolderInfoHolder> mapParent = new HashMap<Integer, FolderInfoHolder>(); 
    private HashMap<Integer, FolderInfoHolder> mapChild = new HashMap<Integer, FolderInfoHolder>(); 
    // keyed by folder id
    private HashMap<Integer, FolderInfoHolder> mapId = new HashMap<Integer, FolderInfoHolder>(); 
    
    /**
     * Indexes a holder by its current order number in mapParent, and by id in mapId. Re-putting
     * after a swap overwrites the slot for the new number, so later lookups in the same pass see
     * the moved folder.
     */
    private void putInfoHolder(FolderInfoHolder info) {
    	mapParent.put(Integer.valueOf(info.getOrderNumber()), info);
    	mapId.put(info.folder.id, info);
    }
    /**
     * Finds the folder currently holding orderNumber, or null when none does; the info argument is
     * not consulted.
     */
    private FolderInfoHolder getInfoHolder(FolderInfoHolder info, int orderNumber) {
    	return mapParent.get(Integer.valueOf(orderNumber));
    }
    
    public void orderItems(final boolean upFlag) {
      folderActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
    	      // The maps are rebuilt from the list on every call, so they reflect the order
    	      // numbers as they stand when this run starts.
    	      mapParent.clear();
    	      mapChild.clear();
    	      mapId.clear();
    	      for (FolderInfoHolder info : folderListAdapter.infoHolderList) {
    	    	  putInfoHolder(info);
    	      }
    	      if (upFlag) {
    	    	  List<FolderInfoHolder> orderedInfoList = new ArrayList<FolderInfoHolder>(folderListAdapter.infoHolderList);
    	    	  // Reversing the descending comparator gives ascending order numbers, so the
    	    	  // topmost selected folder is handled first. Example: with selected 3 and 4 and
    	    	  // an unselected 2, folder 3 swaps with 2, then folder 4 finds the old 2 now at 3
    	    	  // and swaps with it. The selection ends at 2 and 3 and the unselected folder at
    	    	  // 4.
    	    	  Collections.sort(orderedInfoList, Collections.reverseOrder(new FolderReverseComaprator()));
        	      for (FolderInfoHolder info : orderedInfoList) {
        	    	  if (info.selected) {
        	    		  int myOrder = info.getOrderNumber();
        	    		  // Order 1 or less counts as the top. Because the smallest number is
        	    		  // checked first, a selected top row stops the pass before any swap.
        	    		  if (myOrder < 2) {
        	    			  Toast.makeText(
        	    					  folderActivity,
        	    			          "Select folder, " + info.folder.title + " is at the top.",
        	    			          Toast.LENGTH_SHORT).show();
        	    			  return;
        	    		  }
        	    		  FolderInfoHolder parentInfo = getInfoHolder(info, myOrder - 1); 
        	    		  // With no folder at myOrder - 1, as when numbering has a gap, this
        	    		  // folder stays put. Otherwise the two trade numbers, and each change is
        	    		  // written back to the index and persisted with saveOrder.
        	    		  if (parentInfo != null) {
        	    			  parentInfo.setOrderNumber(myOrder);
                  	    	  putInfoHolder(parentInfo);
        	    			  parentInfo.saveOrder();
        	    			  info.setOrderNumber(myOrder - 1);
                  	    	  putInfoHolder(info);
        	    			  info.saveOrder();
        	    		  }
        	    	  }
        	      }
    	      } else {
    	    	  List<FolderInfoHolder> reverseOrderedInfoList = new ArrayList<FolderInfoHolder>();
    	    	  reverseOrderedInfoList.addAll(folderListAdapter.infoHolderList);
    	    	  // Descending order handles the bottommost selected folder first, mirroring the
    	    	  // upward case so adjacent selected folders move down together.
    	    	  Collections.sort(reverseOrderedInfoList, new FolderReverseComaprator());
        	      for (FolderInfoHolder info : reverseOrderedInfoList) {
        	    	  if (info.selected) {
        	    		  int myOrder = info.getOrderNumber();
        	    		  FolderInfoHolder parentInfo = getInfoHolder(info, myOrder + 1); 
        	    		  if (parentInfo != null) {
        	    			  parentInfo.setOrderNumber(myOrder);
                	    	  putInfoHolder(parentInfo);
        	    			  parentInfo.saveOrder();
        	    			  info.setOrderNumber(myOrder + 1);
                	    	  putInfoHolder(info);
        	    			  info.saveOrder();
        	    		  } else {
        	    			  Toast.makeText(
        	    					  folderActivity,
        	    			          "Select folder, " + info.folder.title + " is at the bottom.",
        	    			          Toast.LENGTH_SHORT).show();
        	    			  return;
        	    		  }
        	    	  }
        	      }
    	      }
        }
      });
	}
	    
    
	    /**
	     * Orders by folder order number, highest first. orderItems uses it directly for moving
	     * down and reversed for moving up.
	     */
	    class FolderReverseComaprator implements Comparator<FolderInfoHolder> {
	    	  public int compare(FolderInfoHolder info1, FolderInfoHolder info2) {
	        int dir = -1;
	        return info1.folder.orderNumber.compareTo(info2.folder.orderNumber) * dir;
	    	  }
	    	  }
	    
    public void deleteItems() {
      folderActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
    	      List<FolderInfoHolder> infoDeleteList = new ArrayList<FolderInfoHolder>();
    	      // Selected folders are found through the positions last bound to each created row,
    	      // not by scanning infoHolderList.
    	      for (FolderViewHolder viewHolder : folderListAdapter.viewHolderList) {
    	      FolderInfoHolder infoHolder = (FolderInfoHolder) getItem((Integer) viewHolder.label
    	          .getTag());
    	      if (infoHolder != null && infoHolder.selected) {
    	        // The folder matching GoToApp.ALL_APPS_FOLDER_ID is skipped with a message and
    	        // stays in the list.
    	        if (infoHolder.folder.isAllApps(GoToApp.ALL_APPS_FOLDER_ID)) {
    	          Toast
    	              .makeText(
    	                  folderActivity,
    	                  "All Apps folder cannot be deleted.",
    	                  Toast.LENGTH_SHORT).show();
    	          continue;
    	        }
    	        // Deletes through the Folder and flags GoToApp to reload everything. The holder is
    	        // collected and removed only after the loop, so the list does not shift while
    	        // positions are still being mapped onto it.
    	        infoHolder.delete();
    	        infoDeleteList.add(infoHolder);
                GoToApp.markReloadAll();
    	        Toast.makeText(
    	            folderActivity,
    	            "The folder, " + infoHolder.folder.title + " is deleted.",
    	            Toast.LENGTH_SHORT).show();
    	      }
            }

    	      // removeAll matches by folder id under the list lock, and then one redraw covers
    	      // every deletion.
    	      synchronized (folderListAdapter.infoHolderList) {
    	        folderListAdapter.infoHolderList.removeAll(infoDeleteList);
    	      }
    	      folderListAdapter.notifyDataSetChanged();
    	    }
       });
      }
    }

	/**
	 * Binds one row view and listens to its own widgets' clicks and checkbox changes. Its position
	 * is set only while it is bound to a folder row.
	 */
	class FolderViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		public TextView label;
	  public TextView orderNumber;
		public TextView id;
		public CheckBox selectButton;
		public ImageView flagButton1;
		public ImageView folderIcon;
		public FolderInfoHolder folderInfo;
		public boolean opened = false;
		public int folderType = Folder.MAIN;
		/**
		 * Row position of the bound folder; it is -1 while binding or before the first bind, and
		 * onCheckedChanged ignores changes at -1.
		 */
		public int position = -1;
		public int visible = Folder.VISIBLE;
		
		/**
		 * Keeps the holder, the Folder flag and the show/hide image in step; nothing is saved
		 * here.
		 */
		public void setVisibility(int visible) {
			this.visible = visible;
			folderInfo.folder.setVisibleFlag(visible);
			if (visible == Folder.VISIBLE) {
				flagButton1.setImageResource(R.drawable.mnu_show);
				} 
			else {
				flagButton1.setImageResource(R.drawable.mnu_hide);
				}
		}
		
		  /**
		   * Loads the icon through FolderDBHelper only when the Folder has none yet. It then shows
		   * the bitmap, or the default app icon if the folder still has none.
		   */
		  public void setIcon() {
	            if (folderInfo.folder.hasIcon() == false) {
	                FolderDBHelper dbDatasource = new FolderDBHelper(folderActivity);
	                dbDatasource.loadIcon(folderInfo.folder);
	              }
	          if (folderInfo.folder.hasIcon() == true) {
				folderIcon.setImageBitmap(folderInfo.folder.icon);
				} else {
				folderIcon.setImageResource(R.drawable.icon);
			}
		  }
		
		/**
		 * Only for 'show' (1) and 'hide' (2).
		 */
		public void onToggleHide() {
			// HIDE becomes VISIBLE and any other value becomes HIDE; the new flag is then saved
			// and the list redrawn.
			int state = visible;
			state = state == Folder.HIDE ? Folder.VISIBLE : Folder.HIDE;
			setVisibility(state);
			folderInfo.folder.saveVisible(folderActivity);
			folderListAdapter.notifyDataSetChanged();
		}

	  /**
	   * Passes this holder to the activity's icon dialog; onChangeIcon refreshes a holder's image
	   * with setIcon.
	   */
	  public void onSelectIcon() {
	    folderActivity.showIconDialog(this);
	      }

		@Override
		public void onClick(View buttonView) {
			// An identity comparison picks the widget; the label's tag holds the row position set
			// in getItemView.
			if (buttonView == flagButton1) {
				onToggleHide();
				}
			else if (buttonView == folderIcon) {
        onSelectIcon();
			} 
			else if (buttonView == label) {
				folderActivity.onItemClick((Integer)buttonView.getTag());
				}
		}

		@Override
		public String toString() {
			return "id=" + id.getText() + ", label=" + label.getText() + ", flag=" + visible;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if (position != -1) {
		          // Looks up the folder by bound position; the list buttons then follow the state
		          // of the box just changed.
		          FolderInfoHolder folderInfo = (FolderInfoHolder) folderListAdapter.getItem(position);
                  folderInfo.selected = isChecked;
                  if (folderInfo.selected) {
                  folderActivity.showListButtons();                    
                  } else {
                    folderActivity.hideListButtons();                    
                  }
		      }
		}
		
	}
	
	/**
	 * Wraps one Folder with list-only state. Its equals and compareTo decide how remove,
	 * removeAll, contains and Collections.sort treat it.
	 */
	class FolderInfoHolder implements Comparable<FolderInfoHolder> {
	    /**
	     * Children added through addChild, at most once per folder id.
	     */
	    public List<FolderInfoHolder> childFolders = new ArrayList<FolderInfoHolder>();
	    public Folder folder;
	    public boolean flagged;
	    public boolean selected;
        public String compareLabel;

    public void addChild(FolderInfoHolder info) {
      if (childFolders.contains(info) == false) {
        childFolders.add(info);
      }
    }
    
	  public FolderInfoHolder() {
	      super();
	  }
	  
	  public FolderInfoHolder(Folder item) {
	    this();
	    this.folder = item;
	    populate(item);
	  }

	  /**
	   * Changes only the in-memory number; saveOrder persists it.
	   */
	  public void setOrderNumber(int n) {
	    this.folder.orderNumber = Integer.valueOf(n);
	  }

	  public int getOrderNumber() {
	    return this.folder.orderNumber.intValue();
	  }

	  public void save() {
	    this.folder.save(folderActivity);
	  }

	  public void delete() {
	    this.folder.delete(folderActivity);
	  }

	  public void saveOrder() {
	    this.folder.saveOrder(folderActivity);
	  }

	  public void populate(Folder item) {

	    try {
	      this.folder = item;

	    } catch (Exception me) {
	      Log.d(LOG_TAG, "Unable to load mainItem info", me);
	    }
	  }

	  @Override
	  public boolean equals(Object o) {
	    // Two holders are equal when their folders share an id, whatever their selection or order.
	    FolderInfoHolder folderInfoHolder = (FolderInfoHolder) o;
	    return folder.id.equals(folderInfoHolder.folder.id);
	  }

	  @Override
	  public int compareTo(FolderInfoHolder folderInfoHolder2) {
	    int compareResult = 0;

	    // The direction is read from the activity on each comparison, and the key from the
	    // adapter's sortType.
	    int dir = folderActivity.isSortAsc() ? 1 : -1;
	    if (sortType == SORT_LABEL) {
	      // Lowercased titles are cached on the first comparison so label sorting ignores case.
	      // For example, "Games" and "apps" compare as "games" and "apps", putting apps first when
	      // ascending.
	      if (compareLabel == null) {
	        compareLabel = folder.title.toLowerCase();
	      }
	      if (folderInfoHolder2.compareLabel == null) {
	        folderInfoHolder2.compareLabel = folderInfoHolder2.folder.title.toLowerCase();
	      }

	        compareResult = compareLabel.compareTo(folderInfoHolder2.compareLabel) * dir;
	    } else {
	        // Any other sort type compares order numbers. Ascending puts 1 before 2; descending
	        // multiplies the result by -1 and reverses that.
	        compareResult = folder.orderNumber.compareTo(folderInfoHolder2.folder.orderNumber)
	          * dir;
	    }
	    return compareResult;
	  }
	  
	  @Override
	  public String toString() {
	      return this.folder.title + " : " + this.folder.orderNumber + " : " + this.hashCode();
	  }

	  }

}
