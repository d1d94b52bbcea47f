/*
 * Binds quick deals to rows showing a name, a description, a live countdown until the deal ends
 * and a "use deal" button tinted by whether the deal is online. Each row's timer view owns at most
 * one running CountDownTimer, tracked in the counters map. When a row is recycled, its old timer
 * is cancelled before a new one starts for the new deal. The timers keep ticking until
 * cancelAllTimers stops them. Button taps all arrive at this adapter's onClick, which reads the
 * deal stored on the button's tag and forwards it to the listener set through
 * setOnProviderDetailsDealClick, if there is one.
 */
package dk.prirebex.ui.fragments.main.discounts.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.QuickDeal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderDetailsDealsAdapter extends ArrayAdapter<QuickDeal> implements View.OnClickListener {
    private LayoutInflater inflater;
    /**
     * Keyed by the timer TextView, so a recycled row replaces its entry rather than adding one.
     * The map therefore holds at most one timer per inflated row.
     */
    private Map<TextView, CountDownTimer> counters;
    private OnProviderDetailsDealClick onProviderDetailsDealClick;

    public ProviderDetailsDealsAdapter(Context context, List<QuickDeal> objects) {
        super(context, R.layout.list_item_provider_details_deals, objects);

        inflater = LayoutInflater.from(context);
        counters = new HashMap<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuickDeal item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_provider_details_deals, parent, false);
            holder = initViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.dealName.setText(item.name);
        holder.dealText.setText(item.description);

        TextView timerView = holder.dealTimer;


        // A recycled row's view still has the timer started for its previous deal. Cancelling it
        // stops two timers from writing different countdowns into the same TextView.
        CountDownTimer oldTimer = counters.get(holder.dealTimer);
        if(oldTimer != null) {
            oldTimer.cancel();
        }

        // Multiplying by 1000L turns finishedAt into milliseconds and does the arithmetic in long.
        // A deal that has already ended counts down from 0, so it shows as finished at once.
        long difference = item.finishedAt * 1000L - System.currentTimeMillis();
        long remaining = Math.max(difference, 0);
        // The 1000 ms interval makes onTick refresh the text roughly once a second.
        CountDownTimer timer = new DealTimer(remaining, 1000, timerView);
        // Recording the timer here lets the next reuse of this view, or cancelAllTimers, find and
        // stop it.
        counters.put(timerView, timer);
        timer.start();

        // The button carries its deal because one shared onClick serves every row and needs the
        // tag to tell which deal was tapped.
        holder.button.setTag(item);
        if(item.isOnline) {
            holder.button.setBackgroundResource(R.drawable.back_green_button_selector);
        } else {
            holder.button.setBackgroundResource(R.drawable.back_orange_button_selector);
        }

        return convertView;
    }

    private ViewHolder initViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.dealName = (TextView) view.findViewById(R.id.deal_name);
        viewHolder.dealTimer = (TextView) view.findViewById(R.id.deal_note);
        viewHolder.dealText = (TextView) view.findViewById(R.id.deal_text);

        viewHolder.button = (Button) view.findViewById(R.id.button_use_deal);
        // The listener is set once at inflation. Recycled views keep it, and only the button's tag
        // changes per position.
        viewHolder.button.setOnClickListener(this);

        return viewHolder;
    }

    /**
     * Stops every countdown started by getView and empties the map. Without this call, the timers
     * go on running and updating their views after the list is no longer shown.
     */
    public void cancelAllTimers() {
        for (Map.Entry<TextView, CountDownTimer> pairs : counters.entrySet()) {
            try {
                CountDownTimer cdt = pairs.getValue();
                cdt.cancel();
            } catch (Exception e) {

            }
        }
        // Clearing after cancelling means later getView calls start from an empty map and never
        // cancel a timer twice.
        counters.clear();
    }

    public void setOnProviderDetailsDealClick(OnProviderDetailsDealClick onProviderDetailsDealClick) {
        this.onProviderDetailsDealClick = onProviderDetailsDealClick;
    }

    @Override
    public void onClick(View v) {
        // The tag is the QuickDeal that getView attached for the row's current position.
        QuickDeal quickDeal = (QuickDeal) v.getTag();
        if (onProviderDetailsDealClick != null) {
            onProviderDetailsDealClick.onDealClick(quickDeal);
        }
    }


    /**
     * Renders the remaining time into one TextView on each tick and writes a fixed "Finished"
     * label when the countdown ends.
     */
    protected class DealTimer extends CountDownTimer {
        TextView textView;

        DealTimer(long millisInFuture, long countDownInterval, TextView textView) {
            super(millisInFuture, countDownInterval);
            this.textView = textView;
        }

        @Override
        public void onTick(long millisUntilFinished) {

            int seconds = 0;
            int minutes = 0;
            int hours = 0;
            int days = 0;
            String sDate = "";

            // With more than 86,400,000 ms left, only the whole day count and the localized days
            // label are shown. For example, 90,000,000 ms gives days = 1.
            if(millisUntilFinished > 1000 * 60 * 60 * 24) {
                days = (int) (millisUntilFinished / (1000 * 60 * 60 * 24));
                sDate += days +" " + getContext().getResources().getString(R.string.deals_date_days);
            }
            // The arithmetic is done in long. When days is 0 this subtracts nothing, and otherwise
            // it leaves the part under one day for the finer fields.
            millisUntilFinished = millisUntilFinished - days * 1000L * 60 * 60 * 24;

            // Trace for 3,725,000 ms: hours = 1, leaving 125,000; minutes = 2, leaving 5,000;
            // seconds = 5. The strict greater-than tests mean a remainder of exactly 1000 yields
            // seconds = 0.
            if (millisUntilFinished > 1000 * 60 * 60) {
                hours = (int) (millisUntilFinished / (1000 * 60 * 60));
            }
            millisUntilFinished = millisUntilFinished - hours * 1000L * 60 * 60;

            if (millisUntilFinished > 1000 * 60) {
                minutes = (int) (millisUntilFinished / (1000 * 60));
            }
            millisUntilFinished = millisUntilFinished - minutes * 1000L * 60;

            if (millisUntilFinished > 1000) {
                seconds = (int) (millisUntilFinished / 1000);
            }


            // The hours, minutes and seconds fields appear only within the final day. The trace
            // above renders "01 hr 02 min 05 sec".
            if(days == 0) {
                sDate += String.format("%02d", hours) + " hr " + String.format("%02d", minutes) + " min " + String.format("%02d", seconds)+" sec";
            }

            textView.setText(sDate.trim());
        }

        @Override
        public void onFinish() {
            textView.setText("Finished");
        }
    }

    private static class ViewHolder {
        public TextView dealName;
        public TextView dealTimer;
        public TextView dealText;
        public Button button;
    }

    /**
     * Receives the deal whose button was tapped.
     */
    public interface OnProviderDetailsDealClick {
        void onDealClick(QuickDeal quickDeal);
    }
}
