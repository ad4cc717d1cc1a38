/*
 * An activity that closes itself as soon as it is created, showing nothing.
 */
package app.belnoren;

import android.app.Activity;
import android.os.Bundle;

public class FinishActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
