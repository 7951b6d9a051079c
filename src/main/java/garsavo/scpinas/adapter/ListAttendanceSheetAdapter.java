/*
 * Binds attendance sheets to the rows of a RecyclerView. Each row shows the sheet's description
 * and its date with an upload status, and tapping a row hands that sheet to the ActionListener
 * given at construction. The adapter keeps the list it was given and reads it on each bind, so the
 * list's size and order must match what the RecyclerView was last told. While pressed, a row turns
 * light yellow; it turns white again on release or cancel.
 */
package garsavo.scpinas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import garsavo.scpinas.R;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.tools.ActionListener;

public class ListAttendanceSheetAdapter extends RecyclerView.Adapter<ListAttendanceSheetAdapter.ViewHolder> {

    /**
     * Holds the three views of a list_item row and installs the press highlight once per inflated
     * row, because holders are reused across positions.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public TextView txtHeading;
        public TextView txtSubHeading;

        public ViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            txtHeading = itemView.findViewById(R.id.txtHeading);
            txtSubHeading = itemView.findViewById(R.id.txtSubHeading);

            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        itemLayout.setBackgroundResource(R.color.LightYellow);
                    }
                    else if(motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        itemLayout.setBackgroundResource(R.color.White);
                    }
                    // Returning false leaves the touch unconsumed, so the row's own touch handling
                    // still runs and the click listener set in onBindViewHolder still fires.
                    return false;
                }
            });
        }
    }

    private List<Attendance> dataSet;
    private ActionListener actionListener;

    public ListAttendanceSheetAdapter(List<Attendance> dataSet, ActionListener actionListener) {
        this.dataSet = dataSet;
        this.actionListener = actionListener;
    }

    @Override
    public ListAttendanceSheetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListAttendanceSheetAdapter.ViewHolder viewHolder, int position) {
        final Attendance attendance = dataSet.get(position);

        viewHolder.txtHeading.setText(attendance.getDescrip());
        // For a sheet whose isUploaded is false, this gives the date followed by "  |  Not
        // uploaded".
        viewHolder.txtSubHeading.setText(attendance.getDate() + (attendance.isUploaded() ? "  |  Uploaded" : "  |  Not uploaded"));

        // A new listener is set on every bind because recycled holders move between positions; it
        // captures this position's sheet. With a null listener, taps do nothing.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(actionListener != null) {
                    actionListener.onClick(attendance);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
