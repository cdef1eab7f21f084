/*
 * Base activity that forces the font scale to 1 before attaching its context, so the system
 * font-size setting doesn't change text size in subclasses.
 */
package app.base;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

  @Override
  protected void attachBaseContext(Context context) {
    Configuration configuration = context.getResources().getConfiguration();
    configuration.fontScale = 1;
    Context contextWrapper = context.createConfigurationContext(configuration);
    super.attachBaseContext(contextWrapper);
  }
}
