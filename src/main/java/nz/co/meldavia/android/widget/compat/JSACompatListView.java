/*
 * ListView that logs exceptions from enabling fast scroll and from drawing its children instead of
 * letting them propagate.
 */
package nz.co.meldavia.android.widget.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

import nz.co.meldavia.android.util.JSALogUtil;

public class JSACompatListView extends ListView {
	public JSACompatListView(Context context) {
		super(context);
	}

	public JSACompatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSACompatListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// A missing resource is logged and the call returns normally, leaving fast scroll however
		// the superclass left it.
		try {
			super.setFastScrollEnabled(enabled);
		} catch(Resources.NotFoundException e) {
			JSALogUtil.e("error setting fast scroll", e);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Any exception while drawing children is logged, so that frame may be drawn only partly.
		try {
			super.dispatchDraw(canvas);
		}
		catch(Exception e) {
			JSALogUtil.e("error dispatching draw", e);
		}
	}


}
