/*
 * Lists registered profiles with a search box and opens FormRegistration to add or view one. The
 * adapter is rebuilt each time viewModel.getList() emits, and search text goes into
 * viewModel.setSearch. The add button starts a new record before opening the form. Tapping a
 * person selects them and opens the form read-only. When the menu is built, a non-blank stored
 * query is put back into the search box.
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
import garsavo.scpinas.adapter.ListPersonAdapter;
import garsavo.scpinas.model.Person;
import garsavo.scpinas.tools.ActionListener;
import garsavo.scpinas.viewmodel.RegistrationViewModel;

public class ListRegistration extends BaseFragment {
    public final static String TAG = "LIST_REGISTRATION";

    private RegistrationViewModel viewModel;
    private RecyclerView recyclerView;
    private FloatingActionButton btnAdd;

    private ActionListener listItemListener = null;

    public ListRegistration() {
        this.setNavIndex(2);
        setTitle("Registered Profiles");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_list_registration, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getTitle());

        viewModel = vmRegistration();
        // Clears the stored search each time the view is created.
        viewModel.setSearch("");

        recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        btnAdd = getView().findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // createNew runs before the form is opened, so the form gets a fresh record rather
                // than the last selection.
                viewModel.createNew();
                replaceFragment(new FormRegistration());
            }
        });

        listItemListener = new ActionListener() {
            @Override
            public void onClick(Object item) {
                viewModel.setSelected((Person) item);
                FormRegistration fragment = new FormRegistration();
                // Opening from the list shows the selected profile read-only, while the add button
                // opens it editable.
                fragment.setReadOnly(true);
                replaceFragment(fragment);
            }
        };
        // The observer is tied to the fragment view's lifecycle.
        viewModel.getList().observe(getViewLifecycleOwner(), new Observer<List<Person>>() {
            @Override
            public void onChanged(List<Person> people) {
                recyclerView.setAdapter(new ListPersonAdapter(people, listItemListener));
            }
        });

        hideKeyboard();
    }

    /**
     * Only adapters built after this call use the new listener. onViewCreated assigns its own
     * listener, so a value set before the view exists is replaced.
     */
    public void setListItemListener(ActionListener listItemListener) {

        this.listItemListener = listItemListener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
        // This drops menu items left by other screens, so only the search bar stays.
        inflater.inflate(R.menu.search_bar, menu);

        MenuItem searchViewItem = menu.findItem(R.id.searchViewItem);

        SearchView searchView = (SearchView) searchViewItem.getActionView();
        // The stored query is read before the listener is attached, so it can be restored below.
        String searchQuery = viewModel.getSearchQuery().getValue();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                viewModel.setSearch(newText);
                return true;
            }
        });
        // A blank or null stored query leaves the search collapsed. Because the listener is
        // attached first, setting the query also goes through onQueryTextChange and setSearch.
        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            searchViewItem.expandActionView();
            searchView.setQuery(searchQuery, false);
        }
    }
}
