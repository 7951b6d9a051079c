/*
 * Drives a screen that creates, views or edits one Person, the value RegistrationViewModel holds
 * as selected. onActivityCreated binds the views, fills the suggestion lists, wires every listener
 * and then calls initViewModelValues to load the fields and toggleEdit to enable or lock them
 * according to isReadOnly. Province, municipality and barangay fields form a cascade: picking one
 * filters the list for the next, and leaving one whose text no longer matches the chosen item
 * clears it and the levels below. Saving runs validate against the required-field flags of
 * AttendanceViewModel, copies the field text into person, calls viewModel.save and hands the
 * result to an OnSave listener or opens the list screen. Photos come from a camera app writing to
 * a FileProvider file, are read back in onActivityResult and kept as JPEG bytes by setPhoto.
 */
package garsavo.scpinas.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import garsavo.scpinas.R;
import garsavo.scpinas.model.AgeGroup;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Brgy;
import garsavo.scpinas.model.Muncity;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Province;
import garsavo.scpinas.tools.TextUtil;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.viewmodel.AttendanceViewModel;
import garsavo.scpinas.viewmodel.ImageViewModel;
import garsavo.scpinas.viewmodel.RegistrationViewModel;

public class FormRegistration extends BaseFragment {

    public static final String TAG = "FORM_REGISTRATION";

    /**
     * JPEG bytes of the photo on screen, or null when there is none; setPhoto is the only writer
     * here, and save copies it into person.
     */
    private byte[] photo = null;
    /**
     * Absolute path of the file handed to the camera app, kept so onActivityResult can decode what
     * the camera wrote there.
     */
    private String photoPath = null;

    /**
     * The record being edited; it is replaced by the view model's selected value in
     * onActivityCreated and again in initViewModelValues, so listeners always write into that
     * shared object.
     */
    private Person person = new Person();
    /**
     * Snapshot cloned when the form opens; the back menu action clones it again into the view
     * model to throw away unsaved edits.
     */
    private Person personOrigVal = new Person();
    /**
     * When true every input is disabled and Save is hidden; the edit and back menu actions flip it
     * and then call toggleEdit.
     */
    private boolean isReadOnly = false;

    /**
     * When non-null and an attendance is selected, validate also checks the first letter of the
     * surname against the attendance letter range.
     */
    private ActionListener onSaveCallback = null;

    private OnSave onSave = null;
    private OnCancel onCancel = null;
    private OnDelete onDelete = null;

    private ImageView imgViewPhoto;
    private EditText txtPcn;
    private EditText txtRegisterDate;
    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtChildID;
    private EditText txtFamilyID;
    private AutoCompleteTextView txtOrg, txtOccupation;
    private EditText txtAddress;
    private EditText txtPhone;
    private EditText txtEmail;
    private EditText txtBirthDate;
    private AutoCompleteTextView txtProvince, txtMuncity, txtBrgy, txtGroup;
    private Spinner spnGender, spnAgeGroup;
    private RadioGroup optSex;
    private Button btnSave;
    private Button btnCancel;
    private ImageButton btnSetBirthDate;
    private ImageButton btnSetRegisterDate;
    private ImageButton btnRemovePhoto;

    /**
     * Hold the last picked dates so each picker reopens on them; the birth date one starts six
     * years before today.
     */
    private Calendar registerDateCalendar;
    private Calendar birthDateCalendar;
    private DatePickerDialog.OnDateSetListener onRegisterDateSetListener;
    private DatePickerDialog.OnDateSetListener onBirthDateSetListener;

    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can show or hide the edit, delete and
     * back items.
     */
    private Menu menu;
    private RegistrationViewModel viewModel;


    /**
     * Passes navigation index, title and back-stack choice to the BaseFragment setters before any
     * view exists.
     */
    public FormRegistration() {
        setNavIndex(2);
        setTitle("Registration");
        setAddToBackStack(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment manager never calls onCreateOptionsMenu for this
        // fragment, so the edit, delete and back items would not appear.
        setHasOptionsMenu(true);
        setAddToBackStack(false);

        return inflater.inflate(R.layout.form_registration, container, false);
    }

    /**
     * The three listener setters let a host replace the default behaviour: cancel normally presses
     * back, save and delete normally show the registration list.
     */
    public void setOnCancel(OnCancel event) {
        onCancel = event;
    }

    public void setOnSave(OnSave event) {
        onSave = event;
    }

    public void setOnDelete(OnDelete event) {
        onDelete = event;
    }

    /**
     * Must be called before the view is built, since toggleEdit reads the flag only in
     * onActivityCreated and after menu actions.
     */
    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getTitle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getTitle());

        // The same Person instance is shared with the view model, so edits made through listeners
        // are seen by viewModel.save without copying.
        this.person = (this.viewModel = vmRegistration()).getSelected().getValue();

        // If cloning fails the snapshot stays the empty Person from the field initializer, and a
        // later back action would restore that instead.
        try {
            personOrigVal = (Person) this.person.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        this.imgViewPhoto = getView().findViewById(R.id.imgViewPhoto);
        this.txtRegisterDate = getView().findViewById(R.id.txtRegisterDate);
        this.txtFirstName = getView().findViewById(R.id.txtFirstName);
        this.txtLastName = getView().findViewById(R.id.txtLastName);
        this.txtBirthDate = getView().findViewById(R.id.txtBirthDate);
        this.txtPcn = getView().findViewById(R.id.txtPcn);
        this.txtChildID = getView().findViewById(R.id.txtChildID);
        this.txtFamilyID = getView().findViewById(R.id.txtFamilyID);
        this.txtAddress = getView().findViewById(R.id.txtAddress);
        this.txtPhone = getView().findViewById(R.id.txtPhone);
        this.txtEmail = getView().findViewById(R.id.txtEmail);
        this.txtOrg = getView().findViewById(R.id.txtOrg);
        this.txtOccupation = getView().findViewById(R.id.txtOccupation);
        this.txtProvince = getView().findViewById(R.id.txtProvince);
        this.txtMuncity = getView().findViewById(R.id.txtMuncity);
        this.txtBrgy = getView().findViewById(R.id.txtBrgy);
        this.txtGroup = getView().findViewById(R.id.txtGroup);

        this.optSex = getView().findViewById(R.id.optSex);
        this.spnAgeGroup = getView().findViewById(R.id.spnAgeGroup);
        this.spnGender = getView().findViewById(R.id.spnGender);

        // A threshold of one shows suggestions as soon as a single character is typed in each
        // location and lookup field.
        this.txtProvince.setThreshold(1);
        this.txtMuncity.setThreshold(1);
        this.txtBrgy.setThreshold(1);
        this.txtGroup.setThreshold(1);
        this.txtOccupation.setThreshold(1);
        this.txtOrg.setThreshold(1);

        // Observers are tied to this view's lifecycle. The getActivity() check avoids building an
        // adapter without a context.
        this.viewModel.getMuncityList().observe(getViewLifecycleOwner(), new Observer<List<Muncity>>() {
            @Override
            public void onChanged(List<Muncity> muncities) {
                // getActivity() can return null once the fragment is detached, and an ArrayAdapter
                // needs a context, so such updates are dropped.
                if (muncities != null && getActivity() != null) {
                    txtMuncity.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, muncities));
                }
            }
        });

        this.viewModel.getBrgyList().observe(getViewLifecycleOwner(), new Observer<List<Brgy>>() {
            @Override
            public void onChanged(List<Brgy> brgys) {
                if (brgys != null && getActivity() != null) {
                    txtBrgy.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, brgys));
                }
            }
        });

        // These four lists are read once from the view model when the form opens; the null
        // argument is passed straight to its lookup methods.
        this.txtProvince.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, viewModel.getProvinces(null)));
        this.txtOrg.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, viewModel.getOrgs(null)));
        this.txtGroup.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, viewModel.getGroups(null)));
        this.txtOccupation.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, viewModel.getOccupations(null)));

        // Picking a province stores it on person and asks the view model for that province's
        // municipalities, which arrive through the observer above.
        this.txtProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Province item = (Province) adapterView.getItemAtPosition(i);
                person.setProvince(item);
                viewModel.filterMuncityList(item.getID());
            }
        });

        // Picking a municipality does the same one level down, filtering the barangay list by its
        // ID.
        this.txtMuncity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Muncity item = (Muncity) adapterView.getItemAtPosition(i);
                person.setMuncity(item);
                viewModel.filterBrgyList(item.getID());
            }
        });

        this.txtBrgy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Brgy item = (Brgy) adapterView.getItemAtPosition(i);
                person.setBrgy(item);
            }
        });

        // On leaving the province field, the selection survives only if the typed text still
        // equals the stored province name; otherwise all three levels are cleared in person and on
        // screen so no stale municipality or barangay is kept under a different province.
        this.txtProvince.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == false) {
                    Province item = person.getProvince();
                    int filterID = 0;
                    // For example, picking a province and then editing one letter of it makes the
                    // names differ, so the whole address cascade is reset.
                    if (item != null && txtProvince.getText().toString().equals(item.getName())) {
                        filterID = item.getID();
                    } else {
                        person.setProvince(null);
                        person.setMuncity(null);
                        person.setBrgy(null);

                        txtProvince.setText("");
                        txtMuncity.setText("");
                        txtBrgy.setText("");
                    }
                    // Runs on both branches: a kept province re-filters its municipalities, a
                    // cleared one passes 0.
                    viewModel.filterMuncityList(filterID);
                }
            }
        });

        // Same rule as the province field one level down; the item must also have a nonzero ID
        // before its name is compared with the typed text.
        this.txtMuncity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                String name = txtMuncity.getText().toString();

                if (b == false) {
                    int filterID = 0;
                    Muncity item = person.getMuncity();
                    if (item != null && item.getID() != 0 && item.getName().equals(name)) {
                        filterID = item.getID();
                    } else {
                        person.setMuncity(null);
                        person.setBrgy(null);
                        txtMuncity.setText("");
                        txtBrgy.setText("");
                    }
                    viewModel.filterBrgyList(filterID);
                }
            }
        });

        // The barangay is the last level, so a mismatch clears only itself and nothing is
        // filtered.
        this.txtBrgy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                String name = txtBrgy.getText().toString();

                if (b == false) {
                    Brgy item = person.getBrgy();
                    if (item == null || item.getID() == 0 || item.getName().equals(name) == false) {
                        person.setBrgy(null);
                        txtBrgy.setText("");
                    }
                }
            }
        });

        // Maps the checked radio button to the one-letter sex code on person; save recomputes the
        // code from the checked button anyway.
        this.optSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.radioBtnFemale:
                        person.setSex("F");
                        break;
                    case R.id.radioBtnInter:
                        person.setSex("I");
                        break;
                    case R.id.radioBtnMale:
                        person.setSex("M");
                        break;
                }
            }
        });

        // The spinner adapters must be in place before initViewModelValues, because the spinner
        // setters search the adapter items for a match.
        this.spnAgeGroup.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, viewModel.getAgeGroups()));
        this.spnGender.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, viewModel.getGenders()));

        this.btnRemovePhoto = getView().findViewById(R.id.btnRemovePhoto);
        this.btnSave = getView().findViewById(R.id.btnSave);
        this.btnCancel = getView().findViewById(R.id.btnCancel);
        this.btnSetBirthDate = getView().findViewById(R.id.btnSetBirthDate);
        this.btnSetRegisterDate = getView().findViewById(R.id.btnSetRegisterDate);
        this.imgViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        this.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // A host-supplied OnCancel takes precedence; without one, cancel behaves like the system
        // back button.
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCancel != null) {
                    onCancel.callback();
                    return;
                }
                getActivity().onBackPressed();
            }
        });

        this.btnRemovePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null clears the stored bytes, hides the remove button and shows the
                // placeholder image.
                setPhoto(null);
            }
        });

        this.registerDateCalendar = Calendar.getInstance();
        this.birthDateCalendar = Calendar.getInstance();
        // Subtracting six from the current year makes the birth date picker open six years back
        // from today until a date is picked.
        this.birthDateCalendar.set(Calendar.YEAR, this.birthDateCalendar.get(Calendar.YEAR) - 6);

        // On losing focus, text that TextUtil.isDateValid rejects is cleared, so only valid dates
        // or an empty field remain.
        this.txtRegisterDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                if (b == false && TextUtil.isDateValid( txtRegisterDate.getText().toString()) == false) {
                    txtRegisterDate.setText("");
                }
            }
        });

        this.txtBirthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                if (b == false && TextUtil.isDateValid( txtBirthDate.getText().toString()) == false) {
                    txtBirthDate.setText("");
                }
            }
        });

        // DatePicker and Calendar both count months from zero, so the values are copied across
        // unchanged; the text is formatted as yyyy-MM-dd with Locale.US so digits stay ASCII
        // whatever the device locale.
        this.onRegisterDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                registerDateCalendar.set(Calendar.YEAR, year);
                registerDateCalendar.set(Calendar.MONTH, month);
                registerDateCalendar.set(Calendar.DAY_OF_MONTH, day);

                // Only the text field is updated here; save reads the register date from that
                // text.
                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                txtRegisterDate.setText(dFormat.format(registerDateCalendar.getTime()));
            }
        };

        this.onBirthDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                birthDateCalendar.set(Calendar.YEAR, year);
                birthDateCalendar.set(Calendar.MONTH, month);
                birthDateCalendar.set(Calendar.DAY_OF_MONTH, day);

                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Unlike the register date, the birth date is written to person at once and then
                // shown from it.
                person.setBirthDate(dFormat.format(birthDateCalendar.getTime()));
                txtBirthDate.setText(person.getBirthDate());
            }
        };

        this.btnSetRegisterDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog(onRegisterDateSetListener).show();
            }
        });

        this.btnSetBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The birth calendar's year is passed so the picker opens on that year.
                datePickerDialog(onBirthDateSetListener, birthDateCalendar.get(Calendar.YEAR)).show();
            }
        });

        // Runs after all adapters and listeners are attached, so the values it writes are shown in
        // lists that already exist.
        initViewModelValues();

        // A record that already has an ID is labelled as an update; new records keep the layout's
        // label.
        if (person.getID() > 0) {
            btnSave.setText("Update");
        }

        // Applies isReadOnly after the fields are filled, so a read-only form still shows the
        // values.
        toggleEdit();
    }

    /**
     * Copies the view model's selected person onto the screen; it is also called by the back
     * action after the snapshot has been restored, which is why person is re-read first.
     */
    private void initViewModelValues() {
        person = viewModel.getSelected().getValue();

        // A record with no profile ID gets the current date from date(); a record with one shows
        // its stored register date, which toggleEdit then locks.
        if (person == null || person.getProfileID() < 1) {
            txtRegisterDate.setText(date());
        } else {
            txtRegisterDate.setText(person.getRegisterDate());
        }


        txtFirstName.setText(person.getFirstname());
        txtLastName.setText(person.getLastname());

        if (person.pcn != null) {
            txtPcn.setText(person.pcn);
        }

        txtChildID.setText(person.getChildIDNo());
        txtFamilyID.setText(person.getFamilyIDNo());
        txtAddress.setText(person.getAddress());
        txtPhone.setText(person.getPhoneNo());
        txtEmail.setText(person.getEmail());
        txtOrg.setText(person.getOrg());
        txtOccupation.setText(person.getOccupation());
        txtGroup.setText(person.getGroup());


        // If the stored code is none of M, F or I, no radio button is checked and save later falls
        // back to M.
        if (person.getSex().equals("M")) {
            optSex.check(R.id.radioBtnMale);
        } else if (person.getSex().equals("F")) {
            optSex.check(R.id.radioBtnFemale);
        } else if (person.getSex().equals("I")) {
            optSex.check(R.id.radioBtnInter);
        }

        String bdate = person.getBirthDate();
        // A valid stored birth date overrides any stored age group: the age is recomputed from it
        // and the matching group looked up, so the spinner below follows the birth date.
        if (isDateValid(bdate)) {
            txtBirthDate.setText(bdate);

            int age = vmRegistration().getAgeByDate(bdate);
            person.setAge(age);
            person.setAgeGroup(vmRegistration().getAgeGroup(age));
        }

        // Only IDs above zero are looked up; otherwise the spinner keeps its first item.
        if (person.getAgeGroup() != null) {
            if (person.getAgeGroup().getID() > 0) {
                setAgeGroupSpinnerValue(person.getAgeGroup().getID());
            }
        }
        if (person.getGender() != null) {
            String gender = person.getGender().trim();
            // The spinner label for Other carries a hint suffix, so the stored value is expanded
            // to match it exactly; save shortens it back to Other.
            if (gender.equals("Other")) {
                gender += " (Specify in the remarks section)";
            }
            setGenderSpinnerValue(gender);
        }

        // Setting each level's text also triggers the filter for the level below, so the
        // municipality and barangay suggestions match the stored address.
        if (person.getProvince() != null) {
            if (person.getProvince().getID() > 0) {
                txtProvince.setText(person.getProvince().getName());

                viewModel.filterMuncityList(person.getProvince().getID());
            }
        }
        // Filtering barangays by the stored municipality keeps the suggestion list in step with
        // the restored address.
        if (person.getMuncity() != null) {
            if (person.getMuncity().getID() > 0) {
                txtMuncity.setText(person.getMuncity().getName());

                viewModel.filterBrgyList(person.getMuncity().getID());
            }
        }

        if (person.getBrgy() != null) {
            if (person.getBrgy().getID() > 0) {
                txtBrgy.setText(person.getBrgy().getName());
            }
        }

        // Runs last and also sets photo, which toggleEdit reads to decide whether the remove
        // button is visible.
        setPhoto(person.getPhotoBitmap());

    }

    /**
     * Enables or disables every input from isReadOnly; the three radio buttons are disabled one by
     * one because disabling the RadioGroup alone does not disable its children.
     */
    private void toggleEdit() {
        imgViewPhoto.setEnabled(isReadOnly == false);
        // The register date stays locked for records that already have a profile ID, even in edit
        // mode.
        txtRegisterDate.setEnabled(isReadOnly == false && person.getProfileID() < 1);
        txtFirstName.setEnabled(isReadOnly == false);
        txtLastName.setEnabled(isReadOnly == false);
        txtBirthDate.setEnabled(isReadOnly == false);
        txtPcn.setEnabled(isReadOnly == false);
        txtChildID.setEnabled(isReadOnly == false);
        txtFamilyID.setEnabled(isReadOnly == false);
        txtOrg.setEnabled(isReadOnly == false);
        txtOccupation.setEnabled(isReadOnly == false);
        txtAddress.setEnabled(isReadOnly == false);
        txtPhone.setEnabled(isReadOnly == false);
        txtEmail.setEnabled(isReadOnly == false);
        spnAgeGroup.setEnabled(isReadOnly == false);
        spnGender.setEnabled(isReadOnly == false);
        txtProvince.setEnabled(isReadOnly == false);
        txtMuncity.setEnabled(isReadOnly == false);
        txtBrgy.setEnabled(isReadOnly == false);
        btnSetRegisterDate.setEnabled(isReadOnly == false);
        btnSetBirthDate.setEnabled(isReadOnly == false);
        // The remove button shows only when editing and a photo is present.
        btnRemovePhoto.setVisibility(isReadOnly == false && photo != null ? View.VISIBLE : View.GONE);
        optSex.setEnabled(isReadOnly == false);
        getView().findViewById(R.id.radioBtnMale).setEnabled(isReadOnly == false);
        getView().findViewById(R.id.radioBtnFemale).setEnabled(isReadOnly == false);
        getView().findViewById(R.id.radioBtnInter).setEnabled(isReadOnly == false);

        // Read-only mode hides Save and the keyboard; edit mode puts the cursor in the first name
        // field.
        if (isReadOnly) {
            btnSave.setVisibility(View.GONE);
            hideKeyboard();
        } else {
            btnSave.setVisibility(View.VISIBLE);
            txtFirstName.requestFocus();
        }
    }

    /**
     * Asks for confirmation before deleting; nothing changes unless Yes is pressed and the view
     * model reports success.
     */
    public void delete() {
        AlertDialog.Builder dialog = alertDialog("Are you sure you want to delete?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The host's OnDelete gets the deleted person; without one the list screen is
                // shown.
                if (viewModel.delete()) {
                    if (onDelete != null) {
                        onDelete.callback(person);
                    } else {
                        showFragment(new ListRegistration());
                    }
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //  Action for 'NO' Button
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Back pops the fragment when viewing or when the record is unsaved. While editing a saved
        // record, it returns to read-only, puts back the person as it was when the form opened and
        // reloads the fields from it, dropping unsaved edits.
        if (id == R.id.back) {
            // A new record with no ID has no saved state to go back to, so back just leaves the
            // screen.
            if (isReadOnly || person.getID() < 1) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                // Here the form is in edit mode, so the flip makes it read-only again.
                isReadOnly = !isReadOnly;
                try {
                    // A fresh clone is handed over so the snapshot itself stays untouched for
                    // later back actions.
                    viewModel.createNew((Person) personOrigVal.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                // Relies on menu having been stored by onCreateOptionsMenu; edit is offered again
                // and delete hidden.
                menu.findItem(R.id.edit).setVisible(true);
                menu.findItem(R.id.delete).setVisible(false);

                initViewModelValues();
                toggleEdit();
            }
        }

        // Switches to edit mode; delete is offered only for records without a profile ID, and back
        // becomes available to abandon the edits.
        if (id == R.id.edit) {
            isReadOnly = !isReadOnly;

            // For example, a saved person with profile ID 0 can be deleted while editing, one with
            // profile ID 5 cannot.
            menu.findItem(R.id.delete).setVisible(person.getProfileID() < 1);
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.back).setVisible(true);

            toggleEdit();
        }

        if (id == R.id.delete) {
            delete();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the menu each time and keeps a reference for later visibility changes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first stops items from the host activity or an earlier inflation appearing
        // twice.
        menu.clear();
        inflater.inflate(R.menu.menu_form_registration, menu);

        this.menu = menu;
        boolean isNew = person == null || person.getID() < 1;

        // Delete stays visible only for an unsaved record that has no profile ID and that the view
        // model does not report as an attendee.
        if (isNew == false || person.getProfileID() > 0 || viewModel.isAttendee(person.id)) {
            menu.findItem(R.id.delete).setVisible(false);
        }

    }

    /**
     * Validation runs first and aborts on the first error; only then is field text copied into the
     * shared person and handed to the view model.
     */
    private void save() {
        if (validate() == false) {
            return;
        }

        String regDate = txtRegisterDate.getText().toString();
        String firstName = txtFirstName.getText().toString();
        String lastName = txtLastName.getText().toString();
        String birthDate = txtBirthDate.getText().toString();
        String childID = txtChildID.getText().toString();
        String familyID = txtFamilyID.getText().toString();
        String address = txtAddress.getText().toString();
        String phone = txtPhone.getText().toString();
        String email = txtEmail.getText().toString();
        // M is the default, so a form with no radio button checked saves as M.
        String sex = "M";
        if (optSex.getCheckedRadioButtonId() == R.id.radioBtnFemale) {
            sex = "F";
        } else if (optSex.getCheckedRadioButtonId() == R.id.radioBtnInter) {
            sex = "I";
        }

        String org = txtOrg.getText().toString().trim();
        String occupation = txtOccupation.getText().toString().trim();
        String group = txtGroup.getText().toString().trim();

        person.setFirstname(firstName);
        person.setLastname(lastName);
        person.setSex(sex);
        person.pcn = txtPcn.getText().toString();
        person.setRegisterDate(regDate);
        person.setChildIDNo(childID);
        person.setFamilyIDNo(familyID);
        person.setAddress(address);
        person.setPhoneNo(phone);
        person.setEmail(email);
        person.setPhoto(photo);
        person.setOrg(org);
        person.setOccupation(occupation);
        person.setGroup(group);

        // The spinner choice is used only when there is no valid birth date; a valid one replaces
        // it with the group computed from the age.
        AgeGroup ageGroup = (AgeGroup) spnAgeGroup.getSelectedItem();
        if (isDateValid(birthDate)) {
            int age = vmRegistration().getAgeByDate(birthDate);
            person.setAge(age);
            ageGroup = vmRegistration().getAgeGroup(age);
        } else {
            // An invalid or empty birth date text is stored as null rather than as the raw text.
            birthDate = null;
        }

        person.setBirthDate(birthDate);
        person.setAgeGroup(ageGroup);

        String gender = spnGender.getSelectedItem().toString();
        // Turns the long spinner label back into the stored value, e.g. Other (Specify in the
        // remarks section) starts with Oth and becomes Other; labels shorter than three characters
        // are kept as they are.
        if (gender.length() > 2 && gender.substring(0, 3).equals("Oth")) {
            gender = "Other";
        }
        person.setGender(gender);


        // After saving, the view model's selected value is what the host receives, not necessarily
        // the local person reference.
        viewModel.save();

        // Without a host OnSave the form is replaced by the list screen.
        if (onSave == null) {
            replaceFragment(new ListRegistration());
        } else {
            onSave.callback(viewModel.getSelected().getValue());
        }

    }

    /**
     * Checks run in a fixed order and the first failure sets an error on that field, moves focus
     * there and returns false; which fields are required comes from flags on AttendanceViewModel.
     */
    private boolean validate() {
        AttendanceViewModel vmAttendance = vmAttendance();
        Attendance attendance = vmAttendance.getSelected().getValue();

        // Trimmed names are written back to the fields so save stores them without surrounding
        // spaces.
        txtFirstName.setText(txtFirstName.getText().toString().trim());
        txtLastName.setText(txtLastName.getText().toString().trim());

        // Applies only when a save callback is set and an attendance with a positive ID is
        // selected.
        if (this.onSaveCallback != null && attendance.getID() > 0) {
            char lname = txtLastName.getText().toString().trim().charAt(0);
            char lnameStart = attendance.getLetterStart().charAt(0);
            char lnameEnd = attendance.getLetterEnd().charAt(0);

            // Compares character codes, e.g. a range A to M accepts Garcia but rejects Santos
            // because S comes after M.
            if (lname < lnameStart || lname > lnameEnd) {
                txtLastName.setError("Surname starts with " + Character.toString(lnameStart) + " to " + Character.toString(lnameEnd) + " only. ");
                txtLastName.requestFocus();
                return false;
            }
        }

        // The register date must always be a valid date, whatever the attendance flags say.
        if (isDateValid(txtRegisterDate.getText().toString()) == false) {
            txtRegisterDate.setError("Invalid Date");
            txtRegisterDate.requestFocus();
            return false;
        }
        if (isEmpty(txtFirstName)) {
            txtFirstName.setError("Required");
            txtFirstName.requestFocus();
            return false;
        }

        if (isEmpty(txtLastName)) {
            txtLastName.setError("Required");
            txtLastName.requestFocus();
            return false;
        }

        String birthdate = txtBirthDate.getText().toString().trim();
        // When a birth date is required it must be valid; otherwise the age group spinner must
        // hold a group with an ID of at least 1, so at least one of the two is always given.
        if (vmAttendance.isRequiredBirthDate()) {

            if (isDateValid(birthdate) == false) {
                txtBirthDate.setError("Required");
                txtBirthDate.requestFocus();
                return false;
            }
        } else {
            // The error is set on the label TextView because a Spinner cannot show one itself.
            AgeGroup ageGroup = (AgeGroup) spnAgeGroup.getSelectedItem();
            if (ageGroup.getID() < 1) {
                getView().findViewById(R.id.txtViewSpnAgeGroup).requestFocus();
                ((TextView) getView().findViewById(R.id.txtViewSpnAgeGroup)).setError("Required");
                spnAgeGroup.requestFocus();
                return false;
            }
        }

        if (vmAttendance.isRequiredGender()) {
            String gender = spnGender.getSelectedItem().toString().trim();
            if (gender.isEmpty()) {
                getView().findViewById(R.id.txtViewSpnGender).requestFocus();
                ((TextView) getView().findViewById(R.id.txtViewSpnGender)).setError("Required");
                spnGender.requestFocus();
                return false;
            }
        }

        if (vmAttendance.isRequiredPhone()) {
            String phoneNo = txtPhone.getText().toString().trim();
            if (phoneNo.isEmpty()) {
                txtPhone.setError("Required");
                txtPhone.requestFocus();
                return false;
            }
        }

        String email = txtEmail.getText().toString().trim();

        // A required email must be present and pass validateEmail; an optional one is still
        // checked when anything is typed.
        if (vmAttendance.isRequiredEmail()) {
            if (email.isEmpty() || validateEmail(email) == false) {
                txtEmail.setError("Valid email address required.");
                txtEmail.requestFocus();
                return false;
            }
        } else if (email.length() > 0) {
            if (validateEmail(email) == false) {
                txtEmail.setError("Invalid email address");
                txtEmail.requestFocus();
                return false;
            }

        }

        if (vmAttendance.isRequiredOrg()) {
            String org = txtOrg.getText().toString().trim();
            if (org.isEmpty()) {
                txtOrg.setError("Required");
                txtOrg.requestFocus();
                return false;
            }
        }

        if (vmAttendance.isRequiredOccupation()) {
            String occup = txtOccupation.getText().toString().trim();
            if (occup.isEmpty()) {
                txtOccupation.setError("Required");
                txtOccupation.requestFocus();
                return false;
            }
        }

        // When an address is required, all four parts must be non-blank, checked from province
        // down to the street address.
        if (vmAttendance.isRequiredAddress()) {
            String province = txtProvince.getText().toString().trim();
            if (province.isEmpty()) {
                txtProvince.setError("Required");
                txtProvince.requestFocus();
                return false;
            }

            String muncity = txtMuncity.getText().toString().trim();
            if (muncity.isEmpty()) {
                txtMuncity.setError("Required");
                txtMuncity.requestFocus();
                return false;
            }

            String brgy = txtBrgy.getText().toString().trim();
            if (brgy.isEmpty()) {
                txtBrgy.setError("Required");
                txtBrgy.requestFocus();
                return false;
            }

            String address = txtAddress.getText().toString().trim();
            if (address.isEmpty()) {
                txtAddress.setError("Required");
                txtAddress.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Selects the first spinner item whose age group ID matches; if none matches the current
     * selection is left as it is.
     */
    public void setAgeGroupSpinnerValue(int id) {
        int cnt = spnAgeGroup.getCount();

        for (int i = 0; i < cnt; i++) {
            AgeGroup ageGroup = (AgeGroup) spnAgeGroup.getItemAtPosition(i);
            if (ageGroup.getID() == id) {
                spnAgeGroup.setSelection(i);
                break;
            }
        }

    }

    /**
     * Same search as setAgeGroupSpinnerValue, but IDs below 1 return at once without touching the
     * spinner.
     */
    public void setAgeGroupSpinnerValue1(int id) {
        if (id < 1) {
            return;
        }
        int cnt = spnAgeGroup.getCount();

        for (int i = 0; i < cnt; i++) {
            AgeGroup ageGroup = (AgeGroup) spnAgeGroup.getItemAtPosition(i);
            if (ageGroup.getID() == id) {
                spnAgeGroup.setSelection(i);
                break;
            }
        }

    }

    /**
     * Matches the spinner item's toString exactly, so callers must pass the full label, including
     * any suffix.
     */
    public void setGenderSpinnerValue(String genderName) {
        int cnt = spnGender.getCount();

        for (int i = 0; i < cnt; i++) {
            String gender = spnGender.getItemAtPosition(i).toString();

            if (gender.equals(genderName)) {
                spnGender.setSelection(i);
                break;
            }

        }

    }

    /**
     * Launches the camera app with an output file; the image itself is read back later in
     * onActivityResult.
     */
    private void takePicture() {
        // Ask a camera app to capture the image
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Proceeds only when some activity can handle the capture intent, so a device without a
        // camera app does nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createJPGFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored before launching because the result intent carries no path;
                // loadCapturedPhoto decodes from this field.
                photoPath = photoFile.getAbsolutePath();
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "garsavo.scpinas.fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // REQUEST_TAKE_PHOTO is the request code onActivityResult checks before loading the photo.
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Shows the bitmap and re-encodes it as JPEG at quality 100 into photo, so the stored bytes
     * always match the image on screen.
     */
    private void setPhoto(Bitmap bmp) {
        if (bmp == null) {
            photo = null;
            btnRemovePhoto.setVisibility(View.GONE);
            imgViewPhoto.setImageResource(R.drawable.no_photo);
        } else {
            imgViewPhoto.setImageBitmap(bmp);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            photo = out.toByteArray();
            btnRemovePhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the captured file at reduced size, applies the EXIF rotation and scales the result
     * to exactly 220 by 280 before storing it.
     */
    private void loadCapturedPhoto() {
        // Target size of the stored photo
        int targetW = 220;
        int targetH = 280;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode reads only the dimensions, so the full-size image is never loaded to
        // learn its size.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a subsampled Bitmap
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        bmOptions.inJustDecodeBounds = false;
        // With a 4000 by 3000 capture, 4000/220 is 18 and 3000/280 is 10, so the sample size is
        // 10; BitmapFactory rounds it down to a power of two, 8, and decodes about 500 by 375.
        Bitmap capturedImage = BitmapFactory.decodeFile(photoPath, bmOptions);
        // No photo to read, e.g. photoPath lost while the camera app was open.
        if (capturedImage == null) return;

        // Rotate the image
        Matrix matrix = new Matrix();

        // A nonzero value is passed to postRotate, which takes degrees; a quarter turn swaps width
        // and height in the rotated bitmap.
        int rotation = ImageViewModel.getExifRotation(photoPath);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }

        // Create the new rotated bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(capturedImage, 0, 0, capturedImage.getWidth(), capturedImage.getHeight(), matrix, true);

        // Scales the image
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, targetW, targetH, true);

        // createScaledBitmap forces exactly 220 by 280 whatever the aspect ratio of the rotated
        // image.
        setPhoto(scaledBitmap);
    }

    /**
     * Same subsample-and-rotate steps as loadCapturedPhoto but without the final resize, so the
     * bitmap stored keeps its decoded size.
     */
    private void loadCapturedPhoto1() {
        // Target size used to subsample the photo
        int targetW = 220;
        int targetH = 280;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a subsampled Bitmap
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        bmOptions.inJustDecodeBounds = false;
        Bitmap capturedImage = BitmapFactory.decodeFile(photoPath, bmOptions);
        // No photo to read, e.g. photoPath lost while the camera app was open.
        if (capturedImage == null) return;

        // Rotate the image
        Matrix matrix = new Matrix();

        int rotation = ImageViewModel.getExifRotation(photoPath);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }

        // Create the new rotated bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(capturedImage, 0, 0, capturedImage.getWidth(), capturedImage.getHeight(), matrix, true);

        setPhoto(rotatedBitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed captures return without touching the current photo.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_TAKE_PHOTO) {
            loadCapturedPhoto();
        }

    }

    /**
     * Host hook replacing the default back action of the cancel button.
     */
    public interface OnCancel {
        void callback();
    }

    /**
     * Host hook receiving the saved person instead of the default switch to the list screen.
     */
    public interface OnSave {
        void callback(Person person);
    }

    /**
     * Host hook receiving the person after a confirmed, successful delete.
     */
    public interface OnDelete {
        void callback(Person person);
    }

}
