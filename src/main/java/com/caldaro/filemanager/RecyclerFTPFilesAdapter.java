/*
 * Holds a full list of files plus a filtered, name-sorted list that the RecyclerView displays.
 * replaceList loads new contents. filter rebuilds the displayed list by a case-insensitive
 * substring match on each name. Each bound row forwards its file's path to the listener given at
 * construction. Item counts and positions reported to RecyclerView come from filesFilterd.
 */
package com.caldaro.filemanager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caldaro.jobmanager.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RecyclerFTPFilesAdapter extends RecyclerView.Adapter<RecyclerFTPFilesAdapter.FTPFileVeiwHolder> {
    /**
     * Keeps the unfiltered items in the order received. Only filesFilterd is sorted.
     */
    private List<MyFTPFile> files = new ArrayList<>();
    private List<MyFTPFile> filesFilterd = new ArrayList<>();
    private onItemClickListener listener;
    public RecyclerFTPFilesAdapter(onItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts in place by name, ignoring case, so "b.pdf" comes before "C.pdf".
     */
    private void sortFiles(List<MyFTPFile> myFTPFiles) {
        myFTPFiles.sort(new Comparator<MyFTPFile>() {
            @Override
            public int compare(MyFTPFile o1, MyFTPFile o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    public void clear() {
        // The size is read before clearing because notifyItemRangeRemoved needs the number of rows
        // that were on screen.
        int size = filesFilterd.size();
        files.clear();
        filesFilterd.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void replaceList(List<MyFTPFile> list) {
        clear();
        files.addAll(list);
        filesFilterd.addAll(list);
        sortFiles(filesFilterd);
        // list.size() equals the new size of filesFilterd, since both lists were just emptied and
        // then filled from list.
        notifyItemRangeInserted(0, list.size());
    }

    public void filter(String text) {
        // For example, "inv" matches "March_Invoice.pdf". The whole set can change, so
        // notifyDataSetChanged is used instead of range updates.
        if (!text.isEmpty()) {
            filesFilterd.clear();
            for (MyFTPFile file : files) {
               if (file.getName().toLowerCase().contains(text.toLowerCase())) {
                   filesFilterd.add(file);
               }
            }
            sortFiles(filesFilterd);
            notifyDataSetChanged();
        } else {
            // Empty text restores every file. The removal of the old rows and the insertion of the
            // new ones are announced separately.
            int size = filesFilterd.size();
            filesFilterd.clear();
            notifyItemRangeRemoved(0, size);
            filesFilterd.addAll(files);
            sortFiles(filesFilterd);
            notifyItemRangeInserted(0, files.size());
        }
    }

    @NonNull
    @Override
    public FTPFileVeiwHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ftp_file, parent, false);
        return new FTPFileVeiwHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FTPFileVeiwHolder holder, int position) {
        MyFTPFile ftpFile = filesFilterd.get(position);
        holder.fileName.setText(ftpFile.getName());
        String folderPath = ftpFile.getFolderPath();
        // Hidden when the path is null or empty, so a recycled row does not keep a previous file's
        // folder.
        if (folderPath != null && !folderPath.isEmpty()) {
            holder.folderName.setText(folderPath);
            holder.folderName.setVisibility(View.VISIBLE);
        } else {
            holder.folderName.setVisibility(View.GONE);
        }

        // Set on each bind so a recycled row reports the file now bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(ftpFile.getPath());
            }
        });


    }

    @Override
    public int getItemCount() {
        return filesFilterd.size();
    }

    interface onItemClickListener{
        void onItemClick(String path);
    }

    class FTPFileVeiwHolder extends RecyclerView.ViewHolder {
        private TextView fileName;
        private TextView folderName;

        public FTPFileVeiwHolder(@NonNull View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.file_name);
            folderName = itemView.findViewById(R.id.folder_name);
        }
    }
}
