/*
 * Adapter that draws one row per entry of text1 from four parallel lists and highlights a single
 * active row. Every row keeps its edit button container visible, and a click on it passes the row
 * position to a listener the caller sets.
 */
package tech.i4m.project.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tech.i4m.project.R;

public class ListView2Adapter extends ArrayAdapter<String> {

    private static boolean logging = false;

    private final Activity context;
    /**
     * Parallel lists read at the same index: text1 and text2 hold String values, image1 and image2
     * hold drawable resource ids; each must be at least as long as text1, which sets the row
     * count.
     */
    private final List text1;
    private final List text2;
    private final List image1;
    private final List image2;
    customBtnListener customListener;
    /**
     * Highlighted row; the first row starts active.
     */
    private int activePosition = 0;

    public ListView2Adapter(Activity context, List text1, List text2, List image1, List image2) {
        super(context, R.layout.helper_listview2_layout, text1);
        this.context = context;
        this.text1 = text1;
        this.text2 = text2;
        this.image1 = image1;
        this.image2 = image2;
        this.customListener = null;
    }

    public void setCustomBtnListener(customBtnListener listener) {
        this.customListener = listener;
    }

    /**
     * Only read in getView, so the highlight moves once the list redraws, for example after
     * notifyDataSetChanged.
     */
    public void setActivePosition(int position) {
        this.activePosition = position;
    }

    public interface customBtnListener {
        void onClickEditBtn(int position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call instead of reusing view; with a null parent the
        // attach flag is ignored.
        View rowView = inflater.inflate(R.layout.helper_listview2_layout, null, true);
        TextView txt1 = rowView.findViewById(R.id.listView2Text1);
        TextView txt2 = rowView.findViewById(R.id.listView2Text2);
        ImageView img1 = rowView.findViewById(R.id.listView2Image1);
        ImageView img2 = rowView.findViewById(R.id.listView2Image2);
        View container = rowView.findViewById(R.id.listView2EditBtnContainer);
        // A null entry leaves the layout's default text or image in place.
        if (text1.get(position) != null) {
            txt1.setText((String) text1.get(position));
        }
        if (text2.get(position) != null) {
            txt2.setText((String) text2.get(position));
        }
        if (image1.get(position) != null) {
            img1.setImageResource((Integer) image1.get(position));
        }
        if (image2.get(position) != null) {
            img2.setImageResource((Integer) image2.get(position));
        }
        if (position == activePosition) {
            rowView.setBackgroundResource(R.color.colorAccent);
        } else {
            rowView.setBackgroundResource(R.color.colorTransparent);
        }
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time; without one, clicks do nothing.
                if (customListener != null) {
                    customListener.onClickEditBtn(position);
                }
            }
        });
        return rowView;
    }

}
