/*
 * Shows a horizontal, paged row of folder tabs and opens the chosen folder's app list in a new
 * activity. Folders are loaded into the shared static VISIBLE_FOLDERS list, and setupTabs rebuilds
 * the row from it each time the page offset changes. Prev/Next move the offset by 10 while a page
 * shows up to 15 tabs, so pages overlap. Clicking a tab records its id in folderId and
 * lastFolderId and starts a child list activity chosen by the saved view mode. showNext steps from
 * lastFolderId to a neighbouring tab by scrolling to it and clicking it.
 */
package com.dalsanor.gotoapp.folder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TableRow;
import android.widget.Toast;

import com.dalsanor.gotoapp.child.ChildAppList3;
import com.dalsanor.gotoapp.child.ChildAppList4;
import com.dalsanor.gotoapp.child.ChildAppList5;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.TabButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderScroller extends Activity {
    public static int flag = -1;
    private static String TAG = "GoToApp";

    /**
     * Static, so it is shared by every instance; setupTabs and showNext reload it when they find
     * it empty.
     */
    public static List<Folder> VISIBLE_FOLDERS = new ArrayList<Folder>();
    /**
     * Static id of the last clicked tab; showNext uses it as the starting point for stepping.
     */
    private static int lastFolderId = 1;
    static ArrayList<String> mIdList;
    View lastTab;
    private HorizontalScrollView scrollView;
    /**
     * -1 means no folder chosen yet; otherwise the id whose tab is drawn as selected.
     */
    private int folderId = -1;
    Folder currentFolder = null;
    /**
     * Index in VISIBLE_FOLDERS of the first tab on the current page; the Prev handler keeps it
     * from going below 0.
     */
    int offset = 0;

    String mode = "";

    Button btnPrev = null;
    Button btnNext = null;
    int TAB_LENGTH = 15;
    /**
     * Folder id to tab button, filled by setupTabs so showNext can find a folder's button.
     */
    Map<Integer, TabButton> folderTabMap = new HashMap<Integer, TabButton>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mIdList == null) {
            mIdList = new ArrayList<String>();
        }
        setContentView(R.layout.folder_scroller);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView2);
        initializeTabs();
    }

    /**
     * Any failure here is caught, reported in a toast, and closes the activity, because setupTabs
     * cannot run without the buttons set up below.
     */
    private void initializeTabs() {
        try {
            VISIBLE_FOLDERS = Folder.getVisibleMainFolderList(this);
            // With no folders, a single folder with id 1 is added so the row always has at least
            // one tab.
            if (VISIBLE_FOLDERS.isEmpty()) {
                Folder folder = new Folder("Default", 1);
                VISIBLE_FOLDERS.add(folder);
            }
            // When folderId is still -1, the first pass takes the first folder and sets folderId
            // to its id, so later passes only break on a folder with that same id; the result is
            // the first folder unless folderId was already set.
            for (Folder folder : VISIBLE_FOLDERS) {
                if (currentFolder == null) currentFolder = folder;
                if (folderId == -1) {
                    folderId = folder.id;
                    currentFolder = folder;
                } else {
                    if (folder.id == folderId) {
                        currentFolder = folder;
                        break;
                    }
                }
            }

            folderId = currentFolder.id;


            btnNext = (Button) findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offset = offset + 10;
                    setupTabs();
                }
            });

            btnNext.setMinWidth(80);
            // Prev is created in code rather than found in the layout, and setupTabs adds it to
            // the row only when there are more than 15 folders.
            btnPrev = new Button(this);
            btnPrev.setText("Prev");
            btnPrev.setMinWidth(80);
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offset = offset - 10;
                    if (offset < 0) offset = 0;
                    setupTabs();
                }
            });

            setupTabs();

        } catch (Throwable tw) {
            Log.e(TAG, "Intialize tab failed.", tw);
            Toast.makeText(getApplicationContext(), "Could not initialize. Please restart GoToApp.", Toast
                    .LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * A mode matching none of the three names, such as the default "select_and_sort", opens
     * ChildAppList4. The id is passed as a String extra.
     */
    private Intent createIntent(Folder folder) {
        Intent intent = null;
        if ("three_in_one".equals(mode)) {
            intent = new Intent(this, ChildAppList3.class);
        } else if ("four_in_one".equals(mode)) {
            intent = new Intent(this, ChildAppList4.class);
        } else if ("five_in_one".equals(mode)) {
            intent = new Intent(this, ChildAppList5.class);
        }

        if (intent == null) {
            intent = new Intent(this, ChildAppList4.class);
        }

        intent.putExtra("tabTitle", folder.title);
        intent.putExtra("tabId", String.valueOf(folder.id));
        return intent;
    }

    /**
     * Wraps in both directions to index 0: past the last tab, before the first, or when
     * lastFolderId is not in the list (the loop then ends at size). Example: the match at index 2
     * going forward gives idx 3, and with 100 px tabs it scrolls to 200, which keeps the previous
     * tab in view. A folder with no entry in folderTabMap causes no scroll and no click.
     */
    public void showNext(boolean forward) {
        if (!VISIBLE_FOLDERS.isEmpty()) {
            int idx = 0;
            for (idx = 0; idx < VISIBLE_FOLDERS.size(); idx++) {
                if (VISIBLE_FOLDERS.get(idx).id == lastFolderId) {
                    if (forward) {
                        idx = idx + 1;
                    } else idx = idx - 1;
                    break;
                }
            }
            if (idx < 0) {
                idx = 0;
            } else if (idx >= VISIBLE_FOLDERS.size()) {
                idx = 0;
            }

            Folder next = VISIBLE_FOLDERS.get(idx);
            TabButton tabButton = folderTabMap.get(next.id);
            if (tabButton != null) {
                int tabWidth = 0;
                if (idx > 0) {
                    tabWidth = (idx - 1) * tabButton.getWidth();
                }
                scrollView.scrollTo(tabWidth, 0);
                tabButton.performClick();
            }

        } else {
            // An empty list asks for a full reload; setupTabs then refills VISIBLE_FOLDERS.
            GoToApp.markReloadAll();
            setupTabs();
        }
    }

    public void setupTabs() {

        // btnNext's parent row holds every tab; clearing it also removes btnNext, which is added
        // back at the end so it stays last.
        final TableRow tRow = (TableRow) btnNext.getParent();
        tRow.removeAllViews();
        Folder.getAllFolderList(this);

        SharedPreferences prefs = this.getSharedPreferences(AppUtil.AUTHORITY, Context.MODE_PRIVATE);
        mode = prefs.getString("VIEW_MODE", "select_and_sort");

        if (VISIBLE_FOLDERS.isEmpty()) {
            VISIBLE_FOLDERS.addAll(Folder.getVisibleMainFolderList(this));
            offset = 0;
        }
        int listLen = VISIBLE_FOLDERS.size();
        // Example: with 30 folders and offset 10, shownCount is 25 and tabs 10 to 24 are shown;
        // with 20 folders it is capped at 20.
        int shownCount = offset > 0 ? offset + TAB_LENGTH : TAB_LENGTH;
        if (shownCount > listLen) shownCount = listLen;

        if (listLen > TAB_LENGTH) {
            tRow.addView(btnPrev, TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        }

        if (offset == 0) {
            btnPrev.setEnabled(false);
        } else {
            btnPrev.setEnabled(true);
        }

        TabClickListener clickListener = new TabClickListener();
        final int firstItem = offset > 0 ? offset : 0;

        for (int ii = firstItem; ii < shownCount; ii++) {
            Folder folder = VISIBLE_FOLDERS.get(ii);
            folder.loadIcon(this);
            TabButton button = new TabButton(this);
            button.setText(folder.title);
            button.setTag(folder.id);
            button.setOnClickListener(clickListener);
            button.setImageBitmap(folder.icon);
            if (folderId == folder.id) {
                // set on focused tab bmp.
                button.setBackgroundResource(R.drawable.tab_on);
                lastTab = button;
            } else {
                // set on un-focused tab bmp.
                button.setBackgroundResource(R.drawable.tab_off);
            }


            tRow.addView(button, TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            folderTabMap.put(folder.id, button);

        }

        tRow.addView(btnNext, TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        // Next is disabled once the page ends early. Example: 25 folders at offset 10 gives
        // shownCount 25, not less than 25, so it stays enabled; at offset 20 shownCount 25 is less
        // than 35, so it is disabled.
        if (shownCount < offset + TAB_LENGTH) {
            btnNext.setEnabled(false);
        } else btnNext.setEnabled(true);

        if (listLen > TAB_LENGTH) {
            btnNext.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the button still takes up its place in the row.
            btnNext.setVisibility(View.INVISIBLE);
        }
    }

    private class TabClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            if (lastTab != null) {
                lastTab.setBackgroundResource(R.drawable.tab_off);
            }

            v.setBackgroundResource(R.drawable.tab_on);
            lastTab = v;
            // The tag is the Integer folder id set in setupTabs.
            folderId = (Integer) v.getTag();
            lastFolderId = folderId;

            Folder selected = null;
            // Falls back to the first folder when no id matches, so selected is null only when the
            // list is empty; in that case the list is reloaded and nothing is launched.
            for (Folder folder : VISIBLE_FOLDERS) {
                if (selected == null) selected = folder;
                if (folder.id == folderId) {
                    selected = folder;
                    break;
                }
            }

            if (selected == null) {
                Toast.makeText(FolderScroller.this, "Folders are not loaded yet.", Toast.LENGTH_SHORT).show();
                if (VISIBLE_FOLDERS == null || VISIBLE_FOLDERS.isEmpty()) {
                    VISIBLE_FOLDERS = Folder.getVisibleMainFolderList(FolderScroller.this);
                }
                return;
            }

            Intent intent = createIntent(selected);
            startActivity(intent);
        }
    }
}
