/*
 * Shows the event already selected in the activity-scoped EventViewModel, with its date range, the
 * invitee letter range from the selected attendance, and male, female and total invitee counts.
 * Confirm hands the event to AttendanceViewModel and opens AttendanceDetails; Back opens a fresh
 * ListEvent. Both view models must already hold a selection before this view is created.
 */
package garsavo.scpinas.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import garsavo.scpinas.R;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Event;
import garsavo.scpinas.viewmodel.EventViewModel;

public class ConfirmSelectedEvent extends BaseFragment {

    private EventViewModel viewModel;

    private TextView txtHeading;
    private TextView txtSubHeading;
    private TextView lblInvitee;
    private TextView txtMaleInvitee;
    private TextView txtFemaleInvitee;
    private TextView txtTotalInvitee;
    private ProgressBar progressBar;
    private Button btnBack;
    private Button btnConfirm;

    public ConfirmSelectedEvent() {
        // Kept off the back stack, so moving on from this screen does not return here on back.
        setAddToBackStack(false);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.confirm_selected_event, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = vmEvent();

        // ---------- View(s) ----------
        txtHeading = view.findViewById(R.id.txtHeading);
        txtSubHeading = view.findViewById(R.id.txtSubHeading);
        lblInvitee = view.findViewById(R.id.lblInvitee);
        txtMaleInvitee = view.findViewById(R.id.txtMaleInvitee);
        txtFemaleInvitee = view.findViewById(R.id.txtFemaleInvitee);
        txtTotalInvitee = view.findViewById(R.id.txtTotalInvitee);
        btnBack = view.findViewById(R.id.btnBack);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        progressBar = view.findViewById(R.id.progressBar);

        // -------- Click Listener(s) -------
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelectedEvent();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEvents();
            }
        });


        // Assumes an event was selected on the previous screen; a null selection throws here.
        Event selected = viewModel.getSelected().getValue();
        txtHeading.setText(selected.getTitle());
        String subHeading = selected.getDateStart();
        // A single-day event shows just its start date; otherwise the text becomes "<start> to
        // <end>".
        if (!subHeading.equals(selected.getDateEnd()))
            subHeading += " to " + selected.getDateEnd();
        txtSubHeading.setText(subHeading);

        Attendance attendance = vmAttendance().getSelected().getValue();
        // For letters A and M the label reads "Invitees (A-M) : ".
        lblInvitee.setText("Invitees (" + attendance.getLetterStart() + "-" + attendance.getLetterEnd() + ") : ");

        int maleCount = viewModel.countInviteeMale();
        int femaleCount = viewModel.countInviteeFemale();

        txtMaleInvitee.setText(Integer.toString(maleCount));
        txtFemaleInvitee.setText(Integer.toString(femaleCount));
        // Total is computed here as male + female, e.g. 12 and 9 show 21, rather than fetched
        // separately.
        txtTotalInvitee.setText(Integer.toString(maleCount + femaleCount));
    }

    public void saveSelectedEvent() {
        // Shows progress and disables both buttons first, so repeated taps cannot show
        // AttendanceDetails more than once.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        btnConfirm.setEnabled(false);
        btnBack.setEnabled(false);

        Event event = viewModel.getSelected().getValue();
        // Stores the event on the shared attendance view model before navigating, so
        // AttendanceDetails can read it from the same activity-scoped instance.
        vmAttendance().setAssocEvent(event);
        showFragment(new AttendanceDetails());
    }

    public void showEvents(){
        showFragment(new ListEvent());
    }
}
