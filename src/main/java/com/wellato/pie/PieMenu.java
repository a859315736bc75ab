/*
 * Implements a ring-shaped pop-up menu that opens around a held touch on a client view, with one
 * slice per item. onTouch records the touch point on ACTION_DOWN and posts a long-press timeout.
 * If the finger stays within the touch slop until it fires, the handler calls the MenuBuilder, and
 * show() attaches this view to its parent and lays out the arc. configurePie picks a start angle,
 * direction and span that keep the arc inside the parent near its edges. Later moves map the
 * finger's angle and distance to a slice, and releasing runs the selected item or the center
 * handler.
 */
package com.wellato.pie;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PieMenu extends View implements View.OnTouchListener {
	static final String TAG = "PieMenu";
	static final float PI2 = (float)(Math.PI/2.0f);
	static final float PI = (float)Math.PI;
	static final float PI4 = (float)Math.PI/4.0f;
	static final float TWOPI = (float)(Math.PI*2.0f);
	static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
	static final int tapTimeout = ViewConfiguration.getTapTimeout();
	static final int touchSlop = ViewConfiguration.getTouchSlop();
	/**
	 * Milliseconds between repeated click calls of a touch-enabled item while it stays selected.
	 */
	static final int repeatDelay = 800;
	/**
	 * Inner and outer pixel radii of the slice ring; selectSlice ignores touches closer than
	 * RADIUS_START or farther than RADIUS_END.
	 */
	static final int RADIUS_START = 40;
	static final int RADIUS_END = 120;
	static final int MSG_TIMEOUT = 101;
	static final int MSG_REPEAT = 102;
	
	/**
	 * One menu entry, drawn as its label or, when label is null, as its bitmap. A touchEnabled
	 * item fires through MSG_REPEAT while hovered and is not fired again on release.
	 */
	class Item {
		Bitmap image;
		String label;
		View.OnClickListener clickHandler;
		boolean touchEnabled=false;
		
		public Item(Bitmap bm, View.OnClickListener li) {
			image = bm;
			clickHandler = li;
		}
		public Item(Bitmap bm, View.OnClickListener li, boolean te) {
			image = bm;
			clickHandler = li;
			touchEnabled = te;
		}
		public Item(String name, View.OnClickListener li) {
			label = name;
			clickHandler = li;
		}		
	}
	
	public interface MenuBuilder {		
		// add state sensitive items here
		void onRequestPieMenu(PieMenu tgt);
	}
	
	Context _ctx;
	MenuBuilder _menuBuilder;
	ViewGroup _parent;
	boolean _visible = false;
	int _width;
	int _height;
	Paint _bgPaint;
	Paint _selBgPaint;
	Paint _labelPaint;
	Paint _selLabelPaint;
	Paint _imagePaint;
	
	// state
	float _startAngle;
	/**
	 * Angles are radians clockwise from straight up. _startAngle is the first slice's leading
	 * edge, _direction is 1 for slices running clockwise and -1 for counterclockwise, and _range
	 * is the whole arc, capped at PI.
	 */
	float _direction;
	float _range;
	float _itemAngle;
	float _labelMaxWidth;
	float _startLabelRadius;
	float _startRadius;
	float _endRadius;
	float _angleInset;
	boolean _leftHanded=false;
	/**
	 * Parent-relative pixel position of the last ACTION_DOWN; the constructor's 160,240 only hold
	 * until the first touch.
	 */
	int _centerX;
	int _centerY;
	
	ArrayList<Item> _items;
	
	View.OnClickListener _centerHandler;
		
	public PieMenu(Context context) {
		super(context);
		_ctx = context;
		_items = new ArrayList<Item>();
		createPaints();
		setEnabled(true);		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this._centerX = 160;
		this._centerY = 240;
		selected = -1;
		setClickable(false);
	}
	
	public void setMenuBuilder(MenuBuilder mb) {
		_menuBuilder = mb;
	}
	
	public void setLeftHanded(boolean f) {
		_leftHanded = f;
	}
	public void setCenterHandler(View.OnClickListener listener) {
		_centerHandler = listener;
	}
	
	public void addItem(String label, View.OnClickListener listener) {
		Item it = new Item(label, listener);
		_items.add(it);
	}
	public void addItem(int id, View.OnClickListener listener) {
		Resources res = _ctx.getResources();
		Bitmap bm = BitmapFactory.decodeResource(res, id);
		Item it = new Item(bm, listener);
		_items.add(it);
	}
	public void addItem(int id, View.OnClickListener listener, boolean touch) {
		Resources res = _ctx.getResources();
		Bitmap bm =  BitmapFactory.decodeResource(res, id);
		Item it = new Item(bm, listener, touch);
		_items.add(it);
	}
	public void clearItems() {
		_items.clear();
	}
		
	
	/**
	 * Must be called before any touch reaches onTouch or show(), since both dereference _parent.
	 */
	public void enableMenu(ViewGroup parent) {
		_parent = parent;
	}
	
	/**
	 * Recomputes geometry for the current items and touch point. show() calls it after adding the
	 * view, so configurePie uses the latest _centerX and _centerY.
	 */
	private void layout() {
		requestLayout();
		_endRadius = RADIUS_END;
		int n =_items.size();
		this.selected = -1;
		configurePie();
		// With no items the float division gives infinity, and getItemIndex then returns -1 for
		// every angle.
		_itemAngle = _range/n;
		_startRadius = RADIUS_START;
		_angleInset = 0.5f;
		float maxW = 0.0f;
		for (Item it: _items) {
			if (it.label != null) {
				float w = _labelPaint.measureText(it.label);
				if (w > maxW)
					maxW = w;
			} else {
				int w = Math.max(it.image.getWidth(), it.image.getHeight());
				if (w > maxW)
					maxW = w;
			}
		}
		_labelMaxWidth = maxW;	
		// Centres labels so the widest fits inside the outer edge with a 5 px margin; for example,
		// a widest width of 40 gives 120 - 20 - 5 = 95.
		_startLabelRadius = _endRadius - _labelMaxWidth/2 - 5;
	}
	
	/**
	 * leftA and rightA are the angles from vertical at which a RADIUS_END circle around the touch
	 * point crosses a side edge, and topA and botA the angles from up or down at which it crosses
	 * the top or bottom. Each stays at PI2 or 0 when its edge is far away. The handed side and the
	 * bottom use a 0.7 threshold.
	 */
	private void configurePie() {
		float leftMax;
		float rightMax;
		float botMax;
		float radius = RADIUS_END;
		if (_leftHanded) {
			leftMax = radius*.7f;
		} else {
			leftMax = radius;
		}
		if (_leftHanded) {
			rightMax = radius;
		} else {
			rightMax = radius*.7f;
		}
		botMax = radius*.7f;
		
		float leftA, rightA=0, topA=0, botA=0;
		float sangle,eangle;
		
		// The pie fills its parent, which has its size before the pie is first laid out.
		int w = _parent.getWidth();
		int h = _parent.getHeight();
		if (_centerX < leftMax) {			
			// Example: _centerX 60 gives asin(0.5) = PI/6, so the circle crosses the left edge at
			// 11PI/6 and 7PI/6.
			leftA = (float)Math.asin(_centerX/radius);
			rightA = PI2;
		} else if (_centerX > w-rightMax) {			
			leftA = PI2;
			rightA = (float)Math.asin((w-_centerX)/radius);
		} else {
			leftA = PI2;
			rightA = PI2;
		}
		if (_centerY < radius) {
			// Example: _centerY 60 gives acos(0.5) = PI/3, so the circle leaves the top within 60
			// degrees either side of up.
			topA = (float)Math.acos(_centerY/radius);
		} else if (_centerY > h-botMax) { 
			botA = (float)Math.acos((h-_centerY)/radius);
		}
		int dir;
		
		if (leftA < PI2) {
			// close to the left edge
			dir = 1;		
			if (topA > 0) {
				sangle = topA;
			} else {
				sangle = TWOPI - leftA;
			}
			if (botA > 0) {
				eangle = PI - botA;
			} else {
				eangle = PI + leftA;
			}
		} else if ( rightA < PI2) {
			// close to the right edge
			dir=-1;
			if (topA > 0) {
				sangle = TWOPI-topA;
			} else {
				sangle = rightA;
			}
			if (botA > 0) {
				eangle = PI+botA;
			} else {
				eangle = PI-rightA;
			}
		} else {
			// away from both side edges
			if (_leftHanded) {				
				dir = 1;
			} else {
				dir = -1;
			}
			if (topA > 0) {
				if (_leftHanded) {
					sangle = topA;
				} else {
					sangle = TWOPI-topA;
				}
				if (botA > 0) {
					if (_leftHanded) {
						eangle = PI - botA;
					} else {
						eangle = PI + botA;
					}
				} else {
					if (_leftHanded) {
						eangle = sangle + PI;
					} else {
						eangle = sangle - PI;
					}
				}
			} else if (botA > 0) {
				if (_leftHanded) {
					eangle = PI - botA;
				} else {
					eangle = PI + botA;
				}
				if (_leftHanded) {
					sangle = eangle + PI;
				} else {
					sangle = eangle - PI;
				}
			} else {				
				// Default arc when no edge is near: right-handed runs counterclockwise from PI/4
				// to 5PI/4 over the upper-left half, and left-handed mirrors it clockwise.
				if (_leftHanded) {
					sangle = (float)Math.PI*1.75f;
				} else {
					sangle = (float)Math.PI*0.25f;
				}
				if (_leftHanded) {
					eangle = (float)Math.PI*0.75f;
				} else {
					eangle = (float)Math.PI*1.25f;
				}
			}			
		}
		_startAngle = sangle;
		_direction = dir;
		// Span from sangle to eangle along dir, wrapping through zero when needed. Example: the cx
		// = 60 case, 11PI/6 clockwise to 7PI/6, gives 2PI - 2PI/3 = 4PI/3, which the cap below
		// cuts to PI.
		if (dir > 0) {
			if (eangle < sangle) {
				_range = TWOPI - (sangle-eangle);
			} else {
				_range = eangle - sangle;
			}
		} else {
			if (eangle < sangle) {
				_range = sangle - eangle;
			} else {
				_range = TWOPI - (eangle-sangle);
			}
		}				
		_range = Math.min(_range, PI);
	}
	
	private float convertAngle(float rad) {
		return (rad*180.0f)/PI;
	}
	
	public boolean isOpen() {
		return _visible;
	}
	
	/**
	 * Does nothing while already visible, so the parent never gets this view twice.
	 */
	public void show() {
		if (!_visible) {
			_parent.addView(this);
			layout();
			this.selected = -1;
			_visible = true;
		}
	}
	
	public void requestBuildMenu() {
		if (_menuBuilder != null) {
			_menuBuilder.onRequestPieMenu(this);
		}
	}
	
	public void hide() {
		_parent.removeView(this);
		_visible = false;
	}
	
	// synchronized accessors for state shared with the message handler
	boolean interested;
	synchronized private void setInterested(boolean f) {
		interested = f;
	}
	synchronized private boolean isInterested() {
		return interested;
	}

	/**
	 * Index of the highlighted slice, or -1 for none.
	 */
	int selected;
	synchronized private int getSelected() {
		return selected;
	}

	synchronized private void setSelected(int i) {
		this.selected = i;
	}
	
	long startTime;

	
	
	/**
	 * Returns false except when the visible pie handles a move or release, so until the menu opens
	 * the client view keeps handling the gesture as a normal touch.
	 */
	@Override
	public boolean onTouch(View client, MotionEvent evt) {
		boolean res = false;
		// convert raw x, y top left relative
		int[] pos=new int[2];
		_parent.getLocationOnScreen(pos);
		
		if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
			setInterested(false);
			msgHandler.removeMessages(MSG_TIMEOUT);
			setSelected(-1);
			setInterested(false);
			hide();
		} else if (evt.getAction() == MotionEvent.ACTION_DOWN) {	
			res = false;
			startTime = evt.getEventTime();
			_centerX = (int)evt.getRawX() - pos[0];
			_centerY = (int)evt.getRawY() - pos[1];
			setInterested(true);
			// If the finger neither leaves the slop nor lifts before this fires, the handler
			// requests the menu.
			msgHandler.sendMessageDelayed(msgHandler.obtainMessage(MSG_TIMEOUT), longPressTimeout);
			res = false;
		} else {
			float dx = evt.getRawX()-pos[0] - _centerX;
			float dy = evt.getRawY()-pos[1] - _centerY;
			dist = Math.sqrt(dx*dx + dy*dy);
			// Gives the absolute angle clockwise from up: straight up (dy = -dist) gives acos(1) =
			// 0, and dx < 0 mirrors the result onto the left half.
			double angle = Math.acos(-dy/dist);
			if (dx < 0) {
				angle = 2*Math.PI - angle;
			}
			// Turns the absolute angle into an offset from _startAngle along _direction in [0,
			// 2PI). Example: start PI/4 counterclockwise with the finger straight up, 2PI + PI/4
			// wraps to PI/4, inside slice 0 when slices are PI/2 wide.
			if (_direction < 0) {
				// ccw
				angle = Math.PI*2 - angle + _startAngle;
				if (angle > Math.PI*2) {
					angle -= Math.PI*2;
				}
			} else { // cw
				angle -= _startAngle;
				if (angle < 0) {
					angle += Math.PI*2;
				}
			}
			if (!_visible) {
				// Once the finger strays beyond touchSlop before the timeout, interest is lost for
				// the rest of the gesture.
				setInterested(isInterested() && dist < touchSlop);
				if (!isInterested()) {
					res = false;
					msgHandler.removeMessages(MSG_TIMEOUT);
				} else {
					if (evt.getAction() == MotionEvent.ACTION_UP) {
						// don't show pie, treat as simple touch
						setInterested(false);
						msgHandler.removeMessages(MSG_TIMEOUT);
						res = false;
					}					
				} 
			} else {
				if (evt.getAction() == MotionEvent.ACTION_MOVE) {
					int ix = getItemIndex(angle);
					selectSlice(ix);
					res = true;
				} else if (evt.getAction() == MotionEvent.ACTION_UP) {
					// A release near the centre runs the center handler instead of any item.
					if (dist < touchSlop && _centerHandler != null) {
						hide();
						msgHandler.removeMessages(MSG_REPEAT);
						this._centerHandler.onClick(this);
						setInterested(false);
						setSelected(-1);
						res = true;
					}
					else {
						hide();
						msgHandler.removeMessages(MSG_REPEAT);
						// run the selected item's action
						if (getSelected() >=0) {
							// Touch-enabled items are skipped here because MSG_REPEAT already
							// fired them while hovered.
							Item it = _items.get(selected);
							if (!it.touchEnabled && it.clickHandler!=null)
								it.clickHandler.onClick(this);
						}		
						setInterested(false);
						setSelected(-1);
						res = true;
					}
				}
			}
		}
		return res;
	}
	
	private void selectSlice(int ix) {
		// Only the ring between the two radii selects; the centre and the outside clear the
		// selection.
		if (dist > _startRadius && dist < _endRadius) {
			if (ix != selected) {				
				setSelected(ix);
				// This fires immediately on entering a slice. The handler then repeats every
				// repeatDelay ms while a touch-enabled item stays selected; the chain of the slice
				// left behind ends here.
				msgHandler.removeMessages(MSG_REPEAT);
				msgHandler.sendEmptyMessage(MSG_REPEAT);
				invalidate();
			}			
		} else {
			if (selected != -1) {
				setSelected(-1);
				invalidate();
			}
		}
	}
	
	/**
	 * Truncating offset / _itemAngle gives the slice. Example: 4 slices over PI are PI/4 each, so
	 * offset 1.0 gives 1, while 4.0 gives 5, past the arc, so -1.
	 */
	private int getItemIndex(double angle) {
		int res = (int)((angle)/this._itemAngle);
		if (res >= _items.size())
			res = -1;
		return res;
	}
	
	double dist = 0;
	/**
	 * Created without a Looper, so it runs messages on the thread that built this view.
	 */
	Handler msgHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TIMEOUT) {
				if (isInterested())			
					requestBuildMenu();				
			} else if (msg.what == MSG_REPEAT) {				
				int ix = getSelected();
				if (ix != -1) {
					Item it = _items.get(ix);
					// Only touch-enabled items reschedule, so the chain ends on a slice whose item
					// is not touch-enabled.
					if (it.touchEnabled && it.clickHandler!=null) {
						it.clickHandler.onClick(PieMenu.this);
						Message m = this.obtainMessage(MSG_REPEAT);
						this.sendMessageDelayed(m, repeatDelay);
					}
				}
			}
		}
	};
	
	int posX;
	int posY;
	
	@Override
	protected void onDraw(Canvas canvas) {
		int pos[] = new int[2];
		getLocationOnScreen(pos);
		posX = pos[0];
		posY = pos[1];
		for (int i=0;i<_items.size(); i++) {
			drawItem(canvas, i);
		}
	}

	private void drawItem(Canvas canvas, int ix) {
		Item item = _items.get(ix);				
		// angle is the slice's middle, where its label or image goes; langle is its leading edge.
		float angle = _startAngle + _direction*(ix+.5f)*_itemAngle;
		float langle = _startAngle + _direction*(ix)*_itemAngle;
		
		Path fillPath = new Path();
		
		// Canvas arcs start at three o'clock while pie angles start at twelve, hence the 90-degree
		// shift.
		float sangle = (float)(180.0f*langle/Math.PI) - 90;
		float sweep = (float)(180.0f*_itemAngle/Math.PI);
		// The outer arc runs forward and arcTo returns along the inner circle, closing a ring
		// segment. The 0.5-degree inset at each end leaves a 1-degree gap between neighbours; for
		// example, a 45-degree slice is drawn as 44 degrees.
		fillPath.addArc(new RectF(_centerX-_endRadius, _centerY-_endRadius, _centerX+_endRadius, _centerY+_endRadius), sangle+_direction*_angleInset, _direction*(sweep-2*_angleInset));
		fillPath.arcTo(new RectF(_centerX-_startRadius, _centerY-_startRadius, _centerX+_startRadius, _centerY+_startRadius),
				sangle+_direction*sweep-_direction*_angleInset, -_direction*(sweep-2*_angleInset)); 			
		canvas.drawPath(fillPath, ix == selected ?_selBgPaint:_bgPaint);
		if (item.label != null) {		
			float w = _labelPaint.measureText(item.label);			
			// Places the label's centre at _startLabelRadius along the slice's middle. Since
			// ascent() is negative, subtracting half of it lowers the baseline to centre the text
			// vertically.
			float x1 = _centerX + _startLabelRadius*(float)Math.sin(angle);
			float y1 = (_centerY) - _startLabelRadius*(float)Math.cos(angle);
			canvas.drawText(item.label, x1 - w/2, y1-_labelPaint.ascent()/2,
					ix == selected ? _selLabelPaint:_labelPaint);
		} else {
			int w = item.image.getWidth();
			int h = item.image.getHeight();
			float x1 = _centerX + _startLabelRadius*(float)Math.sin(angle);
			float y1 = (_centerY) - _startLabelRadius*(float)Math.cos(angle);
			canvas.drawBitmap(item.image,x1 - w/2, y1-h/2,_imagePaint);
		}
	}
		
	private void createPaints() {
		// Alpha 160 of 255 keeps both slice fills partly see-through.
		int bgtrans = 160;
		_bgPaint = new Paint();
		_bgPaint.setARGB(bgtrans, 64, 64, 64);
		_bgPaint.setStyle(Paint.Style.FILL);
		_bgPaint.setAntiAlias(true);
		_selBgPaint = new Paint();
		_selBgPaint.setARGB(bgtrans, 255, 183, 61);
		_selBgPaint.setStyle(Paint.Style.FILL);
		_selBgPaint.setAntiAlias(true);
		_labelPaint = new Paint();
		_labelPaint.setTextSize(12.0f);
		_labelPaint.setARGB(255, 255, 255, 255);
		_labelPaint.setStyle(Paint.Style.FILL);
		_labelPaint.setAntiAlias(true);
		_selLabelPaint = new Paint();
		_selLabelPaint.setTextSize(12.0f);
		_selLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		_selLabelPaint.setARGB(255, 0, 0, 0);
		_selLabelPaint.setStyle(Paint.Style.FILL);
		_selLabelPaint.setAntiAlias(true);
		_imagePaint = new Paint();
		_imagePaint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMS, int heightMS) {
		int width;
		int wSize = MeasureSpec.getSize(widthMS);
		int hSize = MeasureSpec.getSize(heightMS);
		// A zero-size spec falls back to the parent's current size.
		if (wSize != 0) width = wSize;
		else  {width = ((View) getParent()).getWidth();} 
		int height;
		if (hSize != 0) height = hSize;
		else {height = ((View) getParent()).getHeight();}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		_width = r-l;
		_height = b-t;
	}

	@Override
	public ArrayList<View> getTouchables() {
		// Reports only this view as touchable.
		ArrayList<View> res = new ArrayList<View>(1);
		res.add(this);
		return res;
	}
}
