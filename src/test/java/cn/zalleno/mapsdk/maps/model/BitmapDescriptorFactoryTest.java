/*
 * Checks that BitmapDescriptorFactory.fromView takes a laid-out view's own width. It also checks
 * that a TextView never measured or laid out still yields a non-empty bitmap whose height matches
 * the view's measured height.
 */
package cn.zalleno.mapsdk.maps.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapDescriptorFactoryTest {
    @Test
    public void fromViewDrawsALaidOutViewAtItsSizeAndMeasuresAnUnlaidOne() {
        View laidOut = new View(RuntimeEnvironment.getApplication());
        laidOut.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        laidOut.layout(0, 0, 30, 20);
        assertEquals(30, BitmapDescriptorFactory.fromView(laidOut).getBitmap().getWidth());

        TextView unlaid = new TextView(RuntimeEnvironment.getApplication());
        unlaid.setText("中心市场");
        BitmapDescriptor icon = BitmapDescriptorFactory.fromView(unlaid);
        assertTrue(icon.getBitmap().getWidth() > 0);
        // Measured height is read after fromView; an unmeasured view reports 0, so a match means
        // fromView measured the view and drew it at that height.
        assertEquals(unlaid.getMeasuredHeight(), icon.getBitmap().getHeight());
    }
}
