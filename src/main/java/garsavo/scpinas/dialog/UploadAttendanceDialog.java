/*
 * Uploads the attendance record currently selected in AttendanceViewModel through
 * UploadAttendanceViewModel and shows its progress and outcome. The view models come from the host
 * activity, so the selection made on another screen is visible here. Post hides itself, locks
 * Cancel and starts submit. The progress observer moves the bar, and the inProgress observer
 * reports success or error once the upload stops. Cancel, relabelled Close after success, sends
 * MainActivity back to its default fragment and dismisses.
 */
package garsavo.scpinas.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import garsavo.scpinas.MainActivity;
import garsavo.scpinas.R;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.viewmodel.AttendanceViewModel;
import garsavo.scpinas.viewmodel.AuthViewModel;
import garsavo.scpinas.viewmodel.UploadAttendanceViewModel;
import garsavo.scpinas.viewmodel.ViewModelFactory;

public class UploadAttendanceDialog extends DialogFragment {

    public interface onSuccess{void callback(Object response);}
    /**
     * Called only after a successful upload, with the view model's response. When null, success is
     * only shown on screen.
     */
    private onSuccess onSuccessPost = null;

    public void setOnSuccess(onSuccess onSuccessPost){this.onSuccessPost=onSuccessPost;}

    private UploadAttendanceViewModel vmUpload;
    private AttendanceViewModel vmAttendance;
    private AuthViewModel vmAuth;
    private ProgressBar progressBar;
    private TextView txtInfo;
    private Button btnPost, btnCancel;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_posting, container);
        // Keeps the device awake while the dialog shows, and the Cancel handler turns this off
        // again.
        view.setKeepScreenOn(true);
        getDialog().setTitle("Attendance Sheet");
        // Back presses and outside touches cannot close the dialog, so the Cancel button is the
        // only way out and always goes through showDefaultFragment.
        getDialog().setCancelable(false);

        // Scoping to the activity means every fragment of that activity gets the same view model
        // instances.
        vmUpload = ViewModelProviders.of(getActivity(), new ViewModelFactory(
                LocalRepository.getInstance(getActivity()))).get(UploadAttendanceViewModel.class);
        vmAttendance = ViewModelProviders.of(getActivity(), new ViewModelFactory(
                LocalRepository.getInstance(getActivity()))).get(AttendanceViewModel.class);
        vmAuth = ViewModelProviders.of(getActivity(), new ViewModelFactory(
                LocalRepository.getInstance(getActivity()))).get(AuthViewModel.class);
        // Runs before the observers below are attached, because LiveData hands its current value
        // to a new observer right away.
        vmUpload.reset();

        progressBar = view.findViewById(R.id.progressBar);
        txtInfo = view.findViewById(R.id.txtInfo);
        btnPost = view.findViewById(R.id.btnSave);
        btnCancel = view.findViewById(R.id.btnCancel);

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Hiding Post and disabling Cancel stops a second submit or an early exit until
                // inProgress turns false.
                btnPost.setVisibility(View.GONE);
                btnCancel.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                txtInfo.setText("Uploading... ");
                vmUpload.submit(vmAttendance.getSelected().getValue(), getContext());
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                view.setKeepScreenOn(false);
                // The cast assumes the host is MainActivity, and any other host throws a
                // ClassCastException.
                MainActivity main = (MainActivity)getActivity();
                main.showDefaultFragment();
                dismiss();
            }
        });

        // The dialog's view is the lifecycle owner, so these observers go with the dialog.
        vmUpload.getProgress().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // Logs every progress update at error level.
                Log.e("progress: ", integer + " percent");
                // the bar only reaches 100 once the upload is reported finished
                if(integer<93) progressBar.setProgress(integer);
            }
        });

        vmUpload.inProgress().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean inProgress) {
                // This also fires on the value delivered at attach time, so it runs whenever the
                // reset state holds false.
                if (!inProgress) {
                    // Unboxing in the next check requires isUploaded to hold a non-null value
                    // whenever inProgress is false.
                    Boolean isPosted = vmUpload.isUploaded().getValue();
                    if (isPosted) {
                        progressBar.setProgress(100);
                        txtInfo.setText("Upload completed successfully.");
                        btnCancel.setText("Close");
                        if(onSuccessPost!=null) onSuccessPost.callback(vmUpload.getResponse());
                    } else {
                        String message = vmUpload.getErrorMessage();
                        // If the message is null or empty, the text stays at "Uploading... ".
                        if(message!=null && message.length()>0){
                            txtInfo.setText(message);
                        }
                    }
                    // Cancel is re-enabled in both branches, so after success it closes the dialog
                    // labelled "Close" and after a failure it lets the user leave.
                    btnCancel.setEnabled(true);
                }
            }
        });

        return view;
    }

}
