/*
 * Draws CircleProgressBar on a 200×200 bitmap and reads the circle, arc and percent text back
 * through ShadowCanvas. The checks cover a normal value, progress above max, a max large enough to
 * overflow int arithmetic, a max of zero, and rejection of negative values.
 */
package com.solsatia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class CircleProgressBarTest {

    private static ShadowCanvas draw(CircleProgressBar bar) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // Without layout the view would have zero width and height when drawn.
        bar.layout(0, 0, 200, 200);
        bar.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void drawsRingArcAndPercentClampedToMax() {
        CircleProgressBar bar = new CircleProgressBar(RuntimeEnvironment.getApplication());
        bar.setMax(200);
        // 37/200 is 18.5%, shown as " 18%"; 37/200 × 360 is 66.6°, and the arc sweeps 66, so both
        // values are truncated.
        bar.setProgress(37);
        ShadowCanvas canvas = draw(bar);
        assertEquals(96f, canvas.getDrawnCircle(0).radius, 0f);
        assertEquals(" 18%", canvas.getDrawnTextEvent(0).text);
        assertEquals(-90f, canvas.getDrawnArc(0).startAngle, 0f);
        assertEquals(66f, canvas.getDrawnArc(0).sweepAngle, 0f);

        // 500 is above the max of 200, so the text and arc stop at 100% and 360°.
        bar.setProgress(500);
        canvas = draw(bar);
        assertEquals(" 100%", canvas.getDrawnTextEvent(0).text);
        assertEquals(360f, canvas.getDrawnArc(0).sweepAngle, 0f);

        bar.setMax(10_000_000);
        // 9,000,000 × 360 is 3.24e9, past the int range, yet the sweep must still come out as
        // 324°.
        bar.setProgress(9_000_000);
        assertEquals(324f, draw(bar).getDrawnArc(0).sweepAngle, 0f);
        // A max of zero gives no arc, even though progress is still 9,000,000.
        bar.setMax(0);
        assertEquals(0f, draw(bar).getDrawnArc(0).sweepAngle, 0f);
    }

    @Test
    public void refusesNegativeMaxAndProgress() {
        CircleProgressBar bar = new CircleProgressBar(RuntimeEnvironment.getApplication());
        assertThrows(IllegalArgumentException.class, () -> bar.setMax(-1));
        assertThrows(IllegalArgumentException.class, () -> bar.setProgress(-1));
    }
}
