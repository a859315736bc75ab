/*
 * Keeps the app's bookmark list, a tag index over it, and the list view that shows and filters
 * them. Construction loads bookmarks.txt, after first converting a line-based older file if one
 * exists. It then builds the tag index, inflates the layout and wires a tag adapter and a filtered
 * bookmark adapter into an index list view. Each change made through addBookmark, removeBookmark
 * or a move updates _bookmarks and rewrites the whole file. It then tells the list to redraw, and
 * adding or removing also refreshes the index through updateTagsFromBookmark. Context-menu actions
 * act on the filtered position saved by the last long click.
 */
package com.wellato.steel;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellato.widget.Checkbox;
import com.wellato.widget.IndexListFilter;
import com.wellato.widget.IndexListView;
import com.wellato.widget.SelectionListAdapter;
import com.wellato.widget.TouchButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages a list of tags and the bookmarks associated with each tag.
 * 
 * The tag/bookmark system is optimized for quick retrieval and display.
 * Bookmarks exist in a master list which may also be filtered.
 * 
 */
public class Bookmarks implements View.OnCreateContextMenuListener,
    MenuItem.OnMenuItemClickListener {

  static final String TAG = "bookmarks";

  /**
   * Older line-based file with three lines per bookmark: home flag, title and URL.
   * oldLoadBookmarks reads it once, and then it is deleted.
   */
  static final String BMFILE = "bookmarks006.txt";

  static final String OLDBMFILE = "bookmarks003.dat";

  static final String NBMFILE = "bookmarks.txt";

  static final int BUF_SIZE = 1024;

  /**
   * Message codes for msgHandler; MSG_LOAD runs loadBookmarks and MSG_SAVE runs save, on the
   * looper of the thread that created this object.
   */
  static final int MSG_LOAD = 101;

  static final int MSG_SAVE = 102;

  Handler msgHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_LOAD:
          loadBookmarks();
          break;
        case MSG_SAVE:
          save();
          break;
      }
    }
  };

  // Add bookmark handler.
  private View.OnClickListener mAddBMHandler = new View.OnClickListener() {
    // Builds a new bookmark from the current page's title and URL and opens the edit dialog with
    // show(false); the edit menu item opens an existing one with show(true).
    public void onClick(View view) {
      _main.hideBookmarks();
      Bookmark bm = new Bookmark(_main.getPageTitle(), _main.getPageURL());
      EditBookmark ebm = new EditBookmark(_main, bm);
      ebm.show(false);
    }
  };

  private AdapterView.OnItemLongClickListener mItemLongClickHandler = new AdapterView.OnItemLongClickListener() {
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
        long id) {
      // Saves the long-pressed row for the context-menu actions; it is a position in _adapter's
      // filtered list, not in _bookmarks. Returning false leaves the long click unconsumed, so the
      // list goes on to show the context menu.
      bmIndex = position;
      return false;
    }
  };

  // List of all bookmarks.

  ArrayList<Bookmark> _bookmarks;

  // List of all tags.

  ArrayList<String> _tags;

  // Reference to the view.

  View _view;

  // Reference to the master app.

  Steel _main;

  // The current singleton reference of this class.

  static Bookmarks _instance;

  // The list display of the bookmarks.

  IndexListView _list;

  BMListAdapter _adapter;

  TagAdapter _tagAdapter;

  TouchButton _addBM;

  TouchButton _closeBM;

  /**
   * Tag index that maps each tag to the bookmarks carrying it. updateTagsFromBookmark keeps its
   * key set equal to _tags, and _tags holds the tags in first-seen order for TagAdapter.
   */
  HashMap<String, ArrayList<Bookmark>> _bmMap;

  public Bookmarks(Steel ctx) {
    _main = ctx;
    // Set before loading, so getInstance returns this object from here on; a later construction
    // replaces it.
    _instance = this;

    // Must come before the adapters are built, since TagAdapter reads _tags and filter reads
    // _bookmarks.
    loadBookmarks();

    _view = _main.getLayoutInflater().inflate(R.layout.bookmarks, null);

    _list = (IndexListView) _view.findViewById(R.id.bm_list);
    _adapter = new BMListAdapter();
    _tagAdapter = new TagAdapter();
    _list.setAdapters(_tagAdapter, _adapter);
    _list.setFilter(_adapter);
    // An empty constraint array puts every bookmark into the filtered list.
    _adapter.filter(new String[0]);
    _list.getDataListView().setOnItemClickListener(_adapter._bmClickListener);
    _list.getDataListView().setOnItemLongClickListener(mItemLongClickHandler);
    _list.getDataListView().setCacheColorHint(0xffc0c0c0);
    _list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE, AbsListView.CHOICE_MODE_SINGLE);
    _list.setOnCreateContextMenuListener(this);
    _tagAdapter.notifyDataSetChanged();
  }

  public void addBookmark() {
    // Passes null as the view, which the handler never reads.
    mAddBMHandler.onClick(null);
  }

  public static Bookmarks getInstance() {
    return _instance;
  }

  /**
   * Returns the first bookmark in list order that carries the home tag, or null when none does.
   */
  public Bookmark getHomepage() {
    for (Bookmark bm : _bookmarks) {
      if (bm.isHome()) {
        return bm;
      }
    }
    return null;
  }

  int bmIndex;

  MenuItem edit;

  MenuItem openWindow;

  MenuItem moveUp;

  MenuItem moveDown;

  MenuItem deleteBookmark;

  /**
   * Finds the action by comparing item identity with the fields that populateMenu set for the
   * current menu. Every action reads bmIndex, and returning false leaves the click unconsumed.
   */
  public boolean onMenuItemClick(MenuItem item) {
    if (item == edit) {
      Bookmark bm = (Bookmark) _adapter.getItem(bmIndex);
      _main.hideBookmarks();
      new EditBookmark(_main, bm).show(true);
    } else if (item == deleteBookmark) {
      Bookmark bm = (Bookmark) _adapter.getItem(bmIndex);
      removeBookmark(bm);
    } else if (item == moveUp) {
      moveUp();
    } else if (item == moveDown) {
      moveDown();
    } else if (item == openWindow) {
      openWindow((Bookmark) _adapter.getItem(bmIndex));
    }
    return false;
  }

  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    populateMenu(menu);
  }

  /**
   * Keeps references to the five new items so onMenuItemClick can tell which one was chosen; each
   * new menu replaces the stored items.
   */
  public void populateMenu(android.view.Menu menu) {
    menu.setQwertyMode(true);
    edit = menu.add(R.string.bm_edit);
    openWindow = menu.add(R.string.bm_openwindow);
    moveUp = menu.add(R.string.bm_moveup);
    moveDown = menu.add(R.string.bm_movedown);
    deleteBookmark = menu.add(R.string.bm_delete);

    edit.setOnMenuItemClickListener(this);
    openWindow.setOnMenuItemClickListener(this);
    moveUp.setOnMenuItemClickListener(this);
    moveDown.setOnMenuItemClickListener(this);
    deleteBookmark.setOnMenuItemClickListener(this);
  }

  private void moveUp() {
    // bmIndex is a position in the filtered list: find the bookmark in the full one
    int ix = _bookmarks.indexOf(_adapter.getItem(bmIndex));
    // No move happens for the first bookmark (ix 0), or when indexOf returns -1 because the item
    // is not in the list.
    if (ix > 0) {
      // adjust the array
      Bookmark bm = _bookmarks.remove(ix);
      // Example: with [A, B, C] and B selected, ix is 1, so B is removed and inserted at 0, giving
      // [B, A, C].
      _bookmarks.add(ix - 1, bm);
      save();
      _list.notifyDataSetChanged();
    }
  }

  private void openWindow(Bookmark bm) {
    _main.openWindowFromIntent(bm.getURL());
    _main.hideBookmarks();
  }
  
  private void moveDown() {
    // bmIndex is a position in the filtered list: find the bookmark in the full one
    int ix = _bookmarks.indexOf(_adapter.getItem(bmIndex));
    // The last bookmark, at size - 1, stays where it is.
    if (ix < _bookmarks.size() - 1) {
      // adjust the array
      Bookmark bm = _bookmarks.remove(ix);
      _bookmarks.add(ix + 1, bm);
      save();
      _list.notifyDataSetChanged();
    }
  }

  public void addBookmark(Bookmark bm) {
    if (bm.isHome()) {
      // Only one bookmark may be the home page.
      clearHome();
      // clearHome also strips the tag from bm itself when bm is already in the list, as on an
      // edit, so the tag is set again here.
      bm.setHome(true);
      Settings.getInstance().setHomePage(bm.getURL());
    }

    // Bookmark does not override equals, so indexOf finds the same object, as when an edited
    // bookmark comes back. Only a bookmark not yet in the list gets fresh timestamps.
    int ix = _bookmarks.indexOf(bm);
    if (ix != -1) {
      _bookmarks.set(ix, bm);
    } else {
      _bookmarks.add(bm);
      bm._created = System.currentTimeMillis();
      bm._visited = System.currentTimeMillis();
    }

    updateTagsFromBookmark(bm);

    save();

    _list.notifyDataSetChanged();
  }

  public void removeBookmark(Bookmark bm) {
    // Use the tags to remove it from the index.
    bm.setTags(null);
    updateTagsFromBookmark(bm);
    _bookmarks.remove(bm);
    save();
    _list.notifyDataSetChanged();
  }

  /**
   * Removes the home tag from each bookmark that has it and reindexes that bookmark, so home
   * leaves _tags once no bookmark keeps it.
   */
  private void clearHome() {
    for (Bookmark bm : _bookmarks) {
      if (bm.isHome()) {
        bm.setHome(false);
        updateTagsFromBookmark(bm);
      }
    }
  }

  public View getView() {
    return _view;
  }

  public ArrayList<String> getTags() {
    return _tags;
  }

  /**
   * Rebuilds the index from scratch, so it must run after _bookmarks has been loaded.
   */
  private void buildTags() {
    _tags = new ArrayList<String>();
    _bmMap = new HashMap<String, ArrayList<Bookmark>>();
    for (Bookmark bm : _bookmarks) {
      updateTagsFromBookmark(bm);
    }
  }

  /**
   * Works in two passes. The first files bm under each of its tags and creates a tag the first
   * time it appears. The second walks every tag in _bmMap and removes bm from the lists of tags it
   * no longer carries. Example: bm goes from {a, b} to {b}; the first pass finds b already listed,
   * and the second removes bm from a's list and drops a if that list is now empty.
   */
  private void updateTagsFromBookmark(Bookmark bm) {
    ArrayList<String> tags = bm.getTags();
    if (tags != null) {
      for (String tag : tags) {
        // Get the list of bookmarks for this tag if there is one.
        // Create a list if not.
        if (!_tags.contains(tag)) {
          _tags.add(tag);
          ArrayList<Bookmark> bml = new ArrayList<Bookmark>();
          bml.add(bm);
          _bmMap.put(tag, bml);
        } else {
          ArrayList<Bookmark> bml = _bmMap.get(tag);
          if (bml != null) {
            if (!bml.contains(bm)) {
              bml.add(bm);
            }
          } else {
            Log.e(TAG, "bml for tag should not be empty, for known tag: " + tag);
          }
        }
      }
    }
    // Collect tags that are no longer on bookmark, remove them.
    ArrayList<String> rlist = new ArrayList<String>();
    // Empty tags are collected in rlist and removed after the loop, because removing from _bmMap
    // while iterating its key set would throw ConcurrentModificationException.
    for (String tltag : _bmMap.keySet()) {
      ArrayList<Bookmark> bml = _bmMap.get(tltag);
      if ((tags != null && tags.contains(tltag)) || bml == null
          || !bml.contains(bm)) {
        continue;
      }
      bml.remove(bm);
      if (bml.size() == 0) {
        _tags.remove(tltag);
        rlist.add(tltag);
      }
    }
    // Remove tags collected above.
    for (String t : rlist) {
      _bmMap.remove(t);
    }
  }

  /**
   * Returns true only when the older file existed; its contents go into _bookmarks and it is
   * deleted, so the conversion runs once.
   */
  private boolean checkBookmarksVersion() {
    File oldFile = _main.getFileManager().getFile(BMFILE);
    if (oldFile.exists()) {
      oldLoadBookmarks();
      oldFile.delete();
      return true;
    }
    return false;

  }

  private void oldLoadBookmarks() {
    _bookmarks = new ArrayList<Bookmark>();
    try {
      FileInputStream in = _main.getFileManager().getFileInputStream(BMFILE);
      if (in != null) {
        BufferedReader bmfile = new BufferedReader(new InputStreamReader(in),
            BUF_SIZE);
        // Each record is three lines, and a null home line ends the loop. A record cut short
        // leaves title or url null.
        while (true) {
          String homes = bmfile.readLine();
          if (homes == null) {
            break;
          }
          // Only the exact text true marks the home page.
          boolean home = homes.equals("true");
          String title = bmfile.readLine();
          String url = bmfile.readLine();
          Bookmark bm = new Bookmark(title, url);
          bm.setHome(home);
          _bookmarks.add(bm);
        }
        in.close();
      }
    } catch (FileNotFoundException fnfx) {
      Log.e(TAG, "error loading bookmarks " + fnfx);
    } catch (IOException iox) {
      Log.e(TAG, "error loading bookmarks " + iox);
    }
  }

  public void loadBookmarks() {
    // After a conversion, save writes the converted list to bookmarks.txt so that the load below
    // reads it back.
    if (checkBookmarksVersion()) {
      save();
    }
    _bookmarks = new ArrayList<Bookmark>();
    try {
      // If opening the file throws IOException, _bookmarks stays empty and buildTags is skipped,
      // so _tags keeps its earlier value.
      Bookmark.loadFile(_main.getFileManager().getFileInputStream(NBMFILE),
          _bookmarks);
      buildTags();
    } catch (IOException e) {
      Log.e(TAG, "load bookmarks error: " + e);
    }
  }

  /**
   * Rewrites the whole file from _bookmarks in list order; an error opening the stream is only
   * logged.
   */
  public void save() {
    try {
      Bookmark.saveFile(_main.getFileManager().getFileOutputStream(NBMFILE),
          _bookmarks);
    } catch (IOException iox) {
      Log.e(TAG, "save bookmarks error: " + iox);
    }
  }

  /**
   * Title, URL and home flag of a bookmark. equals is true only for a Bookmark with the same URL,
   * never for another OldBookmark.
   */
  static class OldBookmark implements Serializable {

    private String _title;

    String _url;

    private boolean _home;

    public OldBookmark() {

    }

    public OldBookmark(String title, String url, boolean h) {
      _title = title;
      _url = url;
      _home = h;
    }

    public boolean isHome() {
      return _home;
    }

    public void setHome(boolean home) {
      _home = home;
    }

    public String getTitle() {
      return _title;
    }

    public String getURL() {
      return _url;
    }

    public String toString() {
      return _url;
    }

    public boolean equals(Object o) {
      if (o instanceof Bookmark) {
        return _url.equals(((Bookmark) o).getURL());
      }
      return false;
    }

    /**
     * Writes the three fields in the same order that readObject reads them back.
     */
    public void writeObject(ObjectOutputStream out) throws IOException {
      out.writeUTF(_title);
      out.writeUTF(_url);
      out.writeBoolean(_home);
    }

    public void readObject(ObjectInputStream in) throws IOException {
      _title = in.readUTF();
      _url = in.readUTF();
      _home = in.readBoolean();
    }
  }

  class BMListAdapter extends BaseAdapter implements IndexListFilter,
      SelectionListAdapter {

    /**
     * Rows currently shown, rebuilt by filter from _bookmarks; getItem, click positions and
     * bmIndex all index into this list.
     */
    ArrayList<Bookmark> _filtered = new ArrayList<Bookmark>();

    AdapterView.OnItemClickListener _bmClickListener = new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int index,
          long id) {
        // index is a row in _filtered, so the URL opened matches the row shown.
        Bookmark bm = _filtered.get(index);
        _main.bookmarkSelected(bm.getURL());
      }
    };

    /**
     * Constraints are tag strings, and a bookmark passes only if it has every one of them.
     * Example: with {"news", "home"}, a bookmark tagged news and home passes but one tagged only
     * news does not. Null or empty constraints pass all, and the order follows _bookmarks.
     */
    public void filter(Object[] constraints) {
      _filtered.clear();
      for (int i = 0; i < _bookmarks.size(); i++) {
        Bookmark elem = _bookmarks.get(i);

        if (constraints == null || constraints.length == 0) {
          // no filter constraints, so add all.
          _filtered.add(elem);
        } else {
          // Filter on tags, all must match.
          boolean all = true;
          for (int j = 0; j < constraints.length; j++) {
            String tag = (String) constraints[j];
            if (!elem.hasTag(tag)) {
              all = false;
              break;
            }
          }
          if (all) {
            _filtered.add(elem);
          }
        }
      }

      notifyDataSetChanged();
    }

    public int getCount() {
      return _filtered.size();
    }

    public Object getItem(int ix) {
      return _filtered.get(ix);
    }

    public long getItemId(int ix) {
      return ix;
    }

    public View getView(int index, View view, ViewGroup par) {
      if (view == null) {
        // Reuses the recycled row when one is given, and inflates a new one otherwise.
        view = _main.getLayoutInflater().inflate(R.layout.bmlist_entry, null);
      }
      // Use the list selector as background.
      view.setBackgroundResource(android.R.drawable.list_selector_background);

      TextView title = (TextView) view.findViewById(R.id.bme_title);
      ImageView home = (ImageView) view.findViewById(R.id.bme_home);
      title.setText(_filtered.get(index).getTitle());
      if (_filtered.get(index).isHome()) {
        home.setVisibility(View.VISIBLE);
      } else {
        home.setVisibility(View.GONE);
      }
      return view;
    }

    public void setSelected(int pos) {

    }
  }

  class TagAdapter extends BaseAdapter {
    /**
     * Reads _tags directly, so the count follows the index after notifyDataSetChanged.
     */
    public int getCount() {
      return _tags.size();
    }

    public Object getItem(int position) {
      return _tags.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * Rows are Checkbox widgets created on first use and reused after that; only the text changes
     * with the position.
     */
    public View getView(int position, View view, ViewGroup parent) {
      TextView tv = (TextView) view;
      if (tv == null) {
        tv = new Checkbox(_main);
        tv.setTextSize(18);
        tv.setBackgroundResource(R.drawable.checkbox_bg);
      }
      tv.setText(_tags.get(position));
      return tv;
    }
  }
}
