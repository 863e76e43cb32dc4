/*
 * Declares an Activity subclass that adds no fields or methods of its own.
 */
package cars;

import android.app.Activity;

public class SpeedTest extends Activity{
 
}
