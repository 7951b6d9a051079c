/*
 * Lets the user pick an event for the selected attendance from a web search, then downloads that
 * event's details and moves on to ConfirmSelectedEvent. searchEvent hides the list behind a
 * progress bar and status text until vmWebData's callback supplies results. Tapping an event
 * selects it in vmEvent and downloads its details for the attendance's letter range. searchText
 * keeps the last query, so the update menu item and a rebuilt view repeat it. A selected
 * attendance must already exist when the view is created.
 */
package garsavo.scpinas.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import garsavo.scpinas.R;
import garsavo.scpinas.adapter.ListEventAdapter;
import garsavo.scpinas.model.Attendance;
import garsavo.scpinas.model.Event;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.viewmodel.WebDataViewModel;

public class ListEvent extends BaseFragment {
    public final static String TAG = "LIST_SELECT_EVENT";

    /**
     * The last query typed, starting as an empty string; it lives as long as this fragment
     * instance, not just its view.
     */
    public String searchText = "";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View listContainer;
    private ActionListener listItemListener = null;
    private MenuItem updateMenuItem = null;
    private MenuItem searchViewItem = null;
    private SearchView searchView = null;
    private TextView txtInfo = null;
    private ProgressDialog progress;

    public ListEvent() {
        setTitle("Select Event");
        setAddToBackStack(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_list_event, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        listContainer = view.findViewById(R.id.listContainer);
        txtInfo = view.findViewById(R.id.txtInfo);
        // The selected attendance is read here without a null check, so it must be set before this
        // screen is created.
        vmEvent().setSelected(vmAttendance().getSelected().getValue().getEvent());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(getTitle());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list stays hidden until a search callback makes it visible.
        listContainer.setVisibility(View.GONE);

        listItemListener = new ActionListener() {
            @Override
            public void onClick(Object item) {
                downloadEventDetails((Event)item);
            }
        };

        // Status messages from the web view model appear in txtInfo, which is visible while a
        // search or download runs.
        vmWebData().getStatusText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                txtInfo.setText(s);
            }
        });

        // The adapter is set both here and in the searchEvent callback, so whichever runs last
        // decides what is shown.
        vmEvent().getList().observe(getViewLifecycleOwner(), new Observer<List<Event>>() {
            @Override
            public void onChanged(List<Event> list) {
                recyclerView.setAdapter(new ListEventAdapter(list, listItemListener));
            }
        });

        // Repeats the stored query, which is empty the first time.
        searchEvent(searchText);
    }

    /**
     * Does nothing if no attendance is selected. Otherwise it hides the list, shows the progress
     * state and selects the event before the download. On success this screen is replaced by
     * ConfirmSelectedEvent; the success callback is the only path here that leaves the progress
     * state.
     */
    private void downloadEventDetails(Event item) {

        Attendance selectedAttendance = vmAttendance().getSelected().getValue();
        if (selectedAttendance == null) return;

        listContainer.setVisibility(View.GONE);
        txtInfo.setText("Downloading data...");
        progressBar.setVisibility(View.VISIBLE);
        txtInfo.setVisibility(View.VISIBLE);

        vmEvent().setSelected(item);

        // The attendance's start and end letters are sent with the event ID.
        vmWebData().downloadEventDetails(item.getID()
                , selectedAttendance.getLetterStart()
                , selectedAttendance.getLetterEnd()
                , mainActivity()
                , new WebDataViewModel.OnDownloadSuccess() {
            @Override
            public void callback(Object obj) {
                replaceFragment(new ConfirmSelectedEvent());
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        getActivity().setTitle(getTitle());
    }

    /**
     * Each call shows the progress state and starts a new web search; typing calls it on every
     * keystroke. The callback casts the result to List<Event>, builds the adapter and swaps the
     * progress views back for the list.
     */
    public void searchEvent(String text) {

        progressBar.setVisibility(View.VISIBLE);
        txtInfo.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);

        vmWebData().searchEvent(mainActivity(), text, new WebDataViewModel.OnDownloadSuccess() {
            @Override
            public void callback(Object obj) {
                List<Event> resultList = (List<Event>) obj;
                recyclerView.setAdapter(new ListEventAdapter(resultList, listItemListener));

                progressBar.setVisibility(View.GONE);
                txtInfo.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        // Update runs the last search again with the stored text; back replaces this screen with
        // AttendanceDetails.
        if (itemID == R.id.update) {
            searchEvent(searchText);
        }
        if (itemID == R.id.back) {
            replaceFragment(new AttendanceDetails());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
        inflater.inflate(R.menu.menu_list_event, menu);

        updateMenuItem = menu.findItem(R.id.update);

        searchViewItem = menu.findItem(R.id.searchViewItem);
        searchView = (SearchView) searchViewItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit only stores the query in vmEvent and returns false so SearchView handles
                // it as usual; the web search already ran on the text change.
                vmEvent().setSearch(query);

                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // The text is stored before searching, so the update item and a rebuilt view
                // repeat this exact query.
                searchText = newText;
                searchEvent(searchText);
                return true;
            }
        });
    }

    private void toggleProgress(boolean show) {

        if (getActivity() == null) return;
        if (show) return;

        progressBar.setVisibility(View.GONE);
        txtInfo.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        updateMenuItem.setVisible(false);
    }
}
