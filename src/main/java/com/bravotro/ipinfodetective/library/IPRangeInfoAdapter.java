/*
 * Fills each list row from an IPRangeInfoData record. A row layout is inflated only when no
 * recycled view is given, and its child views are cached in an IPRangeInfoHolder set as the view's
 * tag. The record's title, ip, note and icon are then written into them. A row whose ip equals
 * IPInfoDetectiveActivity.ipInQuestion gets a grey background.
 */
package com.bravotro.ipinfodetective.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IPRangeInfoAdapter extends ArrayAdapter<IPRangeInfoData> {

	Context context;    
    int layoutResourceId;    
    /**
     * Same array passed to ArrayAdapter; getView reads records from it by position.
     */
    IPRangeInfoData data[] = null;

    public IPRangeInfoAdapter(Context context, int layoutResourceId, IPRangeInfoData[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        IPRangeInfoHolder holder = null;
        
        // The shared static value is set to empty when null so the equals check below can run.
        if(IPInfoDetectiveActivity.ipInQuestion==null)
        {
            IPInfoDetectiveActivity.ipInQuestion = "";
        }
     
        // A recycled row already has its holder in the tag, so the view lookups happen once per
        // inflated row.
        if(row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new IPRangeInfoHolder();
            holder.imgIcon = row.findViewById(R.id.imgIcon);
            holder.txtTitle = row.findViewById(R.id.txtTitle);
            holder.txtIP = row.findViewById(R.id.txtIP);
            holder.txtNote = row.findViewById(R.id.txtNote);
            holder.layout = row.findViewById(R.id.relativeLayoutRow);
        
            row.setTag(holder);
        }
        else {
            holder = (IPRangeInfoHolder)row.getTag();
        }
        
        IPRangeInfoData ipRangeInfoData = data[position];
        holder.txtTitle.setText(ipRangeInfoData.title);
        holder.txtIP.setText(ipRangeInfoData.ip);
        holder.txtNote.setText(ipRangeInfoData.note);
        holder.imgIcon.setImageResource(ipRangeInfoData.icon);
        
        // Highlight the IP currently being investigated
        if(IPInfoDetectiveActivity.ipInQuestion.equals(ipRangeInfoData.ip)){
        	holder.txtIP.setBackgroundColor(0xffECECEC);
        	holder.txtIP.invalidate();
        }
        else{
        	// The reset is needed because a recycled row keeps the grey of the record it last
        	// showed.
        	holder.txtIP.setBackgroundColor(Color.WHITE);
        	holder.txtIP.invalidate();
        }
        
        holder.obs = ipRangeInfoData.note;
        
        return row;
    }
    
    /**
     * Per-row cache of child views, stored as the row's tag.
     */
    static class IPRangeInfoHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtIP;
        TextView txtNote;
        RelativeLayout layout;
        String obs;
    }
}
