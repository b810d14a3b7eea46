/*
 * Converts a Serializable to Java serialization bytes, then to text of letters 'a' to 'p' so it
 * can be stored as a preference string, and back again.
 */
package com.caldaro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

    /**
     * A null object gives an empty string, which deserialize turns back into null.
     */
    public static String serialize(Serializable object) throws IOException {
        if(object==null) return "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        objectOutputStream.close();
        return encodeBytes(byteArrayOutputStream.toByteArray());
    }

    public static Object deserialize(String encoded) throws IOException, ClassNotFoundException {
        if(encoded==null || encoded.length()==0) return null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodeBytes(encoded));
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        return objectInputStream.readObject();
    }

    // Each byte becomes two letters 'a'..'p', one per nibble
    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // The & 0xF cancels sign extension, so byte -1 encodes as "pp" and 0x70 as "ha".
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }

        return strBuf.toString();
    }

    /**
     * Reads letter pairs as high and low nibble, so the input must have even length and use only
     * 'a' to 'p'.
     */
    public static byte[] decodeBytes(String encoded) {
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < encoded.length(); i += 2) {

            char c = encoded.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = encoded.charAt(i + 1);
            // += narrows back to byte, so "pp" gives (byte)240 = -16, then adding 15 gives -1.
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }
}
