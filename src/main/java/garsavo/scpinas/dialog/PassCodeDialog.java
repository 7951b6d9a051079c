/*
 * Asks for a passcode and compares it with one derived from the device's current date, calling
 * OnSuccess on a match and showing an error otherwise. The dialog never dismisses itself. OnCancel
 * fires when the dialog is cancelled, for instance by a back press or a touch outside it.
 */
package garsavo.scpinas.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import garsavo.scpinas.R;

public class PassCodeDialog extends DialogFragment {

    private EditText txtPwd;
    private Button btnLogin;
    private View progressBar;
    private TextView txtInfo;
    private OnSuccess onSuccess = null;
    private OnCancel onCancel = null;
    private boolean isStarted = false;

    public void setOnSuccess(OnSuccess callback) {
        onSuccess = callback;
    }

    public void setOnCancel(OnCancel callback) {
        onCancel = callback;
    }

    public PassCodeDialog() {}

    @Override
    public void onCancel(DialogInterface dialog) {
        // DialogFragment calls onCancel when the dialog is cancelled but not when dismiss() is
        // called, so a plain dismissal does not run this callback.
        super.onCancel(dialog);
        if (onCancel != null) {
            onCancel.callback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_passcode, container);
        getDialog().setTitle("Enter Passcode");

        progressBar = view.findViewById(R.id.progressBar1);

        txtInfo = view.findViewById(R.id.txtInfo);

        txtPwd = view.findViewById(R.id.txtPwd);
        btnLogin = view.findViewById(R.id.btnLogin);

        txtPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    validate();
                    return true;
                }
                return false;
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validate();
            }
        });

        txtPwd.requestFocus();

        return view;
    }

    public void validate() {

        // Inputs are disabled first so a second submit cannot start during the check. They are
        // re-enabled only on a mismatch.
        txtPwd.setEnabled(false);
        btnLogin.setEnabled(false);
        txtInfo.setVisibility(View.GONE);

        final String enteredPassCode = txtPwd.getText().toString();
        final String currentPassCode = getPasscodeToday();

        // Empty input always fails, and the comparison is exact. A match leaves the inputs
        // disabled and does not dismiss, so the OnSuccess callback must handle what follows.
        if (!TextUtils.isEmpty(enteredPassCode) && currentPassCode.equals(enteredPassCode)) {
            if (onSuccess != null) {
                onSuccess.callback();
            }
        } else {
            showError("Incorrect Passcode\nTry Again.");
            txtPwd.setEnabled(true);
            btnLogin.setEnabled(true);
            txtPwd.requestFocus();
        }

    }

    // The passcode is today's month and day (MMdd)
    public String getPasscodeToday() {
        // Uses the default time zone and locale, so the expected code follows the device clock and
        // changes at local midnight. The result is four characters, month then day, each
        // zero-padded to two digits.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd");

        return simpleDateFormat.format(new Date());
    }

    private void showError(String msg) {
        txtInfo.setText(msg);
        txtInfo.setVisibility(View.VISIBLE);
    }

    private void toggleProgress(boolean show) {
        // Returns early once the fragment has no activity, before touching any view.
        if (getActivity() == null) return;
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        txtPwd.setEnabled(!show);
        btnLogin.setEnabled(!show);
    }

    public interface OnSuccess {
        void callback();
    }

    public interface OnCancel {
        void callback();
    }

}
