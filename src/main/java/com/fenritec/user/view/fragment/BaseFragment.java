package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.util.PreferenceHelper;

/**
 * Base for screens that need preferences, the hosting activity, and shared progress and error
 * views. Subclasses must assign progressLayout and emptyViewLayout themselves.
 */
public class BaseFragment extends Fragment {
	protected PreferenceHelper preferences;
	protected View progressLayout;
	protected View emptyViewLayout;
	protected Activity activity;
	private final int placeholderColor = Color.parseColor( "#c8c8c9" );


	@Override
	public void a( Bundle savedInstanceState ) {
		super.a( savedInstanceState );
		activity = k();
		preferences = new PreferenceHelper( k() );
	}

	public void showError( String title , String description , int iconResId ,
	                       View.OnClickListener tryAgainListener ) {
		// Does nothing when the subclass has not assigned emptyViewLayout.
		showErrorInView( emptyViewLayout , title , description , iconResId , tryAgainListener );
	}

	public void showErrorInView( View errorViewLayout , String title , String description ,
	                             int iconResId , View.OnClickListener tryAgainListener ) {
		// The layout must contain the title, message and icon ids. The try-again view is optional.
		if( null != errorViewLayout ) {

			hideProgress();

			errorViewLayout.setVisibility( View.VISIBLE );

			final TextView errorMessageView = (TextView) errorViewLayout.findViewById( R.id
					.text_view_error_title );
			// An empty title or description hides its view instead of showing blank text.
			if( !TextUtils.isEmpty( title ) ) {
				errorMessageView.setText( title );
				errorMessageView.setVisibility( View.VISIBLE );
			} else {
				errorMessageView.setVisibility( View.GONE );
			}

			final TextView errorSubMessageView = (TextView) errorViewLayout.findViewById( R.id
					.text_view_error_message );

			if( !TextUtils.isEmpty( description ) ) {
				errorSubMessageView.setText( description );
				errorSubMessageView.setVisibility( View.VISIBLE );
			} else {
				errorSubMessageView.setVisibility( View.GONE );
			}

			final ImageView errorImageView = (ImageView) errorViewLayout.findViewById( R.id
					.image_view_error_icon );
			// A resource id of 0 or below hides the icon.
			if( iconResId > 0 ) {
				errorImageView.setImageResource( iconResId );
				errorImageView.setVisibility( View.VISIBLE );
			} else {
				errorImageView.setVisibility( View.GONE );
			}

			final TextView tryAgainView = (TextView) errorViewLayout.findViewById( R.id
					.view_try_again );

			if( tryAgainView != null ) {
				// Try-again is shown only when a listener is given.
				if( tryAgainListener != null ) {
					tryAgainView.setText( b_( R.string.try_again ) );
					tryAgainView.setVisibility( View.VISIBLE );
					tryAgainView.setOnClickListener( tryAgainListener );
				} else {
					tryAgainView.setVisibility( View.GONE );
				}
			}
		}
	}

	public void hideView( View v ) {
		// Does nothing for a null view or when q() is false.
		if( null != v && q() ) {
			v.setVisibility( View.GONE );
		}
	}

	public void hideProgress() {
		// Does nothing if the subclass never set progressLayout, or when q() is false.
		if( progressLayout != null && q() ) {
			progressLayout.setVisibility( View.GONE );
		}
	}

	public void showProgress() {
		if( progressLayout != null && q() ) {
			progressLayout.setVisibility( View.VISIBLE );
		}
	}
}
