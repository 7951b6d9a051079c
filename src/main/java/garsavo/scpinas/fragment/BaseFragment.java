/*
 * Shared base for the app's fragments: date formatting, input checks, file creation, permission
 * and location checks, dialogs, and navigation that forwards to the hosting MainActivity. The host
 * activity is cached on attach (or lazily from getActivity()) and every view-model getter uses it
 * as the ViewModelProviders scope, so all fragments in that activity get the same view-model
 * instances. Those instances all come from one lazily built factory over LocalRepository. Most
 * helpers need the fragment to be attached, because they reach the activity through mainActivity()
 * or getActivity().
 */
package garsavo.scpinas.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import garsavo.scpinas.MainActivity;
import garsavo.scpinas.R;
import garsavo.scpinas.dialog.LoginDialog;
import garsavo.scpinas.dialog.PrivacyPolicyDialog;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.tools.TextUtil;
import garsavo.scpinas.viewmodel.AttendanceViewModel;
import garsavo.scpinas.viewmodel.AttendeeViewModel;
import garsavo.scpinas.viewmodel.AuthViewModel;
import garsavo.scpinas.viewmodel.EventViewModel;
import garsavo.scpinas.viewmodel.RegistrationViewModel;
import garsavo.scpinas.viewmodel.SettingsViewModel;
import garsavo.scpinas.viewmodel.UploadAttendanceViewModel;
import garsavo.scpinas.viewmodel.ViewModelFactory;
import garsavo.scpinas.viewmodel.WebDataViewModel;

public class BaseFragment extends Fragment {

    /**
     * Log tag constant; the log helpers below tag by the subclass's simple name and do not use it.
     */
    public static final String TAG = "BASE_FRAGMENT";
    /**
     * Request codes passed to ActivityCompat.requestPermissions and used for the camera request;
     * the results come back with these codes to whoever handles them.
     */
    public static final int REQUEST_STORAGE = 55;
    public static final int REQUEST_LOCATION = 99;
    public static final int REQUEST_TAKE_PHOTO = 1888;
    /**
     * Cached host activity, set in onAttach or filled on first call to mainActivity(); stays null
     * until the fragment has an activity.
     */
    public MainActivity mainActivity = null;
    private String title = "";
    private ViewModelFactory viewModelFactory = null;
    private AuthViewModel vmAuth = null;
    private WebDataViewModel vmWebData = null;
    private AttendanceViewModel vmAttendance = null;
    private AttendeeViewModel vmAttendee = null;
    private RegistrationViewModel vmRegistration = null;
    private EventViewModel vmEvent = null;
    private UploadAttendanceViewModel vmUploadAttendance = null;
    private SettingsViewModel vmSettings = null;
    /**
     * Navigation index, back-stack flag and back handler are only stored here for callers to read;
     * addToBackStack defaults to true, so subclasses such as ConfirmSelectedEvent must opt out
     * themselves.
     */
    private int navIndex = 0;
    private boolean addToBackStack = true;
    private ActionListener onBackPressed = null;

    public ActionListener getOnBackPressed() {
        return onBackPressed;
    }

    public void setOnBackPressed(ActionListener onBackPressed) {
        this.onBackPressed = onBackPressed;
    }

    public String datetime() {
        return datetime("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Adds a fixed 86,400,000 ms (24 h) to the current time and formats the result in the default
     * locale as yyyy-MM-dd.
     */
    public String dateTomorrow() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date(now.getTime() + 24 * 60 * 60 * 1000L);
        return sdf.format(d);
    }

    /**
     * Compares concrete classes, not identity, so two separate instances of the same fragment
     * subclass count as equal; null gives false.
     */
    public boolean isEqual(BaseFragment fragment) {
        return fragment != null && fragment.getClass().equals(getClass());
    }

    public String date() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Uses the device's default locale, unlike dateFormat and newSimpleDateFormat, which fix
     * Locale.US.
     */
    public String datetime(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        Date date = new Date();
        return sdf.format(date);
    }

    public boolean isEmpty(String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * Falls back to getActivity() when onAttach has not run yet; returns null while the fragment
     * is detached, and the cast fails if the host is not a MainActivity.
     */
    public MainActivity mainActivity() {
        if (mainActivity == null && getActivity() != null) {
            mainActivity = (MainActivity) getActivity();
        }
        return mainActivity;
    }

    /**
     * Returns whatever the activity reports as active, so the result is only the previous fragment
     * if this is called before a new fragment is shown.
     */
    public BaseFragment getPrevFragment() {
        return mainActivity().getActiveFragment();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static SimpleDateFormat dateFormat() {
        return dateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat dateFormat(String format) {
        return new SimpleDateFormat(format, Locale.US);
    }

    public int getNavIndex() {
        return navIndex;
    }

    public void setNavIndex(int navIndex) {
        this.navIndex = navIndex;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEmpty(CharSequence charSequence) {
        return charSequence == null || charSequence.toString().trim().isEmpty();
    }

    /**
     * Whitespace-only text counts as empty; a null EditText throws rather than returning true.
     */
    public boolean isEmpty(EditText editText) {
        return (editText.getText() == null || editText.getText().toString().trim().isEmpty());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the context directly, so attaching this fragment to any host other than
        // MainActivity throws ClassCastException.
        this.mainActivity = (MainActivity) context;
    }

    /**
     * Built once per fragment instance; every vm getter passes it to ViewModelProviders so the
     * view models get the LocalRepository singleton.
     */
    public ViewModelFactory viewModelFactory() {
        if (viewModelFactory == null) {
            viewModelFactory = new ViewModelFactory(LocalRepository.getInstance(mainActivity()));
        }
        return viewModelFactory;
    }

    public UploadAttendanceViewModel vmUploadAttendance() {
        if (vmUploadAttendance == null) {
            // Scoped to the activity, not the fragment, so state set here by one fragment is
            // visible to the next fragment shown in the same activity.
            vmUploadAttendance = ViewModelProviders.of(mainActivity(), viewModelFactory()).get(UploadAttendanceViewModel.class);
        }
        return vmUploadAttendance;
    }

    public AuthViewModel vmAuth() {
        if (vmAuth == null) {
            vmAuth = ViewModelProviders.of(mainActivity(), viewModelFactory()).get(AuthViewModel.class);
        }
        return vmAuth;
    }

    public SettingsViewModel vmSettings() {
        if (vmSettings == null) {
            vmSettings = ViewModelProviders.of(mainActivity(), viewModelFactory()).get(SettingsViewModel.class);
        }
        return vmSettings;
    }

    public WebDataViewModel vmWebData() {
        if (vmWebData == null) {
            vmWebData = ViewModelProviders.of(mainActivity(), viewModelFactory()).get(WebDataViewModel.class);
        }
        return vmWebData;
    }

    public AttendanceViewModel vmAttendance() {
        if (vmAttendance == null) {
            vmAttendance = ViewModelProviders.of(mainActivity(), viewModelFactory()).get(AttendanceViewModel.class);
        }
        return vmAttendance;
    }

    public EventViewModel vmEvent() {
        if (vmEvent == null) {
            vmEvent = ViewModelProviders.of(mainActivity(), viewModelFactory()).get(EventViewModel.class);
        }
        return vmEvent;
    }

    public AttendeeViewModel vmAttendee() {
        if (vmAttendee == null) {
            vmAttendee = ViewModelProviders.of(mainActivity(), viewModelFactory()).get(AttendeeViewModel.class);
        }
        return vmAttendee;
    }

    /**
     * Validate Integers or Double
     */
    public boolean isNumber(String number) {
        // Accepts only unsigned digits with an optional fraction: "12" and "3.5" match, while
        // "-1", ".5" and "1." do not; a null argument throws NullPointerException.
        return number.matches("\\d+(?:\\.\\d+)?");
    }

    public RegistrationViewModel vmRegistration() {
        if (vmRegistration == null) {
            vmRegistration = ViewModelProviders.of(mainActivity(), viewModelFactory()).get(RegistrationViewModel.class);
        }
        return vmRegistration;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

    public void setAddToBackStack(boolean addToBackStack) {
        this.addToBackStack = addToBackStack;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getActivity().getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(mainActivity());
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard() {
        InputMethodManager im = (InputMethodManager) mainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard with SHOW_FORCED instead of showing it for a specific view.
        im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public boolean validateEmail(String email) {
        return (email.length() > 5 && email.contains("@") && email.contains("."));
    }

    public AlertDialog.Builder alertDialog(String title) {
        return alertDialog(title, null);
    }

    /**
     * Either part may be null and is then left unset; the caller still has to add buttons and call
     * show().
     */
    public AlertDialog.Builder alertDialog(String title, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(mainActivity());
        if (title != null)
            ad.setTitle(title);
        if (message != null)
            ad.setMessage(message);
        return ad;
    }

    public SimpleDateFormat newSimpleDateFormat() {
        return newSimpleDateFormat("yyyy-MM-dd");
    }

    public SimpleDateFormat newSimpleDateFormat(String format) {
        return new SimpleDateFormat(format, Locale.US);
    }

    /**
     * Returns null both when TextUtil.isDateValid rejects the string and when the yyyy-MM-dd
     * (Locale.US) parse fails, so callers must check for null.
     */
    public Date parseDate(String date) {
        Date d = null;
        if (isDateValid(date)) {
            try {
                d = newSimpleDateFormat().parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return d;
    }

    public void onDetach() {
        super.onDetach();
    }

    public File createPNGFile() {
        return createImageFile(".png");
    }

    public File createJPGFile() {
        return createImageFile(".jpg");
    }

    public File createImageFile(String fileExt) {
        // Prefix is "IMG_" plus a timestamp to the second; a null or empty extension falls back to
        // ".jpg".
        String imageFileName = "IMG_" + datetime("yyyy_MM_dd_HHmmss");
        if (fileExt == null || fileExt.length() < 1)
            fileExt = ".jpg";
        return createFile(imageFileName, fileExt);
    }

    public File createFile(String fileName, String fileExt) {
        File image = null;
        try {
            // createTempFile inserts generated characters between prefix and suffix, so names stay
            // unique within the same second; the file goes to the app-specific external Pictures
            // directory, and null is returned if creation fails.
            image = File.createTempFile(fileName, fileExt == null ? "" : fileExt, getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            log(e.getMessage());
        }
        return image;
    }

    public boolean isDateValid(String date) {
        return TextUtil.isDateValid(date);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so today's date
     * is preselected unchanged.
     */
    public DatePickerDialog datePickerDialog(DatePickerDialog.OnDateSetListener onDateSetListener) {
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(mainActivity(), onDateSetListener, mYear, mMonth, mDay);
    }

    /**
     * Preselects the given year with today's month and day.
     */
    public DatePickerDialog datePickerDialog(DatePickerDialog.OnDateSetListener onDateSetListener, int mYear) {
        Calendar mcurrentDate = Calendar.getInstance();
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(mainActivity(), onDateSetListener, mYear, mMonth, mDay);
    }

    /**
     * Does exactly what showFragment does; both forward to MainActivity.showFragment.
     */
    public void replaceFragment(BaseFragment fragment) {
        mainActivity().showFragment(fragment);
    }

    public void clearBackStacks() {
        mainActivity().clearBackStacks();
    }

    public void log(String tag, String msg) {
        // Writes blank lines first so each entry stands out in logcat; everything is logged at
        // error level, and a null tag becomes an empty one.
        Log.e("", "\n\n\n");
        Log.e(tag == null ? "" : tag, msg);
    }

    public void log(String msg) {
        log(getClass().getSimpleName(), msg);
    }

    public void showFragment(BaseFragment fragment) {
        mainActivity().showFragment(fragment);
    }

    public void showLoginDialog() {
        mainActivity().showLoginDialog();
    }

    public void showLoginDialog(LoginDialog.OnLoginSuccess onLoginSuccess) {
        showLoginDialog(onLoginSuccess, null);
    }

    public void showLoginDialog(LoginDialog.OnCancel onCancel) {
        showLoginDialog(null, onCancel);
    }

    public void showLoginDialog(LoginDialog.OnLoginSuccess onLoginSuccess, LoginDialog.OnCancel onCancel) {
        mainActivity().showLoginDialog(onLoginSuccess, onCancel);
    }

    /**
     * Returns false when the fragment is not added, because mainActivity() would then have no
     * activity to query.
     */
    public boolean checkLocationService() {

        if (!isAdded())
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // On KitKat and later the single LOCATION_MODE setting decides; a missing setting
                // counts as disabled.
                int locationMode = Settings.Secure.getInt(mainActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Before KitKat, location counts as enabled when any provider is listed as allowed.
            String locationProviders = Settings.Secure.getString(mainActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public boolean isLoggedIn(){
        // Unboxes the LiveData value, so loginStatus must already hold a value or this throws
        // NullPointerException.
        return vmAuth().loginStatus().getValue();
    }

    /**
     * Unlike isNumber, this accepts anything Double.parseDouble accepts, including signs and
     * exponents such as "-1e3".
     */
    public boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean checkLocationPermission() {
        // Either fine or coarse location is enough to return true.
        return ActivityCompat.checkSelfPermission(mainActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mainActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when WRITE_EXTERNAL_STORAGE is granted.
     */
    public boolean checkStoragePermission() {
        return ActivityCompat.checkSelfPermission(mainActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mainActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void showPrivacyPolicyDialog(PrivacyPolicyDialog.OnAgreed onAgreed) {
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog();
        privacyPolicyDialog.setOnAgreed(onAgreed);
        privacyPolicyDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        // Shown through getFragmentManager() under the tag "dialog_privacy_policy"; onAgreed is
        // set before show so it is in place when the dialog appears.
        privacyPolicyDialog.show(getFragmentManager(), "dialog_privacy_policy");
    }


    public void locationPermissionDialog() {
        if (!isAdded())
            return;
        // Requests only fine location; the result is delivered to the activity's
        // onRequestPermissionsResult with REQUEST_LOCATION.
        ActivityCompat.requestPermissions(mainActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    public void storagePermissionDialog() {
        if (!isAdded())
            return;
        ActivityCompat.requestPermissions(mainActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    /**
     * Skipped when not added, since the builder needs the host activity.
     */
    public void locationEnableDialog() {
        if (!isAdded())
            return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity());
        dialog.setTitle("Your GPS seems to be disabled.");
        dialog.setMessage("Please enable Location Service.");
        // Not cancellable, so the dialog can only be closed through the Ok button, which opens the
        // system location settings.
        dialog.setCancelable(false);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).show();
    }
}
