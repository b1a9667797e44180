/*
 * Drives the archive screens in Robolectric against the local web API that AppTestBase fills with
 * five dated sample pictures. openArchive goes from MainActivity's archive button to
 * ArchiveActivity and waits for the year grid, which a background helper fills. The tests page
 * through years, refresh, and then open a month's ArchiveGridActivity and ImagePagerActivity, each
 * built from the intent the previous screen started. One test injects a reply straight into the
 * activity's response handler to reach a month that lies after today.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.YearArchiveHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

public class ArchiveTest extends AppTestBase {

    /**
     * Show date of last_year.png, thirteen months back on the 12th; no sample is older, so the
     * archive's first year is FIRST's year.
     */
    static final LocalDate FIRST = (LocalDate) SAMPLES[3][1];

    /**
     * getNextStartedActivity hands over the intent MainActivity fired, so the archive is built
     * exactly as the button would start it. Waiting for the adapter matters because the year data
     * arrives on a helper thread and is applied on the main looper, which waitFor keeps idling.
     */
    static ArchiveActivity openArchive() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.archive_btn).performClick();
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = archive.findViewById(R.id.archives_grid);
        waitFor(() -> grid.getAdapter() != null);
        return archive;
    }

    /**
     * Each cell of the year grid is one month's ArchivePictureHolder.
     */
    static ArchivePictureHolder month(GridView grid, int position) {
        return (ArchivePictureHolder) grid.getAdapter().getItem(position);
    }

    @Test
    public void yearsOfMonthsWithNextPreviousAndRefresh() {
        ArchiveActivity archive = openArchive();
        GridView grid = archive.findViewById(R.id.archives_grid);
        View prev = archive.findViewById(R.id.prev_archive_btn);
        View next = archive.findViewById(R.id.next_archive_btn);

        // the first year starts at the month of the earliest picture
        assertEquals(13 - FIRST.getMonthValue(), grid.getAdapter().getCount());
        // last_year.png and last_year_later.png fall on the 12th and 20th of FIRST's month, so the
        // first month holds exactly two pictures. On the line above, a FIRST in March would give
        // 13 - 3 = 10 months, March to December.
        ArchivePictureHolder first = month(grid, 0);
        assertEquals(String.valueOf(FIRST.getYear()), first.getYear());
        assertEquals(2, first.getArchivePictures().size());
        assertEquals(View.VISIBLE, archive.findViewById(R.id.archive_navigation_container).getVisibility());
        assertEquals(View.GONE, prev.getVisibility());

        // Yesterday is the newest archived date, so this counts the years from FIRST's to
        // yesterday's, inclusive. If FIRST falls in the year before yesterday's, years is 2 and
        // one click of next reaches the last year.
        int years = TODAY.minusDays(1).getYear() - FIRST.getYear() + 1;
        for (int i = 1; i < years; i++) {
            next.performClick();
        }
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, prev.getVisibility());
        // The newest year lists all twelve months, unlike the first year, which starts at FIRST's
        // month.
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals(String.valueOf(TODAY.minusDays(1).getYear()), month(grid, 0).getYear());
        // today's picture isn't archived yet; yesterday's is
        ArrayList<String> archived = new ArrayList<>();
        // Collects the short names across every month of the year now shown, which is always
        // yesterday's year.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            for (BlessingPicture picture : month(grid, i).getArchivePictures()) {
                archived.add(picture.getShortName());
            }
        }
        assertTrue(archived.contains("yesterday.png") && !archived.contains("today.png"));

        archive.findViewById(R.id.refresh_archives).performClick();
        // Refresh shows this ProgressDialog while it refetches. Once the dialog closes, the new
        // reply has been applied to the grid.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        assertEquals(String.valueOf(TODAY.minusDays(1).getYear()), month(grid, 0).getYear());
        assertEquals(View.VISIBLE, prev.getVisibility());

        // Stepping back the same number of years must land on the first year, where prev hides
        // again.
        for (int i = 1; i < years; i++) {
            prev.performClick();
        }
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(String.valueOf(FIRST.getYear()), month(grid, 0).getYear());
    }

    @Test
    public void pastMonthOpensItsPicturesNewestFirstThenThePager() {
        ArchiveActivity archive = openArchive();
        GridView grid = archive.findViewById(R.id.archives_grid);
        // Month 0 of the first year is FIRST's month, holding the two last_year pictures.
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(archive).getNextStartedActivity();
        ArchiveGridActivity month = Robolectric.buildActivity(ArchiveGridActivity.class, intent).setup().get();

        assertEquals(month(grid, 0).getMonthText() + " " + FIRST.getYear(),
                ((TextView) month.findViewById(R.id.archive_grid_year_tv)).getText().toString());
        GridView pictures = month.findViewById(R.id.archive_images_grid);
        // The newer picture, from the 20th, comes before the one from the 12th.
        assertEquals(Arrays.asList("last_year_later.png", "last_year.png"), Arrays.asList(
                ((BlessingPicture) pictures.getAdapter().getItem(0)).getShortName(),
                ((BlessingPicture) pictures.getAdapter().getItem(1)).getShortName()));

        // Position 1 is last_year.png. The pager gets the whole month list under
        // "pics_array_extra", so its current page, used as an index into that list, must lead back
        // to the tapped picture.
        pictures.performItemClick(null, 1, 1);
        Intent open = shadowOf(month).getNextStartedActivity();
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, open).setup().get();
        ArrayList<BlessingPicture> list = open.getParcelableArrayListExtra("pics_array_extra");
        assertEquals("last_year.png", list.get(((ViewPager) pager.findViewById(R.id.images_pager)).getCurrentItem()).getShortName());
    }

    @Test
    public void monthAheadGivesToastAndOpensNothing() {
        ArchiveActivity archive = openArchive();
        // Pictures ahead of today never reach the archive, and in December no month of this year
        // lies ahead: the helper's reply here holds next year's January.
        String nextYear = String.valueOf(TODAY.getYear() + 1);
        ArrayList<ArchivePictureHolder> months = new ArrayList<>();
        // Next year's January, which the server could never send, since it only archives dates
        // before today.
        months.add(new ArchivePictureHolder("JAN", nextYear, "01"));
        ArrayList<YearArchiveHolder> years = new ArrayList<>();
        years.add(new YearArchiveHolder(nextYear, months));
        // mRespHandler is private, so it is read by reflection. Sending what 20 with the years
        // list delivers the same message the archive helper's reply would.
        Handler handler = ReflectionHelpers.getField(archive, "mRespHandler");
        handler.obtainMessage(20, years).sendToTarget();
        // A condition that is already true makes waitFor idle the main looper once, so the posted
        // message is handled before the tap.
        waitFor(() -> true);

        ((GridView) archive.findViewById(R.id.archives_grid)).performItemClick(null, 0, 0);
        // The toast joins the resource text, a space and the month's text.
        assertEquals(archive.getString(R.string.text_you_cant_see_this_archive) + " JAN", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(archive).getNextStartedActivity());
        assertFalse(archive.isFinishing());
    }
}
