/*
 * Provides the form where one attendee's attendance is added or edited, together with the photo,
 * signature, location, age, person characteristics and question answers that go with it.
 * onViewCreated binds the views and listeners, then loadValues copies the selected Attendee from
 * the attendee view model into them and builds the dynamic checkbox rows and question spinners.
 * The photo and signature are kept as the working byte arrays photo and signature, and the answers
 * are read back from spnQuestionstats by matching each spinner's index in questionstats. All of
 * these are written into the Attendee only by save, or by editProfile before it hands over to the
 * registration form. Saving runs validate first, then needs agreement in the privacy policy
 * dialog, and finally reloads the attendance and returns to AttendanceDetails.
 */
package garsavo.scpinas.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import garsavo.scpinas.R;
import garsavo.scpinas.dialog.PrivacyPolicyDialog;
import garsavo.scpinas.dialog.SignatureDialog;
import garsavo.scpinas.model.AgeGroup;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.model.ParticipType;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Personchar;
import garsavo.scpinas.model.Questionstat;
import garsavo.scpinas.model.Response;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.viewmodel.AttendeeViewModel;
import garsavo.scpinas.viewmodel.ImageViewModel;

/**
 * Also acts as the LocationListener for GPS updates, so the lat/lng fields refresh while the form
 * is open until onDestroyView unregisters it.
 */
public class FormAttendee extends BaseFragment implements LocationListener {
    public static final String TAG = "FORM_ATTENDEE";
    private Button btnSave;
    private Button btnBack;
    private Button btnDelete;
    private Button btnEditProfile;
    private ImageButton btnLatLng;
    private Button btnPolicy;
    private ImageButton btnRemovePhoto;
    private Spinner spnAgeGroup;
    private Spinner spnParticipType;
    private EditText txtAgeAttended;

    private EditText txtLat;
    private EditText txtLng;
    private TextView txtName;
    private TextView txtParticipType;
    private TextView txtViewRemarks;
    private TextView txtViewWashington;
    private LinearLayout layoutWashington;
    private EditText txtRemarks;
    private ImageView imgViewPhoto;
    private ImageView imgViewSignature;

    /**
     * Held in a field so the OK callback can ask this same dialog instance whether its pad was
     * left empty.
     */
    private SignatureDialog signatureDialog;
    private AttendeeViewModel viewModel;

    private CheckBox checkNoSignature;
    /**
     * True when the selected attendee already has a positive ID; it picks the title, shows the
     * delete button, sets the checkbox defaults and decides whether location is fetched on open.
     */
    private boolean isEdit = false;
    /**
     * Absolute path of the file handed to the camera app; loadCapturedPhoto reads the captured
     * image back from it.
     */
    private String photoPath = null;
    private boolean profileWashingtonExists = false;
    /**
     * Holds one spinner per entry of questionstats in the same order, because
     * getAnsweredQuestionstats pairs them by position rather than by ID.
     */
    private List<Spinner> spnQuestionstats = new ArrayList<Spinner>();
    private List<Questionstat> questionstats = new ArrayList<Questionstat>();
    /**
     * JPEG bytes of the photo now shown, or null; validate reads this, and it reaches the Attendee
     * only on save or editProfile.
     */
    private byte[] photo = null;
    /**
     * PNG bytes of the current signature, or null when none has been drawn.
     */
    private byte[] signature = null;
    /**
     * Only the characteristic checkboxes are kept here; the "none of the above" box is held
     * separately so validate can count real selections.
     */
    private List<CheckBox> personCharCheckBoxes = new ArrayList<>();
    private CheckBox noneOfTheAboveCheckBox;

    public FormAttendee() {
        // Sets the base fragment's back-stack flag to false for this form.
        this.setAddToBackStack(false);
    }

    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The attendee view model owns the selected Attendee that every method below reads and
        // writes through getSelected().getValue().
        viewModel = vmAttendee();

        Attendee entry = viewModel.getSelected().getValue();
        isEdit = (entry.getID() > 0);

        // The order of this list fixes the order of the question spinners and is relied on by
        // index in getAnsweredQuestionstats and getQuestionStatSpinnerValue.
        questionstats = vmAttendance().getQuestionstats();

        txtName = getView().findViewById(R.id.txtName);
        txtParticipType = getView().findViewById(R.id.txtParticipType);

        txtLat = getView().findViewById(R.id.txtLat);
        txtLng = getView().findViewById(R.id.txtLng);

        spnParticipType = getView().findViewById(R.id.spnParticipType);
        spnAgeGroup = getView().findViewById(R.id.spnAgeGroup);
        txtAgeAttended = getView().findViewById(R.id.txtAgeAttended);
        txtRemarks = getView().findViewById(R.id.txtRemarks);
        txtViewRemarks = getView().findViewById(R.id.txtViewRemarks);

        btnSave = getView().findViewById(R.id.btnSave);
        btnBack = getView().findViewById(R.id.btnBack);
        btnDelete = getView().findViewById(R.id.btnDelete);
        btnEditProfile = getView().findViewById(R.id.btnEditProfile);
        btnLatLng = getView().findViewById(R.id.btnLatLng);
        btnPolicy = getView().findViewById(R.id.btnPolicy);

        checkNoSignature = getView().findViewById(R.id.checkNoSignature);
        layoutWashington = getView().findViewById(R.id.layoutWashington);
        txtViewWashington = getView().findViewById(R.id.txtViewWashington);
        imgViewSignature = getView().findViewById(R.id.imgViewSignature);

        // The adapters must be in place before loadValues runs, because it selects spinner items
        // by ID.
        ArrayAdapter<ParticipType> participTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, viewModel.getParticipTypes(null));
        participTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnParticipType.setAdapter(participTypeAdapter);

        ArrayAdapter<AgeGroup> ageGroupAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, viewModel.getAgeGroups());
        ageGroupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnAgeGroup.setAdapter(ageGroupAdapter);

        imgViewPhoto = getView().findViewById(R.id.imgViewPhoto);
        btnRemovePhoto = getView().findViewById(R.id.btnRemovePhoto);

        imgViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        // The signature image and its label both open the same dialog, so either can be tapped to
        // draw or redraw.
        imgViewSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignatureDialog();
            }
        });

        getView().findViewById(R.id.txtViewSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignatureDialog();
            }
        });

        btnRemovePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the photo also nulls the photo bytes, which can make validate reject a
                // save that has no signature.
                setPhoto(null);
            }
        });

        btnPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyPolicyDialog(null);
            }
        });

        // Validation runs first, and save is only called from the privacy dialog's agree callback,
        // so declining the policy leaves the entry unsaved.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!validate()) {
                    return;
                }

                showPrivacyPolicyDialog(new PrivacyPolicyDialog.OnAgreed() {
                    @Override
                    public void callback() {
                        save();
                    }
                });

            }
        });

        btnBack.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity().onBackPressed();
            }
        });

        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editProfile();
            }
        });

        btnLatLng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initLocation();
            }
        });

        // The age group is recomputed only when the age field loses focus, not on every keystroke.
        txtAgeAttended.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (!isFocused) {
                    setAgeGroupByAge();
                }
            }
        });

        // For association events the remarks label comes from the event's own remarks label text.
        if (vmAttendance().isAssoc()) {
            Attendance attendance = vmAttendance().getSelected().getValue();
            txtViewRemarks.setText(attendance.getEvent().remarks_lbl);
        }

        // Runs after the listeners are set, so values filled in here go through the same widgets
        // the user edits.
        loadValues();
        hideKeyboard();
    }

    /**
     * Copies the selected Attendee into the widgets, derives the age and age group, sets the title
     * and delete button, then builds the person-characteristic and question sections.
     */
    private void loadValues() {
        Attendee entry = viewModel.getSelected().getValue();
        int ageAttended;
        AgeGroup ageGroup;

        txtName.setText(entry.getName());

        // With no stored signature, "no signature" starts checked for an existing record and
        // unchecked for a new one; a stored signature always leaves it unchecked.
        if (entry.getSignature() == null) {
            checkNoSignature.setChecked(this.isEdit);
        } else {
            checkNoSignature.setChecked(false);
            setSignature(entry.getSignatureBitmap());
        }

        // setPhoto also fills the photo bytes, so a stored photo counts toward the signature/photo
        // rule in validate.
        setPhoto(entry.getPhotoBitmap());

        ageAttended = entry.getAgeAttended();

        txtRemarks.setText(entry.getRemarks());

        String birthDate = entry.person().birthDate;

        // A valid birth date wins over any stored age: the age is computed from the birth date and
        // the attendance datetime, written back to the entry, and both age inputs are locked so
        // they cannot disagree with it.
        if (isDateValid(birthDate)) {
            ageAttended = viewModel.getAgeByDate(birthDate, entry.getDatetime());
            entry.setAgeAttended(ageAttended);
            txtAgeAttended.setText(Integer.toString(ageAttended));
            ageGroup = getAgeGroupByAge(ageAttended);
            entry.setAgeGroup(ageGroup);
            spnAgeGroup.setEnabled(false);
            txtAgeAttended.setEnabled(false);
        } else if (ageAttended > 0) {
            txtAgeAttended.setText(Integer.toString(ageAttended));
            ageGroup = getAgeGroupByAge(ageAttended);
            entry.setAgeGroup(ageGroup);
        }

        if (isEdit) {
            setTitle("Attendance Details");
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delete();
                }
            });
            // The delete button only gets a listener and becomes visible for existing records.
            btnDelete.setVisibility(View.VISIBLE);

            if (entry.getLat() != null && entry.getLng() != null) {
                txtLat.setText(String.valueOf(entry.getLat()));
                txtLng.setText(String.valueOf(entry.getLng()));
            }
        } else {
            // For a new attendee the age group from the person's profile replaces any group
            // derived above, and a location fix is requested at once.
            setTitle("Add Attendee");
            entry.setAgeGroup(entry.getPerson().getAgeGroup());
            initLocation();
        }

        getActivity().setTitle(getTitle());

        // Spinners are set by ID lookup after the title logic, so they reflect the age group
        // chosen above.
        if (entry.getParticipType() != null) {
            this.setParticipTypeSpinnerValue(entry.getParticipType().getID());
        }

        if (entry.getAgeGroup() != null) {
            this.setAgeGroupSpinnerValue(entry.getAgeGroup().getID());
        }

        loadPersonCharCheckBox();
        loadWashington();
    }

    /**
     * Shows or hides the question section according to the attendance, then adds one label and one
     * spinner per questionstat and restores any saved answers.
     */
    private void loadWashington() {
        if (vmAttendance().isRequiredWashington()) {
            txtViewWashington.setVisibility(View.VISIBLE);
            layoutWashington.setVisibility(View.VISIBLE);
        } else {
            txtViewWashington.setVisibility(View.GONE);
            layoutWashington.setVisibility(View.GONE);
        }

        Attendee attendee = viewModel.getSelected().getValue();

        // All question spinners share this single adapter of the attendance's responses.
        ArrayAdapter<Response> responseAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, vmAttendance().getResponses());
        responseAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // The first label gets a 10 px top margin and every later one 80 px, which spaces the
        // question blocks apart.
        int marginTop = 10;

        // Starting a fresh list keeps spnQuestionstats index-aligned with questionstats for this
        // build of the views.
        spnQuestionstats = new ArrayList<>();

        for (Questionstat q : questionstats) {
            TextView tv = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            tv.setLayoutParams(params);
            ((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).setMargins(0, marginTop, 10, 5);
            tv.requestLayout();
            tv.setText(q.getDescrip());

            marginTop = 80;

            Spinner spn = new Spinner(getContext());
            // The spinner ID is set to the questionstat ID so setQuestionStatSpinnerValue can find
            // the spinner for a question.
            spn.setId(q.getID());
            spn.setAdapter(responseAdapter);

            layoutWashington.addView(tv);
            layoutWashington.addView(spn);
            spnQuestionstats.add(spn);

            // A saved answer is restored by matching response IDs; every item is checked with no
            // early break, so the last match wins if IDs repeat.
            Questionstat aq = attendee.getQuestionstatByID(q.getID());

            if (aq != null) {
                Response ar = aq.getResponse();

                for (int si = 0; si < spn.getCount(); si++) {
                    Response response = (Response)spn.getItemAtPosition(si);
                    if (response != null) {
                        if (response.getID() == ar.getID()) {
                            spn.setSelection(si);
                        }
                    }
                }
            }
        }
    }

    private void clearPersonCharCheckBox() {
        for (CheckBox box : personCharCheckBoxes) {
            box.setChecked(false);
        }
    }

    /**
     * Builds one checkbox row per event characteristic plus a final "none of the above" row, and
     * hides the whole section when the event has no characteristics.
     */
    private void loadPersonCharCheckBox() {
        List<Personchar> list = vmAttendance().getEventPersonChars();

        if (list.size() < 1) {
            getView().findViewById(R.id.personchars).setVisibility(View.GONE);
            return;
        }

        LinearLayout containerPersonChars = getView().findViewById(R.id.containerPersonChars);

        TableRow rowClearCheckBox = new TableRow(getContext());

        rowClearCheckBox.setId(0);
        rowClearCheckBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        noneOfTheAboveCheckBox = new CheckBox(getContext());
        noneOfTheAboveCheckBox.setId(0);
        noneOfTheAboveCheckBox.setText("NONE OF THE ABOVE");
        // It starts checked for existing records and is unchecked below as soon as any stored
        // characteristic is found.
        noneOfTheAboveCheckBox.setChecked(this.isEdit);
        // Checking it unchecks every characteristic box, and their own listeners then remove each
        // characteristic from the attendee.
        noneOfTheAboveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    clearPersonCharCheckBox();
                }
            }
        });
        rowClearCheckBox.addView(noneOfTheAboveCheckBox);

        for (Personchar p : list) {
            TableRow row = new TableRow(getContext());
            row.setId(p.getID());
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setId(p.getID());
            checkBox.setText(p.getName());

            // The box is pre-checked before its listener is attached, so restoring a stored
            // characteristic does not add it to the attendee a second time.
            if (this.hasPersonChar(p)) {
                checkBox.setChecked(true);
                noneOfTheAboveCheckBox.setChecked(false);
            }

            // Keeps the attendee's characteristic list in step with the box, and any check clears
            // "none of the above".
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        viewModel.getSelected().getValue().addPersonChar(p);
                        noneOfTheAboveCheckBox.setChecked(false);
                    } else {
                        viewModel.getSelected().getValue().removePersonChar(p.getID());
                    }
                }
            });

            row.addView(checkBox);
            personCharCheckBoxes.add(checkBox);

            containerPersonChars.addView(row);
        }

        // Added after the loop, so "none of the above" is always the last row.
        containerPersonChars.addView(rowClearCheckBox);
    }

    /**
     * Linear scan of the selected attendee's characteristics, matched by ID only.
     */
    public boolean hasPersonChar(Personchar personchar) {
        List<Personchar> list = viewModel.getSelected().getValue().getPersonChars();

        for (Personchar p : list) {
            if (personchar.getID() == p.getID()) {
                return true;
            }
        }

        return false;
    }

    private void setAgeGroupByAge() {
        String strAge = txtAgeAttended.getText().toString();

        // Blank or non-numeric input leaves the current spinner choice as it is.
        if (strAge.isEmpty() || !isNumeric(strAge)) {
            return;
        }

        AgeGroup ageGroup = getAgeGroupByAge(strAge);

        if (ageGroup != null) {
            this.setAgeGroupSpinnerValue(ageGroup.getID());
        }
    }

    private void setAgeGroupByAge(int age) {
        AgeGroup ageGroup = getAgeGroupByAge(age);

        if (ageGroup != null) {
            this.setAgeGroupSpinnerValue(ageGroup.getID());
        }
    }

    private AgeGroup getAgeGroupByAge(int age) {
        return getAgeGroupByAge(Integer.toString(age));
    }

    /**
     * Trims, then parses; for example " 15 " gives 15 and is looked up in the view model, while
     * "12a" throws NumberFormatException, which is caught so the result is null.
     */
    private AgeGroup getAgeGroupByAge(String strAge) {
        strAge = strAge.trim();

        if (!strAge.isEmpty()) {
            int age;

            try {
                age = Integer.parseInt(strAge);
                return viewModel.getAgeGroup(age);
            } catch (NumberFormatException e) { }
        }

        return null;
    }

    /**
     * Does nothing for unsaved entries; otherwise asks for confirmation, deletes through the view
     * model and replaces this form with AttendanceDetails.
     */
    public void delete() {
        if (!isEdit) {
            return;
        }

        AlertDialog.Builder dialog = alertDialog("Are you sure you want to remove this attendee?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                vmAttendee().delete();
                dialogInterface.dismiss();
                replaceFragment(new AttendanceDetails());
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A new dialog is made on each open; OK with a null result or an empty pad clears the
     * signature instead of storing a blank image.
     */
    private void showSignatureDialog() {
        signatureDialog = new SignatureDialog();
        signatureDialog.setOkEventListener(new ActionListener() {
            @Override
            public void onClick(Object obj) {
                if (obj == null || signatureDialog.isEmpty()) {
                    setSignature(null);
                } else {
                    setSignature((Bitmap)obj);
                }
            }
        });
        signatureDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        signatureDialog.show(getActivity().getSupportFragmentManager(), "dialog_signature");
    }

    /**
     * Checks the rules in a fixed order, shows the first failure on its widget and returns false,
     * so only one error is shown at a time.
     */
    private boolean validate() {
        // The surname letter-range rule applies only to attendees not yet saved (ID below 1).
        if (viewModel.getSelected().getValue().getID() < 1) {
            Person person = viewModel.getSelected().getValue().getPerson();

            Attendance attendance = viewModel.getAttendance().getValue();

            if (!attendance.validateAttendeeName(person.getLastname())) {
                TextView txtvw = getView().findViewById(R.id.txtViewError);
                txtvw.setText("Only surname starts w/ letter " + attendance.getLetterStart() + " to " + attendance.getLetterEnd() + " will be accepted.");
                txtvw.setVisibility(View.VISIBLE);
                return false;
            }
        }

        // An ID below 1 is treated as "nothing selected" for both spinners.
        ParticipType participType = (ParticipType)spnParticipType.getSelectedItem();
        if (participType.getID() < 1) {
            txtParticipType.requestFocus();
            txtParticipType.setError("Select Type.");
            return false;
        }

        AgeGroup ageGroup = (AgeGroup)spnAgeGroup.getSelectedItem();
        if (ageGroup.getID() < 1) {
            txtAgeAttended.requestFocus();
            txtAgeAttended.setError("Select Age Group");
            return false;
        }

        // Only the age group with ID below 2 needs an explicit age, as the error text states.
        if (ageGroup.getID() < 2 && isEmpty(txtAgeAttended.getText())) {
            txtAgeAttended.setError("Age is required for 17 and below");
            txtAgeAttended.requestFocus();
            return false;
        }

        // A numeric age above 100 is rejected; for example "100" passes and "101" fails.
        if (!isEmpty(txtAgeAttended.getText()) && isNumber(txtAgeAttended.getText().toString())) {
            if (Integer.valueOf(txtAgeAttended.getText().toString()) > 100) {
                txtAgeAttended.setError("Invalid age.");
                txtAgeAttended.requestFocus();
                return false;
            }
        }

        // When the event has characteristics, at least one box or "none of the above" must be
        // checked.
        if (vmAttendance().getEventPersonChars().size() > 0) {
            int selected = 0;

            for (CheckBox chkbx : personCharCheckBoxes) {
                if (chkbx.isChecked()) {
                    selected++;
                }
            }

            if (selected < 1 && !noneOfTheAboveCheckBox.isChecked()) {
                getView().findViewById(R.id.lblPersonchars).requestFocus();
                ((TextView)getView().findViewById(R.id.lblPersonchars)).setError("Required");
                return false;
            }
        }

        // When answers are required, at least one spinner must hold a response with a positive ID.
        if (vmAttendance().isRequiredWashington() && getAnsweredQuestionstats().size() < 1) {
            getView().findViewById(R.id.txtViewWashington).requestFocus();
            ((TextView)getView().findViewById(R.id.txtViewWashington)).setError("Answer washington question");
            return false;
        }

        // Passes if a signature exists, or if "no signature" is checked and a photo exists; for
        // example, no signature plus the box checked but no photo fails, and the label is
        // recoloured as a hint.
        if (this.signature == null && (!checkNoSignature.isChecked() || this.photo == null)) {
            checkNoSignature.setTextColor(getView().getResources().getColor(R.color.colorPrimary));
            Snackbar snackbar = Snackbar.make(getView(), "Photo is required if unable to write signature.", 5000);
            snackbar.setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }).show();
            return false;
        }

        return true;
    }

    /**
     * Writes the form state into the selected Attendee, saves it through the view model, reloads
     * the attendance and shows AttendanceDetails.
     */
    private void save() {
        Attendee entry = viewModel.getSelected().getValue();
        entry.setPhoto(photo);
        entry.setSignature(signature);

        ParticipType participType = (ParticipType)spnParticipType.getSelectedItem();
        entry.setParticipType(participType);

        entry.setRemarks(txtRemarks.getText().toString());

        int ageAttended = 0;

        // An empty age field is stored as 0.
        if (!txtAgeAttended.getText().toString().isEmpty()) {
            ageAttended = Integer.valueOf(txtAgeAttended.getText().toString());
        }

        entry.setAgeAttended(ageAttended);

        AgeGroup ageGroup;

        // A positive age decides the group through the view model and overrides the spinner, so
        // age 15 stores whatever group getAgeGroup(15) returns; only age 0 keeps the spinner's
        // choice.
        if (ageAttended > 0) {
            ageGroup = viewModel.getAgeGroup(ageAttended);
        } else {
            ageGroup = (AgeGroup)spnAgeGroup.getSelectedItem();
        }

        entry.setAgeGroup(ageGroup);

        List<Questionstat> stats = getAnsweredQuestionstats();

        entry.setQuestionstats(stats);

        // Coordinates are stored only when both fields have text; otherwise the entry keeps
        // whatever it already holds.
        if (!txtLat.getText().toString().isEmpty() && !txtLng.getText().toString().isEmpty()) {
            Double lat = Double.parseDouble(txtLat.getText().toString());
            Double lng = Double.parseDouble(txtLng.getText().toString());
            entry.setLatLng(lat, lng);
        }

        // The code is the generated code, a hyphen and the person's profile ID, for example a
        // generated "ABC" with profile 42 gives "ABC-42".
        entry.setCode(viewModel.generateCode() + "-" + Integer.toString(entry.getPerson().getProfileID()));
        viewModel.save();
        vmAttendance().reloadSelected();
        mainActivity.showFragment(new AttendanceDetails());
    }

    /**
     * Pairs each spinner with the questionstat at the same index and keeps only those with a
     * response ID above 0; the response is written onto the shared Questionstat objects
     * themselves.
     */
    private List<Questionstat> getAnsweredQuestionstats() {
        int index = 0;
        List<Questionstat> answeredQuestionstats = new ArrayList<>();

        for (Spinner spn : spnQuestionstats) {
            Questionstat questionstat = questionstats.get(index);
            Response response = (Response)spn.getSelectedItem();

            if (response != null && response.getID() > 0) {
                questionstat.setResponse(response);
                answeredQuestionstats.add(questionstat);
            }

            index++;
        }

        return answeredQuestionstats;
    }

    /**
     * Saves the current form state into the selected attendee before leaving, because a fresh
     * FormAttendee is shown on return and rebuilds its widgets from that attendee.
     */
    private void editProfile() {

        final Attendee current = vmAttendee().getSelected().getValue();

        current.setParticipType((ParticipType)spnParticipType.getSelectedItem());
        current.setRemarks(txtRemarks.getText().toString());
        current.setSignature(signature);
        current.setPhoto(photo);
        // The photo is also put on the person so the registration form opens with it.
        current.person().setPhoto(photo);
        current.setQuestionstats(getAnsweredQuestionstats());

        vmRegistration().setSelected(current.person());

        FormRegistration fragment = new FormRegistration();
        fragment.setReadOnly(false);
        fragment.setAddToBackStack(false);

        fragment.setOnSave(new FormRegistration.OnSave() {
            @Override
            public void callback(Person person) {
                // For a new attendance the selected attendee is recreated from the saved person,
                // and then the form values stashed in current are copied onto it.
                if (!isEdit) {
                    vmAttendee().createNew(person);
                }

                // The photo is taken from the saved person, so a photo changed in the registration
                // form carries back here.
                current.setPhoto(person.getPhoto());
                loadAttendeeValues(current);
                showFragment(new FormAttendee());
            }
        });

        fragment.setOnCancel(new FormRegistration.OnCancel() {
            @Override
            public void callback() {
                // On cancel the selected attendee is always recreated from the original person,
                // with the stashed values copied back.
                vmAttendee().createNew(current.getPerson());
                loadAttendeeValues(current);
                showFragment(new FormAttendee());
            }
        });

        fragment.setOnDelete(new FormRegistration.OnDelete() {
            @Override
            public void callback(Person person) {
                showFragment(new AttendanceDetails());
            }
        });

        replaceFragment(fragment);
    }

    /**
     * Copies the form-level values onto whichever attendee is now selected, which can be a new
     * object made by createNew.
     */
    private void loadAttendeeValues(Attendee attendee) {
        vmAttendee().getSelected().getValue().setParticipType(attendee.getParticipType());
        vmAttendee().getSelected().getValue().setPersonchars(attendee.getPersonChars());
        vmAttendee().getSelected().getValue().setRemarks(attendee.getRemarks());
        vmAttendee().getSelected().getValue().setSignature(attendee.getSignature());
        vmAttendee().getSelected().getValue().setPhoto(attendee.getPhoto());
        vmAttendee().getSelected().getValue().setQuestionstats(attendee.getQuestionstats());
    }

    /**
     * Finds the spinner whose ID equals the questionstat ID and selects the item with the given
     * response ID.
     */
    public void setQuestionStatSpinnerValue(int questionstatID, int responseID) {
        for (Spinner spn : spnQuestionstats) {
            if (spn.getId() == questionstatID) {
                int count = spn.getCount();

                for (int i = 0; i < count; i++) {
                    Response response = (Response)spn.getItemAtPosition(i);
                    if (response.getID() == responseID) {
                        spn.setSelection(i);
                    }
                }
            }
        }
    }

    /**
     * Unlike getAnsweredQuestionstats, this adds any non-null response to the attendee, including
     * one whose ID is 0.
     */
    public void getQuestionStatSpinnerValue() {
        int index = 0;
        Attendee attendee = viewModel.getSelected().getValue();

        for (Spinner spn : spnQuestionstats) {
            Questionstat questionstat = questionstats.get(index);
            Response response = (Response)spn.getSelectedItem();

            if (response != null) {
                questionstat.setResponse(response);
                attendee.addQuestionstat(questionstat);
            }

            index++;
        }
    }

    /**
     * Selects the first item with a matching ID and leaves the spinner unchanged if none matches.
     */
    public void setAgeGroupSpinnerValue(int id) {
        int count = spnAgeGroup.getCount();

        for (int i = 0; i < count; i++) {
            AgeGroup ageGroup = (AgeGroup)spnAgeGroup.getItemAtPosition(i);
            if (ageGroup.getID() == id) {
                spnAgeGroup.setSelection(i);
                break;
            }
        }
    }

    public void setParticipTypeSpinnerValue(int id) {
        int count = spnParticipType.getCount();

        for (int i = 0; i < count; i++) {
            ParticipType participType = (ParticipType)spnParticipType.getItemAtPosition(i);
            if (participType.getID() == id) {
                spnParticipType.setSelection(i);
                break;
            }
        }
    }

    /**
     * Keeps the preview, the JPEG bytes at quality 100 and the remove button's visibility in step;
     * null shows the placeholder image.
     */
    private void setPhoto(Bitmap bitmap) {
        if (bitmap == null) {
            photo = null;
            btnRemovePhoto.setVisibility(View.GONE);
            imgViewPhoto.setImageResource(R.drawable.no_photo);
        } else {
            imgViewPhoto.setImageBitmap(bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            photo = stream.toByteArray();
            btnRemovePhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Signatures are stored as PNG, while photos use JPEG.
     */
    private void setSignature(Bitmap bitmap) {
        if (bitmap == null) {
            signature = null;
            imgViewSignature.setImageResource(R.drawable.ic_image_grey);
        } else {
            imgViewSignature.setImageBitmap(bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            signature = stream.toByteArray();
        }
    }

    /**
     * Launches the camera only if some app can handle the capture intent and the target file could
     * be created; the image is written to that file through a FileProvider URI, not returned in
     * the result intent.
     */
    private void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File imgFile = createJPGFile();

            // Continue only if the File was successfully created
            if (imgFile != null) {
                photoPath = imgFile.getAbsolutePath();
                // The authority string has to match the authority the app's FileProvider is
                // declared with, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "garsavo.scpinas.fileprovider",
                        imgFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // REQUEST_TAKE_PHOTO is matched in onActivityResult to pick out this capture.
                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_attendee, container, false);
    }

    /**
     * Checks in turn that the location service is on, that permission is granted and that GPS is
     * enabled; it shows the last known fix at once, then asks for GPS updates every 500 ms or 1 m.
     */
    private void initLocation() {
        String provider;

        if (!checkLocationService()) {
            locationEnableDialog();
            return;
        }

        if (checkLocationPermission()) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!isGPSEnabled) {
                // With GPS off, the method returns without any dialog or message.
                return;
            }

            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationCriteria.setAltitudeRequired(false);
            locationCriteria.setBearingRequired(false);
            locationCriteria.setCostAllowed(true);
            locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

            // Passing true limits the choice to enabled providers, and that provider's last fix is
            // shown before live GPS updates arrive.
            provider = locationManager.getBestProvider(locationCriteria, true);
            setLocation(locationManager.getLastKnownLocation(provider));
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, this);
        } else {
            locationPermissionDialog();
        }
    }

    /**
     * Decodes the captured file at reduced size, applies the EXIF rotation, and scales to a fixed
     * 220 by 280 bitmap for the photo slot.
     */
    private void loadCapturedPhoto() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode reads only the image dimensions, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);

        int targetW = 220;
        int targetH = 280;
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        bmOptions.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
        // No photo to read, e.g. photoPath lost while the camera app was open.
        if (bitmap == null) return;

        Matrix matrix = new Matrix();

        int rotation = ImageViewModel.getExifRotation(photoPath);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }

        // Rotation is applied before the final scale, so the 220 by 280 target is meant for the
        // upright image.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createScaledBitmap forces exactly 220 by 280, even when the source has another aspect
        // ratio.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, targetW, targetH, true);
        setPhoto(scaledBitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture leaves the current photo in place.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_TAKE_PHOTO) {
            loadCapturedPhoto();
        }
    }

    /**
     * A null location, such as no last known fix, is ignored; otherwise the fix goes to the view
     * model and to the two text fields.
     */
    public void setLocation(Location location) {
        if (location != null) {
            Double lat = location.getLatitude();
            Double lng = location.getLongitude();
            viewModel.setLatLng(lat, lng);
            txtLat.setText(Double.toString(lat));
            txtLng.setText(Double.toString(lng));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
    }

    /**
     * A status change re-runs the whole initLocation check, which can show dialogs again or
     * register updates again.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        initLocation();
    }

    @Override
    public void onProviderEnabled(String provider) {
        initLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onDestroyView() {
        // Updates are removed when the view is destroyed, so later fixes cannot reach the released
        // text fields.
        super.onDestroyView();
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }
}
