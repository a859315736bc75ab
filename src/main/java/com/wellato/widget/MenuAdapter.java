/*
 * Keeps an ordered list of menu entries and renders each as a row for a list widget. Each entry
 * holds an optional label, an optional bitmap and a click listener. Every add or clear call
 * changes the list and then calls notifyDataSetChanged, so an attached view asks again for
 * getCount and getView. getView hides the image or the text when the entry lacks it.
 */
package com.wellato.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellato.steel.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter
{
    /**
     * A constructor leaves unset fields null or false, and getView treats a null label or image as
     * absent.
     */
    class Item
    {
        public Item(String name, View.OnClickListener li)
        {
            label = name;
            clickHandler = li;
        }

        public Item(String name, Bitmap bm, View.OnClickListener li)
        {
            label = name;
            image = bm;
            clickHandler = li;
        }

        public Item(Bitmap bm, View.OnClickListener li)
        {
            image = bm;
            clickHandler = li;
        }

        public Item(Bitmap bm, View.OnClickListener li, boolean te)
        {
            image = bm;
            clickHandler = li;
            touchEnabled = te;
        }

        String label;
        Bitmap image;
        View.OnClickListener clickHandler;

        boolean touchEnabled = false;
    }

    ArrayList<Item> _items;

    /**
     * This must be an Activity, because getView casts it to reach the layout inflater.
     */
    Context _ctx;
    Menu _menu;

    public MenuAdapter(Context context, Menu menu)
    {
        _ctx = context;
        _menu = menu;

        _items = new ArrayList<Item>();
    }

    public void add(String label, View.OnClickListener cl)
    {
        _items.add(new Item(label, cl));
        notifyDataSetChanged();
    }

    public void add(String label, int id, View.OnClickListener cl)
    {
        // The id -1 means no image, so add("Open", -1, l) stores a text-only entry. Any other id
        // is decoded from the app resources into a bitmap.
        if(id != -1)
        {
            Resources res = _ctx.getResources();
            Bitmap bm = BitmapFactory.decodeResource(res, id);
            _items.add(new Item(label, bm, cl));
        }
        else
            _items.add(new Item(label, cl));
        notifyDataSetChanged();
    }

    public void add(String label, Bitmap bm, View.OnClickListener cl)
    {
        _items.add(new Item(label, bm, cl));
        notifyDataSetChanged();
    }

    public void clear()
    {
        _items.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call, so no row inherits another row's hidden views.
        View iv = ((Activity) _ctx).getLayoutInflater().inflate(R.layout.menu_item, null);
        ImageView image = (ImageView) iv.findViewById(R.id.menu_image);
        TextView text = (TextView) iv.findViewById(R.id.menu_text);
        Item it = _items.get(position);

        // GONE rather than INVISIBLE lets the remaining view take up the whole row.
        if(it.image != null)
            image.setImageBitmap(it.image);
        else
            image.setVisibility(View.GONE);

        if(it.label != null)
            text.setText(it.label);
        else
            text.setVisibility(View.GONE);

        iv.setBackgroundResource(android.R.drawable.list_selector_background);

        return iv;
    }

    @Override
    public int getCount()
    {
        return _items.size();
    }

    @Override
    public Item getItem(int position)
    {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

}
