/*
 * Shows a mixed list in a swipe-capable RecyclerView, where each entry's Java type picks its row:
 * a String gives a header strip (type 0), an Integer a footer strip (type 2), and anything else a
 * token row (type 1). Only Token entries get data bound. Token rows show time, status, queue and
 * business details, plus a payment area whose visibility follows the token's payment fields. Taps
 * on a row or its pay button reach TokenActionListener through the adapter position stored in the
 * view's tag. With swipe on, rows use the swipeable layout with a right-edge pull-out.
 */
package com.fenritec.user.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import com.malinskiy.superrecyclerview.swipe.BaseSwipeAdapter;
import com.fenritec.user.R;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.vo.Token;

import java.util.ArrayList;

public class TokenListAdapter extends BaseSwipeAdapter {

    private ArrayList<Object> items;
    /**
     * Starts as the very same list object as items. resetItems and filterItems replace items with
     * a new list, and after that insertItem adds only to the new list.
     */
    private ArrayList<Object> originalItems;
    private Context context;

    private PreferenceHelper prefs;

    private boolean swipeEnabled = false;

    private TokenActionListener listener;
    /**
     * The position whose pay button was tapped last; -1 until the first tap.
     */
    private int selectedPosition = -1;

    public TokenListAdapter(Context context, ArrayList<Object> items, boolean swipeEnabled, TokenActionListener listener) {
        this.context = context;
        this.items = items;
        this.originalItems = items;
        this.swipeEnabled = swipeEnabled;
        prefs = new PreferenceHelper(this.context);
        this.listener = listener;
    }

    /**
     * Both bind overloads forward to bindViewHolder, so the base class's own binding runs only
     * where bindViewHolder calls super explicitly.
     */
    @Override
    public void onBindViewHolder(BaseSwipeAdapter.BaseSwipeableViewHolder holder, int position) {
        bindViewHolder((TokenViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTokenViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TokenViewHolder) holder, position);
    }

    public TokenViewHolder createTokenViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        View itemView;
        TokenViewHolder viewHolder;
        switch (viewType) {
            case 0:
                // Here you return a header
                itemView = LayoutInflater.from(context).inflate(R.layout.title_strip, parent, false);
                viewHolder = new TokenViewHolder(itemView, viewType);
                break;
            case 1:

                // The swipe settings below apply only when the swipeable layout was inflated. The
                // drag edge is on the right, and the hidden view is pulled out alongside the row.
                itemView = LayoutInflater.from(context).inflate(swipeEnabled ? R.layout.item_swipeable : R.layout.token_list_item, parent, false);
                viewHolder = new TokenViewHolder(itemView, viewType);
                if (swipeEnabled) {
                    final SwipeLayout swipeLayout = viewHolder.swipeLayout;
                    swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
                    swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                }
                break;
            // The footer, like the header, is an empty strip, and bindViewHolder does nothing for
            // type 2.
            case 2:

                // Here you return a footer
                itemView = LayoutInflater.from(context).inflate(R.layout.title_strip, parent, false);
                viewHolder = new TokenViewHolder(itemView, viewType);
                break;
            default:
                // Unknown types, including the -1 that getItemViewType returns on failure, get no
                // holder, and null is returned.
                viewHolder = null;
        }
        return viewHolder;
    }


    public void bindViewHolder(TokenViewHolder viewHolder, int position) {

        // The type is worked out again from the item rather than read from the holder, so the item
        // at this position must still match the holder's type.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                // Here you would bind the header
                break;
            case 1:
                // Here you bind the normal row
                if (swipeEnabled) {
                    // The base class binds only swipeable rows, whose layout holds the swipe
                    // parts.
                    super.onBindViewHolder(viewHolder, position);
                }

                // Type 1 covers every item that is not a String or an Integer, but only Tokens are
                // drawn; any other object leaves the row as it was.
                if (items.get(position) instanceof Token) {

                    Token token = (Token) items.get(position);
                    // The join date and time are joined with "T" and shown as day, full month name
                    // and 12-hour time.
                    viewHolder.timeText.setText(DateUtils.formatDate(token.getJoinDate()
                            + "T" + token.getJoinTime(), "dd MMMM, hh:mm aa"));

                    // Status is made visible first, so a recycled row that was hidden for a
                    // history token shows again. When both flags are set, live takes precedence
                    // over history.
                    viewHolder.statusText.setVisibility(View.VISIBLE);
                    if (token.isLive) {
                        viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.color_fenritec_blue));
                        viewHolder.statusText.setText(context.getString(R.string.live).toUpperCase());
                    } else if (token.isHistory){
                        viewHolder.statusText.setVisibility(View.INVISIBLE);
                    }else{
                        viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.manatee));
                        viewHolder.statusText.setText(context.getString(R.string.not_live).toUpperCase());
                    }

                    viewHolder.tokenNumberText.setText(String.valueOf(context.getString(R.string.token) + " " + token.getTokenNumber()));

                    viewHolder.queueNameText.setText(token.getQueueName());

                    if (!TextUtils.isEmpty(token.getTags())) {
                        viewHolder.tagsText.setVisibility(View.VISIBLE);
                        viewHolder.tagsText.setText(token.getTags());
                    }
                    else
                    {
                        viewHolder.tagsText.setVisibility(View.INVISIBLE);
                    }

                    viewHolder.businessNameText.setText(token.getBusinessName());

                    if (!TextUtils.isEmpty(token.getBusinessAddress())) {
                        viewHolder.addressText.setVisibility(View.VISIBLE);
                        viewHolder.addressText.setText(token.getBusinessAddress());
                    }
                    else
                    {
                        viewHolder.addressText.setVisibility(View.INVISIBLE);
                    }

                    // The tag holds the adapter position, which payClickListener parses back to
                    // find the token.
                    viewHolder.payButton.setTag(position);

                    // Payment is offered only when payments are enabled (value 1) and the status
                    // is non-empty and not "T_CANCEL".
                    if(token.getEnablePayments() == 1 && !TextUtils.isEmpty(token.getStatusType()) && !token.getStatusType().equals("T_CANCEL")) {
                        viewHolder.payButton.setVisibility(View.VISIBLE);
                        viewHolder.payButton.setOnClickListener(payClickListener);
                    }
                    else
                    {
                        viewHolder.payButton.setVisibility(View.GONE);
                    }

                    // The charges and paid views are hidden on every bind and only revealed below,
                    // so recycled rows do not keep them.
                    viewHolder.chargesLabel.setVisibility(View.GONE);
                    viewHolder.chargesAmountText.setVisibility(View.GONE);
                    viewHolder.paidText.setVisibility(View.GONE);
                    // Any online or refund amount hides the pay button and shows the paid text.
                    // Online 50 with refund 0 shows the amount and the paid label. Refund 20 alone
                    // shows only the refund text. When both are set, the amount shows and the
                    // refund text replaces the paid label.
                    if(token.getOnlineAmount() > 0 || token.getRefundAmount() > 0)
                    {
                        viewHolder.payButton.setVisibility(View.GONE);
                        viewHolder.paidText.setVisibility(View.VISIBLE);
                        if (token.getOnlineAmount() > 0)
                        {
                            viewHolder.chargesAmountText.setText(String.valueOf( context.getString(R.string.rs_new) + token.getOnlineAmount()));
                            viewHolder.paidText.setText(context.getString(R.string.paid));
                            viewHolder.chargesLabel.setVisibility(View.VISIBLE);
                            viewHolder.chargesAmountText.setVisibility(View.VISIBLE);
                        }

                        if (token.getRefundAmount() > 0)
                            viewHolder.paidText.setText(context.getString(R.string.refund_initiated));
                    }

                    // The divider appears only when a payment view is visible; INVISIBLE keeps its
                    // space.
                    if(viewHolder.payButton.getVisibility() == View.GONE && viewHolder.chargesLabel.getVisibility() == View.GONE && viewHolder.paidText
                            .getVisibility() == View.GONE)
                        viewHolder.dividerView.setVisibility(View.INVISIBLE);
                    else
                        viewHolder.dividerView.setVisibility(View.VISIBLE);

                    // The row's tag is also the position, which itemClickListener casts back to
                    // int.
                    viewHolder.itemView.setTag(position);
                    viewHolder.itemView.setOnClickListener(itemClickListener);



                }
                break;
            case 2:
                // Here you bind the footer row
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any exception during the lookup, such as a position out of range, yields -1. A null
        // entry is neither a String nor an Integer, so it is typed as a token row.
        try {
            if (items.get(position) instanceof String) {
                return 0;
            } else if (items.get(position) instanceof Integer) {
                return 2;
            } else {
                return 1;
            }
        } catch(Exception ignored) {}
        return -1;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public void addItem(Object item) {
        // Appends by inserting at the current size.
        insertItem(item, items.size());
    }


    public Object getItem(int position) {
        // Positions at or past the size, or a null list, return null.
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void insertItem(Object item, int position) {
        closeAllExcept(null);
        items.add(position, item);
        // Example: inserting at 3 into a list of 5 makes its size 6, so 6 - 3 - 1 = 2 rows,
        // positions 4 and 5, are rebound.
        notifyItemInserted(position);
        // The rows below move down, so they are bound again with the positions their taps report.
        notifyItemRangeChanged(position + 1, items.size() - position - 1);
    }

    /*
        Method to make search for all the items in the list.
     */

    @Deprecated
    public void resetItems(){
        // Builds a new list holding every original item, so later filtering and insertions no
        // longer change originalItems.
        items = new ArrayList<Object>();
        items.addAll(originalItems);
        notifyDataSetChanged();
    }

    @Deprecated
    public void filterItems(String filterString){
        // Keeps only Token entries whose queue name, business name or token number contains the
        // filter text, ignoring case, so headers and footers drop out; for example, the filter
        // "12" matches token 312.
        items = new ArrayList<Object>();

        for(Object obj:originalItems){
            if(obj instanceof  Token) {
                Token token = (Token) obj;
                if (token.getQueueName().toLowerCase().contains(filterString.toLowerCase())
                        || token.getBusinessName().toLowerCase().contains(filterString.toLowerCase())
                        || String.valueOf(token.getTokenNumber()).toLowerCase().contains(filterString.toLowerCase())) {
                    items.add(obj);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }


    private View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is parsed back into the position set at bind time and looked up in the
            // current items list.
            selectedPosition = Integer.parseInt(view.getTag().toString());
            listener.onPayClick((Token) items.get(selectedPosition));
        }
    };
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The Integer tag is unboxed and passed on, so the listener gets a position, not the
            // Token itself.
            listener.onItemClick((int) view.getTag());
        }
    };
    /**
     * View holder to be used with items of the list.
     */
    public static class TokenViewHolder extends BaseSwipeAdapter.BaseSwipeableViewHolder {

        RelativeLayout rootLayout;

        TextView timeText;
        TextView tokenNumberText;
        TextView statusText;
        TextView queueNameText;
        TextView tagsText;
        TextView businessNameText;
        TextView addressText;
        TextView chargesLabel;
        TextView chargesAmountText;
        TextView paidText; // To show whether payment has been made or not
        Button payButton;
        View dividerView;
        View itemView;

        public TokenViewHolder(View itemView, int viewType) {
            super(itemView);
            // Kept in the holder's own field, which bindViewHolder uses for the row tag and the
            // click listener.
            this.itemView = itemView;

            // Only token rows (type 1) look up their child views; header and footer holders leave
            // them null, and bindViewHolder reads them only for type 1.
            if (viewType == 1)
            {
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.rel_lay_fenritec_list_item);
                timeText = (TextView) itemView.findViewById(R.id.tv_token_time);
                tokenNumberText = (TextView) itemView.findViewById(R.id.tv_token_number);
                statusText = (TextView) itemView.findViewById(R.id.tv_token_status);
                queueNameText = (TextView) itemView.findViewById(R.id.tv_queue_name);
                tagsText = (TextView) itemView.findViewById(R.id.tv_queue_tags);
                businessNameText = (TextView) itemView.findViewById(R.id.tv_business_name);
                addressText = (TextView) itemView.findViewById(R.id.tv_business_address);
                chargesLabel = (TextView) itemView.findViewById(R.id.tv_booking_charges);
                chargesAmountText = (TextView) itemView.findViewById(R.id.tv_booking_charges_amount);
                paidText = (TextView) itemView.findViewById(R.id.tv_paid);
                payButton = (Button) itemView.findViewById(R.id.btn_make_payment);
                dividerView = itemView.findViewById(R.id.view_divider_3);
            }
        }
    }

    public interface TokenActionListener {
        void onPayClick(Token token);
        void onItemClick(int position);
    }

}
