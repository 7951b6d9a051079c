package garsavo.scpinas.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.microsoft.appcenter.distribute.Distribute;
import com.microsoft.appcenter.distribute.DistributeListener;
import com.microsoft.appcenter.distribute.ReleaseDetails;
import com.microsoft.appcenter.distribute.UpdateAction;

/**
 * Asks the user to update or postpone when App Center has a newer release, and says so when it
 * has none.
 */
public class AppDistributeListener implements DistributeListener {

    public AppDistributeListener() {}

    @Override
    public boolean onReleaseAvailable(Activity activity, ReleaseDetails releaseDetails) {
        String message = "Version " + releaseDetails.getShortVersion() + " is available.";
        String releaseNotes = releaseDetails.getReleaseNotes();
        if (releaseNotes != null && !releaseNotes.trim().isEmpty()) {
            message += "\n\n" + releaseNotes;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Update Available");
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Distribute.notifyUpdateAction(UpdateAction.UPDATE);
            }
        });
        // App Center ignores a postponed mandatory release, so only an optional one offers it.
        if (!releaseDetails.isMandatoryUpdate()) {
            dialogBuilder.setNegativeButton("Postpone", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Distribute.notifyUpdateAction(UpdateAction.POSTPONE);
                }
            });
        }
        dialogBuilder.create().show();

        // The dialog above replaces the SDK's own.
        return true;
    }

    @Override
    public void onNoReleaseAvailable(Activity activity) {
        Toast.makeText(activity, "The app is up to date.", Toast.LENGTH_LONG).show();
    }
}
