/*
 * Mirrors a folder from an FTP server into rootFolder/MyFleet/ftp-files/filePathRel and lists the
 * local copies. The server address, port and credentials come from Firebase Remote Config.
 * GetLatestFiles works on its own background thread. It compares the first name in the remote
 * version folder with the first in the local version folder. Only when they differ, or nothing
 * local exists, does it wipe the local folder, download the remote tree recursively and record the
 * new version name. The outcome reaches the FileEventListener through runOnUiThread, while the
 * listing methods only read the local disk.
 */
package com.caldaro.filemanager;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FileManager extends Activity {

    private String rootFolder=null;

    private final String filePathRel;
    /**
     * Fixed subfolder under rootFolder; the local version marker folder sits beside filePathRel
     * inside it.
     */
    private final String filePath = "/MyFleet/ftp-files";
    /**
     * Absolute path of the local sync folder, used to turn absolute file paths into folder paths
     * relative to it.
     */
    private String basePath;
    /**
     * Written by the worker thread and read in the UI-thread callback.
     */
    private FileManagerStatus currentStatus;

    public FileManager(String rootFolder, String filePathRel){
        this.rootFolder = rootFolder;
        this.filePathRel = filePathRel;
        this.basePath = new File(rootFolder+filePath+"/"+filePathRel).getAbsolutePath();
    }

    /**
     * Copies one remote directory into directory, saving files under the same names and creating
     * then recursing into subfolders by name. The closing changeToParentDirectory undoes the
     * change at the top, so after each recursive call the remote working directory is back where
     * the loop started, and sibling names still resolve.
     */
    private void downloadFiles(FTPClient ftpClient, String parent, File directory) throws IOException {
        ftpClient.changeWorkingDirectory(parent);
        FTPFile[] files = ftpClient.listFiles();

        for (FTPFile file : files) {
            if (file.getType() == FTPFile.FILE_TYPE) {
                String remoteFilePath = file.getName();
                File localFile = new File(directory, file.getName());


                try (FileOutputStream fos = new FileOutputStream(localFile)) {
                    // A false result is only logged; the local file has already been created,
                    // possibly empty, and the loop moves on.
                    if(!ftpClient.retrieveFile(remoteFilePath, fos)){
                        Log.e("FileManager:Download", "Failed to download file: " + remoteFilePath);
                    }
                }
            }
            else if(file.getType() == FTPFile.DIRECTORY_TYPE){
                File localDir = new File(directory, file.getName());

                if (!localDir.exists() && !localDir.mkdirs()) {
                    Log.e("FileManager", "Failed to create directory: " + localDir.getAbsolutePath());
                }

                downloadFiles(ftpClient, file.getName(), localDir);
            }
        }

        // Return to the parent directory
        ftpClient.changeToParentDirectory();
    }

    /**
     * Returns at once, with status DOWNLOADING until the worker sets COMPLETE or ERROR; event is
     * then called once on the UI thread. Each call creates its own executor, so two calls run at
     * the same time on separate threads.
     */
    public void GetLatestFiles(FileEventListener event){

        this.currentStatus = FileManagerStatus.DOWNLOADING;

        FirebaseRemoteConfig mConfig = FirebaseRemoteConfig.getInstance();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                FTPClient ftpClient = new FTPClient();

                Log.e("SygFTP", "FTP Start: "+rootFolder+filePath);

                try {
                    // Remote Config hands numbers back as doubles, so the port is cast to int.
                    ftpClient.setDefaultPort((int)mConfig.getDouble("file_ftp_port"));

                    ftpClient.connect(mConfig.getString("file_ftp_server"));

                    boolean login = ftpClient.login(mConfig.getString("file_ftp_username"), mConfig.getString("file_ftp_password"));
                    Log.e("SygFTP","FTP logged in?: "+login);
                    ftpClient.enterLocalPassiveMode();
                    // Binary type keeps the transferred bytes unchanged.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                    File localRoot = new File(rootFolder + filePath+"/" + filePathRel);
                    // Both calls return false without throwing when the folders already exist.
                    localRoot.getParentFile().mkdirs();
                    localRoot.mkdirs();

                    String localVersionRoot = rootFolder + filePath+"/version";

                    File localVersionFolder = new File(localVersionRoot);
                    localVersionFolder.mkdirs();

                    // Resolved from the login directory, so the server must have version and
                    // filePathRel side by side there.
                    ftpClient.changeWorkingDirectory("version");
                    FTPFile[] remoteVersionFiles = ftpClient.listFiles();

                    Log.e("SygFTP", "FTP version files: "+remoteVersionFiles.length);

                    //now check if we should download files at all
                    File[] localVersionFiles = localVersionFolder.listFiles();
                    // Only the first entry on each side is compared, by lowercase, trimmed name.
                    // Nothing local but something remote means download, both present with
                    // different names means download, and an empty remote version folder means no
                    // download. For example, local v1 and remote V1 are equal, so nothing is
                    // fetched.
                    boolean override = localVersionFiles.length==0 && remoteVersionFiles.length>0;
                    if(localVersionFiles.length>0 && remoteVersionFiles.length>0) {
                        String remoteVersion = remoteVersionFiles[0].getName().toLowerCase().trim();
                        String localVersion = localVersionFiles[0].getName().toLowerCase().trim();
                        override = !remoteVersion.equals(localVersion); //if versions are different then overwrite with new contents
                    }

                    if(override) {

                        //if so, get the remote root files
                        ftpClient.changeToParentDirectory();
                        ftpClient.changeWorkingDirectory(filePathRel);
                        FTPFile[] remoteItems = ftpClient.listFiles();

                        //get the local root files and delete them
                        File[] localItems = localRoot.listFiles();
                        if (localItems != null) {
                            for (File localItem : localItems) {
                                deleteRecursive(localItem);
                            }
                        }

                        //now download those files from the remote root
                        for (FTPFile remoteItem : remoteItems) {
                            // Top-level entries are handled here because they go into localRoot.
                            // Deeper levels go through downloadFiles, which returns the remote
                            // working directory to filePathRel after each subfolder.
                            if (remoteItem.getType() == FTPFile.DIRECTORY_TYPE) {

                                File localSubfolder = new File(localRoot, remoteItem.getName());

                                if (!localSubfolder.exists() && !localSubfolder.mkdirs()) {
                                    Log.e("FileManager", "Failed to create directory: " + localSubfolder.getAbsolutePath());
                                }

                                downloadFiles(ftpClient, remoteItem.getName(), localSubfolder);
                            } else if (remoteItem.getType() == FTPFile.FILE_TYPE) {
                                String remoteFileName = remoteItem.getName();
                                File localFile = new File(localRoot, remoteFileName);

                                try (FileOutputStream fos = new FileOutputStream(localFile)) {
                                    if (!ftpClient.retrieveFile(remoteFileName, fos)) {
                                        Log.e("FileManager:Download", "Failed to download file: " + remoteFileName);
                                    }
                                }
                            }
                        }

                        // Marker bookkeeping comes only after every download finished without
                        // throwing. With no local marker, a file named after the remote version is
                        // written; otherwise the old marker is renamed to that name.
                        String versionName = remoteVersionFiles[0].getName();
                        ftpClient.changeWorkingDirectory("version");
                        if(localVersionFiles.length==0) {
                            File localVersionFile = new File(localVersionRoot, versionName);

                            OutputStream os = new FileOutputStream(localVersionFile);
                            ftpClient.retrieveFile(versionName, os);

                            os.close();
                        }
                        else{
                            new File(localVersionRoot, localVersionFiles[0].getName()).renameTo(new File(localVersionRoot, remoteVersionFiles[0].getName()));
                        }
                    }

                    // Reached only when nothing above threw.
                    currentStatus = FileManagerStatus.COMPLETE;
                }
                catch(Exception ex){
                    currentStatus = FileManagerStatus.ERROR;
                    ex.printStackTrace();
                }

                finally {
                    // Runs after both success and failure; an IOException here is only logged and
                    // leaves currentStatus as it was.
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (IOException e) {
                        Log.e("FileManager", "Error logging and disconnecting from FTP");
                    }
                }

                // The callback is queued after the FTP session has been closed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        event.StatusChanged(currentStatus);
                    }
                });
            }
        });
    }

    /**
     * Deletes depth-first, so children go before their directory, because File.delete fails on a
     * non-empty directory. Failures are printed and skipped, never thrown.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        if (!fileOrDirectory.delete()) {
            System.err.println("Failed to delete file: " + fileOrDirectory.getAbsolutePath());
        }
    }

    /**
     * Strips basePath and the separator after it; for example, base /a/b with /a/b/c/x.pdf gives
     * c/x.pdf. A path outside the base comes back unchanged.
     */
    private String getRelativePath(String basePath, String fullPath) {
        if (fullPath.startsWith(basePath)) {
            return fullPath.substring(basePath.length() + 1);
        }
        return fullPath;
    }

    /**
     * Keeps only the folder part with its trailing slash: c/x.pdf gives c/, and a file directly in
     * the base gives an empty string.
     */
    public String getRelativeFolderPath(String basePath, String fullPath) {
        String relativePath = getRelativePath(basePath, fullPath);

        if (relativePath.endsWith("/")) {
            return relativePath;
        } else {
            int lastSlashIndex = relativePath.lastIndexOf("/");
            if (lastSlashIndex != -1) {
                return relativePath.substring(0, lastSlashIndex + 1);
            } else {
                return "";
            }
        }
    }

    /**
     * Recursively collects PDF files, matched by case-insensitive extension, under path, or under
     * the sync folder when path is null. Each entry carries its folder relative to basePath. A
     * missing or unreadable folder gives an empty list.
     */
    public ArrayList<MyFTPFile> GetFtpFiles(String path){
        ArrayList<MyFTPFile> files = new ArrayList<MyFTPFile>();

        File f;

        if(path==null){
            f = new File(rootFolder + filePath +"/"+ filePathRel);
        }
        else{
            f = new File(path);
        }

        // listFiles returns null when f is not a directory or cannot be read.
        File[] flist = f.listFiles();

        if(flist==null)
            return files;

        for(File item : flist){
            if(item.getName().toLowerCase().endsWith(".pdf")){
                files.add(new MyFTPFile(item.getName(), "file", item.getAbsolutePath(), getRelativeFolderPath(basePath, item.getAbsolutePath())));
            }
            if(item.isDirectory()){
                files.addAll(GetFtpFiles(item.getAbsolutePath()));
            }
        }

        return files;
    }

    public ArrayList<FileProps> GetLocalFiles(){
        return GetLocalFiles(".pdf");
    }

    /**
     * Route files are all .json entries followed by all .ofg entries.
     */
    public ArrayList<FileProps> GetLocalFilesRoutes(){
        ArrayList<FileProps> fProps = GetLocalFiles(".json");
        fProps.addAll(GetLocalFiles(".ofg"));
        return fProps;
    }

    /**
     * Reads only the top level of the sync folder. The name is lowercased but fileType is not, so
     * fileType must be passed in lowercase to match.
     */
    public ArrayList<FileProps> GetLocalFiles(String fileType){
        File f = new File(rootFolder + filePath +"/"+ filePathRel);
        File[] flist = f.listFiles();

        ArrayList<FileProps> files = new ArrayList<>();

        if(flist==null)
            return files;

        for(File item : flist){
            if(item.getName().toLowerCase().endsWith(fileType)){
                files.add(new FileProps(item.getName(), item.getAbsolutePath()));
            }
        }

        return files;
    }
}
