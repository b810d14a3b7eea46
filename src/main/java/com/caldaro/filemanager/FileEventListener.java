/*
 * Callback that receives a download run's final FileManagerStatus.
 */
package com.caldaro.filemanager;

public interface FileEventListener {

    public void StatusChanged(FileManagerStatus status);
}
