/*
 * Binds a list of Person objects to rows inflated from list_item_person, with the name as the
 * heading and a sex label as the subheading. Each holder sets one touch listener that tints its
 * row while pressed. Each bind sets a click listener that hands that row's Person to the
 * ActionListener given at construction, when it is not null. The list is kept by reference, so the
 * owner must notify the adapter after changing it.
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
import garsavo.scpinas.model.Person;
import garsavo.scpinas.tools.ActionListener;

public class ListPersonAdapter extends RecyclerView.Adapter<ListPersonAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtHeading;
        public TextView txtSubHeading;
        public LinearLayout itemLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.itemLayout);
            txtHeading = itemView.findViewById(R.id.txtHeading);
            txtSubHeading = itemView.findViewById(R.id.txtSubHeading);

            // Returning false leaves the event unconsumed, so the click listener set in
            // onBindViewHolder still fires. The tint goes back to White on release, cancel or
            // button release.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        itemLayout.setBackgroundResource(R.color.LightYellow);
                    }
                    else if(motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_CANCEL ||
                                motionEvent.getAction()==MotionEvent.ACTION_BUTTON_RELEASE
                        ) {
                        itemLayout.setBackgroundResource(R.color.White);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Must not be null, since getItemCount and onBindViewHolder read it directly.
     */
    private List<Person> people;
    private ActionListener actionListener;

    public ListPersonAdapter(List<Person> people, ActionListener actionListener) {
        this.people = people;
        this.actionListener = actionListener;
    }

    @Override
    public ListPersonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View personView = inflater.inflate(R.layout.list_item_person, parent, false);

        // Return a new holder instance
        return new ViewHolder(personView);
    }

    @Override
    public void onBindViewHolder(ListPersonAdapter.ViewHolder viewHolder, int position) {
        // Get the data model based on position
        final Person person = people.get(position);

        // Set item views based on the data model
        viewHolder.txtHeading.setText(person.getName());

        String subHeading;
        // Only "m" or "M" gives Male. Any other value, including an empty string, gives Female,
        // and a null sex throws a NullPointerException here.
        if( person.getSex().toUpperCase().equals("M")){
            subHeading = "Male";
        } else {
            subHeading = "Female";
        }
        viewHolder.txtSubHeading.setText(subHeading);

        // Set again on every bind because holders are recycled. The captured person is the one at
        // this position, so a reused row never reports its previous item.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(actionListener != null) {
                    actionListener.onClick(person);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return people.size();
    }
}
