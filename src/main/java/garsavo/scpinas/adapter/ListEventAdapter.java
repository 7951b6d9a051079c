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
import garsavo.scpinas.model.Event;
import garsavo.scpinas.tools.ActionListener;

public class ListEventAdapter  extends RecyclerView.Adapter<ListEventAdapter.ViewHolder> {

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
            imageView = itemView.findViewById(R.id.imageView);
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

    // Store a member variable for the events
    private List<Event> dataSet;

    private ActionListener actionListener;

    // Pass in the event list into the constructor
    public ListEventAdapter(List<Event> dataSet, ActionListener actionListener) {
        this.dataSet = dataSet;

        this.actionListener = actionListener;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ListEventAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View view = inflater.inflate(R.layout.list_item, parent, false);

        // Return a new holder instance
        return new ViewHolder(view);
    }


    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Get the data model based on position
        final Event event = dataSet.get(position);

        // Set item views based on your views and data model
        viewHolder.txtHeading.setText(event.getTitle());
        viewHolder.txtSubHeading.setText(event.getDateStart() + " to " + event.getDateEnd()  );

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(actionListener != null) {
                    actionListener.onClick(event);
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
