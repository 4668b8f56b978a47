package base;

import android.app.Activity;

// The scanner screen's base activity
public class ImageMenuClickListener extends Activity {
}
