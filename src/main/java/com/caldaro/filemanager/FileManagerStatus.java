/*
 * States of a GetLatestFiles run as reported to FileEventListener.
 */
package com.caldaro.filemanager;

public enum FileManagerStatus {
    DOWNLOADING,
    COMPLETE,
    ERROR
}
