package garsavo.scpinas.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import garsavo.scpinas.R;
import garsavo.scpinas.model.AttendancePhoto;
import garsavo.scpinas.tools.ActionListener;

public class ListAttendancePhotoAdapter  extends RecyclerView.Adapter<ListAttendancePhotoAdapter.ViewHolder> {

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public LinearLayout itemLayout;
        public ImageView imageView;
        public TextView txtCaption;
        public ImageButton btnDelete;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            imageView = itemView.findViewById(R.id.imageView);
            txtCaption = itemView.findViewById(R.id.txtCaption);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }

    // Store a member variable for the photos
    private List<AttendancePhoto> dataSet;

    private ActionListener actionListener;

    // Pass in the photo list into the constructor
    public ListAttendancePhotoAdapter(List<AttendancePhoto> dataSet, ActionListener actionListener) {
        this.dataSet = dataSet;

        this.actionListener = actionListener;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ListAttendancePhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View view = inflater.inflate(R.layout.list_image, parent, false);

        // Return a new holder instance
        return new ViewHolder(view);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ListAttendancePhotoAdapter.ViewHolder viewHolder, int position) {
        // Get the data model based on position

        AttendancePhoto photo = dataSet.get(position);

        Log.e("photo: ", photo.getEncoded());

        viewHolder.txtCaption.setText(photo.getTimestamp());

        Bitmap img = photo.getBitmap();
        if (img != null) {
            viewHolder.imageView.setImageBitmap(img);
        } else {
            viewHolder.imageView.setImageResource(R.drawable.no_photo);
        }

        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(actionListener != null) {
                    actionListener.onClick(photo);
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
