/*
 * Backs a form screen that creates or edits the attendance sheet selected in the attendance view
 * model, and it writes user input straight into that shared Attendance object. The province,
 * municipality and barangay fields cascade: picking one filters the next list through the
 * registration view model, and LiveData observers then swap in fresh adapters. Focus-loss checks
 * wipe any typed text that no longer matches a picked item. Saving validates the date, description
 * and coordinates, copies the fields into the model, persists it through the view model and opens
 * the details screen. The fragment also listens for location fixes to fill latitude and longitude,
 * and it decodes camera photos into small bitmaps attached to the record.
 */
package garsavo.scpinas.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import garsavo.scpinas.R;
import garsavo.scpinas.dialog.LoginDialog;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Brgy;
import garsavo.scpinas.model.Muncity;
import garsavo.scpinas.model.Province;
import garsavo.scpinas.viewmodel.AttendanceViewModel;
import garsavo.scpinas.viewmodel.ImageViewModel;

/**
 * Registers itself as the LocationListener in initLocation, so location callbacks arrive here
 * until onDestroyView removes it.
 */
public class FormAttendance extends BaseFragment implements LocationListener {
    private AttendanceViewModel viewModel;
    /**
     * Same instance as the view model's selected LiveData value; every listener below mutates it
     * directly rather than a copy made for the form.
     */
    private Attendance attendance;
    private EditText txtFacilitator, txtDate, txtDescrip, txtVenue, txtRemarks, txtLat, txtLng;
    private  Spinner spnLetterStart, spnLetterEnd;
    private AutoCompleteTextView txtProvince, txtMuncity, txtBrgy;
    private Button btnSave, btnCancel;
    private ImageButton btnLatLng, btnSetDate;

    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Holds the last picked date; the date button opens the picker on this calendar's year, and
     * onDateSet writes the picked day back into it.
     */
    private Calendar dateCalendar;
    /**
     * Absolute path of the file handed to the camera in takePicture; loadCapturedPhoto reads the
     * image back from it once the camera returns.
     */
    private String photoPath;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_attendance, container, false);
    }

    public FormAttendance() {
        setAddToBackStack(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setAddToBackStack(false);

        viewModel = vmAttendance();

        // With no selection, a blank record is used; its ID is below 1, which is how both the
        // title and the cancel button tell a new sheet from an existing one.
        if (viewModel.getSelected() == null || viewModel.getSelected().getValue() == null) {
            viewModel.setSelected(new Attendance());
        }

        String title;
        attendance = viewModel.getSelected().getValue();

        if (attendance.getID() < 1) {
            title = "New Attendance Sheet";
        } else {
            title = "Edit";
        }

        mainActivity().setTitle(title);

        txtFacilitator = getView().findViewById(R.id.txtFacilitator);
        txtDate = getView().findViewById(R.id.txtDate);
        txtDescrip = getView().findViewById(R.id.txtDescrip);
        txtVenue = getView().findViewById(R.id.txtVenue);
        txtRemarks = getView().findViewById(R.id.txtRemarks);
        spnLetterStart = getView().findViewById(R.id.spnLetterStart);
        spnLetterEnd = getView().findViewById(R.id.spnLetterEnd);
        txtProvince = getView().findViewById(R.id.txtProvince);
        txtMuncity = getView().findViewById(R.id.txtMuncity);
        txtBrgy = getView().findViewById(R.id.txtBrgy);
        txtLat = getView().findViewById(R.id.txtLat);
        txtLng = getView().findViewById(R.id.txtLng);

        // Suggestions drop down after the first typed character instead of the default two.
        txtProvince.setThreshold(1);
        txtMuncity.setThreshold(1);
        txtBrgy.setThreshold(1);

        btnSetDate = getView().findViewById(R.id.btnSetDate);

        // Once the sheet has any male or female attendee counted, both the date field and the
        // picker button are disabled, so the date can no longer be edited here.
        if (this.viewModel.countMaleAttendee() > 0 ||
            this.viewModel.countFemaleAttendee() > 0 ) {

            txtDate.setEnabled(false);
            btnSetDate.setEnabled(false);
        }

        btnSave = getView().findViewById(R.id.btnSave);
        btnCancel = getView().findViewById(R.id.btnCancel);
        btnLatLng = getView().findViewById(R.id.btnLatLng);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved records return to their details screen, and an unsaved new sheet returns
                // to the list.
                if (attendance.getID() > 0) {
                    replaceFragment(new AttendanceDetails());
                }
                else {
                    replaceFragment(new ListAttendanceSheet());
                }
            }
        });

        btnLatLng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initLocation();
            }
        });

        // The province list is loaded once, up front; municipality and barangay adapters come
        // later from the observers below, after a parent is picked.
        ArrayAdapter<Province> provinceAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.select_dialog_item,
                vmRegistration().getProvinces(null));

        txtProvince.setAdapter(provinceAdapter);

        // Tied to this view's lifecycle; getActivity is checked before building the adapter.
        vmRegistration().getMuncityList().observe(getViewLifecycleOwner(),
            new Observer<List<Muncity>>() {
                @Override
                public void onChanged(List<Muncity> muncities) {
                    if (muncities != null && getActivity() != null) {
                        txtMuncity.setAdapter(new ArrayAdapter<>(
                            getActivity(),
                            android.R.layout.select_dialog_item,
                            muncities)
                        );
                    }
                }
            }
        );

        vmRegistration().getBrgyList().observe(getViewLifecycleOwner(),
            new Observer<List<Brgy>>() {
                @Override
                public void onChanged(List<Brgy> brgys) {
                    if (brgys != null && getActivity() != null) {
                        txtBrgy.setAdapter(new ArrayAdapter<>(
                            getActivity(),
                            android.R.layout.select_dialog_item,
                            brgys)
                        );
                    }
                }
            }
        );

        // Picking a province stores it and filters municipalities by its ID; the municipality
        // observer above then replaces that dropdown's adapter.
        txtProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Province obj = (Province) parent.getItemAtPosition(position);
                attendance.setProvince(obj);

                vmRegistration().filterMuncityList(obj.getID());
            }
        });

        // Same cascade one level down: the picked municipality's ID filters the barangay list,
        // which reaches txtBrgy through its observer.
        txtMuncity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Muncity obj = (Muncity) parent.getItemAtPosition(position);
                attendance.setMuncity(obj);

                vmRegistration().filterBrgyList(obj.getID());
            }
        });

        txtBrgy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Brgy obj = (Brgy) parent.getItemAtPosition(position);
                attendance.setBrgy(obj);
            }
        });

        txtProvince.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field with no province picked, or with text that differs from the
                // picked name, clears all three levels; e.g. picking "Alpha" and then editing the
                // text to "Alp" wipes province, municipality and barangay.
                if (! hasFocus) {
                    if (attendance.getProvince() == null ||
                        ! txtProvince.getText().toString().equals(attendance.getProvince().getName())
                    ) {

                        attendance.setProvince(null);
                        attendance.setMuncity(null);
                        attendance.setBrgy(null);

                        txtProvince.setText("");
                        txtMuncity.setText("");
                        txtBrgy.setText("");

                        // Replacing the municipality adapter with an empty list drops the
                        // suggestions filtered for the old province.
                        txtMuncity.setAdapter(new ArrayAdapter<>(
                            getActivity(),
                            android.R.layout.select_dialog_item,
                            new ArrayList<Muncity>())
                        );
                    }
                }
            }
        });

        txtMuncity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String name = txtMuncity.getText().toString();

                if (! hasFocus) {
                    Muncity obj = attendance.getMuncity();

                    // A municipality with ID 0 counts as not picked; on a mismatch, this clears
                    // the municipality and the barangay below it but leaves the province as it is.
                    if (obj == null || obj.getID() == 0 || ! obj.getName().equals(name)) {
                        attendance.setMuncity(null);
                        attendance.setBrgy(null);
                        txtMuncity.setText("");
                        txtBrgy.setText("");
                    }
                }
            }
        });

        txtBrgy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String name = txtBrgy.getText().toString();

                if (! hasFocus) {
                    Brgy obj = attendance.getBrgy();

                    // Only the barangay itself is cleared, since no field below depends on it.
                    if (obj == null || obj.getID() == 0 || ! obj.getName().equals(name)) {
                        attendance.setBrgy(null);
                        txtBrgy.setText("");
                    }
                }
            }
        });

        // Both spinners use the same letter list, so a given position holds the same letter in
        // each.
        List<String> letters = this.viewModel.getLetters(null);

        spnLetterStart.setAdapter(new ArrayAdapter<>(
            getActivity(), android.R.layout.simple_spinner_item, letters
        ));

        spnLetterEnd.setAdapter(new ArrayAdapter<>(
            getActivity(), android.R.layout.simple_spinner_item, letters
        ));

        dateCalendar = Calendar.getInstance();
        dateCalendar.set(Calendar.YEAR, dateCalendar.get(Calendar.YEAR));

        // DatePicker months and Calendar.MONTH are both zero-based, so the month passes through
        // unchanged.
        onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                dateCalendar.set(Calendar.YEAR, year);
                dateCalendar.set(Calendar.MONTH, month);
                dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Locale.US keeps the digits ASCII whatever the device locale, matching the
                // yyyy-mm-dd form that save checks.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                attendance.setDate(dateFormat.format(dateCalendar.getTime()));
                txtDate.setText(attendance.getDate());
            }
        };

        btnSetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog(onDateSetListener, dateCalendar.get(Calendar.YEAR)).show();
            }
        });

        String itemText;
        int itemCount = spnLetterStart.getCount();

        // Selects the entry equal to the stored start letter; if none matches, the spinner keeps
        // its default first entry.
        for (int i=0; i < itemCount; i++) {
            itemText = (String) spnLetterStart.getItemAtPosition(i);

            if (attendance.getLetterStart().equals(itemText)) {
                spnLetterStart.setSelection(i);
                break;
            }
        }

        itemCount = spnLetterEnd.getCount();

        for (int i=0; i < itemCount; i++) {
            itemText = (String) spnLetterEnd.getItemAtPosition(i);

            if (attendance.getLetterEnd().equals(itemText)) {
                spnLetterEnd.setSelection(i);
                break;
            }
        }

        // Runs last, so the stored values land in views whose adapters and listeners are already
        // set up.
        loadValues();
    }

    /**
     * Copies the model into the views. For a saved province or municipality it also runs the
     * matching filter, so the child dropdown already holds that parent's items when the user edits
     * it.
     */
    private void loadValues() {
        txtVenue.setText(attendance.getVenue());
        txtDate.setText(attendance.getDate());
        txtDescrip.setText(attendance.getDescrip());
        txtFacilitator.setText(attendance.getFacilitator());
        txtRemarks.setText(attendance.getRemarks());

        if (attendance.getProvince() != null && attendance.getProvince().getID() > 0) {
            txtProvince.setText(attendance.getProvince().getName());
            vmRegistration().filterMuncityList(attendance.getProvince().getID());
        }

        if (attendance.getMuncity() != null && attendance.getMuncity().getID() > 0) {
            txtMuncity.setText(attendance.getMuncity().getName());
            vmRegistration().filterBrgyList(attendance.getMuncity().getID());
        }

        if (attendance.getBrgy() != null && attendance.getBrgy().getID() > 0) {
            txtBrgy.setText(attendance.getBrgy().getName());
        }

        // Coordinates are shown only when both are present; if either is null, both text fields
        // keep their current contents.
        if (attendance.getLat() != null && attendance.getLng() != null) {
            txtLat.setText(String.valueOf(attendance.getLat()));
            txtLng.setText(String.valueOf(attendance.getLng()));
        }

        txtDescrip.requestFocus();
    }

    public void showDetails() {
        mainActivity().showFragment(new AttendanceDetails());
    }

    private void save(){
        // The date and description checks run before anything is copied into the model, and each
        // failure marks and focuses its own field.
        if (! isDateValid(txtDate.getText().toString())) {
            txtDate.setError("Please enter valid date format (yyyy-mm-dd)");
            txtDate.requestFocus();
            return;
        }

        if (txtDescrip.getText().toString().trim().isEmpty()) {
            txtDescrip.setError("Please fill-out description");
            txtDescrip.requestFocus();
            return;
        }

        attendance.setDate(txtDate.getText().toString());
        attendance.setDescrip(txtDescrip.getText().toString());
        attendance.setFacilitator(txtFacilitator.getText().toString());
        attendance.setVenue(txtVenue.getText().toString());
        attendance.setRemarks(txtRemarks.getText().toString());

        // Only the first character of each selected entry is used.
        char letterStart = ((String)spnLetterStart.getSelectedItem()).charAt(0);
        char letterEnd = ((String)spnLetterEnd.getSelectedItem()).charAt(0);

        // Characters compare by code value: a start of 'M' with an end of 'C' gives 'M' > 'C', so
        // both become 'M'. Equal or ascending letters pass unchanged.
        if (letterStart > letterEnd) {
            letterEnd = letterStart;
        }

        attendance.setLetterStart(Character.toString(letterStart));
        attendance.setLetterEnd(Character.toString(letterEnd));

        // Both fields must hold text for coordinates to be kept; if either is empty, the model
        // gets null for both, replacing any values setLocation stored earlier.
        Double lat = null, lng = null;

        if (! txtLat.getText().toString().isEmpty() && ! txtLng.getText().toString().isEmpty()) {
            // Text that is no number, such as a lone "-", is refused on the field.
            try {
                lat = Double.parseDouble(txtLat.getText().toString());
                lng = Double.parseDouble(txtLng.getText().toString());
            } catch (NumberFormatException e) {
                txtLat.setError("Please enter valid coordinates");
                txtLat.requestFocus();
                return;
            }
        }

        attendance.setLatLng(lat, lng);

        // Order here: persist through the view model, clear the back stacks, and only then open
        // the details screen for the saved record.
        viewModel.save();
        clearBackStacks();

        showDetails();
    }

    /**
     * When not logged in, the login dialog's success callback calls this method again, so the
     * login check reruns and ListEvent opens only after it passes.
     */
    public void showEvents() {
        if (! this.vmAuth().isLoggedIn()) {
            showLoginDialog(new LoginDialog.OnLoginSuccess() {
                @Override
                public void callback(Object data) {
                    showEvents();
                }
            });
            return;
        }

        showFragment(new ListEvent());
    }

    /**
     * Does nothing if no app can handle the capture intent or if createJPGFile returns null.
     */
    private void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            File imgFile = this.createJPGFile();

            if (imgFile != null) {
                // The path is stored before the camera starts because the camera app writes the
                // full-size image into this file rather than into the result Intent.
                this.photoPath = imgFile.getAbsolutePath();

                // The authority string must match a FileProvider declared for this app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(
                    getActivity(),
                    "garsavo.scpinas.fileprovider",
                    imgFile
                );

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // REQUEST_TAKE_PHOTO must match the check in onActivityResult, or the photo is
                // never loaded.
                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
            }
        }

    }

    private void loadCapturedPhoto() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        // This first pass reads only the image's width and height and allocates no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.photoPath, bmOptions);

        int targetW = 220;
        int targetH = 280;

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Each side is divided by its target with integer division, and the smaller ratio wins.
        // For a 4000x3000 image: 4000/220 = 18 and 3000/280 = 10, so 10; the decoder rounds this
        // down to a power of two, 8, giving about 500x375. An image smaller than the target yields
        // 0, which the decoder treats as 1.
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        bmOptions.inJustDecodeBounds = false;

        Bitmap decodedBitmap = BitmapFactory.decodeFile(this.photoPath, bmOptions);
        // No photo to read, e.g. photoPath lost while the camera app was open.
        if (decodedBitmap == null) return;

        Matrix matrix = new Matrix();

        // The rotation is read from the file's EXIF orientation, so the pixels are turned upright
        // before scaling.
        int matrixDegree = ImageViewModel.getExifRotation(this.photoPath);

        if (matrixDegree != 0) {
            matrix.postRotate(matrixDegree);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(
            decodedBitmap, 0, 0, decodedBitmap.getWidth(),
            decodedBitmap.getHeight(), matrix, true
        );

        // Scales to exactly 220x280 whatever the rotated image's proportions, so the aspect ratio
        // is not kept.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
            rotatedBitmap, targetW, targetH, true
        );

        attendance.addPhoto(scaledBitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results, such as backing out of the camera, leave the record
        // untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_TAKE_PHOTO) {
            this.loadCapturedPhoto();
        }
    }

    /**
     * Checks the location service before permission; each failure shows its own dialog and returns
     * without registering for updates.
     */
    private void initLocation() {
        if (! this.checkLocationService()) {
            this.locationEnableDialog();
            return;
        }

        if (this.checkLocationPermission()) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationCriteria.setAltitudeRequired(false);
            locationCriteria.setBearingRequired(false);
            locationCriteria.setCostAllowed(true);
            locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

            // Passing true limits the choice to providers that are currently enabled.
            String providerName = locationManager.getBestProvider(locationCriteria, true);

            // The last known fix fills the fields at once; it can be null, which setLocation
            // ignores.
            setLocation(locationManager.getLastKnownLocation(providerName));

            // Updates come from the provider getBestProvider chose above, every 500 ms or 1 m.
            locationManager.requestLocationUpdates(
                providerName, 500, 1, this);
        }
        else {
            locationPermissionDialog();
        }

    }

    /**
     * Writes the fix to both the model and the text fields; save parses the text fields again, so
     * their contents at that point are what gets stored.
     */
    public void setLocation(Location location) {
        if (location != null) {
            Double lat = location.getLatitude();
            Double lng = location.getLongitude();

            attendance.setLatLng(lat, lng);

            txtLat.setText(Double.toString(lat));
            txtLng.setText(Double.toString(lng));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.setLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // A status change reruns initLocation, which checks the service and permission again and
        // requests updates again.
        this.initLocation();
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Enabling a provider also reruns initLocation, so the best enabled provider is chosen
        // again.
        this.initLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onDestroyView() {
        // Removing this listener stops fixes from reaching setLocation, which writes into txtLat
        // and txtLng, once the view is gone.
        super.onDestroyView();
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }
}
