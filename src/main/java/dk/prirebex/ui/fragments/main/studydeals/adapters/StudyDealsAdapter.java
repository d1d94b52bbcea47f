/*
 * Binds QuickDeal items to list rows that show a name, logo, description and a live countdown to
 * each deal's end. Each row's timer TextView gets one DealTimer, kept in a map keyed by that
 * TextView, so when a recycled row is rebound its previous timer is cancelled before a new one
 * starts for the new item. DealTimer rewrites the text every second, as days when a day or more is
 * left and as hours, minutes and seconds otherwise, and shows Finished at the end. cancelAllTimers
 * stops every timer in the map and empties it; StudyDealsFragment calls it when its view is
 * destroyed.
 */
package dk.prirebex.ui.fragments.main.studydeals.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.QuickDeal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StudyDealsAdapter extends ArrayAdapter<QuickDeal> {
	
	private LayoutInflater inflater;
	/**
	 * Holds one running timer per timer TextView; since rows are recycled, the map has at most one
	 * entry per row view ever inflated.
	 */
	private Map<TextView, CountDownTimer> counters;

	public StudyDealsAdapter(Context context, List<QuickDeal> objects) {
		super(context, R.layout.list_item_quick_deal, objects);
		this.inflater = LayoutInflater.from(context);
		counters = new HashMap<>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuickDeal item = getItem(position);
		
		ViewHolder holder;
		
		// Inflates and tags a holder only for a fresh row; recycled rows reuse their stored
		// holder, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_quick_deal, parent, false);
			holder = initViewHolder(convertView);
			convertView.setTag(holder);			
		} else {
			holder = (ViewHolder) convertView.getTag();			
		}
		
		holder.dealName.setText(item.name);
		
		ImageLoader.getInstance().displayImage(item.logo, holder.logo);
		
		TextView timerView = holder.dealTimer;
		// A recycled row still carries the timer of the item it showed before, and cancelling it
		// stops two timers from writing to one TextView.
		CountDownTimer cdt = counters.get(holder.dealTimer);
		
		if (null != cdt) {
			cdt.cancel();
		}
		
		// finishedAt is in seconds, so it is scaled to milliseconds before comparing with the
		// clock. A deal that has already ended gives no time left, and its timer shows Finished
		// at once.
		long difference = (item.finishedAt * 1000L) - System.currentTimeMillis();
		CountDownTimer newTimer = new DealTimer(difference, 1000, timerView);
		
		counters.put(timerView, newTimer);
		newTimer.start();
		
		holder.dealText.setText(item.description);
		
		return convertView;
	}
	
	private ViewHolder initViewHolder(View rowView) {
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.dealName = (TextView) rowView.findViewById(R.id.quick_deal_name);
		viewHolder.dealTimer = (TextView) rowView.findViewById(R.id.quick_deal_timer);
		viewHolder.dealText = (TextView) rowView.findViewById(R.id.quick_deal_text);
		viewHolder.logo = (ImageView) rowView.findViewById(R.id.quick_deal_logo);
		
		return viewHolder;
	}
	
	protected class DealTimer extends CountDownTimer {
		
		TextView textView;
		
		DealTimer(long millisInFuture, long countDownInterval, TextView textView) {
			super(millisInFuture, countDownInterval);
			this.textView = textView;			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
			int days = 0;
			int hours = 0;
			int min = 0;
			int sec = 0;
			
			String sDate = "";
			
			// The strict comparison means exactly one day stays in the hour format as "24 hr
			// 00 min 00 sec".
			if (millisUntilFinished > DateUtils.DAY_IN_MILLIS) {
				// Example: 90,000,000 ms left (25 h) gives days 1, and the text is only the day
				// count with the days string, since the hour format below is used only when days
				// is 0.
				days = (int) (millisUntilFinished / DateUtils.DAY_IN_MILLIS);				
				sDate += days + " " + getContext().getResources().getString(R.string.deals_date_days);
			} 
			
			millisUntilFinished = millisUntilFinished - days * DateUtils.DAY_IN_MILLIS; 

			if (millisUntilFinished > DateUtils.HOUR_IN_MILLIS) {
				hours = (int) (millisUntilFinished / DateUtils.HOUR_IN_MILLIS);				
				
			} 
			
			millisUntilFinished = millisUntilFinished - hours * DateUtils.HOUR_IN_MILLIS;
			
			if (millisUntilFinished > DateUtils.MINUTE_IN_MILLIS) {
				min = (int) (millisUntilFinished / DateUtils.MINUTE_IN_MILLIS);				
			} 
			
			millisUntilFinished = millisUntilFinished - min * DateUtils.MINUTE_IN_MILLIS;
			
			// A leftover under a full second counts as 0 sec; with 5,500 ms left, the text shows
			// 05 sec.
			if (millisUntilFinished > DateUtils.SECOND_IN_MILLIS) {
				sec = (int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS);				
			} 
			
			if (days == 0) {
				sDate = String.format("%02d", hours) + " hr " + 
						String.format("%02d", min) + " min " + 
						String.format("%02d", sec) + " sec";
			}
			
			textView.setText(sDate.trim());
		}

		@Override
		public void onFinish() {
			textView.setText("Finished");
		}		
	}
	
	public void cancelAllTimers() {
		Set<Map.Entry<TextView, CountDownTimer>> entries = counters.entrySet();
		Iterator<Map.Entry<TextView, CountDownTimer>> it = entries.iterator();

		while (it.hasNext()) {
			// Each cancel is wrapped, so a failure on one timer does not stop the others from
			// being cancelled; the map is emptied afterwards.
			try {
				Map.Entry<TextView, CountDownTimer> pairs = it.next();
				CountDownTimer cdt = pairs.getValue();
				cdt.cancel();				
			} catch (Exception e) {
				
			}
		}	
		counters.clear();
	}
	
	private static class ViewHolder {
		public TextView dealName;
		public TextView dealTimer;
		public TextView dealText;
		public ImageView logo;
	}
}
