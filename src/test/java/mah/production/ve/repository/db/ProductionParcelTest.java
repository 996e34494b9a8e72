/*
 * Writes each Production to a Parcel, rewinds it and reads it back through CREATOR, requiring an
 * equal object; one has every optional field set and the other has them all null.
 */
package mah.production.ve.repository.db;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductionParcelTest {

    /** ExportSuccessActivity gets its Production through the intent, as a parcel. */
    @Test
    public void parcelRoundTripKeepsEveryField() {
        for (Production pro : new Production[] {
                new Production("id", "/x/a.gif", Production.TYPE_GIF, 64, 48, 90, 2000, 123L),
                new Production("id2", "/x/b.mp4", Production.TYPE_VIDEO, null, null, null, null, 5L)}) {
            Parcel parcel = Parcel.obtain();
            pro.writeToParcel(parcel, 0);
            // Reading starts where writing stopped unless the position goes back to 0.
            parcel.setDataPosition(0);
            assertEquals(pro, Production.CREATOR.createFromParcel(parcel));
            // recycle returns the parcel to the shared pool.
            parcel.recycle();
        }
    }
}
