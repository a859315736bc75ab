package com.wellato.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * TouchButton extends ImageView to add press and release images
 *
 * NOTE: To avoid ImageView from overriding your static press/release images,
 *       your xml layout should set the android:src attribute to null.  Example:
 *			<TouchButton
 *          			android:id="@+id/menu_button"
 *          			android:layout_width="wrap_content"
 *          			android:layout_height="wrap_content"
 *          			android:src="@null"
 *          			android:background="@android:color/transparent" />
 */
public class TouchButton extends ImageView implements View.OnTouchListener
{
    private Drawable _image, _pressedImage, _disabledImage;
    private boolean _consumed = false;
    private Handler _handler;

    static final String TAG = "TouchButton";

    final static int MSG_LONGPRESS = 111;

    public TouchButton(Context context)
    {
        super(context);
        init();
    }

    public TouchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TouchButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();

        // _handler is created only in this constructor. It stays null when the view is built with
        // the one- or two-argument constructors.
        _handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Marks the touch as consumed before the long-click listeners run.
                if(msg.what == MSG_LONGPRESS)
                {
                    _consumed = true;
                    performLongClick();
                }
            }
        };
    }

    /**
     * Sets all drawables at once
     *
     * @param im The default image
     * @param pressed The highlighted (pressed) image
     * @param disabled The disabled image
     */
    public void setDrawables(Drawable im, Drawable pressed, Drawable disabled)
    {
        _image = im;
        _pressedImage = pressed;
        _disabledImage = disabled;

        // Shows the default image; onTouch swaps in the others.
        setImageDrawable(_image);
    }

    /**
     * Sets default image
     *
     * @param im The image to use
     */
    public void setImage(Drawable im)
    {
        _image = im;
        setImageDrawable(_image);
    }

    /**
     * Sets the pressed image
     *
     * @param im The image to use
     */
    public void setPressedImage(Drawable im)
    {
        _pressedImage = im;
        postInvalidate();
    }

    /**
     * Sets the disabled image
     *
     * @param im The image to use
     */
    public void setDisabledImage(Drawable im)
    {
        _disabledImage = im;
        postInvalidate();
    }

    private void init()
    {
        setOnTouchListener(this);
        // Takes whatever src the layout set as the default image. With android:src="@null" this
        // stays null until setImage or setDrawables is called.
        _image = getDrawable();
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt)
    {
        ImageView view = (ImageView) v;

        // Without a pressed image, touches leave the shown drawable unchanged.
        if(_pressedImage != null)
        {
            if(evt.getAction() == MotionEvent.ACTION_DOWN)
                view.setImageDrawable(_pressedImage);
            else if(evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // On release or cancel, a disabled button shows _disabledImage. If that is null, the
                // image is cleared.
                if(view.isEnabled())
                    view.setImageDrawable(_image);
                else
                    view.setImageDrawable(_disabledImage);
            }
        }

        // Returning false leaves the event unconsumed, so ImageView's own touch handling and click
        // listeners still run.
        return false;
    }
}
