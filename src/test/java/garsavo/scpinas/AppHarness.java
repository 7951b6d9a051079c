package garsavo.scpinas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import garsavo.scpinas.fragment.BaseFragment;
import garsavo.scpinas.repository.LocalRepository;
import garsavo.scpinas.web.VolleySingleton;
import scpstub.StubServer;

/** Shared steps of the tests: start the app the way the launcher does, pass the passcode, run the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected StubServer server;

    @Before
    public void resetSingletons() throws Exception {
        setStatic(LocalRepository.class, "instance", null);
        setStatic(LocalRepository.class, "db", null);
        setStatic(VolleySingleton.class, "instance", null);
        // FileProvider keeps the roots it resolved once; each test has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity the manifest's launcher intent names, created as Android creates it. */
    protected MainActivity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches and gets past the passcode dialog: the app then shows the attendance sheet list. */
    protected MainActivity start() {
        launch();
        enterPasscode(new SimpleDateFormat("MMdd").format(new Date()));
        return activity;
    }

    protected void enterPasscode(String code) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_passcode");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.txtPwd)).setText(code);
        view.findViewById(R.id.btnLogin).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (network answers arrive there). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            idle();
            Thread.sleep(10);
        }
    }

    protected BaseFragment shown() {
        idle();
        return activity.getActiveFragment();
    }

    protected <T extends View> T view(int id) {
        return shown().getView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Lays the list out on a phone-sized screen and taps the row at the position. */
    protected void tapRow(int position) {
        RecyclerView list = view(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Types into the search box of the toolbar's menu. */
    protected void search(String text) {
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchViewItem);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        idle();
    }

    /** Taps an item of the navigation drawer. */
    protected void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected Fragment dialog(String tag) {
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Starts the server replacement and points the app's settings at it. */
    protected StubServer startServer() throws Exception {
        File uploads = new File(System.getProperty("java.io.tmpdir"), "stub-uploads-" + System.nanoTime());
        server = StubServer.start(0, new File(System.getProperty("stub.keystore")), "changeit",
                new File(System.getProperty("stub.seed")), uploads);
        LocalRepository.getInstance(context()).updateAllSettings("localhost:" + server.getPort(), "test-api-key");
        return server;
    }

    /** Starts the server replacement and signs in as the seed's user, as the login dialog does. */
    protected void signIn() throws Exception {
        if (server == null) startServer();
        activity.vmAuth().login(activity, "jdelacruz", "secret123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.FALSE.equals(activity.vmAuth().isAuthInProgress().getValue());
            }
        });
    }
}
