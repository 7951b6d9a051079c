/*
 * Shows the people who can still be added as attendees, filtered by a search box, and turns a tap
 * on one into a new attendee. A tap runs addAttendee, which checks the person against the
 * attendance's required-field settings. A complete profile is created in vmAttendee() and
 * FormAttendee opens; an incomplete one opens FormRegistration, whose save sends the edited person
 * back through addAttendee. The add button starts a fresh registration whose save also creates the
 * attendee. onViewCreated must set viewModel, recyclerView and listItemListener before search
 * runs, because search uses all three.
 */
package garsavo.scpinas.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import garsavo.scpinas.R;
import garsavo.scpinas.adapter.ListPersonAdapter;
import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.viewmodel.AttendeeViewModel;

public class ListAddNewAttendee extends BaseFragment {
    public final static String TAG = "LIST_NEW_ATTENDEE_SELECT";
    private AttendeeViewModel viewModel;
    private RecyclerView recyclerView;
    private FloatingActionButton btnAdd;
    private FloatingActionButton btnQrCode;
    /**
     * Stays null until onViewCreated builds it, and it is handed to every adapter that search
     * creates.
     */
    private ActionListener listItemListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call the fragment gets no onCreateOptionsMenu callback, so the search bar
        // would not appear.
        setHasOptionsMenu(true);
        setTitle("Add Attendee");

        return inflater.inflate(R.layout.fragment_list_add_attendee, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = vmAttendee();

        recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        btnAdd = getView().findViewById(R.id.btnAdd);
        btnQrCode = getView().findViewById(R.id.btnQrCode);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new FormRegistration());
            }
        });
        btnQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new QrCodeFragment());
            }
        });

        // This must be assigned before search(null) below, or the first adapter would get a null
        // listener. Items are cast to Person, so the adapter has to deliver Person objects.
        listItemListener = new ActionListener() {
            @Override
            public void onClick(Object item) {
                Person person = (Person) item;
                addAttendee(person);
            }
        };

        // Replaces the listener set above
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        hideKeyboard();
        // Fills the list once with no filter text; what null matches is decided by
        // searchNewAttendee.
        search(null);
    }

    /**
     * Returns true at once when the attendance requires no fields; otherwise every enabled rule
     * must pass. The phone needs at least 5 characters and the other text fields at least 1, so a
     * phone of "1234" fails when the phone is required. The address rules are last because the
     * check just before them returns true when the address is not required. When it is required,
     * province, muncity and brgy need IDs of 1 or more and the address text must be non-empty.
     */
    private boolean checkProfileRequiredFields(Person person) {

        if (!vmAttendance().hasRequiredFields()) return true;
        if (vmAttendance().isRequiredBirthDate() && !isDateValid(person.birthDate)) return false;
        if (vmAttendance().isRequiredGender() && (person.getGender() == null || person.getGender().length() < 1)) return false;
        if (vmAttendance().isRequiredPhone() && (person.phoneno == null || person.phoneno.length() < 5)) return false;
        if (vmAttendance().isRequiredEmail() && (person.email == null || person.email.length() < 1)) return false;
        if (vmAttendance().isRequiredOrg() && (person.org == null || person.org.length() < 1)) return false;
        if (vmAttendance().isRequiredOccupation() && (person.occupation == null || person.occupation.length() < 1)) return false;
        if (!vmAttendance().isRequiredAddress()) return true;
        if (person.getProvince() == null || person.getProvince().getID() < 1) return false;
        if (person.getMuncity() == null || person.getMuncity().getID() < 1) return false;
        if (person.getBrgy() == null || person.getBrgy().getID() < 1) return false;
        if (person.address == null || person.address.length() < 1) return false;

        return true;
    }

    /**
     * Puts the person into the registration view model and opens an editable form that is not
     * added to the back stack. Saving hands the edited person to addAttendee, so it is checked
     * again and the form reopens if a required field is still missing. Cancelling rebuilds this
     * list.
     */
    public void editProfile(Person person) {

        vmRegistration().setSelected(person);
        FormRegistration fragment = new FormRegistration();
        fragment.setReadOnly(false);
        fragment.setAddToBackStack(false);
        fragment.setTitle("Update Required Info");
        fragment.setOnSave(new FormRegistration.OnSave() {
            @Override
            public void callback(Person personEdited) {
                addAttendee(personEdited);
            }
        });
        fragment.setOnCancel(new FormRegistration.OnCancel() {
            @Override
            public void callback() {
                showFragment(new ListAddNewAttendee());
            }
        });

        showFragment(fragment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getActivity().setTitle("Add Attendee");
    }

    /**
     * A person who fails the required-field check is sent to editProfile, and no attendee is
     * created for them yet.
     */
    private void addAttendee(Person person) {

        if (!checkProfileRequiredFields(person)) {
            editProfile(person);
            return;
        }

        // The attendee is created in the view model before FormAttendee is shown.
        viewModel.createNew(person);
        showFragment(new FormAttendee());
    }

    /**
     * Starts a new registration record, then opens an editable form for it. Saving creates the
     * attendee from the saved person and copies the person's photo onto it. This relies on
     * getSelected() holding a value right after createNew. Cancelling goes to AttendanceDetails,
     * not back to this list.
     */
    private void register() {
        vmRegistration().createNew();
        FormRegistration fragment = new FormRegistration();
        fragment.setReadOnly(false);
        fragment.setTitle("Register new attendee");
        fragment.setOnSave(new FormRegistration.OnSave() {
            @Override
            public void callback(Person person) {
                viewModel.createNew(person);
                viewModel.getSelected().getValue().setPhoto(person.getPhoto());
                showFragment(new FormAttendee());
            }
        });
        fragment.setOnCancel(new FormRegistration.OnCancel() {
            @Override
            public void callback() {
                showFragment(new AttendanceDetails());
            }
        });
        showFragment(fragment);
    }

    /**
     * Runs on every query text change and builds a new adapter from the result each time, instead
     * of updating the current adapter.
     */
    private void search(final String searchText) {

        List<Person> result = viewModel.searchNewAttendee(searchText);
        recyclerView.setAdapter(new ListPersonAdapter(result, listItemListener));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first drops items left by other screens' menus, so only the search bar from
        // this inflate stays.
        menu.clear();
        inflater.inflate(R.menu.search_bar, menu);

        MenuItem searchViewItem = menu.findItem(R.id.searchViewItem);

        SearchView searchView = (SearchView) searchViewItem.getActionView();
        // The stored query is read before the listener is attached, so it can be restored below.
        String searchQuery = viewModel.getSearch().getValue();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's own handling; filtering
                // already happens on each text change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }
        });
        // A blank or null stored query leaves the search collapsed. Because the listener is
        // attached first, setting the query also goes through onQueryTextChange and runs the
        // search again.
        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            searchViewItem.expandActionView();
            searchView.setQuery(searchQuery, false);
        }
    }
}
