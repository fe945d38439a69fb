package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eu.ixnoria.lib.coregraphics.CGContextRef;
import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.coregraphics.CGSize;

/**
 * A view group whose children are placed by frames: a child's frame is kept in its
 * MarginLayoutParams (margins for the origin, width and height for the size).
 */
public class UIView extends ViewGroup
{
	public CGRect frame = CGRect.Make(0, 0, 0, 0);
	public boolean userInteractionEnabled = true;
	public CGContextRef context;

	private final boolean handlesTouches;

	public UIView(Context context)
	{
		super(context);
		setWillNotDraw(false);
		handlesTouches = overrides(getClass(), UIView.class, "touchesBegan", "touchesMoved", "touchesEnded", "touchesCancelled");
	}

	// True when a class from cls up to (not including) base declares a method of one of these names.
	static boolean overrides(Class<?> cls, Class<?> base, String... names)
	{
		for (Class<?> c = cls; c != base && c != null; c = c.getSuperclass())
			for (java.lang.reflect.Method m : c.getDeclaredMethods())
				for (String name : names)
					if (m.getName().equals(name))
						return true;
		return false;
	}

	/** Adds the view on top of the others, taking it from its former parent first. */
	public void addSubview(View child)
	{
		if (child.getParent() instanceof ViewGroup)
			((ViewGroup) child.getParent()).removeView(child);
		addView(child);
	}

	public void bringSubviewToFront(View child)
	{
		bringChildToFront(child);
		invalidate();
	}

	public void setHidden(boolean hidden)
	{
		setVisibility(hidden ? INVISIBLE : VISIBLE);
	}

	public void setNeedsDisplay()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			invalidate();
		else
			postInvalidate();
	}

	public CGRect bounds()
	{
		return CGRect.Make(0, 0, frame.size.x, frame.size.y);
	}

	// {{{ frames

	public static void setFrame(View v, float x, float y, float w, float h)
	{
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		MarginLayoutParams mp = lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : new MarginLayoutParams(0, 0);
		mp.leftMargin = Math.round(x);
		mp.topMargin = Math.round(y);
		mp.width = Math.round(w);
		mp.height = Math.round(h);
		v.setLayoutParams(mp);
		if (v instanceof UIView)
			((UIView) v).frame = CGRect.Make(x, y, w, h);
	}

	public static void setFrame(View v, CGRect r)
	{
		setFrame(v, r.origin.x, r.origin.y, r.size.x, r.size.y);
	}

	private static CGRect frameOf(View v)
	{
		if (v instanceof UIView)
			return ((UIView) v).frame;
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		float w = lp != null && lp.width >= 0 ? lp.width : v.getWidth();
		float h = lp != null && lp.height >= 0 ? lp.height : v.getHeight();
		if (lp instanceof MarginLayoutParams)
			return CGRect.Make(((MarginLayoutParams) lp).leftMargin, ((MarginLayoutParams) lp).topMargin, w, h);
		return CGRect.Make(v.getLeft(), v.getTop(), w, h);
	}

	/** Moves the frame so that its centre is at (x, y); the size stays. */
	public static void setCenter(View v, float x, float y)
	{
		CGRect r = frameOf(v);
		setFrame(v, x - r.size.x / 2, y - r.size.y / 2, r.size.x, r.size.y);
	}

	public static void setCenter(View v, CGPoint p)
	{
		setCenter(v, p.x, p.y);
	}

	public static CGPoint center(View v)
	{
		CGRect r = frameOf(v);
		return CGPoint.Make(r.origin.x + r.size.x / 2, r.origin.y + r.size.y / 2);
	}

	/** Sets the frame's size; the origin stays. */
	public static void setSize(View v, float w, float h)
	{
		CGRect r = frameOf(v);
		setFrame(v, r.origin.x, r.origin.y, w, h);
	}

	public static void setSize(View v, CGSize s)
	{
		setSize(v, s.x, s.y);
	}

	// }}}
	// {{{ text

	public static CGSize sizeWithFont(CGContextRef c, String s, UIFont font)
	{
		Paint paint = new Paint(c.paint);
		font.applyToPaint(paint);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return CGSize.Make(paint.measureText(s), fm.descent - fm.ascent);
	}

	/** Draws the text in the context's colour with its top left corner at p. */
	public static void drawAtPoint_withFont(CGContextRef c, String s, CGPoint p, UIFont font)
	{
		Paint paint = new Paint(c.paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);
		font.applyToPaint(paint);
		c.canvas.drawText(s, p.x, p.y - paint.getFontMetrics().ascent, paint);
	}

	// }}}
	// {{{ touches

	protected void touchesBegan(MotionEvent event)
	{
	}

	protected void touchesMoved(MotionEvent event)
	{
	}

	protected void touchesEnded(MotionEvent event)
	{
	}

	protected void touchesCancelled(MotionEvent event)
	{
	}

	/** A view takes touches when it is enabled for them and its class has touch handlers; else they go to the view below. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!userInteractionEnabled || !handlesTouches)
			return false;
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			touchesBegan(event);
			break;
		case MotionEvent.ACTION_MOVE:
			touchesMoved(event);
			break;
		case MotionEvent.ACTION_UP:
			touchesEnded(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			touchesCancelled(event);
			break;
		}
		return true;
	}

	// }}}
	// {{{ layout

	/** Unless its parent sets its size, the view takes its frame's size; each child is measured to its frame. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = resolveSize(Math.round(frame.size.x), widthMeasureSpec);
		int h = resolveSize(Math.round(frame.size.y), heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			child.measure(childSpec(lp.width, w), childSpec(lp.height, h));
		}
		setMeasuredDimension(w, h);
	}

	private static int childSpec(int size, int parentSize)
	{
		if (size >= 0)
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		if (size == LayoutParams.MATCH_PARENT)
			return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
		return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.AT_MOST);
	}

	/** Places every child at its frame; the view's own frame follows where its parent put it. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (Math.round(frame.origin.x) != l || Math.round(frame.origin.y) != t || Math.round(frame.size.x) != r - l || Math.round(frame.size.y) != b - t)
			frame = CGRect.Make(l, t, r - l, b - t);
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + child.getMeasuredWidth(), lp.topMargin + child.getMeasuredHeight());
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p)
	{
		return new MarginLayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p)
	{
		return p instanceof MarginLayoutParams;
	}

	// }}}
}
