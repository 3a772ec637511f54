/*
 * Draws a colour-scale legend for wind or wave forecasts, with labels in knots or metres per
 * second, or in metres or feet. Construction inflates the legend layout into this view, sizes the
 * twelve cell containers from the display width, then writes the labels. showWave, showWind and
 * toggleUnits change the shared mode and unit fields and then rewrite every label. Each value
 * after the first is split across two labels, with its first character in one and the rest in the
 * other. The split follows matching index positions in the label id array and the measure arrays.
 */
package com.ralrezo.widgets.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrezo.R;

import java.text.DecimalFormat;

public class LegendView extends LinearLayout {

    /**
     * Modes and units are compared by reference, not with equals, so currentLegend and
     * currentUnits must hold these very constants.
     */
    public static final String METRIC = "metric";
    public static final String IMPERIAL = "imperial";

    public static final String WIND = "wind";
    public static final String WAVE = "wave";

    private LinearLayout legend;
    private String currentLegend = WIND;
    /**
     * Null until toggleUnits is called; while null, wind shows knots and wave shows metres,
     * because the unit and measure methods fall into their non-metric and non-imperial branches.
     */
    private String currentUnits;
    private final Context context;
    private SharedPreferences settings;

    /**
     * Index 0 shows a whole value; every later index is either an lN label, which takes the value
     * without its first character, or an lN_1 label, which takes only the first character.
     */
    private int[] labels = new int[]{R.id.l1, R.id.l2, R.id.l2_1, R.id.l3_1, R.id.l3,	R.id.l4_1, R.id.l4,
            R.id.l5_1, R.id.l5, R.id.l6_1, R.id.l6, R.id.l7_1, R.id.l7,	R.id.l8_1, R.id.l8,
            R.id.l9_1, R.id.l9, R.id.l10_1, R.id.l10, R.id.l11_1, R.id.l11, R.id.l12_1, R.id.l12};

    /**
     * Wave heights in metres, one per label index; neighbouring equal entries let one number be
     * split over its two labels, and index 22 is the top of the scale.
     */
    private float wave_measure[] = new float[]  {0.5f, 1f, 1f, 1.5f, 1.5f, 2f, 2f, 3f, 3f,
            4f, 4f, 5f, 5f, 6f, 6f, 7f, 7f, 9f, 9f, 11f, 11f, 11f, 11f};

    /**
     * Wind speeds in knots, indexed and paired the same way as the wave heights.
     */
    private int[] wind_measure = new int[] {3, 8, 8, 13, 13, 18, 18, 23, 23, 28, 28, 33, 33, 38, 38, 43, 43, 48, 48, 53, 53, 58, 58};

    private int[] cont_ids =  new int[]{R.id.z1, R.id.z2, R.id.z3, R.id.z4, R.id.z5, R.id.z6,
            R.id.z7, R.id.z8, R.id.z9, R.id.z10, R.id.z11, R.id.z12};


    public LegendView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init(){
        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // legend is this view itself; fixSizes and resetLabels look up children through it and
        // must run after this.
        legend = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.forecast_legend, this);
        fixSizes();
        resetLabels();
    }

    private void fixSizes(){

        WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Containers z1 to z11 each get one thirteenth of the display width, for example 1080 px /
        // 13 = 83 px. The last container keeps its width from the layout.
        int width = display.getWidth() / 13;

        for(int i = 0; i < cont_ids.length; i++){

            RelativeLayout m = (RelativeLayout) legend.findViewById(cont_ids[i]);

            // The first container gets brand-new layout params, dropping any RelativeLayout rules
            // set in the layout file; the others keep their params with only the width changed.
            if(i == 0){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
                m.setLayoutParams(params);
            } else if(i == 11){
                // the last container keeps its layout width
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m.getLayoutParams();
                params.width = width;
                m.setLayoutParams(params);
            }
        }
    }

    private void resetLabels(){
        for(int i = 0; i < labels.length; i++){
            TextView label = (TextView) legend.findViewById(labels[i]);

            if(i != 0){
                // Every label except the first gets 2 px of right padding.
                label.setPadding(0, 0, 2, 0);
            }

            String text = getUnitText(i);

            // Example with wind in knots: indexes 3 (l3_1) and 4 (l3) both hold 13, so l3_1 shows
            // "1" and l3 shows "3"; at indexes 1 and 2 the value 8 becomes "8.0", so l2 shows ".0"
            // and l2_1 shows "8".
            if(labels[i] == R.id.l1){
                label.setText(text);
            } else if(labels[i] == R.id.l2){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l2_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l3){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l3_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l4){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l4_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l5){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l5_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l6){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l6_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l7){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l7_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l8){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l8_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l9){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l9_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l10){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l10_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l11){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l11_1){
                text = text.substring(0,1);
                label.setText(text);
            } else if(labels[i] == R.id.l12){
                text = text.substring(1, text.length());
                label.setText(text);
            } else if(labels[i] == R.id.l12_1){
                text = text.substring(0,1);
                label.setText(text);
            }
        }
    }

    private String getUnitText(int i){
        String ret;
        if(currentLegend == WAVE) {
            ret = getWaveMeasure(i);
            // Only the last label, index 22, carries the unit; in metres it reads "11.0 m >",
            // which l12_1 and l12 show as "1" and "1.0 m >".
            if(i == 22){
                ret += getWaveUnit() + " >";
            }
        } else {
            ret = getWindMeasure(i);
            // A single-digit value gets ".0" appended: 3 knots becomes "3.0", and 13 knots in
            // metres per second, 6.69, rounds to "7" and becomes "7.0".
            if(ret.length() == 1){
                ret += ".0";
            }
            if(i == 22){
                ret += getWindUnit();
            }
        }

        return ret;
    }

    private String getWindUnit(){
        return (currentUnits == METRIC) ? " m/s" : " kn";
    }

    private String getWaveUnit(){
        return (currentUnits == IMPERIAL) ? " ft" : " m";
    }

    private String getWaveMeasure(int i){
        String s;

        if(currentUnits == IMPERIAL){
            // Metres are converted to feet and shown with at most one decimal place; 0.5 m becomes
            // "1.6" and 11 m becomes "36.1".
            double ret = wave_measure[i] * 3.28084f;
            DecimalFormat df = new DecimalFormat("#0.#");
            s = df.format(ret);
        } else {
            // String.valueOf of a float always includes a decimal point, so 1f gives "1.0" and
            // 0.5f gives "0.5".
            s = String.valueOf(wave_measure[i]);
        }

        return s;
    }

    private String getWindMeasure(int i){

        String s;

        if(currentUnits == METRIC){
            // Converts knots to metres per second, rounded to a whole number; 58 knots is 29.84
            // m/s, shown as "30".
            double ret = wind_measure[i] * 0.514444444444444;
            DecimalFormat df = new DecimalFormat("#0");
            s = df.format(ret);
        } else {
            s = String.valueOf(wind_measure[i]);
        }

        return s;

    }

    /**
     * Switching the mode rewrites every label using the current units.
     */
    public void showWave(){
        currentLegend = WAVE;
        resetLabels();
    }

    public void showWind(){
        currentLegend = WIND;
        resetLabels();
    }

    /**
     * Passing false selects imperial, which means knots for wind and feet for waves; the labels
     * are then rewritten at once.
     */
    public void toggleUnits(boolean metric){
        if(metric){
            currentUnits = METRIC;
        } else {
            currentUnits = IMPERIAL;
        }
        resetLabels();
    }

    public String getCurrentUnits(){
        return currentUnits;
    }
}
