/*
 * Shows the privacy policy in a dialog with two buttons. Cancel only closes it. OK closes it and
 * then runs the OnAgreed callback, if one was set with setOnAgreed before the user pressed OK.
 */
package garsavo.scpinas.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import garsavo.scpinas.R;

public class PrivacyPolicyDialog extends DialogFragment {

    public interface OnAgreed {
        void callback();
    }

    /**
     * Stays null until setOnAgreed is called, and while it is null, OK just closes the dialog.
     */
    private OnAgreed onAgreedCallback = null;

    public void setOnAgreed(OnAgreed onAgreedCallback){
        this.onAgreedCallback = onAgreedCallback;
    }

    private EditText txtUsername, txtPwd;
    private View progressBar;
    private TextView txtInfo;
    private Button btnOk;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_privacy_policy, container);

        getDialog().setTitle("Privacy Policy");
        progressBar = view.findViewById(R.id.progressBar1);
        txtInfo = view.findViewById(R.id.txtInfo);
        btnOk = view.findViewById(R.id.btnOk);

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        // The dismiss is requested before the callback runs, so the callback is still called when
        // dismissal has been queued.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
                if(onAgreedCallback!=null)
                    onAgreedCallback.callback();
            }
        });

        return view;
    }

}
