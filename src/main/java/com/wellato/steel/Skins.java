package com.wellato.steel;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads skins from subfolders of "skins" and applies them to views through reflection. Each
 * skin.xml element maps attribute names to method names on the view.
 */
public class Skins {

  final static String TAG = "Skins";
  final static String SKINS_DIR = "skins";
  final static String SKIN_FILE = "skin.xml";
  final static int BUF_SIZE = 4096;

  final static String XML_WIDGET = "widget";
  final static String XML_CLASS = "class";
  final static String XML_ID = "id";
  final static String XML_TEXTCOLOR = "text-color";
  final static String XML_TEXTSIZE = "text-size";
  final static String XML_BACKCOLOR = "background-color";
  final static String XML_BACKGROUND = "background";
  
  Steel _main;
  FileManager _files; // cached pointer

  String _currentSkinName;
  HashMap<String, SkinElement> _currentSkin;

  // avoid repeated re-skinning
  ArrayList<Integer> _views; // IDs of views that were skinned

  ArrayList<String> _skins; // Names of skins

  /**
   * Only lists the available skins; no skin is current until loadSkin(String) runs.
   */
  public Skins(Steel ctx) {
    _main = ctx;
    _files = _main.getFileManager();
    init();

    // getIdentifier with null type and package needs the full "package:type/entry" form, and
    // returns 0 when nothing matches.
    String name = "com.wellato.steel:id/handle_br";
    int id = _main.getResources().getIdentifier(name, null, null);
    Log.i(TAG, "resource name: " + name + " id: " + id);
  }

  //
  // Application of skins

  public boolean apply(View v) {
    return apply(v, SKINS_DIR + File.separator + _currentSkinName);
  }

  /**
   * Depth-first walk. Children are visited only when their parent was skinned, and the first
   * failure stops the walk and is returned.
   */
  private boolean apply(View v, String dir) {
    boolean res = applyToView(v, dir);

    if(res == true && v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup)v;
      for(int i = 0; i < vg.getChildCount(); i++) {
	if(res && apply(vg.getChildAt(i), dir)) {
	  res = true;
	} else {
	  res = false;
	}

	if(!res) {
	  break;
	}
      } //for (children)
    } // if vg instanceof...

    return res;
  } //apply(view, dir)

  /**
   * A view without an ID fails, and so does a view that no entry matches. Either one halts the
   * walk in apply(View, String).
   */
  private boolean applyToView(View v, String dir) {
    boolean res = false;

    int id = v.getId();
    if(id == View.NO_ID) {
      Log.e(TAG, "skinnable view needs ID");
      return false;
    }
    
    // Items can only be skinned once
    if(_views.contains(new Integer(id))) {
      return true;
    }

    // widget entries name the view's id as in the layouts, e.g. "title"
    SkinElement skin = _currentSkin.get(v.getResources().getResourceEntryName(id));
    if(skin != null) {
      res = skin.apply(v, dir);
    } else {
      // search for it by class type
      for(String key : _currentSkin.keySet()) {
	// Keys containing a dot are taken as fully qualified class names. HashMap order is
	// unspecified, so when several classes match the view, which one wins is not fixed.
	if(key.indexOf(".") != -1) {
	  try {
	    // An unknown class name is logged and skipped, and the search goes on with the next key.
	    Class<?> cl = Class.forName(key);
	    if(cl.isInstance(v)) {
	       skin = _currentSkin.get(key);
	       if(skin != null) {
		 res = skin.apply(v, dir);
		 break;
	       } // if non-null skin
	    } // if isInstance
	  } catch(ClassNotFoundException e) {
	    Log.e(TAG, "skin element class not found: " + key);
	    e.printStackTrace();
	  } // try/catch
	} // if . in key
      } // for keys
    }
    
    if(res) {
      _views.add(new Integer(id));
    }
    return res;
  }

  //
  // Setting Up Skins

  public void loadSkin(String name) {
    // The path is "skins/<name>/skin.xml", resolved by the FileManager.
    File skf = _files.getFile(SKINS_DIR + File.separator + name + 
			      File.separator + SKIN_FILE);
    if(skf == null) {
      throw new RuntimeException("unknown skin: " + name);
    } else {
      try {
	FileInputStream in = new FileInputStream(skf);
	HashMap<String, SkinElement> skin = loadSkin(name, in);
	if(skin == null) {
	  // the current skin stays
	  throw new RuntimeException("bad skin: " + name);
	}
	_currentSkin = skin;
	_currentSkinName = name;
	// Forgets the views already skinned so the new skin reaches them again.
	_views.clear();
      } catch(FileNotFoundException e) {
	e.printStackTrace();
      } 
    }
  } //loadSkin(name)
  

  public void init() {
    _skins = new ArrayList<String>();
    _views = new ArrayList<Integer>(20);

    File skinDir = _files.getDir(SKINS_DIR);
    if(skinDir == null) {
      return;
    }

    // Each subdirectory of the skins folder counts as one skin, named after the directory.
    for(File sk : skinDir.listFiles()) {
      if(sk.isDirectory()) {
	Log.i(TAG, "adding skin: " + sk.getName());
	_skins.add(sk.getName());
      }
    }
  }

  /**
   * Returns a map keyed by widget id or class name. Returns null when the stream is null, the XML
   * cannot be parsed or read, or an element lacks the key it needs.
   */
  public HashMap<String, SkinElement> loadSkin(String skname, FileInputStream in) {
    if(in != null) {
      try {
	// create pull parser
	BufferedReader reader=new BufferedReader(new InputStreamReader(in), BUF_SIZE);

	HashMap<String, SkinElement> res = new HashMap<String, SkinElement>(29);
	
	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	factory.setNamespaceAware(false);
	XmlPullParser xpp = factory.newPullParser();
	xpp.setInput(reader);
	
	int eventType = xpp.getEventType();
	while(eventType != XmlPullParser.END_DOCUMENT) {
	  switch(eventType) {
	  case XmlPullParser.START_TAG:
	    // read all of the elements
	    if(xpp.getName().equals(XML_WIDGET)) {
	      // A widget element without an id is skipped.
	      String id = xpp.getAttributeValue(null, XML_ID);
	      if(id != null) {
		SkinElement se = new SkinElement(skname, xpp);
		// A later element with the same key replaces an earlier one.
		res.put(id, se);
	      }
	    } else {
	      // widget can be referenced by class name as well
	      String cl = xpp.getAttributeValue(null, XML_CLASS);
	      // Any other element, including an enclosing root element, must carry a class attribute,
	      // or the whole skin is rejected.
	      if(cl != null) {
		SkinElement se = new SkinElement(skname, xpp);
		res.put(cl, se);
	      } else {
		return null; // unspecified widget
	      }
	    }

	    break; 
	  case XmlPullParser.END_TAG:
	  case XmlPullParser.START_DOCUMENT:
	  case XmlPullParser.END_DOCUMENT:
	    break;
	  } //switch
	  
	  // Move to next tag
	  eventType = xpp.next();
	} //while !end doc

	in.close();
	return res;
      } catch(XmlPullParserException x) {
	Log.e(TAG, "parse exception " + x);
      } catch(IOException e) {
	Log.e(TAG, "io exception " + e);
	e.printStackTrace();
      } finally {
	try {
	  in.close();
	} catch(IOException e) {
	  Log.e(TAG, "io exception " + e);
	}
      }
    } //if in!=null
    
    return null;
  } //loadSkin(in)

  /**
   * Raw skin element
   */
  class SkinElement {
    HashMap<String, String> _values;

    /**
     * Every attribute of the element but id and class, which name what the element skins, is
     * stored as a method name with its value.
     */
    public SkinElement(String skname, XmlPullParser xpp) {
      _values = new HashMap<String, String>(7);
      parse(skname, xpp);
    } // SkinElement

    /**
     * Apply this skin to the given view
     */
    public boolean apply(View v, String skindir) {
      // Attribute names must equal public method names exactly. For example,
      // setTextColor="#FF0000" calls setTextColor(0xFFFF0000).
      Method[] ms = v.getClass().getMethods();

      for(String name : _values.keySet()) {
	String value = _values.get(name);

	/* Try to convert the value to one of
	 *   Integer (color)
	 *   Float
	 *   Drawable
	 */
	Object arg = null;

	// "#FF0000" becomes the int 0xFFFF0000. A malformed color throws IllegalArgumentException out
	// of this method.
	if(value.startsWith("#")) {
	  int col = Color.parseColor(value);
	  arg = new Integer(col);
	}
	else if(Character.isDigit(value.charAt(0))) {
	  // "12" becomes 12.0f. A value that starts with a digit but is not a number throws
	  // NumberFormatException.
	  arg = Float.parseFloat(value);
	}
	else {
	  // probably is a picture
	  File f = _files.getFile(skindir + File.separator + value);
	  // A missing file leaves arg null, and the method is still called with null.
	  if(f.exists()) {
	    try {
	      FileInputStream in = new FileInputStream(f);
	      BitmapDrawable bd = new BitmapDrawable(in);
	      in.close();
	      arg = bd;
	    } catch(IOException e) {
	      Log.e(TAG, "drawable not found: " + value);
	      return false;
	    }
	  }	    
	}

	// Now since we have the value let's see if there's a function to
	// apply it
	for(Method m : ms) {
	  // Only the first public method with this name is tried, so overloads with other parameter
	  // types are never attempted. A name with no matching method is ignored.
	  if(m.getName().equals(name)) {
	    try {
	      m.invoke(v, arg);
	    } catch(IllegalArgumentException e) {
	      Log.e(TAG, "applying skin failed: " + name + "(" + value + ")");
	      e.printStackTrace();
	      return false;
	    } catch(IllegalAccessException e) {
	      Log.e(TAG, "applying skin failed: " + name + "(" + value + ")");
	      e.printStackTrace();
	      return false;
	    } catch(InvocationTargetException e) {
	      Log.e(TAG, "applying skin failed: " + name + "(" + value + ")");
	      e.printStackTrace();
	      return false;
	    }
	    break;
	  }
	}
      }
      return true;
    } // apply(View)

    /**
     * Create the skin description from some XML
     */
    private void parse(String skinname, XmlPullParser xpp) {
      // Values that start with neither a digit nor '#' must name an existing file in the skin
      // folder; otherwise loading fails with RuntimeException.
      int count = xpp.getAttributeCount();
      
      for(int i = 0; i < count; i++) {
	String name = xpp.getAttributeName(i);
	String value = xpp.getAttributeValue(i);
	if(name.equals(XML_ID) || name.equals(XML_CLASS)) {
	  continue;
	}
	
	_values.put(name, value);

	// Verify the argument: numbers and colors are OK
	// other values must map to files
	char ch = value.charAt(0);
	if((!Character.isDigit(ch)) && (ch != '#')) {
	  File f = _files.getFile(SKINS_DIR + File.separator + skinname +
				  File.separator + value);
	  if(!f.exists()) {
	    // report an error
	    throw new RuntimeException("unknown file " + value);
	  }
	}
      }
    }

  } //inner SkinElement
}
