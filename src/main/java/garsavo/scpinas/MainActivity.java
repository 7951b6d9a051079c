/*
 * Main screen of the attendance app: hosts a navigation drawer and one fragment container, and the
 * fragments and dialogs call back into it. On a fresh launch it asks for permissions, checks for
 * updates, vacuums the local database, loads the logged-in user into the view models and shows a
 * non-cancelable pass code dialog, whose success opens the default attendance-sheet list. Fragment
 * changes go through showFragment and onBackPressed, which share prevFragment to decide where back
 * leads. It also backs up the database to external storage and imports a database file the user
 * picks, restarting itself after an import.
 */
package garsavo.scpinas;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import garsavo.scpinas.dialog.LoginDialog;
import garsavo.scpinas.dialog.PassCodeDialog;
import garsavo.scpinas.dialog.SettingsDialog;
import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.BaseFragment;
import garsavo.scpinas.fragment.ConfirmSelectedEvent;
import garsavo.scpinas.fragment.FormAttendance;
import garsavo.scpinas.fragment.FormAttendee;
import garsavo.scpinas.fragment.FormRegistration;
import garsavo.scpinas.fragment.ListAddNewAttendee;
import garsavo.scpinas.fragment.ListAttendanceSheet;
import garsavo.scpinas.fragment.ListEvent;
import garsavo.scpinas.fragment.ListRegistration;
import garsavo.scpinas.fragment.QrCodeFragment;
import garsavo.scpinas.model.Useraccount;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.repository.SQLiteHelper;
import garsavo.scpinas.tools.Aes;
import garsavo.scpinas.tools.FileUtil;
import garsavo.scpinas.viewmodel.AttendanceViewModel;
import garsavo.scpinas.viewmodel.AttendeeViewModel;
import garsavo.scpinas.viewmodel.AuthViewModel;
import garsavo.scpinas.viewmodel.EventViewModel;
import garsavo.scpinas.viewmodel.RegistrationViewModel;
import garsavo.scpinas.viewmodel.UploadAttendanceViewModel;
import garsavo.scpinas.viewmodel.ViewModelFactory;
import garsavo.scpinas.viewmodel.WebDataViewModel;
import garsavo.scpinas.web.AppDistributeListener;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Folder created directly under the external storage root; backupData and initBackupFolder
     * build the same path from it.
     */
    public static final String BACKUP_FOLDER_NAME = "SCPAttendanceBackup";
    public static final String BACKUP_FILE_EXT = ".scpbak";
    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult; they must
     * stay distinct from each other.
     */
    public static final int DB_BACKUP_REQUEST_CODE = 61121;
    public static final int DB_FILE_REQUEST_CODE =  11991;

    /**
     * Separate codes for the storage-only, camera-only and combined permission requests, so a
     * permission result can tell which request it answers.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 119;
    private static final int REQUEST_CAMERA = 133;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Combined set asked for once on a fresh launch: both storage permissions plus the camera.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    private static final int REQUEST_PERMISSION = 23;

    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    /**
     * Fragment that was active before the last non-default showFragment or back press; allowGoBack
     * and onBackPressed read it, and it is null while the default list is shown.
     */
    private BaseFragment prevFragment = null;
    /**
     * Set only in onBackPressed, to the fragment left in the container after the system back
     * handling.
     */
    private BaseFragment currentFragment = null;
    /**
     * The factory and the view models are created on first use by their getters below; call those
     * getters rather than reading these fields.
     */
    private ViewModelFactory viewModelFactory = null;
    private AuthViewModel vmAuth = null;
    private AttendanceViewModel vmAttendance = null;
    private AttendeeViewModel vmAttendee = null;
    private RegistrationViewModel vmRegistration = null;
    private EventViewModel vmEvent = null;
    private UploadAttendanceViewModel vmUploadAttendance = null;
    private WebDataViewModel vmWebData = null;


    /**
     * Takes no arguments, so it does not replace the framework's two-argument requestPermissions;
     * it asks for storage and camera together under REQUEST_PERMISSION.
     */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    /**
     * Returns the current grant state and, if it is missing, starts the system prompt as a side
     * effect. The prompt answers later, so a false result means the caller must retry after the
     * user grants.
     */
    public boolean checkCameraPermission() {
        boolean isPermitted = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!isPermitted) {
            requestCameraPermission();
        }
        return isPermitted;
    }

    /**
     * Both read and write storage must be granted for true; if either is missing, both are
     * requested together.
     */
    public boolean checkStoragePermission() {
        boolean isPermitted = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!isPermitted) {
            requestStoragePermission();
        }
        return isPermitted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Update checks run only when checkAppForUpdate is called, debuggable builds are included,
        // and the listener is attached before start so it is active when the SDK starts.
        Distribute.disableAutomaticCheckForUpdate();
        Distribute.setEnabledForDebuggableBuild(true);
        Distribute.setListener(new AppDistributeListener());
        AppCenter.start(getApplication(), getResources().getString(R.string.appcenter_secret), Analytics.class, Crashes.class, Distribute.class);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's hamburger icon; syncState below sets the icon from the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        toggle.syncState();

        // Null only when the activity is created fresh, not when it is recreated after a
        // configuration change, so this start-up sequence runs once per launch or restart.
        if (savedInstanceState == null) {
            // ask for permissions
            requestPermissions();
            checkAppForUpdate();
            // Compacts the local database before the view models first read it in initLogin.
            LocalRepository.getInstance(this).getDb().vacuumDb();
            // init login status
            initLogin();
            // initial dialog
            showPassCodeDialog();
        }
    }

    public void checkAppForUpdate() {
        Distribute.checkForUpdate();
    }

    /**
     * Same folder logic as initBackupFolder: builds the external-storage backup path and creates
     * any missing directories.
     */
    private File checkBackupDir() {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + BACKUP_FOLDER_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Built once from the LocalRepository singleton, so every view model getter shares one factory
     * and one repository.
     */
    public ViewModelFactory viewModelFactory() {
        if (viewModelFactory == null) {
            viewModelFactory = new ViewModelFactory(LocalRepository.getInstance(this));
        }
        return viewModelFactory;
    }

    /**
     * Opens a chooser for any file type; the chosen Uri comes back in onActivityResult under
     * DB_FILE_REQUEST_CODE.
     */
    public void importDbDialog() {
        startActivityForResult(Intent.createChooser(
                new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT), "Select database file"), DB_FILE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored; only an OK result is routed, by request code, to
        // import or export.
        if (resultCode == MainActivity.RESULT_OK) {
            if (requestCode == DB_FILE_REQUEST_CODE) {
                importDb(data.getData());
            } else if (requestCode == DB_BACKUP_REQUEST_CODE) {
                exportDb(data.getData());
            }
        }
    }

    /**
     * Writes a timestamped copy of the database into the backup folder and returns true only when
     * the copy succeeds. Without storage permission it starts the request and returns false, so
     * the user must choose backup again once granted.
     */
    public boolean backupData() {
        boolean isPermitted = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!isPermitted) {
            requestStoragePermission();
            return false;
        }

        // Makes sure the backup folder exists before the file inside it is written.
        initBackupFolder();
        File sd = Environment.getExternalStorageDirectory();
        // Stops without showing any dialog if external storage cannot be written.
        if (!sd.canWrite()) {
            return false;
        }

        // Name pattern is ATTyyyy_MM_dd_HHmm_ss; with BACKUP_FILE_EXT the file reads
        // ATTyyyy_MM_dd_HHmm_ss.scpbak. Seconds in the name keep backups made within the same
        // minute apart.
        String fileName = "ATT" + new SimpleDateFormat("yyyy_MM_dd_HHmm_ss").format(new Date());
        String filePath = BACKUP_FOLDER_NAME + File.separator + fileName + BACKUP_FILE_EXT;
        File backupFile = new File(sd, filePath);

        LocalRepository localRepository = LocalRepository.getInstance(this);
        // The repository helper returns null when the copy fails, which is reported with an error
        // dialog.
        if (localRepository.getDb().backUpDbFile(backupFile) == null) {
            showErrorDialog("Backup Failed!", "Unable to backup database.");
            return false;
        }

        AlertDialog.Builder dialogBuilder = alertDialog("Backup Complete", backupFile.getName());
        dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();

        return true;
    }

    /**
     * Returns the backup folder under the external storage root, creating it and any missing
     * parents first.
     */
    public File initBackupFolder() {
        File backupFolder = new File(Environment.getExternalStorageDirectory() + File.separator + BACKUP_FOLDER_NAME);
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }
        return backupFolder;
    }

    /**
     * Backs up the database to a file the user picked, after resolving the Uri to a filesystem
     * path. A path that cannot be resolved gets an error dialog and false.
     */
    private boolean exportDb(Uri uri) {
        String filePath = FileUtil.getPath(this, uri);
        if (filePath == null) {
            showErrorDialog("Backup Error!","Unable to backup database.\nPlease select another folder.");
            return false;
        }
        Log.e("filepath", filePath);
        File file = new File(filePath);
        // Returns false without a dialog when the resolved file cannot be written.
        if (!file.canWrite()) return false;

        LocalRepository localRepository = LocalRepository.getInstance(this);
        File backupFile = localRepository.getDb().backUpDbFile(file);
        if (backupFile == null) {
            showErrorDialog("Backup Failed!","Unable to backup database.\nPlease select another folder.");
            return false;
        }
        // Integer division treats any file under 1024 bytes as a failed backup: 900 bytes gives
        // 900 / 1024 = 0, which is less than 1.
        if (file.length() / 1024 < 1) {
            showErrorDialog("Backup Failed!","Unable to backup database.\nPlease select another folder.");
            return false;
        }
        Log.e("filepath", backupFile.getAbsolutePath());
        return true;
    }

    /**
     * Single-argument form uses the title Error; both forms show a dialog with a Close button that
     * only dismisses it.
     */
    public void showErrorDialog(String message) {
        showErrorDialog("Error", message);
    }
    public void showErrorDialog(String title, String message) {
        AlertDialog.Builder dialogBuilder = alertDialog(title, message);
        dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Replaces the local database with the picked file. If the helper accepts it, the helper is
     * vacuumed and reloaded, and the activity restarts with its own intent so every view model and
     * fragment is rebuilt on the new data.
     */
    private void importDb(Uri uri) {
        String filePath = FileUtil.getPath(getApplicationContext(), uri);
        if (filePath == null) {
            showErrorDialog("Import Error!", "Unable to read the selected file.\nPlease select another file.");
            return;
        }
        File dbFile = new File(filePath);

        LocalRepository repository = LocalRepository.getInstance(this);
        SQLiteHelper sqLiteHelper = repository.getDb();

        // On failure the helper's own error message is shown and the current database stays in
        // use.
        if (sqLiteHelper.importDb(dbFile.getAbsolutePath())) {
            sqLiteHelper.vacuumDb();
            repository.reloadHelper();
            // The new instance starts with a null saved state, so the pass code dialog and login
            // set-up run again.
            MainActivity.this.finish();
            MainActivity.this.startActivity(getIntent());
        } else {
            String errorMessage = sqLiteHelper.getErrorMessage();
            AlertDialog.Builder dialogBuilder = alertDialog("Error", errorMessage);
            dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }

    /**
     * Same flow as importDb, but the picked file is first decrypted with Aes into a sibling file
     * named SCPinasDecrypted plus a _yyyyMMddHHmmss timestamp, and that file is imported.
     */
    private void importEncryptedDb(Uri uri) {
        String encryptedFilePath = FileUtil.getPath(getApplicationContext(), uri);
        if (encryptedFilePath == null) {
            showErrorDialog("Import Error!", "Unable to read the selected file.\nPlease select another file.");
            return;
        }
        File encryptedFile = new File(encryptedFilePath);
        // The decrypted copy goes in the same folder as the encrypted file, so that folder must be
        // writable.
        String dir = encryptedFile.getParent();
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss");
        String decryptedFileName = "SCPinasDecrypted" +sdf.format(new Date());
        String decryptedPath = dir + "/" + decryptedFileName;
        Log.e("path", decryptedPath);

        String errorMessage;
        File decryptedFile = Aes.decryptFile(encryptedFilePath, decryptedPath);
        LocalRepository repository = LocalRepository.getInstance(this);
        SQLiteHelper sqLiteHelper = repository.getDb();
        if (decryptedFile != null) {
            if (sqLiteHelper.importDb(decryptedFile.getAbsolutePath())) {
                // The decrypted copy is deleted after the import attempt, whether it succeeded or
                // failed.
                decryptedFile.delete();
                sqLiteHelper.vacuumDb();
                repository.reloadHelper();
                MainActivity.this.finish();
                MainActivity.this.startActivity(getIntent());
                return;
            } else {
                decryptedFile.delete();
                errorMessage = sqLiteHelper.getErrorMessage();
            }
        } else {
            errorMessage = "Failed to decypt file " + encryptedFilePath;
        }
        AlertDialog.Builder dialogBuilder = alertDialog("Import Database File Error", errorMessage);
        dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Whole days between the two dates, counted in milliseconds with integer division. 36 hours is
     * 129,600,000 / 86,400,000 = 1, and an end 36 hours before the start gives -1, because
     * division truncates toward zero.
     */
    public long getDayDiff(Date startDate, Date endDate) {
        long difference = endDate.getTime() - startDate.getTime();
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        return difference / daysInMilli;
    }

    /**
     * Each view model getter caches an activity-scoped instance from ViewModelProviders built with
     * the shared factory. Fragments that call these getters get the same instance as the activity,
     * and it survives configuration changes.
     */
    public UploadAttendanceViewModel vmUploadAttendance() {
        if (vmUploadAttendance == null) vmUploadAttendance = ViewModelProviders.of(this, viewModelFactory()).get(UploadAttendanceViewModel.class);
        return vmUploadAttendance;
    }

    public AuthViewModel vmAuth() {
        if (vmAuth == null) vmAuth = ViewModelProviders.of(this, viewModelFactory()).get(AuthViewModel.class);
        return vmAuth;
    }

    public WebDataViewModel vmWebData() {
        if (vmWebData == null) vmWebData = ViewModelProviders.of(this, viewModelFactory()).get(WebDataViewModel.class);
        return vmWebData;
    }

    public AttendanceViewModel vmAttendance() {
        if (vmAttendance == null) vmAttendance = ViewModelProviders.of(this, viewModelFactory()).get(AttendanceViewModel.class);
        return vmAttendance;
    }

    public EventViewModel vmEvent() {
        if (vmEvent == null) vmEvent = ViewModelProviders.of(this, viewModelFactory()).get(EventViewModel.class);
        return vmEvent;
    }

    public AttendeeViewModel vmAttendee() {
        if (vmAttendee == null) vmAttendee = ViewModelProviders.of(this, viewModelFactory()).get(AttendeeViewModel.class);
        return vmAttendee;
    }

    public RegistrationViewModel vmRegistration() {
        if (vmRegistration == null) vmRegistration = ViewModelProviders.of(this, viewModelFactory()).get(RegistrationViewModel.class);
        return vmRegistration;
    }

    /**
     * Loads the stored user and hands it to every view model that needs to know the current user.
     * Must run before any screen uses those view models.
     */
    public void initLogin() {
        vmAuth().initUser();
        // Reads the LiveData value synchronously right after initUser; whatever it holds at that
        // moment, possibly null, is what the other five view models receive.
        Useraccount user = vmAuth().user().getValue();
        vmAttendance().setUser(user);
        vmAttendee().setUser(user);
        vmRegistration().setUser(user);
        vmEvent().setUser(user);
        vmUploadAttendance().setUser(user);
    }

    public BaseFragment getActiveFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * Clears prevFragment so allowGoBack returns false, then requests back-stack pops.
     * popBackStack only queues each pop, so the entry count the loop reads does not fall while it
     * runs.
     */
    public void clearBackStacks() {
        prevFragment = null;
        FragmentManager manager = getSupportFragmentManager();
        for (int i = 0; i <= manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
    }

    public void showDefaultFragment() {
        showFragment(new ListAttendanceSheet());
    }

    /**
     * Swaps the container to newFragment, updates the title and checks its drawer item. A
     * non-default fragment is added to the back stack and the previously active one becomes
     * prevFragment. The default fragment is committed without a back-stack entry.
     */
    public void showFragment(BaseFragment newFragment) {
        BaseFragment activeFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_main);
        // Asking for the screen already shown does nothing, so the title, menu and stack stay as
        // they are.
        if (activeFragment != null && newFragment.isEqual(activeFragment)) {
            return;
        }

        boolean isDefault = isDefaultFragment(newFragment);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
        // Popping every stacked transaction returns the container to what was there before the
        // first one, which is the default list when it was shown first, as after the pass code
        // dialog.
        if (isDefault) {
            int stackCount = manager.getBackStackEntryCount();
            Log.e("showfragment", "popbackstacks: " + stackCount);
            for (int i = 0; i <= stackCount; i++) {
                Log.e("backstack", "no " + i);
                manager.popBackStack();
            }
            // With a fragment already in place, the queued pops are relied on to bring back the
            // default list, so only the title and menu item are updated here and no replace is
            // done.
            if (activeFragment != null) {
                setTitle(newFragment.getTitle());
                checkMenuItem(newFragment.getNavIndex());
                return;
            }
        }

        transaction.replace(R.id.content_main, newFragment);
        // commitNow applies the default fragment at once, while other fragments use an ordinary
        // commit so that back can undo them.
        if (isDefault) {
            prevFragment = null;
            transaction.commitNow();
        } else {
            // The fragment being replaced is recorded so onBackPressed and allowGoBack can decide
            // whether back may return to it.
            prevFragment = activeFragment;
            transaction.addToBackStack(null);
            transaction.commit();
        }
        setTitle(newFragment.getTitle());
        checkMenuItem(newFragment.getNavIndex());
    }

    /**
     * Closes an open drawer first. From some forms back goes to AttendanceDetails. Otherwise the
     * normal back-stack pop is allowed only when allowGoBack passes, when the default list is
     * shown or from ConfirmSelectedEvent; every other case jumps to the default list.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        BaseFragment activeFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_main);

        // The attendee form, and a registration form reached from the new-attendee list, both
        // return to AttendanceDetails rather than popping the stack.
        if (activeFragment instanceof FormAttendee) {
            showFragment(new AttendanceDetails());
            return;
        } else if (activeFragment instanceof FormRegistration && prevFragment instanceof ListAddNewAttendee) {
            showFragment(new AttendanceDetails());
            return;
        }

        boolean isDefault = isDefaultFragment(activeFragment);
        // From the default list the framework handling also covers leaving the app when the stack
        // is empty.
        if (allowGoBack() || isDefault || activeFragment instanceof ConfirmSelectedEvent) {
            prevFragment = isDefault ? null : activeFragment;
            super.onBackPressed();
            // After the pop, the title and checked drawer item are reset from whatever fragment is
            // now in the container.
            currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_main);
            setTitle(currentFragment.getTitle());
            checkMenuItem(currentFragment.getNavIndex());
        } else {
            showDefaultFragment();
        }
    }

    /**
     * Blocks the app until the pass code is accepted. On success, expired uploaded attendance is
     * deleted first, and only when that finishes is the dialog closed and the default list shown.
     */
    public void showPassCodeDialog() {
        PassCodeDialog dialog = new PassCodeDialog();
        LocalRepository localRepository = LocalRepository.getInstance(this);
        // Not cancelable and given no cancel callback, so the only way past it is a correct pass
        // code.
        dialog.setCancelable(false);
        dialog.setOnCancel(null);
        dialog.setOnSuccess(new PassCodeDialog.OnSuccess() {
            @Override
            public void callback() {
                localRepository.deleteExpiredUploadedAttendance(new LocalRepository.OnSuccess() {
                    @Override
                    public void callback() {
                        dialog.dismiss();
                        MainActivity.this.showDefaultFragment();
                    }
                });
            }
        });
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        dialog.show(getSupportFragmentManager(), "dialog_passcode");
    }

    /**
     * Plain login flow: a successful login closes the dialog and shows the default list.
     */
    public void showLoginDialog() {
        LoginDialog dialog = new LoginDialog();
        dialog.setOnLoginSuccess(new LoginDialog.OnLoginSuccess() {
            @Override
            public void callback(Object obj) {
                dialog.dismiss();
                MainActivity.this.showDefaultFragment();
            }
        });
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        dialog.show(getSupportFragmentManager(), "dialog_login");
    }

    /**
     * Caller-supplied handlers replace the defaults. Both are cleared first, so a null argument
     * leaves that event with no handler instead of the default-list behavior.
     */
    public void showLoginDialog(LoginDialog.OnLoginSuccess onLoginSuccess, LoginDialog.OnCancel onCancel) {
        LoginDialog dialog = new LoginDialog();
        dialog.setOnLoginSuccess(null);
        dialog.setOnCancel(null);
        if (onLoginSuccess != null) {
            dialog.setOnLoginSuccess(onLoginSuccess);
        }
        if (onCancel != null) {
            dialog.setOnCancel(onCancel);
        }
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        dialog.show(getSupportFragmentManager(), "dialog_login");
    }

    public void showSettingsDialog() {
        SettingsDialog dialog = new SettingsDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        dialog.show(getSupportFragmentManager(), "dialog_settings");
    }

    /**
     * Back may return to prevFragment only if there is one and it is not one of the seven form,
     * picker or scanner screens listed here; for those, onBackPressed goes to the default list
     * instead.
     */
    public boolean allowGoBack() {
        return prevFragment != null
                && !(prevFragment instanceof FormAttendance
                || prevFragment instanceof FormAttendee
                || prevFragment instanceof ConfirmSelectedEvent
                || prevFragment instanceof FormRegistration)
                && !(prevFragment instanceof ListAddNewAttendee
                || prevFragment instanceof ListEvent
                || prevFragment instanceof QrCodeFragment);
    }

    public BaseFragment getDefaultFragment() {
        return new ListAttendanceSheet();
    }

    /**
     * ListAttendanceSheet is the default screen; showFragment and onBackPressed use this check to
     * reset the back stack and prevFragment.
     */
    public boolean isDefaultFragment(BaseFragment fragment) {
        return fragment instanceof ListAttendanceSheet;
    }

    /**
     * Marks the drawer entry at the fragment's nav index as selected, so each fragment's
     * getNavIndex must match a position in the drawer menu.
     */
    private boolean checkMenuItem(int index) {
        MenuItem menuItem = navigationView.getMenu().getItem(index);
        if (menuItem != null) {
            menuItem.setChecked(true);
            return true;
        }
        return false;
    }

    /**
     * Closes the drawer, then switches screens or runs the backup, import, settings or update
     * action. Returning true keeps the tapped item shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawer.closeDrawer(GravityCompat.START);

        int id = item.getItemId();

        if (id == R.id.nav_attendance_sheets) {
            showDefaultFragment();

        } else if (id == R.id.nav_registrations) {
            showFragment(new ListRegistration());

        } else if (id == R.id.nav_settings) {
            showSettingsDialog();

        } else if (id == R.id.nav_import_db) {
            importDbDialog();

        } else if (id == R.id.nav_export_db) {
            backupData();

        } else if (id == R.id.nav_check_update) {
            checkAppForUpdate();
        }

        return true;
    }

    /**
     * Returns a builder with only the non-null parts set; callers add buttons and then create and
     * show it.
     */
    public AlertDialog.Builder alertDialog(String title) {
        return alertDialog(title, null);
    }
    public AlertDialog.Builder alertDialog(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        if (message != null) {
            dialogBuilder.setMessage(message);
        }

        return dialogBuilder;
    }
}
