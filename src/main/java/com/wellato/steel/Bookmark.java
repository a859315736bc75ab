/*
 * Holds one bookmark (title, URL, creation and last-visit times in milliseconds, and a list of
 * tags) and reads and writes it as one self-closing XML element. loadFile runs a pull parser over
 * a whole file and hands each bookmark start tag to parse, which copies the attributes into a new
 * instance. saveFile wraps the elements that writeXML produces in a root element. The home page is
 * marked by an ordinary tag, not a field, so isHome and setHome work through the same tag list as
 * any other tag. That list is created lazily and may stay null.
 */
package com.wellato.steel;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Models a Bookmark.
 * 
 * An individual bookmark in the product's bookmarks.txt file looks like this:
 * 
 * <bookmark ttl="newsgator" url="http://m.newsgator.com" cre="1206250004924"
 * vis="1206250004924" lbl="foo bar baz bof" />
 * 
 */
public class Bookmark {

  static final String TAG = "BMark";

  static final String KEY_BM = "bookmark";

  static final String KEY_TITLE = "ttl";

  static final String KEY_URL = "url";

  static final String KEY_CREATED = "cre";

  static final String KEY_VISITED = "vis";

  static final String KEY_TAGS = "lbl";

  static final String LABEL_HOME = "home";

  /**
   * Buffer size in characters for the reader in loadFile and the writer in saveFile.
   */
  static final int BUF_SIZE = 1024;

  String _title;

  String _url;

  long _created;

  long _visited;

  /**
   * Stays null until addTag, setTags or parse with a tag attribute creates it, so each reader
   * checks for null. addTag keeps entries unique, but setTags and parse store whatever they are
   * given.
   */
  ArrayList<String> _tags;

  /**
   * Leaves every field unset; loadFile fills it through parse.
   */
  public Bookmark() {
  }

  /**
   * Stamps both times with the current clock; no tags yet, so _tags stays null.
   */
  public Bookmark(String t, String u) {
    _title = t;
    _url = u;
    _created = System.currentTimeMillis();
    _visited = System.currentTimeMillis();
  }

  public String getTitle() {
    return _title;
  }

  public String getURL() {
    return _url;
  }

  public long getCreated() {
    return _created;
  }

  public long getVisited() {
    return _visited;
  }

  public ArrayList<String> getTags() {
    return _tags;
  }

  public void setTags(ArrayList<String> lbls) {
    _tags = lbls;
  }

  public void setVisited(long v) {
    _visited = v;
  }

  public void addTag(String l) {
    if (_tags == null) {
      _tags = new ArrayList<String>();
    }

    if (!hasTag(l)) {
      _tags.add(l);
    }
  }

  /**
   * Does nothing when the tag is absent or _tags is null, since hasTag returns false in both
   * cases.
   */
  public void removeTag(String l) {
    if (hasTag(l)) {
      _tags.remove(l);
    }
  }

  public boolean isHome() {
    return hasTag(LABEL_HOME);
  }

  public void setHome(boolean hf) {
    if (hf) {
      if (!isHome()) {
        addTag(LABEL_HOME);
      }
    } else {
      if (isHome()) {
        removeTag(LABEL_HOME);
      }
    }
  }

  public boolean hasTag(String lbl) {
    if (_tags != null) {
      for (String l : _tags) {
        if (l.equals(lbl)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when the bookmark carries every label in lbls, and an empty array always matches. With
   * null _tags the loop is skipped, so matches({"news"}) is true for an untagged bookmark but
   * false for one tagged only "home".
   */
  public boolean matches(String[] lbls) {
    if (_tags != null) {
      for (int i = 0; i < lbls.length; i++) {
        if (!hasTag(lbls[i])) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Needs _tags to be non-null, because the loop has no null check.
   */
  private void logTags() {
    for (String t : _tags) {
      Log.i(TAG, "  " + t);
    }
  }

  //
  // Methods for reading and writing in XML format.
  //

  public void parse(XmlPullParser xpp) {
    // Title and URL stay null when their attributes are missing. A missing or non-numeric cre or
    // vis makes Long.parseLong throw NumberFormatException, which loadFile does not catch.
    _title = xpp.getAttributeValue(null, Bookmark.KEY_TITLE);
    _url = xpp.getAttributeValue(null, Bookmark.KEY_URL);
    String cs = xpp.getAttributeValue(null, Bookmark.KEY_CREATED);
    _created = Long.parseLong(cs);
    String vs = xpp.getAttributeValue(null, Bookmark.KEY_VISITED);
    _visited = Long.parseLong(vs);

    String lbls = xpp.getAttributeValue(null, Bookmark.KEY_TAGS);
    // When the attribute is absent, _tags keeps its earlier value, which is null on a fresh
    // instance.
    if (lbls != null) {
      _tags = new ArrayList<String>();
      // StringTokenizer splits on whitespace, so "foo bar " gives the two tags foo and bar, and
      // the trailing space that writeXML adds yields no empty tag.
      StringTokenizer st = new StringTokenizer(lbls);
      while (st.hasMoreTokens()) {
        String tag = st.nextToken();
        _tags.add(tag);
      }
    }
  }

  /**
   * Writes one line such as <bookmark ttl="T" url="U" cre="1" vis="2" lbl="a b " />. Title and URL
   * go through escapeXML, so a null value throws there. lbl is written only when _tags is
   * non-null, and each tag is followed by a space.
   */
  public void writeXML(Writer w) throws IOException {
    w.append("<").append(KEY_BM).append(" ");
    w.append(KEY_TITLE).append("=\"").append(escapeXML(_title)).append("\" ");
    w.append(KEY_URL).append("=\"").append(escapeXML(_url)).append("\" ");
    w.append(KEY_CREATED).append("=\"").append(Long.toString(_created)).append(
        "\" ");
    w.append(KEY_VISITED).append("=\"").append(Long.toString(_visited)).append(
        "\" ");

    if (_tags != null) {
      w.append(KEY_TAGS).append("=\"");
      for (String l : _tags) {
        w.append(escapeXML(l)).append(" ");
      }
      w.append("\" ");
    }

    w.append("/>\n");
  }

  /**
   * Appends every bookmark element in the stream to store, in document order, and skips all other
   * elements. A null stream leaves store unchanged. On a parse or IO error, bookmarks read so far
   * stay in store; the stream is closed either way.
   */
  public static void loadFile(FileInputStream in, ArrayList<Bookmark> store) {
    try {
      if (in != null) {
        BufferedReader bmfile = new BufferedReader(new InputStreamReader(in),
            BUF_SIZE);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(bmfile);
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG) {
            if (xpp.getName().equals(KEY_BM)) {
              Bookmark bm = new Bookmark();
              bm.parse(xpp);
              store.add(bm);
            }
          }
          eventType = xpp.next();
        }
        in.close();
      }
    } catch (XmlPullParserException x) {
      Log.e(TAG, "parse exception " + x);
    } catch (IOException e) {
      Log.e(TAG, "io exception " + e);
      e.printStackTrace();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        Log.e(TAG, "io exception " + e);
      }
    }
  }

  /**
   * Rewrites the whole list inside a single bookmarks root element. Errors are only logged. The
   * stream is closed either way.
   */
  public static void saveFile(FileOutputStream ostream, ArrayList<Bookmark> store) {
    try {
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ostream),
          BUF_SIZE);
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      out.write("<bookmarks>\n");
      for (Bookmark bm : store) {
        bm.writeXML(out);
        // Flushing after each bookmark pushes its line out before the next one is written.
        out.flush();
      }
      out.write("</bookmarks>\n");
      out.flush();
      // Closing the writer also closes ostream. The close in finally covers the error path, where
      // this line is never reached.
      out.close();
    } catch (IOException iox) {
      Log.e(TAG, "save bookmarks error: " + iox);
    } finally {
      try {
        ostream.close();
      } catch (IOException iox) {
        Log.e(TAG, "save bookmarks error: " + iox);
      }
    }
  }

  // Utility for converting a string to an XML-valid string.
  private static String escapeXML(String in) {
    // Escapes the five XML special characters, so a&b"c becomes a&amp;b&quot;c. Null input throws.
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      switch (c) {
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '&':
          out.append("&amp;");
          break;
        case '"':
          out.append("&quot;");
          break;
        case '\'':
          out.append("&apos;");
          break;
        default:
          out.append(c);
      }
    }
    return out.toString();
  }
}
