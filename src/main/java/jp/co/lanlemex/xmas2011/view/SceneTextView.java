/*
 * Displays scene text in a TextView whose touches are handled by a private Activity subclass
 * wrapping the given context. That activity reads the positions of pointer ids 0 and 1 and stores
 * them in the view's start point arrays on down events and its end point arrays on up events.
 * After each up it calls the zoom listener. The constructor links the activity to the view before
 * any touch can arrive.
 */
package jp.co.lanlemex.xmas2011.view;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * シーン情報を表示する
 * @see android.widget.TextView
 */
public class SceneTextView extends TextView {
	/**
	 * Number of tracked fingers: it sizes the outer point arrays and bounds the pointer-id loops,
	 * while each inner array holds x then y.
	 */
	private final static int HOLD_FINGER_MAX = 2;

	private float textSize;
	private int[][] zoomStartPoint;
	private int[][] zoomEndPoint;
	private Context ownerContext;

	private OnZoomListener listener;

	private SceneTextViewActivity activity;

	public SceneTextView(Context context) {
		// The view is built on a private activity instance instead of the given context, so
		// getContext() returns that activity. The given context is that activity's base and is
		// kept in ownerContext.
		super(new SceneTextViewActivity(context));
		activity = (SceneTextViewActivity) getContext();
		activity.setView(this);
		ownerContext = context;
		// TextView.setTextSize reads 12 as scaled pixels.
		this.textSize = 12;
		zoomStartPoint = new int[HOLD_FINGER_MAX][];
		zoomStartPoint[0] = new int[2];
		zoomStartPoint[1] = new int[2];
		zoomEndPoint = new int[HOLD_FINGER_MAX][];
		zoomEndPoint[0] = new int[2];
		zoomEndPoint[1] = new int[2];
		super.setTextSize(textSize);
	}

	public OnZoomListener getOnZoomListener() {
		return listener;
	}

	public void setOnZoomListener(OnZoomListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the inner activity, which always returns true, so this view consumes
		// every event it receives.
		return activity.onTouchEvent(event);
	}

	public interface OnZoomListener {
		public void onZoom(View v);
	}

	private static class SceneTextViewActivity extends Activity {
		private SceneTextView view;

		SceneTextViewActivity(Context base) {
			attachBaseContext(base);
		}

		public void setView(SceneTextView view) {
			this.view = view;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action_type = event.getActionMasked();
			int x0 = 0, y0 = 0;
			int x1 = 0, y1 = 0;
			// A second finger's down and up count as a touch's start and end, so both fingers are
			// recorded.
			switch (action_type) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					for (int i = 0; i < HOLD_FINGER_MAX; ++i) {
						// findPointerIndex takes a pointer id, so i picks the first or second
						// finger by id, not by its position in the event.
						int idx = event.findPointerIndex(i);
						if (idx < 0) {
							continue; // idx が 0 より小さい場合は指が離れている
						}
						switch (i) {
							case 0:
								x0 = (int)event.getX(idx);
								y0 = (int)event.getY(idx);
								break;

							case 1:
								x1 = (int)event.getX(idx);
								y1 = (int)event.getY(idx);
								break;
						}
					}
					// An absent finger keeps 0,0, so all four start values are overwritten on each
					// down.
					view.setZoomStart(x0, y0, x1, y1);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					for (int i = 0; i < HOLD_FINGER_MAX; ++i) {
						int idx = event.findPointerIndex(i);
						if (idx < 0) {
							continue; // idx が 0 より小さい場合は指が離れている
						}
						switch (i) {
							case 0:
								x0 = (int)event.getX(idx);
								y0 = (int)event.getY(idx);
								break;

							case 1:
								x1 = (int)event.getX(idx);
								y1 = (int)event.getY(idx);
								break;
						}
					}
					view.setZoomEnd(x0, y0, x1, y1);
					// The listener is read at each up, so one set after construction is still
					// called; it fires on every up, including when only one of two fingers lifts.
					OnZoomListener listener = view.getOnZoomListener();
					if (listener != null) {
						listener.onZoom(view);
					}
					break;

				// A cancelled gesture leaves both point arrays unchanged and does not notify the
				// listener.
				case MotionEvent.ACTION_CANCEL:
					break;
			}
			return true;
		}
	}
	/**
	 * Copies the two fingers' coordinates into the fixed two-by-two array built in the
	 * constructor.
	 */
	void setZoomStart(int x0, int y0, int x1, int y1) {
		zoomStartPoint[0][0] = x0;
		zoomStartPoint[0][1] = y0;
		zoomStartPoint[1][0] = x1;
		zoomStartPoint[1][1] = y1;
	}

	void setZoomEnd(int x0, int y0, int x1, int y1) {
		zoomEndPoint[0][0] = x0;
		zoomEndPoint[0][1] = y0;
		zoomEndPoint[1][0] = x1;
		zoomEndPoint[1][1] = y1;
	}
}
