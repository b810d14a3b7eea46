/*
 * Runs an in-process Apache FTP server over a folder under target and opens the fragment on the
 * external-storage root. The test then checks that the fragment copies the server's files under
 * MyFleet/ftp-files and lists the PDFs among them. The contents are fetched again only when the
 * version marker changes. The list filters by a search text, and a PDF row opens a viewer intent
 * after a dialog. The server is started once by serve and kept for the test, and later serve calls
 * only rewrite its files; stopServer shuts it down after each test.
 */
package com.caldaro.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.caldaro.AppHarness;
import com.caldaro.jobmanager.R;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class MyFilesFragmentTest extends AppHarness {

    /**
     * The FTP user's home folder; each file written there holds its own path as its content.
     */
    private final File remote = new File("target/ftp-home");
    private final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final File local = new File(root, "MyFleet/ftp-files");
    private FtpServer server;

    /** The app's FTP server (remote config file_ftp_*): version/ holds the marker, viewer/ the files. */
    private void serve(String version) throws Exception {
        // Wiping the folder first removes the previous version marker, so only the new one is on
        // the server.
        FileUtils.deleteDirectory(remote);
        for (String path : new String[]{"version/" + version, "viewer/route.pdf", "viewer/notes.txt",
                "viewer/manuals/truck.pdf", "viewer/manuals/safety/induction.pdf"}) {
            FileUtils.writeStringToFile(new File(remote, path), path, "UTF-8");
        }
        // Later calls reuse the running listener and only change the files under it.
        if (server == null) {
            FtpServerFactory factory = new FtpServerFactory();
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(2121);
            factory.addListener("default", listener.createListener());
            BaseUser user = new BaseUser();
            user.setName("fleetftp");
            user.setPassword("ftp-pass");
            user.setHomeDirectory(remote.getAbsolutePath());
            factory.getUserManager().save(user);
            server = factory.createServer();
            server.start();
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Adds the fragment to a screen and waits until its FTP run is complete. */
    private RecyclerView open() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MyFilesFragment.newInstance(root)).commitNow();
        // The search field turning visible is the sign that the fragment's FTP run has ended.
        waitFor(() -> activity.findViewById(R.id.search_et).getVisibility() == View.VISIBLE);
        return activity.findViewById(R.id.ftp_files_rv);
    }

    @Test
    public void mirrorsViewerByVersionAndListsItsPdfs() throws Exception {
        serve("2.0");
        RecyclerView list = open();
        // notes.txt is not listed, and route.pdf, lying directly in viewer/, shows no folder
        // label.
        assertEquals("induction.pdf manuals/safety/ route.pdf truck.pdf manuals/", rows(list));
        assertTrue(new File(local, "version/2.0").exists());
        EditText search = ((View) list.getParent()).findViewById(R.id.search_et);
        // The upper-case "TRUCK" still matches truck.pdf, so the filter ignores case.
        search.setText("TRUCK");
        assertEquals("truck.pdf manuals/", rows(list));
        search.setText("");
        assertEquals(3, list.getAdapter().getItemCount());

        // Builds and binds the holder for position 1, which is route.pdf in the listing above, and
        // clicks it directly.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 1);
        row.itemView.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button leads to a started activity that opens the local copy of
        // route.pdf as application/pdf.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().toString().endsWith("/viewer/route.pdf"));

        File route = new File(local, "viewer/route.pdf");
        // With the marker still 2.0, reopening must not fetch the deleted file again.
        assertTrue(route.delete());
        open();
        assertFalse(route.exists());
        // A new marker makes the next run copy the files again and replace version/2.0 with
        // version/2.1.
        serve("2.1");
        open();
        assertTrue(route.exists());
        assertTrue(new File(local, "version/2.1").exists());
        assertFalse(new File(local, "version/2.0").exists());

        // made again by the system, e.g. on rotation: it keeps its folder
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MyFilesFragment.newInstance(root)).commitNow();
        // recreate rebuilds the activity and the fragment from saved state; the rebuilt fragment
        // still has to reach the end of its run.
        screen.recreate();
        waitFor(() -> screen.get().findViewById(R.id.search_et).getVisibility() == View.VISIBLE);
    }

    /**
     * Gives one string with each row's file name, followed by its folder name when that view is
     * visible.
     */
    private static String rows(RecyclerView list) {
        String text = "";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            TextView folder = row.itemView.findViewById(R.id.folder_name);
            text += " " + ((TextView) row.itemView.findViewById(R.id.file_name)).getText()
                    + (folder.getVisibility() == View.VISIBLE ? " " + folder.getText() : "");
        }
        return text.trim();
    }
}
