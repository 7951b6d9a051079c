/*
 * Lists the attendees of the current attendance and routes to adding, scanning or editing them.
 * The list comes from vmAttendee().getList(), observed for the life of the view. Each emitted list
 * replaces the adapter, and menu search text reaches the list only through viewModel.setSearch.
 * Tapping an attendee selects it and opens FormAttendee. Adding shows ListAddNewAttendee when any
 * person is still available, otherwise it opens a new registration directly.
 */
package garsavo.scpinas.fragment;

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
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import garsavo.scpinas.R;
import garsavo.scpinas.adapter.ListAttendeeAdapter;
import garsavo.scpinas.model.Attendee;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.model.Questionstat;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.viewmodel.AttendeeViewModel;

public class ListAttendee extends BaseFragment {
    public final static String TAG = "LIST_ATTENDEE";

    private AttendeeViewModel viewModel;
    private RecyclerView recyclerView;
    private FloatingActionButton btnAdd;
    private FloatingActionButton btnQrCode;
    private FloatingActionButton btnBack;

    private ActionListener listItemListener = null;

    public ListAttendee() {
        // The title is set in the constructor, before any view exists.
        setTitle("Attendees");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This is required for onCreateOptionsMenu to run and install the search bar.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_list_attendee, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        viewModel = vmAttendee();

        recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        btnAdd = getView().findViewById(R.id.btnAdd);
        btnQrCode = getView().findViewById(R.id.btnQrCode);
        btnBack = getView().findViewById(R.id.btnBack);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAttendee();
            }
        });
        btnQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new QrCodeFragment());
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new AttendanceDetails());
            }
        });

        // The listener is assigned before the observer is registered, so every adapter built in
        // onChanged receives it. The item cast assumes the adapter delivers Attendee objects.
        listItemListener = new ActionListener() {
            @Override
            public void onClick(Object item) {
                viewModel.setSelected((Attendee)item);
                showFragment(new FormAttendee());
            }
        };

        // The observer is tied to this view's lifecycle, so it goes when this view is gone.
        viewModel.getList().observe(getViewLifecycleOwner(), new Observer<List<Attendee>>() {
            @Override
            public void onChanged(List<Attendee> attendeeList) {
                recyclerView.setAdapter(new ListAttendeeAdapter(attendeeList, listItemListener));
            }
        });

        // Clears the stored search each time the view is built, so a filter from an earlier visit
        // is not carried over.
        viewModel.setSearch("");

    }

    /**
     * Same flow as the registration in ListAddNewAttendee, but with no custom form title. Saving
     * creates the attendee, copies the photo and opens FormAttendee; cancelling goes to
     * AttendanceDetails.
     */
    private void register() {

        vmRegistration().createNew();
        FormRegistration fragment = new FormRegistration();
        fragment.setReadOnly(false);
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
     * The number of people searchNewAttendee(null) returns decides the route. With 0 candidates it
     * skips the picker and registers someone new; with 1 or more it shows ListAddNewAttendee.
     */
    public void addAttendee() {

        List<Person> list = viewModel.searchNewAttendee(null);
        if (list.size() > 0) {
            showFragment(new ListAddNewAttendee());
        } else {
            register();
        }
    }

    /**
     * Creates one attendee for each person returned by searchNewAttendee(""), using the given
     * attendee as a template. The template's photo is put on the person first. The new attendee
     * then takes the template's participant type, photo, signature and location. Question stats
     * are copied only when profileWashingtonExists is true for the person's profile ID. Each
     * record is inserted straight into the local repository.
     */
    public void testInsertAttendees(Attendee attendee) {

        List<Person> list = viewModel.searchNewAttendee("");

        for (Person person : list) {
            person.setPhoto(attendee.getPhoto());

            vmRegistration().setSelected(person);
            // The person goes through vmRegistration's selection, so createNew receives whatever
            // that view model holds as selected.
            viewModel.createNew(vmRegistration().getSelected().getValue());
            Attendee newAttendee = viewModel.getSelected().getValue();

            newAttendee.setParticipType(attendee.getParticipType());
            newAttendee.setPhoto(attendee.getPhoto());
            newAttendee.setSignature(attendee.getSignature());
            newAttendee.setLatLng(attendee.getLat(), attendee.getLng());

            if (viewModel.profileWashingtonExists(newAttendee.getPerson().getProfileID())) {
                List<Questionstat> stats = viewModel.getProfileQuestionstats(newAttendee);
                newAttendee.setQuestionstats(stats);
            }

            // The code is the generated prefix, a hyphen and the profile ID; a prefix of "ABC"
            // with profile ID 42 gives "ABC-42".
            newAttendee.setCode(viewModel.generateCode() + "-" + Integer.toString(newAttendee.getPerson().getProfileID()));

            viewModel.localRepository().insertAttendee(newAttendee);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The two IDs are checked separately, and both paths still fall through to the superclass.
        int itemID = item.getItemId();

        if (itemID == R.id.add) {
            showFragment(new ListAddNewAttendee());
        }

        if (itemID == R.id.back) {
            showFragment(new AttendanceDetails());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // This drops menu items left by other screens before this screen's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_list_attendee, menu);

        MenuItem searchViewItem = menu.findItem(R.id.searchViewItem);
        SearchView searchView = (SearchView) searchViewItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Only the view model's search is updated here; the new list arrives through the
                // getList observer, not from this callback.
                viewModel.setSearch(newText);
                return true;
            }
        });
    }
}
