/*
 * Base fragment that creates a preference helper and captures the hosting activity in onCreate,
 * then aliases both under several field names. Subclasses assign the progress and error views
 * themselves. The private lookups choose whichever alias is non-null, and the show and hide
 * methods toggle that view. The various showEmpty and showError overloads all end in
 * showErrorInView. That method fills a title, message, icon and optional try-again view inside the
 * given error layout.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.PreferenceHelper;

/**
 * Base for screens that need preferences, the hosting activity, and shared progress and error
 * views. Subclasses must assign their progress and error views themselves, under any of the names
 * below.
 */
public class BaseFragment extends Fragment {
	protected PreferenceHelper preferences;
	protected View progressLayout;
	protected View emptyViewLayout;
	protected Activity activity;
	// The same activity, preferences and views under the names the screens use.
	protected Context context;
	protected PreferenceHelper prefs, preferenceHelper, session;
	protected View progressView, emptyLayout, emptyView;
	private final int placeholderColor = Color.parseColor( "#c8c8c9" );


	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// These fields are filled only here, so they are null until onCreate has run.
		activity = getActivity();
		preferences = new PreferenceHelper( getActivity() );
		context = activity;
		// The chained assignment makes all four names refer to the same helper object.
		prefs = preferenceHelper = session = preferences;
	}

	/**
	 * The progress and error views under whichever name the screen assigned them.
	 */
	private View progressView() {
		// progressLayout wins when both names are set. If neither is set, the show and hide
		// methods do nothing.
		return progressLayout != null ? progressLayout : progressView;
	}

	private View errorView() {
		// Checked in the order emptyViewLayout, emptyLayout, emptyView. If all are null, showError
		// does nothing.
		return emptyViewLayout != null ? emptyViewLayout : emptyLayout != null ? emptyLayout : emptyView;
	}

	public void showError( String title , String description , int iconResId ,
	                       View.OnClickListener tryAgainListener ) {
		showErrorInView( errorView() , title , description , iconResId , tryAgainListener );
	}

	public void showErrorView( String title , String description , int iconResId ,
	                           View.OnClickListener tryAgainListener ) {
		showError( title , description , iconResId , tryAgainListener );
	}

	public void showEmptyView( String title , String description , int iconResId ,
	                           View.OnClickListener tryAgainListener ) {
		showError( title , description , iconResId , tryAgainListener );
	}

	public void showEmptyView( View errorViewLayout , String title , String description , int iconResId ,
	                           View.OnClickListener tryAgainListener ) {
		showErrorInView( errorViewLayout , title , description , iconResId , tryAgainListener );
	}

	public void showEmptyState( String title , String description , int iconResId ,
	                            View.OnClickListener tryAgainListener ) {
		showError( title , description , iconResId , tryAgainListener );
	}

	public void showEmptyState( View errorViewLayout , String title , String description , int iconResId ,
	                            View.OnClickListener tryAgainListener ) {
		showErrorInView( errorViewLayout , title , description , iconResId , tryAgainListener );
	}

	/**
	 * Hides the shared dialog held by DialogUtils, not the in-layout progress view that
	 * hideProgress handles.
	 */
	public void hideProgressDialog() {
		DialogUtils.hideProgressDialog();
	}

	/**
	 * Starts the activity, or does nothing when no app on the device handles the intent.
	 */
	public void startActivitySafely( Intent intent ) {
		try {
			startActivity( intent );
		} catch( ActivityNotFoundException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * A null layout makes this a no-op. Otherwise it hides the progress view first, so the two
	 * never show together. The title, message and icon views are used without null checks, so the
	 * layout must contain them. An empty title or message, or an icon id of 0 or less, hides that
	 * part. The try-again view is optional and shows only when a listener is given.
	 */
	public void showErrorInView( View errorViewLayout , String title , String description ,
	                             int iconResId , View.OnClickListener tryAgainListener ) {
		if( null != errorViewLayout ) {

			hideProgress();

			errorViewLayout.setVisibility( View.VISIBLE );

			final TextView errorMessageView = (TextView) errorViewLayout.findViewById( R.id
					.text_view_error_title );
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
			if( iconResId > 0 ) {
				errorImageView.setImageResource( iconResId );
				errorImageView.setVisibility( View.VISIBLE );
			} else {
				errorImageView.setVisibility( View.GONE );
			}

			final TextView tryAgainView = (TextView) errorViewLayout.findViewById( R.id
					.view_try_again );

			if( tryAgainView != null ) {
				if( tryAgainListener != null ) {
					tryAgainView.setText( getString( R.string.try_again ) );
					tryAgainView.setVisibility( View.VISIBLE );
					tryAgainView.setOnClickListener( tryAgainListener );
				} else {
					tryAgainView.setVisibility( View.GONE );
				}
			}
		}
	}

	public void hideView( View v ) {
		// Does nothing for a null view or when the fragment is not added.
		if( null != v && isAdded() ) {
			v.setVisibility( View.GONE );
		}
	}

	public void hideProgress() {
		// Does nothing if the subclass never set its progress view, or when it is not added.
		if( progressView() != null && isAdded() ) {
			progressView().setVisibility( View.GONE );
		}
	}

	public void hideProgressLayout() {
		hideProgress();
	}

	public void showProgressLayout() {
		showProgress();
	}

	public void showProgress() {
		if( progressView() != null && isAdded() ) {
			progressView().setVisibility( View.VISIBLE );
		}
	}
}
