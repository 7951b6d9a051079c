package garsavo.scpinas;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import garsavo.scpinas.repository.LocalRepository;

/** Steps shared by the sheet and attendee tests: suggestions, list rows, menu items, SQL set-up. */
public abstract class ScreenSteps extends AppHarness {

    /** Types into a suggestion field and picks the first suggestion, as a user taps it in the drop-down. */
    protected void pick(int id, String typed) throws Exception {
        final AutoCompleteTextView field = view(id);
        field.requestFocus();
        field.setText(typed);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return field.getAdapter() != null && field.getAdapter().getCount() > 0;
            }
        });
        field.showDropDown();
        idle();
        field.setListSelection(0);
        field.performCompletion();
        idle();
    }

    /** Passes today's passcode and opens the newest sheet from the list. */
    protected void openFirstSheet() {
        enterPasscode(new SimpleDateFormat("MMdd").format(new Date()));
        tapRow(0);
    }

    protected String error(int id) {
        return String.valueOf(((TextView) view(id)).getError());
    }

    /** Answers "Yes" in the confirmation dialog on screen. */
    protected void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected long insert(String sql, Object... args) {
        LocalRepository.getInstance(context()).getWritableDatabase().execSQL(sql, args);
        return number("select last_insert_rowid()");
    }

    protected String text(String sql, String... args) {
        Cursor cursor = LocalRepository.getInstance(context()).query(sql, args);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    protected long number(String sql, String... args) {
        String value = text(sql, args);
        return value == null ? -1 : Long.parseLong(value);
    }
}
