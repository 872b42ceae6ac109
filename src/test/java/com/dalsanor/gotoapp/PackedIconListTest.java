/*
 * Tests PackedIconList, whose list shows the app's own icons under an "Internal" caption and then
 * a section for each icon pack named in the folderIconPack preferences, captioned with the pack's
 * label. Each test boots the host with packages whose resources come from pack, which serves the
 * app's own drawables under another package name, sets the preferences, starts the list and polls
 * rows until the expected captions and rows appear. rows flattens the adapter into captions and
 * bracketed lists of the packages of the visible icons in each row.
 */
package com.dalsanor.gotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.dalsanor.gotoapp.folder.PackedIconList;
import com.dalsanor.gotoapp.folder.PackedIconListAdapter;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.widget.PackedIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** PackedIconList with its sections (SectionListAdapter). */
@RunWith(RobolectricTestRunner.class)
public class PackedIconListTest {

    /** Captions, and for each row the package of each icon shown. */
    static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<String>();
        Adapter adapter = listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // String items are section captions; any other non-null item is an icon row, built
            // afresh with getView and read through its four icon slots, keeping only visible
            // icons. Example: a row with two visible icons of com.example.pack gives
            // "[com.example.pack, com.example.pack]".
            Object item = adapter.getItem(i);
            if (item instanceof String) {
                rows.add((String) item);
            } else if (item != null) {
                List<String> icons = new ArrayList<String>();
                ViewGroup row = (ViewGroup) adapter.getView(i, null, listView);
                for (int id : new int[]{R.id.appicon, R.id.appicon2, R.id.appicon3, R.id.appicon4}) {
                    PackedIcon icon = (PackedIcon) row.findViewById(id);
                    if (icon.getVisibility() == View.VISIBLE) {
                        icons.add(icon.getPackageName());
                    }
                }
                rows.add(icons.toString());
            }
        }
        return rows;
    }

    /** A package's resources: the app's drawables, under the package's own name (none for null), at ids moved by shift. */
    static Resources pack(String pkg, int shift) {
        Resources app = Host.app().getResources();
        return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String defPackage) {
                // Only lookups under pkg succeed: the name is found among the app's own resources
                // and shift is added; other packages, and all of them when pkg is null, get 0,
                // which Resources uses for not found. Example with shift 0x60000: app id X comes
                // back as X + 0x60000, and the two methods below subtract shift to reach X again.
                return defPackage.equals(pkg) ? app.getIdentifier(name, type, Host.app().getPackageName()) + shift : 0;
            }

            @Override
            public Drawable getDrawable(int id) {
                return app.getDrawable(id - shift);
            }

            @Override
            public String getResourceName(int id) {
                return app.getResourceName(id - shift);
            }
        };
    }

    @Test
    public void listShowsDemoIconsAndEachInstalledPack() throws Exception {
        Host.boot(Arrays.asList(new String[]{"com.dalsanor.gotoapp.demo", "com.dalsanor.gotoapp.demo.Demo", "Demo"},
                new String[]{"com.example.pack", "com.example.pack.Icons", "Icon Pack"}));
        // the stand-in packages carry the app's own drawables: folder_closed, icon and app_launcher are icon-sized
        ShadowPackageManager.resources.put("com.dalsanor.gotoapp.demo", pack("com.dalsanor.gotoapp.demo", 0));
        ShadowPackageManager.resources.put("com.example.pack", pack("com.example.pack", 0x60000));
        // Pack 1 names a package that is not installed and pack 2 the installed one; the expected
        // rows hold no section for the missing package.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("folderIconPack1", "com.example.missing")
                .putString("folderIconPack2", "com.example.pack").commit();

        PackedIconList list = Host.start(PackedIconList.class, new Intent(Host.app(), PackedIconList.class));
        ListView listView = (ListView) list.findViewById(R.id.app_list);
        List<String> expected = Arrays.asList("Internal", "[com.dalsanor.gotoapp.demo]",
                "Icon Pack", "[com.example.pack, com.example.pack, com.example.pack]");
        // The icons load over time, so the rows are polled for up to 20 s before the assertion
        // reports any difference.
        Host.runUntil(() -> expected.equals(rows(listView)), 20000);
        assertEquals(expected, rows(listView));
        // Besides the rows, the internal adapter, read from the activity's private field, must
        // report every icon loaded.
        assertTrue(((PackedIconListAdapter) ReflectionHelpers.getField(list, "internalIconAdapter")).allIconsLoaded());
    }

    @Test
    public void aPackWithoutTheStartDrawableShowsItsIconsFromItsFirstDrawable() throws Exception {
        Host.boot(Arrays.asList(new String[][]{{"com.example.plain", "com.example.plain.Icons", "Plain Icons"}}));
        // built without the support library: no drawable has the start name, and its drawables begin at aapt's first id
        ShadowPackageManager.resources.put("com.example.plain", pack(null, 0));
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("folderIconPack1", "com.example.plain").commit();

        PackedIconList list = Host.start(PackedIconList.class, new Intent(Host.app(), PackedIconList.class));
        ListView listView = (ListView) list.findViewById(R.id.app_list);
        // With pack(null, 0) every getIdentifier returns 0, yet the plain pack's section is still
        // expected to show three of its icons.
        List<String> expected = Arrays.asList("Internal", "Plain Icons", "[com.example.plain, com.example.plain, com.example.plain]");
        Host.runUntil(() -> expected.equals(rows(listView)), 20000);
        assertEquals(expected, rows(listView));
    }
}
