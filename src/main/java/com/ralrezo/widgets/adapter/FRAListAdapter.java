/*
 * Binds a list of forecast references to list rows, drawing one of two kinds of row: a map with an
 * optional paid-until date, or a forecast reference that is downloading, deleting, extracting or
 * idle. Rows are recycled through a ViewHolder kept in each row view's tag. Every row's options
 * button shares one click listener supplied by the caller, and the button's tag tells that
 * listener which action and position it was pressed for. Items arrive through setItems, and
 * section headers are drawn only on items flagged with showHeader.
 */
package com.ralrezo.widgets.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrezo.R;
import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.utils.DateUtil;
import com.ralrezo.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import roboguice.util.Ln;

public class FRAListAdapter extends BaseAdapter{

    /**
     * Starts empty, so getCount returns zero before setItems is called.
     */
    private ArrayList<ForecastReference> mList = new ArrayList<ForecastReference>();
    private LayoutInflater mInflater;
    private Context cont;
    /**
     * Attached to every row's options button, so it must read the button tag ("down:", "delete:",
     * "extract:" or "option:" followed by the position) to know which row and state it serves.
     */
    private View.OnClickListener mOnOptionButtonClickListener;

    public FRAListAdapter(Context context, View.OnClickListener onOptionButtonClickListener) {

        cont = context;
        mInflater = LayoutInflater.from(context);
        mOnOptionButtonClickListener = onOptionButtonClickListener;

    }

    public void setItems(ArrayList<ForecastReference> refs){
        // Keeps the caller's list itself, so later changes to that list show up the next time rows
        // are drawn; nothing here asks the list view to redraw.
        mList = refs;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ForecastReference getItem(int position) {
        // An index outside the list is caught and logged, and a freshly built empty
        // ForecastReference is returned instead, so callers never get null from here.
        ForecastReference mRef = new ForecastReference();
        try{
            mRef = mList.get(position);
        } catch(Exception e){
            Ln.e("Error in FRA: " + e);
        }
        return mRef;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        // A new row is inflated and its child views are looked up once; a recycled row reuses the
        // holder stored in its tag, and the holder built above is discarded.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.forecast_requests_list_item, null);

            holder.mMapName = (TextView) convertView.findViewById(R.id.forecast_request_item_name);
            holder.mHeaderName = (TextView) convertView.findViewById(R.id.section_group_header);
            holder.mStartDate = (TextView) convertView.findViewById(R.id.start_date);
            holder.mExpireFlag = (TextView) convertView.findViewById(R.id.expired_flag);
            holder.mOptionsButton = (Button) convertView.findViewById(R.id.list_item_options);
            holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.list_item_progressbar);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The user flag picks the header text: the "my forecasts" string for the user's own items,
        // "get forecasts" otherwise. Recycled rows may still show an old header, which is why the
        // other branch hides it.
        if(this.getItem(position).showHeader){
            holder.mHeaderName.setVisibility(View.VISIBLE);
            if(this.getItem(position).user){
                //My forecasts
                holder.mHeaderName.setText(cont.getResources().getString(R.string.my_forecasts));
            } else {
                //Get forecasts
                holder.mHeaderName.setText(cont.getResources().getString(R.string.get_forecasts));
            }
        } else {
            holder.mHeaderName.setVisibility(View.GONE);
        }

        ForecastReference ref = getItem(position);
        holder.mOptionsButton.setOnClickListener(mOnOptionButtonClickListener);

        // Map rows never show the options button or the spinner.
        if(ref.map){ //if it is map
            String mapName = ref.name;

            holder.mOptionsButton.setVisibility(View.GONE);
            holder.mProgressBar.setVisibility(View.GONE);

            // A paid_to of -1 means no date is shown; any other value is scaled by
            // Utils.ONE_SECOND into the milliseconds Date expects and shown as, for example,
            // "valid until Mar 05" in DateUtil's timezone.
            if(ref.paid_to == -1){
                holder.mStartDate.setText("");
            } else if(ref.paid_to != -1){
                String sDate = "";
                long unixTime = ref.paid_to;

                Ln.d("" + ref.paid_to);

                Date date = new Date(unixTime * Utils.ONE_SECOND);
                sDate = DateUtil.getDateString(date, "MMM dd", DateUtil.getTimezone());
                holder.mStartDate.setText(cont.getString(R.string.valid_until) + " " + sDate);
            }

            holder.mMapName.setText(mapName);

        } else { //if it is a reference to a forecast
            if(ref.isDownloading){

                holder.mStartDate.setText(ref.downloadProgress + " kb");
                holder.mMapName.setText(cont.getString(R.string.downloading));

                holder.mOptionsButton.setBackgroundResource(R.drawable.gg_stop_download_button);
                holder.mOptionsButton.setVisibility(View.VISIBLE);
                holder.mProgressBar.setVisibility(View.GONE);

                // Progress is clamped in the model itself, so a value of 120 is shown as "100% /
                // 2048 kB" for a 2048 kB file and stays 100 afterwards.
                if(ref.downloadProgress >= 100){
                    ref.downloadProgress = 100;
                }

                Ln.d("Size: " + ref.fileSize);

                holder.mStartDate.setText(ref.downloadProgress + "% / " + ref.fileSize + " kB");
                holder.mOptionsButton.setTag("down:"+position);

            } else if(ref.isDeleting){

                holder.mMapName.setVisibility(View.VISIBLE);
                holder.mMapName.setText("Deleting...");
                holder.mOptionsButton.setVisibility(View.GONE);
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mStartDate.setText("");
                holder.mOptionsButton.setTag("delete:"+position);
            } else if(ref.isExtracting){

                // With no name, the row title itself says extracting; with a name, the title keeps
                // the name and the date line says extracting.
                if(ref.name == null || ref.name.equals("")){
                    holder.mMapName.setText("Extracting...");
                    holder.mStartDate.setText("");
                } else {
                    holder.mMapName.setText(ref.name);
                    holder.mStartDate.setText("Extracting...");
                }
                holder.mOptionsButton.setTag("extract:"+position);
                holder.mOptionsButton.setVisibility(View.GONE);
                holder.mProgressBar.setVisibility(View.VISIBLE);

            } else {

                holder.mOptionsButton.setTag("option:"+position);
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mOptionsButton.setVisibility(View.VISIBLE);
                holder.mOptionsButton.setBackgroundResource(R.drawable.gg_options_button);

                String mapName = ref.name;

                try{
                    // The name's ISO-8859-1 bytes are decoded again with the platform default
                    // charset; if that throws, including when name is null, mapName keeps the
                    // unconverted value.
                    mapName = new String(ref.name.getBytes("ISO-8859-1"));
                } catch (Exception e) {e.printStackTrace();}

                // Both dates are needed; the range reads like "Mar 03th - Mar 10th", because "th"
                // is appended after every day number.
                if(ref.startDate != null && ref.expiration != null){
                    holder.mStartDate.setText(DateUtil.getDateString(ref.startDate, "MMM dd", DateUtil.getTimezone()) +
                            "th - " + DateUtil.getDateString(ref.expiration, "MMM dd", DateUtil.getTimezone()) + "th");
                } else {
                    holder.mStartDate.setText("");
                }

                holder.mMapName.setText(mapName);
            }
        }

        return convertView;
    }

    /**
     * Caches a row's child views so they are looked up only once per inflated row.
     */
    static class ViewHolder {
        TextView mMapName;
        TextView mHeaderName;
        TextView mStartDate;
        TextView mExpireFlag;
        Button mOptionsButton;
        ProgressBar mProgressBar;
    }
}
