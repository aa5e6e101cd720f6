/*
 * Unit tests of two event classes. clone returns a separate object carrying the same property
 * name, value or details. A property change is found in a HashSet by its property name alone,
 * since a lookup with a different value still succeeds.
 */
package nz.co.meldavia.android.event.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * Events as listeners and models keep them: copied, and looked up by what equals compares.
 */
public class JSAEventTest {

    @Test
    public void eventsCopyThemselves() {
        JSAPropertyChangeEvent change = new JSAPropertyChangeEvent("isPlaying", true);
        JSAPropertyChangeEvent changeCopy = change.clone();
        assertNotSame(change, changeCopy);
        assertEquals("isPlaying", changeCopy.getPropertyName());
        assertEquals(true, changeCopy.getValue());

        JSAObjectEvent object = new JSAObjectEvent("tour", "downloaded");
        JSAObjectEvent objectCopy = object.clone();
        assertNotSame(object, objectCopy);
        assertEquals("downloaded", objectCopy.getDetails());
    }

    @Test
    public void aPropertyChangeIsFoundByItsNameWhateverItsValue() {
        // HashSet.contains checks hashCode and then equals, so both must ignore the value for this
        // lookup to succeed.
        HashSet<Object> changes = new HashSet<Object>(Collections.singleton(new JSAPropertyChangeEvent("isPlaying", true)));

        assertTrue(changes.contains(new JSAPropertyChangeEvent("isPlaying", false)));
    }
}
