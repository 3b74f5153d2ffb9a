package it.cloud.dami.custom.prettyspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

/**
 * A spinner drawn as a text: it shows the chosen item, and a tap opens the list to choose from.
 */
public class NiceSpinner extends TextView {
    private final ListPopupWindow popup;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        popup = new ListPopupWindow(context);
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setText(parent.getItemAtPosition(position).toString());
                popup.dismiss();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });
    }

    /** The first item is chosen until another is. */
    public void setAdapter(ListAdapter adapter) {
        popup.setAdapter(adapter);
        if (adapter.getCount() > 0) {
            setText(adapter.getItem(0).toString());
        }
    }
}
