/*
 * Lists the attendance sheets from the attendance view model and filters them by the text typed
 * into a toolbar search field. The view model carries state between screens. Add calls createNew
 * and tapping a row calls setSelected, each before the next fragment is shown, so FormAttendance
 * and AttendanceDetails find that state there. Each change of the observed list replaces the
 * adapter.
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
import garsavo.scpinas.adapter.ListAttendanceSheetAdapter;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.viewmodel.AttendanceViewModel;

/**
 * The default screen: the attendance sheets, newest first. Tapping one opens its details.
 */
public class ListAttendanceSheet extends BaseFragment {
    public final static String TAG = "LIST_ATTENDANCE_SHEET";

    private AttendanceViewModel viewModel;
    private RecyclerView recyclerView;
    private FloatingActionButton btnAdd;

    private ActionListener listItemListener = null;

    public ListAttendanceSheet() {
        setNavIndex(0);
        setTitle("Attendance Sheets");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, the fragment's onCreateOptionsMenu is never called and no search
        // field appears.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_list_attendance_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getTitle());

        viewModel = vmAttendance();
        // Clears any earlier query, so the list starts unfiltered each time this view is created.
        viewModel.setSearch("");

        recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        btnAdd = getView().findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new sheet is created first, so the form opens on it.
                viewModel.createNew();
                showFragment(new FormAttendance());
            }
        });

        listItemListener = new ActionListener() {
            @Override
            public void onClick(Object item) {
                // The selection is set first, so the details screen opens on the tapped sheet.
                viewModel.setSelected((Attendance) item);
                showFragment(new AttendanceDetails());
            }
        };

        viewModel.getList().observe(getViewLifecycleOwner(), new Observer<List<Attendance>>() {
            @Override
            public void onChanged(List<Attendance> attendanceList) {
                recyclerView.setAdapter(new ListAttendanceSheetAdapter(attendanceList, listItemListener));
            }
        });

        hideKeyboard();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first keeps only the search bar and drops menu items added before this
        // fragment.
        menu.clear();
        inflater.inflate(R.menu.search_bar, menu);

        MenuItem searchViewItem = menu.findItem(R.id.searchViewItem);
        SearchView searchView = (SearchView) searchViewItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // False leaves submit to the SearchView's default handling; filtering already
                // happens on each text change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; returning true marks the change as handled.
                viewModel.setSearch(newText);
                return true;
            }
        });
    }
}
