/*
 * Shows a queue's address, a directions link and its live alerts. newInstance serializes the
 * QueueProfile to JSON in the arguments and onCreate parses it back, so the profile survives
 * fragment recreation. onViewCreated then binds the views and fills them through showQueueInfo.
 */
package com.fenritec.user.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.Logger;
import com.fenritec.user.vo.LiveAlert;
import com.fenritec.user.vo.QueueProfile;

public class QueueInfoFragment extends BaseFragment {
	
	private TextView addressText, directionsText;
	private LinearLayout alertsLayout;
	private QueueProfile queueProfile;
	
	public static QueueInfoFragment newInstance(QueueProfile queueProfile) {
		QueueInfoFragment fragment = new QueueInfoFragment();
		Bundle arguments = new Bundle();
		// Stored as a JSON string so a plain Bundle string entry can carry the whole profile.
		String profileJson = new Gson().toJson(queueProfile);
		arguments.putString("queueProfile", profileJson);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		queueProfile = new Gson().fromJson(getArguments().getString("queueProfile"), QueueProfile.class);
	}
	
	private void bindViews(View view) {
		addressText = (TextView) view.findViewById(R.id.tv_business_address);
		directionsText = (TextView) view.findViewById(R.id.tv_directions);
		alertsLayout = (LinearLayout) view.findViewById(R.id.layout_alert_message);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_queue_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
		showQueueInfo();
	}
	
	private void showQueueInfo() {
		// An exception anywhere in this body is printed and stops the rest, so later steps, such
		// as the alert cards, may not run.
		try {
			addressText.setText(queueProfile.getAddress());
			directionsText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a geo URI centred on the business with a labelled pin. For latitude
					// 12.5, longitude 77.25 and name A B it reads
					// geo:12.5,77.25?q=12.5,77.25(A%20B).
					Uri gmmIntentUri = Uri.parse("geo:" + queueProfile.getBusinessLatitude() +
							"," + queueProfile.getBusinessLongitude() + "?q="
							+ queueProfile.getBusinessLatitude() +
							"," + queueProfile.getBusinessLongitude()
							+ "(" + Uri.encode(queueProfile.getBusinessName()) + ")");
					Logger.logDebug("URI: " + gmmIntentUri.toString());
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					// Starting only when some app can handle the intent avoids
					// ActivityNotFoundException; the directions tap is tracked either way.
					if(mapIntent.resolveActivity(context.getPackageManager()) != null) {
						startActivity(mapIntent);
					}
					FenritecApplication.getInstance().getAnalyticsTracker().trackDirections(queueProfile.getQueueId());
				}
			});
			if(queueProfile.getLiveAlerts() != null) {
				for(LiveAlert alert : queueProfile.getLiveAlerts()) {
					// Each alert gets one card, in list order. Inflating with the parent but
					// without attaching gives the card its layout params, and addView then adds
					// it.
					View alertView = LayoutInflater.from(context).inflate(R.layout.alert_message_card, alertsLayout, false);
					TextView messageTv = (TextView) alertView.findViewById(R.id.tv_note);
					messageTv.setText(alert.getMessage());
					alertsLayout.addView(alertView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
