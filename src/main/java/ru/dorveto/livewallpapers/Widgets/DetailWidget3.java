/*
 * Renders a home-screen widget with the current time and date, plus today's high and low
 * temperatures with a weather icon. All data comes from a shared Bastion7Service that is handed in
 * through setService. Every update path (onUpdate, or update and options broadcasts via
 * updateAllWidgets) goes into updateWidget, which only starts the service and returns while it is
 * absent. A RemoteViews is built once per provider instance and reused, with click broadcasts
 * routed back to onReceive to open the detail screen or the alarm list. Background transparency
 * comes from a per-widget entry in the widget_pref preferences, which onDeleted clears.
 */
package ru.dorveto.livewallpapers.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.AlarmClock;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.badlogic.gdx.utils.Array;
import com.google.firebase.crash.FirebaseCrash;

import java.text.SimpleDateFormat;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.DaySegment;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.weatherlwp.pro.R;

public class DetailWidget3 extends AppWidgetProvider {
	/**
	 * Shared by every instance; while it is null, every update and every click only tries to start
	 * the service and then returns.
	 */
	private static Bastion7Service service;
	/**
	 * Scratch copy of the service's current weather, refreshed only on text updates; its timestamp
	 * picks the day summary.
	 */
	private SolarState weatherState = new SolarState(0L, 0, 0L);
	private static SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm");
	/**
	 * 12-hour pattern with no AM/PM marker, chosen when WallpaperConfig.use24HourFormat is false.
	 */
	private static SimpleDateFormat time12Format = new SimpleDateFormat("hh:mm");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMMM");
	/**
	 * Built on the first successful update and reused afterwards, so the click intents bound at
	 * creation carry the widget id of that first call.
	 */
	private RemoteViews views;
	
	/**
	 * Linear scan that returns the first segment falling on the same day as tNow, as judged by
	 * DaySegment.sameDay, or null when none does; the caller shows null as icon wi0 with empty
	 * temperatures.
	 */
	private static DaySegment findSummary(Array<DaySegment> list, long tNow) {
		Log.d("Df", "findSummary tNow = "+ tNow);
		
		for (int i = 0; i < list.size; i++) 
			if (DaySegment.sameDay(tNow, list.get(i).startTime))
				return list.get(i);
		
		return null;
	}
	
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean updateText) { 
		Log.d("Skyview widget3", "updateWidget");
		
		// Starting the service is the only work done without it; the widget keeps its old content
		// until a later update finds the service set.
		if (service == null) {
			try {
				Intent intent = new Intent(context, Bastion7Service.class);
			    context.startService(intent);
			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrash.report(e);
			}
			return;
		}
		
		try {
	        if ( views == null) {
	        	views = new RemoteViews(context.getPackageName(), R.layout.widget3);
	        	// A fresh RemoteViews has no weather text yet, so the weather part is forced on
	        	// even when an options-change call passed false.
	        	updateText = true;
	        	
	    		Intent widgetOnItemClick = new Intent(context, DetailWidget3.class);
				widgetOnItemClick.setAction("ON_WIDGET3_CLICK");
				widgetOnItemClick.putExtra("appWidgetId", appWidgetId);
				// The request code is the widget id, so pending intents of different widgets stay
				// separate, and the two distinct actions let both broadcasts coexist for one id.
				PendingIntent onItemClickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetOnItemClick, 0);
				views.setOnClickPendingIntent(R.id.widget3FullLayout, onItemClickPendingIntent);
	    		
	    		Intent widgetOpenClock = new Intent(context, DetailWidget3.class);
	    		widgetOpenClock.setAction("ON_WIDGET3_OPEN_CLOCK");
	    		widgetOpenClock.putExtra("appWidgetId", appWidgetId);
				PendingIntent timePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetOpenClock, 0);
				views.setOnClickPendingIntent(R.id.timeTextView, timePendingIntent);
	        }
	        
			RemoteViews views = this.views;
			Bastion7Service service = DetailWidget3.service; 
			
			// Clock and date are rewritten on every call, unlike the weather part below.
			long tNow = service.getTimeSource().getCurrentTime();
        	views.setTextViewText(R.id.timeTextView, service.getForecastManager().getTimeZoneDirector().formatTime(tNow, WallpaperConfig.use24HourFormat ? time24Format : time12Format));
			
        	views.setTextViewText(R.id.dateTextView, WeatherUtils.capitalize(service.getForecastManager().getTimeZoneDirector().formatTime(tNow, dateFormat)));

        	if (updateText) {

        		weatherState.copyAll(service.getCurrentWeather());
				
				// Looks up the day by the copied weather's timestamp rather than tNow, so the
				// summary follows the weather data's own day.
				DaySegment w = findSummary(service.getForecastManager().getLocalEntries(), weatherState.timestamp);
				
				if (w != null) {
					// Icons are resolved by name, wi plus the code from WeatherUtils.getIconCode;
					// a name with no matching drawable yields id 0.
					views.setImageViewResource(R.id.weatherImageView, context.getResources().getIdentifier("wi"+WeatherUtils.getIconCode(w), "drawable", context.getPackageName()));
					
					views.setTextViewText(R.id.tempTextView, WeatherUtils.formatTemperature(w.maxValue, false, false));
					views.setTextViewText(R.id.temp2TextView, WeatherUtils.formatTemperature(w.minValue, false, false));
				} else {
					views.setImageViewResource(R.id.weatherImageView, context.getResources().getIdentifier("wi0", "drawable", context.getPackageName()));
					views.setTextViewText(R.id.tempTextView, "");
					views.setTextViewText(R.id.temp2TextView, "");
				}
        	}
        	
			SharedPreferences settings = context.getSharedPreferences("widget_pref", 0);
			int alpha = settings.getInt("widget_alpha_" + appWidgetId, 50);
			// Maps the stored 0-100 percentage onto the 0-255 alpha range with truncation: the
			// default 50 gives 127.5, applied as 127.
			int alphaS = (int) (alpha / 100f * 255f);
			this.views.setInt(R.id.rectangleImageView, "setAlpha", alphaS);
        } catch (Exception e) { 
        	e.printStackTrace();
			FirebaseCrash.report(e);
        }   
		
		// Pushed even after a caught exception, so the widget shows whatever was applied before
		// the failure.
		appWidgetManager.updateAppWidget(appWidgetId, this.views);
	}
	
	private void updateAllWidgets(Context context, boolean updateText) {
		// Collects every placed instance of this provider, so one broadcast refreshes all of them
		// with the same flag.
		ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i : appWidgetIds)
			updateWidget(context, appWidgetManager, i, updateText);
	}
	
	public static void setService(Bastion7Service service) {
		DetailWidget3.service = service;
	}
	
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Drops the per-widget alpha keys of removed widgets; commit writes synchronously.
		SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref", 0).edit();
		for(int widgetId : appWidgetIds)
			editor.remove("widget_alpha_"+widgetId);
        editor.commit();
    }
	
	@Override
    public void onDisabled(Context context) {
		super.onDisabled(context);
    }
	
	@Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
    		Intent intent = new Intent(context, Bastion7Service.class);
    	    context.startService(intent);
		} catch (Exception e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts to the callbacks before the
		// custom handling below runs.
		super.onReceive(context, intent);
		String action = intent.getAction();
		if (action == null)
			return;

		Log.d("Skyview widget3", "onReceive3 "+intent.getAction());
		
		// Without the service, click actions are dropped after the start attempt.
		if (service == null) {
			try {
				Intent sintent = new Intent(context, Bastion7Service.class);
			    context.startService(sintent);
			} catch (Exception e) {
				FirebaseCrash.report(e);
				e.printStackTrace();
			}
			return;
		}
		
		if (action.equalsIgnoreCase("ON_WIDGET3_CLICK")) {
			Intent dintent = new Intent(context, DetailActivity.class);
			dintent.putExtra("launch_from", "widget3");
			dintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(dintent);
	        WallpaperConfig.launchingDetail = true;
	        Toast.makeText(context, context.getString(R.string.loading), Toast.LENGTH_SHORT).show();
	        return;
		} 
		
		if (action.equalsIgnoreCase("ON_WIDGET3_OPEN_CLOCK")) {
            try {
            	// Opens whichever app handles the alarm list; a failure, such as no handler, is
            	// only reported.
            	Intent intent1 = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            	intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(intent1);
            } catch (Exception e) {
    			FirebaseCrash.report(e);
                e.printStackTrace();
            }
			return;
		}
		   
        // A full update redraws the weather too, while an options change such as a resize
        // refreshes only clock, date and transparency.
        if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
	        if (service == null)
	        	return;
	        
	        updateAllWidgets(context, true);
        } else if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
        	if (service == null)
	        	return;
        	
        	updateAllWidgets(context, false);
        }
    }
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) { 
		Log.d("Skyview widget3", "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        // Each id passed in gets a full redraw, including the weather.
        for (int i : appWidgetIds)
			updateWidget(context, appWidgetManager, i, true);
    }
}
