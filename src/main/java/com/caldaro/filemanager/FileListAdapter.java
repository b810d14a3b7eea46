/*
 * Adapter that shows file names, each with a file icon, and follows the light sensor's dark or
 * light mode. At construction it reads the current mode from the LightSensorManager singleton. It
 * then registers itself so that switchToDarkMode and switchToLightMode swap the text color and
 * icon and redraw the rows.
 */
package com.caldaro.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldaro.jobmanager.R;
import com.caldaro.lightsensor.LightSensorEventListener;
import com.caldaro.lightsensor.LightSensorManager;

import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<String> implements LightSensorEventListener {

    private Context mContext;
    private ArrayList<String> mItems;
    private int currentColor = Color.parseColor("#000000");
    private LightSensorManager lightSensorManager;
    /**
     * Decoded once per mode change and shared by every row, not decoded in each getView call.
     */
    private Bitmap currentBitmap;

    public FileListAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.file_list_item, items);
        mContext = context;
        currentBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file);
        mItems = items;
        lightSensorManager = LightSensorManager.getInstance();
        if(lightSensorManager.isDarkMode()){
            currentColor = lightSensorManager.darkModeTextColor();
            currentBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_dark);
        }
        // From here on the manager calls the switch methods below whenever the mode changes.
        lightSensorManager.AddListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows may be recycled, so color and bitmap are set on every call; this keeps a reused row
        // from showing the previous mode's look.
        View viewItem = convertView;
        if (viewItem == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewItem = layoutInflater.inflate(R.layout.file_list_item, null);
        }

        TextView tvTitle = viewItem.findViewById(R.id.file_name);
        tvTitle.setTextColor(currentColor);

        ImageView imageView = viewItem.findViewById(R.id.file_image);
        imageView.setImageBitmap(currentBitmap);

        String item = mItems.get(position);
        tvTitle.setText(item);

        return viewItem;
    }

    @Override
    public void switchToDarkMode(int color) {
        currentColor = color;
        currentBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_dark);
        // Makes the list call getView again so visible rows pick up the new color and bitmap.
        notifyDataSetChanged();
    }

    @Override
    public void switchToLightMode(int color) {
        currentColor = color;
        currentBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file);
        notifyDataSetChanged();
    }
}
