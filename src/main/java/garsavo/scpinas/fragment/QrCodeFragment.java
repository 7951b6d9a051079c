/*
 * Runs a ZXing scan when the fragment is first created and handles its result. The scanned text is
 * turned into a Person, matched to a stored person by profile id or inserted as new, and checked
 * against the attendees of the selected sheet. If the person is not already there, they become a
 * new attendee shown in FormAttendee. A cancelled scan goes straight back to AttendanceDetails,
 * and every other failure shows a message whose OK does the same.
 */
package garsavo.scpinas.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import garsavo.scpinas.R;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.repository.LocalRepository;

/**
 * Scans a profile QR code. The person is found by profile id or stored, then the attendee form
 * opens for the selected sheet.
 */
public class QrCodeFragment extends BaseFragment {
    public final static String TAG = "QR_CODE";

    public QrCodeFragment() {
        setTitle("Scan QR Code");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment is already waiting for the scan it started.
        if (savedInstanceState == null) {
            // With forSupportFragment, the scan result comes back to this fragment's
            // onActivityResult.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setPrompt("Scan the profile QR code");
            // No beep on a successful scan, and the scanner may rotate with the device.
            integrator.setBeepEnabled(false);
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_code, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null when the result did not come from the scanner, so other requests go to the default
        // handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // No contents: the scan was cancelled.
        if (result.getContents() == null) {
            showFragment(new AttendanceDetails());
            return;
        }

        Person person = new Person();
        if (!person.initFromEncryptedQrCode(result.getContents())) {
            showMessage("Unable to read QR code");
            return;
        }

        LocalRepository localRepository = vmAttendee().localRepository();
        // A value above 0 is the stored id; anything else means the profile id is not stored yet.
        int personID = localRepository.getPersonIDByProfileID(person.getProfileID());
        if (personID > 0) {
            person.setID(personID);
        } else {
            localRepository.insertPerson(person);
        }

        // This runs after the insert above, so a scanned person stays stored even when this check
        // rejects them.
        if (vmAttendee().profileIDExists(person.getProfileID(), vmAttendance().getSelectedID())) {
            showMessage(person.getName() + " is already an attendee");
            return;
        }

        // createNew must run before the form is shown, so the form finds the new attendee.
        vmAttendee().createNew(person);
        showFragment(new FormAttendee());
    }

    private void showMessage(String message) {
        // The message is not cancelable, so leaving it always goes through OK and back to
        // AttendanceDetails.
        alertDialog("Scan QR Code", message)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showFragment(new AttendanceDetails());
                }
            })
            .show();
    }
}
