/*
 * Checks the shared screen pieces: `PlaylistAdapter` rows, `AspectRatioImageView` sizing and
 * `TimeFormatter` output. The adapter test builds Audio140779's playlist from its resources, marks
 * track 1 as playing, and checks the callbacks and styling of that row.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list and time display the screens use. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void rowsReportTapsAndContextMenusWithTheirPositionAndMarkTheTrackPlaying() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.id = "Audio140779/playlist_602672_417767_140779";
        // Built from Audio140779's four track arrays.
        final Playlist playlist = expander.withResources(activity, R.array.Audio140779_track_files,
                R.array.Audio140779_track_titles, R.array.Audio140779_track_descriptions,
                R.array.Audio140779_track_types).build();
        playlist.setCurrentIndex(1);
        // Track 1 playing is what the row styling below must reflect.
        playlist.playerState = AudioService.PlaybackState.Playing;
        final List<String> calls = new ArrayList<>();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Each callback records its row position, so the order of calls can be checked.
        list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio140779));
        activity.setContentView(list);
        // Idling the looper lets RecyclerView lay out its rows before children are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The list starts at the top, so child 1 is position 1.
        final View row = list.getChildAt(1);
        row.performClick();
        row.performLongClick();
        // A click and then a long press on row 1 reach their callbacks in that order, each with
        // position 1.
        assertEquals(List.of("click 1", "menu 1"), calls);
        final TextView title = row.findViewById(R.id.row_title);
        assertEquals("Whistled call", title.getText().toString());
        // Only the current, playing row is activated and has a bold title; row 0 is not activated.
        assertTrue(row.isActivated());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertFalse(list.getChildAt(0).isActivated());
    }

    @Test
    public void anImageWhoseNamedAncestorIsMissingKeepsTheSpecSize() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The `recycler` ancestor named by `parentId` is absent, since the image is the activity's
        // whole content; `widthRatio` is 0.5.
        final AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(image);
        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        // With no such ancestor the exact 300 px width spec is kept.
        assertEquals(300, image.getMeasuredWidth());
    }

    @Test
    public void timesShowHoursOnlyFromAnHour() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 3599999 ms is 59 min 59.999 s, so the fraction is dropped and there is no hour field.
        assertEquals("59:59", TimeFormatter.format(3599999));
        // 3605000 ms is 1 h 0 min 5 s, so the hour appears and minutes and seconds are
        // zero-padded.
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}
