/*
 * Two independent checks: an SDK drawable resolves from the packaged resources under Robolectric,
 * and a point converted from WGS84 to GCJ-02 converts back.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;

import cn.zalleno.mapsdk.services.core.CoordinateConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void sdkDrawablesLoadFromTheAaptResources() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable locate = context.getDrawable(R.drawable.ic_map_locate);
        // The drawable must load as a bitmap, and its resource id must map back to the same entry
        // name.
        assertTrue(locate instanceof BitmapDrawable);
        assertEquals("ic_map_locate", context.getResources().getResourceEntryName(R.drawable.ic_map_locate));
    }

    @Test
    public void wgs84AndGcj02ConvertBothWays() {
        CoordinateConverter.Point gcj = CoordinateConverter.wgs84ToGcj02(39.9, 116.4);
        // The offset near Beijing is a few hundred metres to the north-east.
        assertTrue(gcj.latitude - 39.9 > 0.0005 && gcj.latitude - 39.9 < 0.005);
        // Longitude must shift by more than 0.003 and less than 0.01 degrees.
        assertTrue(gcj.longitude - 116.4 > 0.003 && gcj.longitude - 116.4 < 0.01);
        // The reverse conversion must land within 1e-6 degree, roughly 0.1 m, of the start point.
        CoordinateConverter.Point back = CoordinateConverter.convert(gcj, CoordinateConverter.CoordinateSystem.WGS84);
        assertEquals(39.9, back.latitude, 1e-6);
        assertEquals(116.4, back.longitude, 1e-6);
    }
}
