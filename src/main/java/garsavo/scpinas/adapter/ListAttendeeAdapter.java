package garsavo.scpinas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import garsavo.scpinas.R;
import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.tools.ActionListener;

public class ListAttendeeAdapter extends RecyclerView.Adapter<ListAttendeeAdapter.ViewHolder> {

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public LinearLayout itemLayout;
        public ImageView imageView;
        public TextView txtHeading;
        public TextView txtSubHeading;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            txtHeading = itemView.findViewById(R.id.txtHeading);
            txtSubHeading = itemView.findViewById(R.id.txtSubHeading);


            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Highlight the item while it is pressed
                        itemLayout.setBackgroundResource(R.color.LightYellow);

                    }
                    else if(motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Restore the default background
                        itemLayout.setBackgroundResource(R.color.White);
                    }
                    return false;
                }
            });



        }
    }

    // Store a member variable for the attendees
    private List<Attendee> dataSet;

    private ActionListener actionListener;

    // Pass in the attendee list into the constructor
    public ListAttendeeAdapter(List<Attendee> dataSet, ActionListener actionListener) {
        this.dataSet = dataSet;

        this.actionListener = actionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View personView = inflater.inflate(R.layout.list_item_person, parent, false);

        // Return a new holder instance
        return new ViewHolder(personView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Get the data model based on position
        final Attendee attendee = dataSet.get(position);

        // Set item views based on your views and data model
        viewHolder.txtHeading.setText(attendee.getName());

        String subHeading;
        if( attendee.getSex().toUpperCase().equals("M")){
            subHeading = "Male";
        } else {
            subHeading = "Female";
        }

        String participtype = attendee.getParticipType().getName();
        if (participtype != null && !participtype.trim().isEmpty()) {
            subHeading = subHeading + ", " + attendee.getParticipType().getName();
        }

        viewHolder.txtSubHeading.setText(subHeading.trim());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(actionListener != null) {
                    actionListener.onClick(attendee);
                }

            }
        });
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return dataSet.size();
    }
}
