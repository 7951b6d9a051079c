/*
 * Shows one selected attendance sheet on Android. It lists the sheet's description, date, venue,
 * surname letter range and attendee counts by sex, and, for a sheet linked to an event, that
 * event's invitee counts, person characteristics and required fields. onViewCreated binds the
 * views and click handlers and then calls init, which reads everything from the attendance view
 * model and fills the views; init runs again after a successful event-details download. init sets
 * totalAttendee, which toggleMenu and onCreateOptionsMenu read, and onCreateOptionsMenu keeps the
 * menu that toggleMenu changes. While an upload runs, the back button and some menu items are
 * disabled and menu taps do nothing; submit and showEvents ask for login first and call themselves
 * again once login succeeds.
 */
package garsavo.scpinas.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import java.util.List;

import garsavo.scpinas.R;
import garsavo.scpinas.dialog.LoginDialog;
import garsavo.scpinas.dialog.UploadAttendanceDialog;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Event;
import garsavo.scpinas.model.EventRequiredField;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Personchar;
import garsavo.scpinas.viewmodel.WebDataViewModel;

public class AttendanceDetails extends BaseFragment
{
    public static final String TAG = "ATTENDANCE_SHEET";

    private TextView
            txtDate,
            txtDescrip,
            txtFacilitator,
            txtRemarks,
            txtVenue,
            txtMaleCount,
            txtFemaleCount,
            txtIntersexCount,
            txtTotal,
            txtEventTitle,
            txtMaleInvitee,
            txtFemaleInvitee,
            txtIntersexInvitee,
            txtTotalInvitee,
            txtPersonChars;
    private Button
            btnPhotos,
            btnBack,
            btnRegister,
            btnAttendees,
            btnAddAttendee,
            btnScanQrCode,
            btnUpdateEvent,
            btnAssocEvent;
    private View eventDetails;
    private ProgressBar progressBar;

    /**
     * Stays null until onCreateOptionsMenu runs, so toggleMenu does nothing if upload progress
     * changes before the menu exists.
     */
    private Menu menu = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.attendance_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getResources().getString(R.string.app_name));
        getActivity().setTitle(getTitle());

        hideKeyboard();

        // getView() returns the view inflated in onCreateView, so each lookup here finds a child
        // of the attendance_details layout.
        txtDate             = getView().findViewById(R.id.txtDate);
        txtDescrip         = getView().findViewById(R.id.txtDescrip);
        txtFacilitator     = getView().findViewById(R.id.txtFacilitator);
        txtRemarks          = getView().findViewById(R.id.txtRemarks);
        txtVenue            = getView().findViewById(R.id.txtVenue);
        txtMaleCount        = getView().findViewById(R.id.txtMaleCount);
        txtFemaleCount      = getView().findViewById(R.id.txtFemaleCount);
        txtIntersexCount    = getView().findViewById(R.id.txtIntersexCount);
        txtTotal            = getView().findViewById(R.id.txtTotal);

        txtEventTitle       = getView().findViewById(R.id.txtEventTitle);
        txtMaleInvitee      = getView().findViewById(R.id.txtMaleInvitee);
        txtFemaleInvitee    = getView().findViewById(R.id.txtFemaleInvitee);
        txtIntersexInvitee  = getView().findViewById(R.id.txtIntersexInvitee);
        txtTotalInvitee     = getView().findViewById(R.id.txtTotalInvitee);
        btnPhotos           = getView().findViewById(R.id.btnPhotos);
        btnBack             = getView().findViewById(R.id.btnBack);
        btnRegister         = getView().findViewById(R.id.btnRegister);
        btnAttendees        = getView().findViewById(R.id.btnAttendees);
        btnAddAttendee      = getView().findViewById(R.id.btnAddAttendee);
        btnScanQrCode       = getView().findViewById(R.id.btnScanQrCode);
        eventDetails        = getView().findViewById(R.id.eventDetails);
        txtPersonChars     = getView().findViewById(R.id.txtPersonChars);
        btnUpdateEvent      = getView().findViewById(R.id.btnUpdateEvent);
        progressBar         = getView().findViewById(R.id.progressBar);


        btnUpdateEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                updateEvent();
            }
        });

        btnPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showFragment(new ListAttendancePhoto());
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                register();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mainActivity().showDefaultFragment();
            }
        });

        btnScanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showFragment(new QrCodeFragment());
            }
        });

        btnAddAttendee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // If searchNewAttendee(null) returns any entries, the user is sent to pick from
                // that list; with an empty result the button goes straight to registering a new
                // person.
                if (vmAttendee().searchNewAttendee(null).size() > 0)
                    showFragment(new ListAddNewAttendee());
                else
                    register();
            }
        });

        btnAttendees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showFragment(new ListAttendee());
            }
        });

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. Each
        // change sets the back button and the delete, assoc and upload menu items to the opposite
        // of the in-progress flag.
        vmUploadAttendance().inProgress().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean inProgress) {
                Boolean isEnabled = !inProgress;
                btnBack.setEnabled(isEnabled);
                toggleMenu(isEnabled);
            }
        });

        // init writes to the view fields looked up above, so it has to run after them.
        init();
    }

    /**
     * Returns at once when there is no selected attendance. With no event linked, it sends the
     * user to pick an event instead. Otherwise it swaps the button for the progress bar and
     * downloads details for the event id and the sheet's surname letter range, then re-runs init
     * so the screen shows the new data.
     */
    public void updateEvent()
    {
        if (vmAttendance().getSelected() == null || vmAttendance().getSelected().getValue() == null)
            return;

        Event event = vmAttendance().getEvent();
        if (event == null) {
            showEvents();
            return;
        }

        Attendance attendance = vmAttendance().getSelected().getValue();

        progressBar.setVisibility(View.VISIBLE);
        btnUpdateEvent.setVisibility(View.GONE);

        vmWebData().downloadEventDetails(
            event.getID(),
            attendance.getLetterStart(),
            attendance.getLetterEnd(),
            mainActivity(),
            new WebDataViewModel.OnDownloadSuccess(){
                @Override
                public void callback(Object result) {
                    init();
                    // After the first successful download the button keeps this label for as long
                    // as this view exists.
                    btnUpdateEvent.setText("DOWNLOAD UPDATED EVENT DETAILS");
                    progressBar.setVisibility(View.GONE);
                    btnUpdateEvent.setVisibility(View.VISIBLE);
                }
            }
        );
    }

    /**
     * When logged out it opens the login dialog, whose success callback calls showEvents again;
     * that second call passes the check and opens the event list.
     */
    public void showEvents()
    {
        if (! vmAuth().isLoggedIn()) {
            showLoginDialog(new LoginDialog.OnLoginSuccess() {
                @Override
                public void callback(Object result) {
                    showEvents();
                }
            });
            return;
        }

        showFragment(new ListEvent());
    }

    @Override
    public boolean isLoggedIn()
    {
        return vmAuth().isLoggedIn();
    }

    /**
     * The registration view model gets createNew before the editable form is shown. On save, the
     * new person is passed to vmAttendee().createNew and the attendee form opens for that person.
     */
    private void register()
    {
        vmRegistration().createNew();

        FormRegistration form = new FormRegistration();
        form.setReadOnly(false);
        form.setOnSave(new FormRegistration.OnSave(){
            @Override
            public void callback(Person person)
            {
                vmAttendee().createNew(person);
                showFragment(new garsavo.scpinas.fragment.FormAttendee());
            }
        });

        showFragment(form);
    }

    private boolean isPosting = false;

    /**
     * The selected attendance value and its letterStart and letterEnd are dereferenced without
     * null checks, so a selection must exist before this runs.
     */
    public void init()
    {
        vmAttendance().reloadSelected();

        boolean isAssoc   = vmAttendance().isAssoc();
        final Attendance attendance = vmAttendance().getSelected().getValue();

        vmAttendee().setAttendance(attendance);

        txtDescrip.setText(attendance.getDescrip());
        txtDate.setText(attendance.getDate());

        // Facilitator and remarks are only set when non-empty; otherwise the views keep their text
        // from the layout.
        if (attendance.getFacilitator() != null && ! attendance.getFacilitator().isEmpty())
            txtFacilitator.setText(attendance.getFacilitator());

        if (attendance.getRemarks() != null && ! attendance.getRemarks().isEmpty())
            txtRemarks.setText(attendance.getRemarks());

        // The venue text is joined with the barangay, muncity and province names, each added only
        // when its ID is above zero. For example, venue "Hall" with barangay "X" (ID 5), muncity
        // ID 0 and province "Y" (ID 2) gives "Hall X Y". A blank or whitespace-only result is
        // shown as "--".
        String venue = "";
        if (attendance.getVenue() != null && ! attendance.getVenue().isEmpty())
            venue = attendance.getVenue();

        if (attendance.getBrgy() != null && attendance.getBrgy().getID() > 0)
            venue = venue + " " + attendance.getBrgy().getName();

        if (attendance.getMuncity() != null && attendance.getMuncity().getID() > 0)
            venue = venue + " " + attendance.getMuncity().getName();

        if (attendance.getProvince() != null && attendance.getProvince().getID() > 0)
            venue = venue + " " + attendance.getProvince().getName();

        if (venue.trim().isEmpty())
            venue = "--";

        txtVenue.setText(venue);

        String letterStart = attendance.getLetterStart();
        String letterEnd = attendance.getLetterEnd();

        TextView txtLetters = getView().findViewById(R.id.txtLetters);
        String initials = "";
        // The range label only appears when the range is not the full A to Z. For example, A to M
        // gives "Surname initials: A - M", while A to Z leaves the label empty.
        if (! letterStart.equals("A") || ! letterEnd.equals("Z"))
            initials = "Surname initials: "+ letterStart + " - "+ letterEnd;

        txtLetters.setText(initials);

        int maleAttendee       = vmAttendance().countMaleAttendee();
        int femaleAttendee     = vmAttendance().countFemaleAttendee();
        int interSexAttendee   = vmAttendance().countInterSexAttendee();
        // The total is also stored in totalAttendee, which controls the reminder below and whether
        // upload is enabled in the menu. For example, 3 male, 4 female and 0 intersex gives 7.
        int total               = (totalAttendee = (maleAttendee + femaleAttendee + interSexAttendee));

        txtTotal.setText(Integer.toString(total));
        txtMaleCount.setText(Integer.toString(maleAttendee));
        txtFemaleCount.setText(Integer.toString(femaleAttendee));
        txtIntersexCount.setText(Integer.toString(interSexAttendee));

        // Sheets with no linked event hide the event panel and return here, so they never reach
        // the upload reminder at the end.
        if (! isAssoc) {
            eventDetails.setVisibility(View.GONE);
            return;
        }

        int maleInvitee         = vmAttendance().countMaleInvitee();
        int femaleInvitee       = vmAttendance().countFemaleInvitee();
        int interSexInvitee     = vmAttendance().countInterSexInvitee();
        // For a linked sheet the event from the selected attendance is used directly, so it must
        // not be null when isAssoc is true.
        Event event             = vmAttendance().getSelected().getValue().getEvent();

        txtEventTitle.setText(event.getTitle());
        txtMaleInvitee.setText(Integer.toString(maleInvitee));
        txtFemaleInvitee.setText(Integer.toString(femaleInvitee));
        txtIntersexInvitee.setText(Integer.toString(interSexInvitee));
        txtTotalInvitee.setText(Integer.toString(maleInvitee + femaleInvitee + interSexInvitee));


        // A one-day event shows a single date; otherwise it reads "start to end".
        String eventDate = event.getDateStart();
        if (! event.getDateStart().equals(event.getDateEnd()))
            eventDate += " to "+ event.getDateEnd();

        ((TextView) getView().findViewById(R.id.txtEventDate)).setText(eventDate);

        // The list is built as numbered lines, "1. name\n2. name\n". The panel is hidden when the
        // list is null or empty.
        List<Personchar> personCharList = vmAttendance().getEventPersonChars();
        if (personCharList != null && personCharList.size() > 0) {
            String personchars = "";
            int count = 1;
            for (Personchar p : personCharList) {
                personchars += (count++) +". "+ p.getName() +"\n";
            }
            txtPersonChars.setText(personchars);
            getView().findViewById(R.id.layoutPersonChars).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.layoutPersonChars).setVisibility(View.GONE);
        }

        // This uses the LiveData's current value, with the same numbering and hiding rules as the
        // person characteristics.
        List<EventRequiredField> requiredFieldList = vmAttendance().getRequiredFields().getValue();

        if (requiredFieldList != null && requiredFieldList.size() > 0) {
            String requiredFields = "";
            int count = 1;
            for (EventRequiredField r : requiredFieldList) {
                requiredFields += (count++) +". "+ r.descrip +"\n";
            }
            TextView txtRequiredFields  = getView().findViewById(R.id.txtRequiredFields);
            txtRequiredFields.setText(requiredFields);
            getView().findViewById(R.id.layoutRequiredFields).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.layoutRequiredFields).setVisibility(View.GONE);
        }

        eventDetails.setVisibility(View.VISIBLE);

        // The reminder is only considered once the sheet has at least one attendee.
        if (totalAttendee > 0)
            remindUpload();
    }

    /**
     * This is 0 until init has run, so a menu built earlier leaves upload disabled.
     */
    private int totalAttendee = 0;

    // Asks once to upload when at least 12 hours have passed
    private void remindUpload()
    {
        // The reminded flag is set just before the dialog is shown, so choosing "Later" does not
        // bring the dialog back while the flag stays true.
        if (vmAttendance().getIsReminded().getValue() || vmAttendance().getElapsedHours() < 12)
            return;

        AlertDialog.Builder dialogBuilder = alertDialog(
            "Reminder",
            "Would you like to submit this attendance?"
        );

        dialogBuilder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                submit();
            }
        });

        dialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialogBuilder.create();
        vmAttendance().setIsReminded(true);
        alert.show();
    }

    /**
     * The login step re-enters submit after success. The upload dialog cannot be cancelled, and on
     * success the user is taken to the attendance sheet list.
     */
    public void submit()
    {
        if (! vmAuth().isLoggedIn()) {
            showLoginDialog(new LoginDialog.OnLoginSuccess() {
                @Override
                public void callback(Object result) {
                    submit();
                }
            });
            return;
        }

        UploadAttendanceDialog dialog = new UploadAttendanceDialog();
        dialog.setCancelable(false);
        dialog.setOnSuccess(new UploadAttendanceDialog.onSuccess() {
            @Override
            public void callback(Object result)
            {
                showFragment(new ListAttendanceSheet());
            }
        });

        dialog.setStyle(UploadAttendanceDialog.STYLE_NORMAL, R.style.CustomDialog);
        dialog.show(getFragmentManager(), "dialog_posting");
    }

    /**
     * After "Yes", the selected sheet is deleted and the registration model is reset. If no
     * attendance sheets remain (count below 1), the user is signed out before the sheet list is
     * shown.
     */
    public void delete()
    {
        AlertDialog.Builder dialog = alertDialog("Are you sure you want to delete?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                vmAttendance().delete();
                vmRegistration().createNew();

                if (vmAttendance().getCount() < 1)
                    vmAuth().signOut();

                showFragment(new ListAttendanceSheet());
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * This uses replaceFragment rather than showFragment, unlike the other navigation in this
     * class, so it opens the attendance form for the duplicated sheet in place of this screen.
     */
    private void duplicate()
    {
        vmAttendance().duplicate();
        replaceFragment(new garsavo.scpinas.fragment.FormAttendance());
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While an upload is in progress every item tap is swallowed: returning true marks it
        // handled without doing anything.
        if (vmUploadAttendance().inProgress().getValue())
            return true;

        int id = item.getItemId();

        if (id == R.id.photos) {
            showFragment(new ListAttendancePhoto());
        } else if (id == R.id.duplicate) {
            duplicate();
        } else if (id == R.id.assoc) {
            showEvents();
        } else if (id == R.id.upload) {
            submit();
        } else if (id == R.id.edit) {
            showFragment(new garsavo.scpinas.fragment.FormAttendance());
        } else if (id == R.id.delete) {
            delete();
        }

        return true;
    }



    /**
     * Upload is re-enabled only when no upload is running and at least one attendee exists. For
     * example, with totalAttendee 0 it stays disabled even after progress ends.
     */
    private void toggleMenu(boolean isEnabled)
    {
        if (menu == null)
            return;

        MenuItem menuItem = menu.findItem(R.id.delete);
        if (menuItem != null)
            menuItem.setEnabled(isEnabled);

        menuItem = menu.findItem(R.id.assoc);
        if (menuItem != null)
            menuItem.setEnabled(isEnabled);

        menuItem = menu.findItem(R.id.upload);
        if (menuItem != null)
            menuItem.setEnabled(isEnabled && totalAttendee > 0);
    }


    /**
     * The menu is stored for toggleMenu, and clear() removes any items already present before this
     * fragment's menu is inflated. Upload starts enabled only for a linked sheet with attendees,
     * and a sheet already uploaded shows "Re-upload Data" instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        this.menu = menu;

        menu.clear();
        inflater.inflate(R.menu.menu_attendance_details, menu);

        MenuItem uploadItem = menu.findItem(R.id.upload);
        uploadItem.setEnabled(vmAttendance().isAssoc() && totalAttendee > 0);

        if (vmAttendance().getSelected().getValue().isUploaded())
            uploadItem.setTitle("Re-upload Data");
    }
}
