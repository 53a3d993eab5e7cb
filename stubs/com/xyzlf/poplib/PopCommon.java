// Stand-in for the pop-up menu library com.xyzlf.poplib, which no registry serves: a pop-up window
// listing the items' texts below its anchor.
package com.xyzlf.poplib;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class PopCommon {
    public interface OnPopCommonListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);

        void onDismiss();
    }

    private final Activity activity;
    private final PopupWindow popupWindow;
    private boolean showAlphaWindow = true;

    public PopCommon(Activity activity, List<PopModel> models, final OnPopCommonListener listener) {
        this.activity = activity;
        List<String> texts = new ArrayList<>();
        for (PopModel model : models) {
            texts.add(model.getItemDesc());
        }
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, texts));
        listView.setBackgroundColor(Color.WHITE);
        popupWindow = new PopupWindow(listView, dp(160), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
                listener.onDismiss();
            }
        });
    }

    // Whether the rest of the screen dims while the menu shows.
    public void setShowAplhaWindow(boolean show) {
        showAlphaWindow = show;
    }

    public void showPop(View anchor, int xOffset, int yOffset) {
        if (showAlphaWindow) {
            setWindowAlpha(0.6f);
        }
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    private int dp(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }
}
