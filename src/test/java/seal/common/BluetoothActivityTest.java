/*
 * Sets up BluetoothActivity under Robolectric and checks that its inflated root is a FrameLayout
 * and that it has a support action bar.
 */
package seal.common;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

	@Test
	public void opensWithItsLayout() {
		BluetoothActivity page = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		// android.R.id.content is the frame that holds the view given to setContentView.
		ViewGroup content = page.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
		assertTrue(page.getSupportActionBar() != null);
	}
}
