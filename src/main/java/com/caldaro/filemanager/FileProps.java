/*
 * Holds a file's name and path, both set once by the constructor.
 */
package com.caldaro.filemanager;

/**
 * A local file found by FileManager: its name and absolute path.
 */
public class FileProps {
    private String name;
    private String path;

    public FileProps(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
