package com.dalsanor.gotoapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.GeneralException;
import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Import the folder-app association information from an XML file and enter into
 * the table. Also import user settings for view mode and sort mode and apply
 * them.
 * 
 * @see ExportUtil
 * 
 */
public class ImportUtil {

	private static String TAG = "GoToApp.ImportUtil";

	// resolves every external entity to empty content
	private static final EntityResolver NO_ENTITY_RESOLVER = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	public List<Folder> folderList = new ArrayList<Folder>();
	public Map<String, List<AppItem>> folderItemMap = new HashMap<String, List<AppItem>>();
	private int importTotal = 0;

	/**
	 * Import folder and association information into folders and db tables. To
	 * do so, delete all existing folders and apps. Then add the
	 * folders from the input XML and then associate the apps with the folders.
	 * 
	 * @param context
	 */
	public void importFolderAndAppAssoc(Context context) {

		// delete all folders
		int importCount = 0;
		// parseFolderXml must run first. Everything is deleted before any insert, so an empty
		// folderList leaves no folders and no apps.
		FolderDBHelper folderHelper = new FolderDBHelper(context);
		folderHelper.deleteAll();
		SharedPreferences pref = context.getSharedPreferences(AppUtil.AUTHORITY,
				0);
		pref.edit().putInt(ExportUtil.IMPORT_ADDED, importCount).commit();

		// delete all stored apps
		AppDBHelper dbHelper = new AppDBHelper(context);
		dbHelper.deleteAll();
		// clear the cached app list
		AppUtil.clearAppListCache();
		// importTotal counts items parsed, so IMPORT_ADDED over IMPORT_TOTAL gives progress.
		pref.edit().putInt(ExportUtil.IMPORT_TOTAL, importTotal).commit();

		boolean allAppsAdded = false;

		// save the folders first with the orderNumbers as exported
		for (Folder folder : folderList) {
			folder.save(context);
			// Exported order numbers are kept here; reorderFolders below renumbers afterwards.
			folder.saveOrder(context);
			// Detection relies on the exact title "All Apps".
			if ("All Apps".equals(folder.title)) {
				allAppsAdded = true;
			}
			if (folder.folderType == Folder.CHILD) {
				AppUtil.insertOrUpdateChildFolderAppItem(context, folder);
			}
		}
		if (!allAppsAdded) {
			// if the app_assoc file doesn't have an all apps entry then add one
			// ourselves
			Folder allApps = new Folder("All Apps", 4);
			allApps.save(context);
		}

		// reorder all the folders
		FolderDBHelper folderDBHelper = new FolderDBHelper(context);
		folderDBHelper.reorderFolders();

		// get all installed apps and their icons
		List<AppItem> installedAppList = AppUtil.getInstalledApps(context, true);
		// Map of packageName + app name -> AppItem
		Map<String, AppItem> appMap = new HashMap<String, AppItem>();
		// Key is package name, a dot, then the trimmed lower-case label. For example,
		// com.example.mail with "Mail " gives com.example.mail.mail. The same key is built for
		// imported items, so label case does not matter. A duplicate key keeps the later app.
		for (AppItem item : installedAppList) {
			appMap.put(item.getPackageName() + "."
					+ item.title.toLowerCase().trim(), item);
		}

		// get all folders inclusive of main and sub folders
		List<Folder> latestFolders = Folder.getAllMainFolderList(context);
		Map<String, AppItem> childApps = new HashMap<String, AppItem>();

		for (Folder folder : Folder.getAllChildFolderList(context)) {
			latestFolders.add(folder);
			AppItem appItem = AppUtil.fetchChidFolderAppItem(context, folder.id);
			// Child folder items are keyed by lower-case title only, untrimmed. A duplicate title
			// keeps the later one.
			childApps.put(appItem.title.toLowerCase(), appItem);
		}

		for (Folder folder : latestFolders) {
			// Lists are keyed by folder title, so folders sharing a title share the last parsed
			// list.
			List<AppItem> itemList = folderItemMap.get(folder.title);
			if (itemList != null) {
				for (AppItem item : itemList) {
					AppItem foundItem = appMap.get(item.getPackageName() + "."
							+ item.title.toLowerCase().trim());

					// for child folders.
					if (foundItem == null) {
						// An entry with no installed app may be a child folder's item, matched by
						// label alone.
						foundItem = childApps.get(item.title.toLowerCase());
					}
					Log.d(TAG, "imported app found: " + foundItem);
					if (foundItem == null) {
						Log.d(TAG, "imported app not found: "
								+ item.getPackageName() + "." + item.title);
					} else {
						item.setFolderId(folder.id);
						try {
							ContentValues values = new ContentValues();
							values.put("appid", foundItem.getAppId());
							values.put("label", "" + foundItem.title);
							values.put("packagename", foundItem.getPackageName());
							values.put("intent", foundItem.getIntentUri());

							// A folder id of zero or less stores no folders column and no
							// association.
							if (item.getFolderId() > 0) {
								values.put("folders", item.getFolderId() + "");
							}

							values.put("installed", foundItem.getInstalledDate());
							if (foundItem.hasIcon()) {
								values.put("icon", foundItem.getIconBytes());
							}
							values.put("drawable", item.drawable);

							long id = foundItem.getId();

							// id below 1 means the app has no stored row yet. setId below marks
							// the shared AppItem, so an app in several folders gets one info row
							// and one assoc row per folder.
							if (id < 1) {
								id = dbHelper.insert(values);
								System.out.println("inserted appinfo id = " + id);
							} else {
								System.out.println("foundItem = " + foundItem);
							}
							// A failed insert neither counts nor gets an association.
							if (id > 0) {
								foundItem.setId((int) id);
								if (item.getFolderId() > 0) {
									// insert assoc
									values = new ContentValues();
									values.put("appid", foundItem.getAppId());
									values.put("infoid", id);
									values.put("folderid", item.getFolderId());
									long assocId = dbHelper.insertAssoc(values);
									System.out.println("inserted assocId = " + assocId);
								}
								importCount++;
								// The count is committed after each item so progress can be read
								// while the import runs.
								pref.edit().putInt(ExportUtil.IMPORT_ADDED, importCount).commit();

							}

						} catch (Exception e) {
							// A failing item is logged and skipped; the rest of the import
							// continues.
							Log.e(TAG, "Could not associate item " + item, e);
						}
					}
				}
			}

		}
	}

	/**
	 * Read the XML string and create a list of folders and corresponding apps
	 * (items) for the folders. The folders are saved in the folderList and the
	 * folder vs items map is saved in the folderItemMap. The XML data is
	 * assumed to be correct.
	 * 
	 * @param xml
	 */
	public void parseFolderXml(String xml) throws GeneralException {
		try {
			// Only importTotal is reset; folderList and folderItemMap keep entries from earlier
			// calls.
			importTotal = 0;
			InputSource src = new InputSource(new StringReader(xml));
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			builder.setEntityResolver(NO_ENTITY_RESOLVER);
			System.out.println("****************\n\n" + xml);
			System.out.println("\n\n****************\n\n");

			Document doc = builder.parse(src);
			NodeList nodes = doc.getChildNodes();
			Node rootNode = nodes.item(0);

			NodeList list = rootNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				try {
					Node node = list.item(i);
					if (node == null) {
						continue;
					}
					NamedNodeMap attrList = node.getAttributes();
					String title = readAttrValue(attrList, "name");

					NodeList nodeList = list.item(i).getChildNodes();
					List<AppItem> appItemList = new ArrayList<AppItem>();
					// A missing position reads as "-none-", parseInt throws, and the whole folder
					// is dropped by the catch below.
					Folder folder = new Folder(title, Integer.parseInt(readAttrValue(
							attrList, "position")));
					// Any folderType other than "2" keeps the type set by the Folder constructor.
					if ("2".equals(readAttrValue(attrList, "folderType"))) {
						folder.folderType = Folder.CHILD;
					}
					findItems(appItemList, nodeList);
					importTotal += appItemList.size();
					folderList.add(folder);
					folderItemMap.put(title, appItemList);
				} catch (Exception e) {
					// skips text nodes such as newlines between elements
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error in parsing import XML", ex);
			throw new GeneralException("Error in parsing import XML", ex);
		}
	}

	/**
	 * Get all the child nodes as the item elements for the folder and add
	 * them to the list as app items.
	 * 
	 * @param list
	 * @param nodeList
	 */
	private void findItems(List<AppItem> list, NodeList nodeList) {
		if (nodeList == null) {
			return;
		}

		for (int i = 0; i < nodeList.getLength(); i++) {
			try {
				Node node1 = nodeList.item(i);
				if (node1 == null) {
					continue;
				}

				String tagName = toLowerCase(node1.getNodeName());

				// Whitespace text nodes are skipped by name. An app without a numeric position
				// throws and is dropped.
				if (!"#text".equals(tagName)) {
					NamedNodeMap attrList = node1.getAttributes();
					String label = readAttrValue(attrList, "label");

					AppItem item = new AppItem(label, readAttrValue(attrList,
							"packageName"), -1);
					item.setIntentUrl(readAttrValue(attrList, "intentUrl"));
					item.setOrderNumber(Integer.parseInt(readAttrValue(attrList,
							"position")));
					list.add(item);
				}
			} catch (Exception e) {
				// skips elements that cannot be read
			}
		}
	}

	/**
	 * Read the attribute from the attrList at the given key. Return -none- if
	 * the attribute is not found.
	 * 
	 * @param attrList
	 * @param attrName
	 * @return the attribute value
	 */
	private String readAttrValue(NamedNodeMap attrList, String attrName) {
		// A missing attribute yields the literal "-none-", which then becomes a folder or app
		// title.
		String value = "-none-";
		Node node = attrList.getNamedItem(attrName);
		if (node != null) {
			value = node.getNodeValue();
		}
		return value;
	}

	private String toLowerCase(String text) {
		return text != null ? text.toLowerCase() : null;
	}

	/**
	 * Read the XML string and create a map of settings with keys and values.
	 * 
	 * @param xml
	 */
	public Map<String, String> parseSettingsXml(String xml) throws GeneralException {
		Map<String, String> settingsMap = new HashMap<String, String>();
		try {
			InputSource src = new InputSource(new StringReader(xml));
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			builder.setEntityResolver(NO_ENTITY_RESOLVER);

			Document doc = builder.parse(src);
			Node rootNode = doc.getChildNodes().item(0);

			NodeList list = rootNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				try {
					Node node = list.item(i);
					if (node != null) {
						// An empty element has no first child, throws, and is skipped.
						settingsMap.put(node.getNodeName(), node
								.getFirstChild().getNodeValue());
					}

				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {
			// Parse failures are only logged and not thrown; the map returned holds whatever was
			// read, empty if parsing failed.
			Log.e(TAG, "Error in parsing settings XML", ex);

		}
		return settingsMap;
	}
}
