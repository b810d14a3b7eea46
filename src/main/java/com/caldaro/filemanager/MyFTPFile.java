/*
 * Read-only record of a local PDF found by GetFtpFiles: its name, a type label, its absolute path,
 * and its folder relative to the sync root, which ends in a slash or is empty.
 */
package com.caldaro.filemanager;

public class MyFTPFile {
    private String name;
    private String fileType;
    private String path;
    private String folderPath;

    public MyFTPFile(String name, String fileType, String path, String folderPath){
        this.name = name;
        this.fileType = fileType;
        this.path = path;
        this.folderPath = folderPath;
    }

    public String getName() {
        return name;
    }

    public String getFileType() {
        return fileType;
    }

    public String getPath() {
        return path;
    }

    public String getFolderPath(){
        return  folderPath;
    }
}
