/*
 * Lists one user's payment transactions. newInstance stores the user id in the arguments and
 * onCreate reads it back. Each time the view is created, loadTransactions requests that user's
 * transactions and the callback shows one of three things: an error empty state, a plain no-data
 * text, or a RecyclerView backed by TransactionAdapter. The adapter binds each PaymentTransaction
 * to a row, choosing the title, icon, status colours and pay type from coded fields. Tapping a row
 * opens PaymentTransactionDetailsActivity with the transaction's token and queue ids, except for
 * freemium rows.
 */
package com.fenritec.user.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.view.activity.PaymentTransactionDetailsActivity;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.PaymentTransaction;
import com.fenritec.user.vo.UserPayments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentTransactionsFragment extends BaseFragment {

	private UserPayments payments;
	private int userId;
	private RecyclerView recyclerView;
	private TransactionAdapter adapter;
	private TextView emptyText;
	
	/**
	 * Create the fragment through this factory, because onCreate reads the user id from the
	 * arguments without a null check.
	 */
	public static PaymentTransactionsFragment newInstance(int userId) {
		PaymentTransactionsFragment fragment = new PaymentTransactionsFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("userId", userId);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getArguments().getInt("userId");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen to the application's analytics tracker on every resume, labelled with
		// the hosting activity's class name.
		FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(getActivity(), "Payment Transactions Screen", getActivity().getClass().getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_payment_transactions, container, false);
	}

	/**
	 * Runs after onCreateView, so the inflated views exist; progressLayout and emptyLayout are
	 * fields inherited from BaseFragment. The load starts here, so every recreation of the view,
	 * such as a return from the back stack, fetches the list again.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressLayout	=	view.findViewById(R.id.rel_lay_progress_bar);
		emptyLayout		=	view.findViewById(R.id.rel_lay_empty_view);
		recyclerView 	= 	(RecyclerView) view.findViewById(R.id.recycler_view_transactions);
		emptyText		= 	(TextView) view.findViewById(R.id.tv_no_data);
		loadTransactions();
	}
	
	/**
	 * Sends the user id as the single query parameter; the result arrives asynchronously on the
	 * callback below.
	 */
	private void loadTransactions() {
		showProgress();
		Map<String, Object> queryMap = new HashMap<>();
		queryMap.put("userId", userId);
		
		ApiFactory.createDefaultService().getUserTransactions(queryMap, new Callback<BaseVo<UserPayments>>() {
			@Override
			public void success(BaseVo<UserPayments> result, Response response) {
				// A response can arrive after the fragment is detached, when getString and the
				// views are no longer usable, so it is dropped then.
				if(!isAdded()) return;
				hideProgress();
				// A response with success false shows the server's error text in the inherited
				// empty layout and leaves the list untouched.
				if(!result.getSuccess()) {
					showEmptyState(emptyLayout, getString(R.string.error_unknown), ErrorResponse.getErrorMessage(result.getError(), context), R.drawable.ic_error_ohh_snap, null);
					return;
				}
				payments = result.getStatus();
				// A null body, a null list or zero rows only shows the no-data text and hides the
				// list; the inherited empty layout is not used on this path.
				if(payments == null || payments.getUserTransactions() == null || payments.getUserTransactions().size() <= 0) {
					emptyText.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
					return;
				}
				else{
					emptyText.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
					// A new layout manager and adapter are set on every successful load, so the
					// list reflects the latest response instead of appending to earlier rows.
					LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
					recyclerView.setLayoutManager(layoutManager);
					adapter = new TransactionAdapter(payments.getUserTransactions());
					recyclerView.setAdapter(adapter);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if(!isAdded()) return;
				hideProgress();
				// Network or conversion failures use the four-argument showEmptyState overload
				// with a generic message, since there is no server error text.
				showEmptyState(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
			}
		});
	}
	
	/**
	 * Holds the response list by reference; getItemCount treats a null list as empty.
	 */
	private class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
		
		private List<PaymentTransaction> transactions;
		
		public TransactionAdapter(List<PaymentTransaction> transactions) {
			this.transactions = transactions;
		}

		@Override
		public void onBindViewHolder(TransactionViewHolder holder, int position) {
			bindTransaction(holder, position);
		}

		@Override
		public TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createTransactionHolder(viewGroup, i);
		}

		/**
		 * Inflates against the parent without attaching, so RecyclerView adds the row itself; the
		 * view type argument is ignored because every row uses one layout.
		 */
		public TransactionViewHolder createTransactionHolder(ViewGroup viewGroup, int i) {
			View itemView = LayoutInflater.from(context).inflate(R.layout.item_transaction, viewGroup, false);
			TransactionViewHolder holder = new TransactionViewHolder(itemView);
			return holder;
		}

		public void bindTransaction(TransactionViewHolder holder, int position) {
			PaymentTransaction transaction = transactions.get(position);
			if(transaction != null) {
				// A recycled row may have been a freemium one, so clickability and the chevron
				// are restored first.
				holder.container.setClickable(true);
				holder.chevron.setVisibility(View.VISIBLE);
				// getBillingHead must not be null, because a switch on a null String throws
				// NullPointerException. The word and the numeric code select the same style, so
				// subscription and 2 give the same row. Freemium rows lose clickability and the
				// chevron, which the two lines above restore before the switch, so a recycled view
				// does not carry that state to another row.
				switch(transaction.getBillingHead()) {
				case "subscription":
				case "2":
					holder.titleText.setText(getString(R.string.fenritec_advantage));
					holder.titleIcon.setImageResource(R.drawable.ic_badge_silver);
					break;
				case "business":
				case "1":
					holder.titleIcon.setImageResource(R.drawable.ic_sthethoscope);
					holder.titleText.setText(transaction.getQueueName());
					break;
				case "freemium":
					holder.titleText.setText("Linewise Membership");
					holder.titleIcon.setImageResource(R.drawable.ic_notification_lollipop);
					holder.container.setClickable(false);
					holder.chevron.setVisibility(View.INVISIBLE);
					break;
				}
				
				// Date format
				String upcomingDateTime = transaction.getInvoiceDate() + "T00:00:00";
				// Appending T00:00:00 turns a date-only invoice date into a midnight date-time,
				// which is then formatted as day, short month and year. The amount after this is
				// printed with %.0f, which rounds to a whole number: a total of 249.6 shows as the
				// rs_new prefix followed by 250.
				holder.dateText.setText(DateUtils.formatDate(upcomingDateTime, "dd MMM yyyy"));
				
				// Cash/Paid Amount
				holder.amountText.setText(getString(R.string.rs_new) + String.format("%.0f", transaction.getTotal()));
				
				// PayStatus
				switch(transaction.getIsPaid()) {
				// Paid rows colour both the status text and the pay type text blue light, and
				// refunds colour both sea green, so the pay type switch below sets only text, not
				// colour.
				case 1:
					holder.statusIcon.setImageResource(R.drawable.ic_paid);
					holder.statusText.setText(R.string.paid);
					holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.blue_light));
					holder.payTypeText.setTextColor(ContextCompat.getColor(context, R.color.blue_light));
					break;
				case 2:
					holder.statusIcon.setImageResource(R.drawable.ic_refund);
					holder.statusText.setText(R.string.refund);
					holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.medium_sea_green));
					holder.payTypeText.setTextColor(ContextCompat.getColor(context, R.color.medium_sea_green));
					break;
				}
				
				// PayType
				switch(transaction.getBillingType()) {
				case 0:
	                holder.payTypeText.setText(R.string.cash);
	                break;
				
				case 1:
					holder.payTypeText.setText(R.string.online);
					break;
				}
			}
		}

		@Override
		public int getItemCount() {
			return transactions == null ? 0 : transactions.size();
		}
		
		class TransactionViewHolder extends RecyclerView.ViewHolder {

			ImageView titleIcon;
			TextView titleText;

			ImageView dateIcon;
			TextView dateText;

			ImageView statusIcon;
			TextView statusText;

			TextView amountText;

			TextView payTypeText;
			
			RelativeLayout container;
			ImageView chevron;
			
			public TransactionViewHolder(View itemView) {
				super(itemView);
				container	=	(RelativeLayout) itemView.findViewById(R.id.rel_layout_transaction);
				titleIcon	=	(ImageView) itemView.findViewById(R.id.img_title);
				titleText	=	(TextView) itemView.findViewById(R.id.tv_title);
				dateIcon	=	(ImageView) itemView.findViewById(R.id.img_date);
				dateText	=	(TextView) itemView.findViewById(R.id.tv_date);
				statusIcon	=	(ImageView) itemView.findViewById(R.id.img_status);
				statusText	=	(TextView) itemView.findViewById(R.id.tv_status);
				amountText	=	(TextView) itemView.findViewById(R.id.tv_amount);
				payTypeText	=	(TextView) itemView.findViewById(R.id.tv_pay_type);
				chevron		=	(ImageView) itemView.findViewById(R.id.img_chevron);
		
				// The listener is attached once per holder and reads getAdapterPosition at tap
				// time, so it acts on whichever transaction the holder currently shows.
				container.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Freemium rows are filtered here as well as being made non-clickable in
						// bindTransaction. Any other row opens the details screen with its token
						// id and queue id as extras.
						if(!transactions.get(getAdapterPosition()).getBillingHead().equals("freemium")) {
							Intent intent = new Intent(context, PaymentTransactionDetailsActivity.class);
							intent.putExtra("tokenId", transactions.get(getAdapterPosition()).getTokenId());
							intent.putExtra("queueId", transactions.get(getAdapterPosition()).getQueueId());
							startActivity(intent);
						}
					}
				});
			}
		}
	}

}
