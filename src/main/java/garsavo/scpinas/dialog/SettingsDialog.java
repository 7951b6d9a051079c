/*
 * Edits the server address and API key in a dialog. The fields are filled from the
 * SettingsViewModel; Save writes both trimmed values back through updateAll and closes, while
 * Cancel closes without writing.
 */
package garsavo.scpinas.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import garsavo.scpinas.MainActivity;
import garsavo.scpinas.R;
import garsavo.scpinas.viewmodel.SettingsViewModel;

public class SettingsDialog extends DialogFragment {

    private SettingsViewModel viewModel;

    private EditText txtServer;
    private EditText txtApiKey;
    private Button btnSave;
    private Button btnCancel;

    public SettingsDialog() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_settings, container);
        getDialog().setTitle("Settings");

        // Scoped to the activity and built with MainActivity's factory, so the dialog shares the
        // view model instance the activity uses; the cast needs the host to be MainActivity.
        viewModel = ViewModelProviders.of(getActivity(),
                ((MainActivity) getActivity()).viewModelFactory())
                .get(SettingsViewModel.class);

        txtServer = view.findViewById(R.id.txtServer);
        txtApiKey = view.findViewById(R.id.txtApiKey);
        btnSave = view.findViewById(R.id.btnSave);
        btnCancel = view.findViewById(R.id.btnCancel);

        txtServer.setText(viewModel.getServer());
        txtApiKey.setText(viewModel.getApiKey());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leading and trailing spaces are dropped, so " x " is saved as "x".
                viewModel.updateAll(txtServer.getText().toString().trim(),
                        txtApiKey.getText().toString().trim());
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        txtServer.requestFocus();

        return view;
    }
}
