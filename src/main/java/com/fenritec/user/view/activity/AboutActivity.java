/*
 * Shows the app version under a label and opens the privacy policy in a web view screen when its
 * button is tapped. Each time the screen resumes it reports a screen view to the analytics
 * tracker.
 */
package com.fenritec.user.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.widgets.CustomTextView;

public class AboutActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_about );

    CustomTextView versionText = (CustomTextView) findViewById( R.id.text_view_version );
    // The label and the version name are joined with one space, so a version name of 2.1 gives the
    // version label followed by " 2.1".
    String version = getString( R.string.version ) + " " + AppUtils.getAppVersionName( this );
    versionText.setText( version );

    TextView mPrivacyTextView = (TextView) findViewById( R.id.btn_privacy );
    // The listener is only attached if the layout has this view; without it the screen still shows
    // the version.
    if( mPrivacyTextView != null ) {
      mPrivacyTextView.setOnClickListener( new View.OnClickListener() {

        @Override
        public void onClick( View v ) {
          Intent intent = new Intent( activity, WebViewActivity.class );
          String url = getString( R.string.url_privacy_policy );
          Logger.logDebug( "URL: " + url );
          // The URL and title are passed as string extras under these exact keys, so any screen
          // reading them must use the same key strings.
          intent.putExtra( "url_to_be_loaded_in_web_view", url );
          intent.putExtra( "title", getString( R.string.privacy_policy ) );
          startActivity( intent );

        }
      } );
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs in onResume rather than onCreate, so the view is reported again on every return to
    // this screen.
    FenritecApplication.getInstance().getAnalyticsTracker().trackScreen( this, "About Screen", this.getClass().getSimpleName() );
  }
}
