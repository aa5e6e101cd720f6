/*
 * Robolectric tests that build a real Activity, then check how the number picker dialog maps
 * values to labels and what children the pin entry widget creates.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import nz.co.meldavia.android.widget.dialog.JSANumberPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The library's widgets as a screen builds them: the number picker's labels and the pin boxes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAWidgetTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own Activity, driven
     * through its lifecycle by setup.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pickerLabelsStartAtTheMinimumValue() {
        JSANumberPickerDialog picker = JSANumberPickerDialog.create(mActivity, "Rating", new String[] { "low", "mid", "high" });
        picker.setMinValue(1);
        picker.setMaxValue(3);

        // With minimum 1, value 1 shows the first label and value 3 the third, so a label is found
        // by value minus the minimum.
        picker.setValue(1);
        assertEquals("low", picker.getDisplayedValue());
        picker.setValue(3);
        assertEquals("high", picker.getDisplayedValue());
    }

    @Test
    public void pinBoxesKeepTheEditTextStyle() {
        JSAPinEntryWidget pin = new JSAPinEntryWidget(mActivity, Robolectric.buildAttributeSet().build());

        // With an empty attribute set, the widget is expected to create four boxes on its own.
        assertEquals(4, pin.getChildCount());
        assertNotNull(((EditText) pin.getChildAt(0)).getBackground());
    }
}
