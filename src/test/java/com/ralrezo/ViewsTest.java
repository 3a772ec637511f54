/*
 * Renders LegendView and FRAListAdapter under Robolectric and reads the text, tags and visibility
 * of their child views by id. The legend test changes units and switches to waves in a fixed
 * order, because each label depends on both the shown quantity and the unit system. The adapter
 * test gives four rows, each in one state, and checks how getView shows each of them.
 */
package com.ralrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralrezo.app.models.ForecastReference;
import com.ralrezo.widgets.adapter.FRAListAdapter;
import com.ralrezo.widgets.view.LegendView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void legendSplitsEachValueAndConvertsUnits() {
        LegendView legend = new LegendView(context);
        // false selects the non-metric labels. The top value is split across two views: the number
        // "5" goes in l12_1 and "8 kn" in l12.
        legend.toggleUnits(false);
        assertEquals("3.0", text(legend, R.id.l1));
        assertEquals("5", text(legend, R.id.l12_1));
        assertEquals("8 kn", text(legend, R.id.l12));
        legend.toggleUnits(true);
        assertEquals("2.0", text(legend, R.id.l1));
        assertEquals("0 m/s", text(legend, R.id.l12));
        legend.showWave();
        // showWave keeps the current metric units, so the wave labels appear in metres.
        assertEquals("0.5", text(legend, R.id.l1));
        assertEquals("1.0 m >", text(legend, R.id.l12));
        legend.toggleUnits(false);
        // Switching units after showWave keeps the wave scale and converts it: for example 0.5 m ×
        // 3.28 ≈ 1.6 ft.
        assertEquals("1.6", text(legend, R.id.l1));
        assertEquals("3", text(legend, R.id.l12_1));
        assertEquals("6.1 ft >", text(legend, R.id.l12));
        // getCurrentUnits reports the last toggle, which here was false and therefore reads as
        // IMPERIAL.
        assertEquals(LegendView.IMPERIAL, legend.getCurrentUnits());
    }

    @Test
    public void rowsShowTheirDownloadDeleteAndExtractStates() {
        FRAListAdapter adapter = new FRAListAdapter(context, null);
        ArrayList<ForecastReference> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) rows.add(new ForecastReference());
        rows.get(0).isDownloading = true;
        // Progress 140 is above 100. The label on the next lines is expected to show "100%", so
        // the percentage is capped, followed by the size in kB.
        rows.get(0).downloadProgress = 140;
        rows.get(0).fileSize = 2048;
        rows.get(1).isDeleting = true;
        rows.get(2).isExtracting = true;
        rows.get(3).isExtracting = true;
        rows.get(3).name = "Adriatic";
        adapter.setItems(rows);

        View downloading = adapter.getView(0, null, null);
        assertEquals("Downloading...", text(downloading, R.id.forecast_request_item_name));
        assertEquals("100% / 2048 kB", text(downloading, R.id.start_date));
        // The options view's tag carries the action and the row position: "down:0" here, and
        // "extract:3" for row 3.
        assertEquals("down:0", downloading.findViewById(R.id.list_item_options).getTag());
        View deleting = adapter.getView(1, null, null);
        assertEquals("Deleting...", text(deleting, R.id.forecast_request_item_name));
        assertEquals(View.VISIBLE, deleting.findViewById(R.id.list_item_progressbar).getVisibility());
        assertEquals(View.GONE, deleting.findViewById(R.id.list_item_options).getVisibility());
        // Row 2 is extracting and has no name, so the state text takes the name slot. Named row 3
        // keeps its name there and shows the state in start_date instead.
        assertEquals("Extracting...", text(adapter.getView(2, null, null), R.id.forecast_request_item_name));
        View named = adapter.getView(3, null, null);
        assertEquals("Adriatic", text(named, R.id.forecast_request_item_name));
        assertEquals("Extracting...", text(named, R.id.start_date));
        assertEquals("extract:3", named.findViewById(R.id.list_item_options).getTag());
        // Position 9 lies beyond the four rows and is expected to give an item with a null name
        // rather than an exception.
        assertNull(adapter.getItem(9).name);
    }
}
