/*
 * Shows a searchable list of files obtained through a FileManager and opens a chosen file as a PDF
 * in another app. onCreate reads the folder argument and starts GetLatestFiles with the fragment
 * as listener. When StatusChanged reports COMPLETE, the list from GetFtpFiles is handed to the
 * adapter, the progress text is hidden, and the list and search box are shown. Typing in the
 * search box filters the adapter. Tapping a row shows a confirmation dialog whose positive button
 * calls openPdf. StatusChanged uses the views from onCreateView and the adapter from
 * onViewCreated, so those must exist by the time COMPLETE arrives.
 */
package com.caldaro.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldaro.MyFleetService;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import java.io.File;
import java.util.ArrayList;

public class MyFilesFragment extends Fragment implements FileEventListener {
    /**
     * Returned by getInstance when it is non-null.
     */
    private static MyFilesFragment myFiles;
    private String rootFolder = null;
    private RecyclerView ftpRecyclerView;
    private FileManager fileManager;
    private ArrayList<MyFTPFile> ftpFileList;
    private ArrayList<FileProps> fileList;
    private RecyclerFTPFilesAdapter ftpListAdapter;
    private TextView downloadingText;
    private EditText searchText;
    public MyFilesFragment() {
    }
    /**
     * onCreate reads this argument key. The no-argument constructor sets no arguments, so onCreate
     * needs a fragment built through this constructor, newInstance or getInstance.
     */
    public MyFilesFragment(String downloadFolder) {
        Bundle args = new Bundle();
        args.putString("downloadFolder", downloadFolder);
        setArguments(args);
    }
    public static MyFilesFragment newInstance(String downloadFolder) {
        return new MyFilesFragment(downloadFolder);
    }
    /**
     * When myFiles is set, it is returned and downloadFolder is ignored. Otherwise a new fragment
     * is built with the given folder.
     */
    public static MyFilesFragment getInstance(String downloadFolder) {
        return myFiles == null ? new MyFilesFragment(downloadFolder) : myFiles;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView so that loading starts once per fragment. The
        // folder comes from the arguments, which the system keeps when it recreates the fragment.
        // StatusChanged receives the progress of GetLatestFiles.
        rootFolder = getArguments().getString("downloadFolder");
        this.fileManager = new FileManager(rootFolder,"viewer");
        this.fileManager.GetLatestFiles(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_files, container, false);
        ftpRecyclerView = view.findViewById(R.id.ftp_files_rv);
        downloadingText = view.findViewById(R.id.textViewFileCount);
        searchText = view.findViewById(R.id.search_et);
        // Stays hidden until StatusChanged receives COMPLETE, so the list cannot be filtered
        // before it has loaded.
        searchText.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ftpListAdapter = new RecyclerFTPFilesAdapter(new RecyclerFTPFilesAdapter.onItemClickListener() {
            @Override
            public void onItemClick(String path) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button leads to openPdf. Any other button or a
                        // dismissal does nothing.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                openPdf(path);
                            break;
                        }
                    }
                };
                // A custom title view is used so its text size can be scaled along with the
                // message and buttons below.
                TextView title = new TextView(MyFilesFragment.this.getContext());
                title.setText("Leave?");
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setPadding(title.getPaddingLeft(),10,title.getPaddingRight(),20);
                AlertDialog dialog = new AlertDialog.Builder(MyFilesFragment.this.getContext()).setMessage("You are now leaving the Driver Buddy app and duress will not be accessible. To activate duress press the back button to return to Driver Buddy.").setPositiveButton("I understand", dialogClickListener)
                        .setCustomTitle(title).show();
                // Sizes are set after show() because the dialog's message and button views exist
                // only once it has been shown. For example, a screen size of 2 gives message text
                // 14 and title and button text 20.
                int screenSize = Utils.getScreenSize(getContext());
                TextView msg = dialog.findViewById(android.R.id.message);
                msg.setTextSize(screenSize*7);
                TextView positive = dialog.findViewById(android.R.id.button1);
                positive.setTextSize(screenSize*10);
                TextView negative = dialog.findViewById(android.R.id.button2);
                negative.setTextSize(screenSize*10);
                title.setTextSize(screenSize*10);
            }
        });

        ftpRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ftpRecyclerView.setAdapter(ftpListAdapter);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit. An empty string makes the adapter restore the full list.
                String text = s.toString();
                ftpListAdapter.filter(text);
            }
        });
    }

    @Override
    public void StatusChanged(FileManagerStatus status) {
        Log.d(" STATUS = ",String.valueOf(status));
        // Other statuses are only logged. Each COMPLETE replaces the adapter's contents with a
        // fresh list.
        if (status == FileManagerStatus.COMPLETE){
            ftpFileList = fileManager.GetFtpFiles(null);
            ftpListAdapter.replaceList(ftpFileList);
            downloadingText.setVisibility(View.GONE);
            ftpRecyclerView.setVisibility(View.VISIBLE);
            searchText.setVisibility(View.VISIBLE);
        }
    }

    private void openPdf(String path){
        File pdfFile = new File(path);
        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared with that authority. getUriForFile throws IllegalArgumentException for a file
        // outside that provider's configured paths.
        Uri pdfUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName()  + ".provider", pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try{
            MyFleetService.setIsInApp(false);
            MyFleetService.setAppOpen("VIEWER");
            // startActivity throws ActivityNotFoundException when no installed app handles the PDF
            // intent; the catch turns that into a toast.
            startActivity(pdfIntent);
        }catch(Exception e){
            Toast.makeText(getActivity(), "No application available to view PDF", Toast.LENGTH_SHORT).show();
            Log.e("Unable to open PDF", e.getMessage(), e);
        }
    }
}
