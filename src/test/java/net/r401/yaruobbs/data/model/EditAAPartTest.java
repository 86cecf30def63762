/*
 * Round-trips a fully filled EditAAPart through a Parcel and checks that every field comes back
 * unchanged. Each field gets a distinct value that is not its default, so a field that is skipped,
 * or written and read in a different order, shows up as a mismatch.
 */
package net.r401.yaruobbs.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AntiAliasMode;

@RunWith(RobolectricTestRunner.class)
public class EditAAPartTest {

    @Test
    public void parcelReadsBackWhatWasWritten() {
        EditAAPart part = new EditAAPart();
        part.partId = 7;
        part.entryId = 3;
        // A value above the int range, so orderNo must travel as a long.
        part.orderNo = 1700000000000L;
        part.type = AntiAliasMode.DeleteRight;
        part.label = "AA1";
        part.text = "本文";
        part.x = 2;
        part.y = 5;
        part.deleted = true;

        Parcel parcel = Parcel.obtain();
        part.writeToParcel(parcel, 0);
        // Rewinds so CREATOR reads from offset 0, where writeToParcel began.
        parcel.setDataPosition(0);
        EditAAPart read = EditAAPart.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(7, read.partId);
        assertEquals(3, read.entryId);
        assertEquals(1700000000000L, read.orderNo);
        assertEquals(AntiAliasMode.DeleteRight, read.type);
        assertEquals("AA1", read.label);
        assertEquals("本文", read.text);
        assertEquals(2, read.x);
        assertEquals(5, read.y);
        assertTrue(read.deleted);
    }
}
