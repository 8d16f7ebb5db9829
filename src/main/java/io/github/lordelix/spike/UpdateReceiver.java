package io.github.lordelix.spike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Receives the status of an update install: starts the system's confirmation screen when
 * user action is needed, and shows a toast when the install was cancelled or failed.
 */
public final class UpdateReceiver extends BroadcastReceiver {

    static final String ACTION = "io.github.lordelix.spike.UPDATE_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status defaults to failure, so the error toast is shown.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        // Success is silent.
        if (status == PackageInstaller.STATUS_SUCCESS) return;

        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // The numeric status stands in when the installer sent no message.
        Toast.makeText(context,
                status == PackageInstaller.STATUS_FAILURE_ABORTED
                        ? Tr.tr("The update was cancelled.")
                        : Tr.tr("The update could not be installed: ")
                        + (message != null ? message : status),
                Toast.LENGTH_LONG).show();
    }
}
