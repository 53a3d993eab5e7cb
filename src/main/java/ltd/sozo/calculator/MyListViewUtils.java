/*
 * ListView with one header row that turns a downward drag at the top of the list into a refresh.
 * onTouchEvent tracks the gesture through downY, shows the hint in the header while dragging, and
 * on release past the threshold sets loading and calls onLoad. The caller must end the load with
 * loadComplete, since until then no new drag can start.
 */
package ltd.sozo.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The statistics list: a ListView with one header that pulls to refresh. Pulling the list down at
 * its top calls the LoadListener's onLoad once and shows the loading state until loadComplete.
 */
public class MyListViewUtils extends ListView {
    public interface LoadListener {
        void onLoad();
    }

    /**
     * The only child of the header frame; it is GONE when no pull or load is under way, so the
     * header then takes no height.
     */
    private final TextView tvHeader;
    private LoadListener loadListener;
    private float downY = -1; // -1: no pull began at the top
    /**
     * True from a completed pull until loadComplete; while it is set an ACTION_DOWN does not start
     * a drag, so onLoad is not called a second time for one load.
     */
    private boolean loading = false;

    public MyListViewUtils(Context context, AttributeSet attrs) {
        super(context, attrs);
        tvHeader = new TextView(context);
        tvHeader.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, unlike the pull threshold, which is scaled by density.
        tvHeader.setPadding(0, 24, 0, 24);
        tvHeader.setVisibility(View.GONE);
        FrameLayout header = new FrameLayout(context);
        header.addView(tvHeader, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Added once and never selectable, so adapter position 0 of this list is always the header
        // and data rows start at 1.
        addHeaderView(header, null, false);
    }

    /**
     * Replaces any listener set before; with none set, a completed pull only hides the header.
     */
    public void setInteface(LoadListener listener) {
        loadListener = listener;
    }

    public void loadComplete() {
        loading = false;
        tvHeader.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Computed before the switch from the downY of the gesture so far, so ACTION_UP is judged
        // against the point where the drag began. The threshold is 60 dp: at density 2.0 a drag
        // from y=10 to y=131 counts (121 > 120), while one to y=130 does not.
        boolean pulled = downY >= 0 && ev.getY() - downY > 60 * getResources().getDisplayMetrics().density;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag can start only when the header, position 0, is the first visible row and
                // no load is running; otherwise -1 switches the rest of the gesture off.
                downY = getFirstVisiblePosition() == 0 && !loading ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0) {
                    tvHeader.setText(pulled ? "松开刷新" : "下拉刷新");
                    tvHeader.setVisibility(View.VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL never loads, even past the threshold, because it shares this
                // branch but fails the action check.
                if (pulled && ev.getAction() == MotionEvent.ACTION_UP && loadListener != null) {
                    loading = true;
                    tvHeader.setText("正在加载…");
                    loadListener.onLoad();
                } else if (downY >= 0) {
                    // A drag that ends short of the threshold, or is cancelled, hides the hint
                    // again.
                    tvHeader.setVisibility(View.GONE);
                }
                // Cleared on every release so that the next gesture has to begin with its own
                // ACTION_DOWN.
                downY = -1;
                break;
        }
        // The event always reaches ListView as well, so scrolling and taps keep working during a
        // drag.
        return super.onTouchEvent(ev);
    }

    // The header is no data row: a tap on it reaches no OnItemClickListener.
    @Override
    public boolean performItemClick(View view, int position, long id) {
        return position >= getHeaderViewsCount() && super.performItemClick(view, position, id);
    }
}
