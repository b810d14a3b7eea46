/*
 * Empty marker event; instances carry no fields, only their type.
 */
package com.caldaro.datalogging.event;

public class UploadDuressEvent {

    public UploadDuressEvent() {
    }
}
