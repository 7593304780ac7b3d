/*
 * Renders a home-screen widget listing the location name and up to seven forecast days, each row
 * with a weekday, high and low temperature and an icon. All data is read from a shared
 * Bastion7Service supplied through setService. Updates from onUpdate or from update and options
 * broadcasts pass through updateAllWidgets into updateWidget, which uses findWeek to pick the days
 * and bindDay to fill or hide each row. Tapping the widget opens the detail screen. Tapping a day
 * row sends a broadcast whose action carries that day's start time, which onReceive parses to move
 * the service's time source forward. Transparency is read per widget from widget_pref and cleared
 * in onDeleted.
 */
package ru.dorveto.livewallpapers.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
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

public class DetailWidget4 extends AppWidgetProvider {
	/**
	 * Shared across instances; while it is null, updates and taps only try to start the service.
	 */
	private static Bastion7Service service;
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
	private SolarState weatherState = new SolarState(0L, 0, 0L);
	/**
	 * Created on the first successful update and reused; only at creation is updateText forced
	 * true, so the rows are filled at least once.
	 */
	private RemoteViews views;
	
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean updateText) {
		Log.d("Skyview widget4", "updateWidget");
		
		// Starting the service is the only work done without it, and the widget keeps its previous
		// content.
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
	        if (views == null) {
	        	views = new RemoteViews(context.getPackageName(), R.layout.widget4);
	        	
	    		Intent widgetOnItemClick = new Intent(context, DetailWidget4.class);
				widgetOnItemClick.setAction("ON_WIDGET4_CLICK");
				widgetOnItemClick.putExtra("appWidgetId", appWidgetId);
				// Whole-widget tap; the request code is the widget id, keeping each widget's
				// intent separate.
				PendingIntent onItemClickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetOnItemClick, 0);
				views.setOnClickPendingIntent(R.id.widget4FullLayout, onItemClickPendingIntent);
				
				updateText = true;
	        }
	        
			RemoteViews views = this.views;
			Bastion7Service service = DetailWidget4.service;
			
			if (updateText) {
				// Location and rows are rewritten only when updateText is true, so an options
				// change keeps the previous content and refreshes transparency alone.
				views.setTextViewText(R.id.locationTextView, service.getForecastManager().locationName);
				
				// findWeek always returns seven slots, so indexes 0 to 6 are valid; missing days
				// are null and bindDay hides their rows.
				DaySegment[] wl = findWeek(service.getForecastManager().getLocalEntries(), service.getTimeSource().getCurrentTime());

				bindDay(views, R.id.time0, R.id.description0TextView, R.id.temp0TextView, R.id.temp02TextView, R.id.weather0ImageView, wl[0], context, appWidgetId);
				bindDay(views, R.id.time1, R.id.description1TextView, R.id.temp1TextView, R.id.temp12TextView, R.id.weather1ImageView, wl[1], context, appWidgetId);
				bindDay(views, R.id.time2, R.id.description2TextView, R.id.temp2TextView, R.id.temp22TextView, R.id.weather2ImageView, wl[2], context, appWidgetId);
				bindDay(views, R.id.time3, R.id.description3TextView, R.id.temp3TextView, R.id.temp32TextView, R.id.weather3ImageView, wl[3], context, appWidgetId);
				bindDay(views, R.id.time4, R.id.description4TextView, R.id.temp4TextView, R.id.temp42TextView, R.id.weather4ImageView, wl[4], context, appWidgetId);
				
				bindDay(views, R.id.time5, R.id.description5TextView, R.id.temp5TextView, R.id.temp52TextView, R.id.weather5ImageView, wl[5], context, appWidgetId);
				bindDay(views, R.id.time6, R.id.description6TextView, R.id.temp6TextView, R.id.temp62TextView, R.id.weather6ImageView, wl[6], context, appWidgetId);
        	}
			
			SharedPreferences settings = context.getSharedPreferences("widget_pref", 0);
			int alpha = settings.getInt("widget_alpha_" + appWidgetId, 50);
			// Converts the stored percentage to 0-255 alpha with truncation: 80 gives 204, and the
			// default 50 gives 127.
			int alphaS = (int) (alpha / 100f * 255f);
			this.views.setInt(R.id.rectangleImageView, "setAlpha", alphaS);
        } catch (Exception e) {
        	e.printStackTrace();
			FirebaseCrash.report(e);
        }

		// Pushed even after a caught exception, so rows bound before the failure still show.
		appWidgetManager.updateAppWidget(appWidgetId, this.views);
	}
	
	private void updateAllWidgets(Context context, boolean updateText) {
		ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int i : appWidgetIds) {
			updateWidget(context, appWidgetManager, i, updateText);
		}
	}
	
	/**
	 * Fills one forecast row from day, or hides the row with GONE when day is null. The weekday
	 * label is the day's start time, formatted in the service's time zone with the short EEE
	 * pattern and capitalized.
	 */
	private static void bindDay(RemoteViews views, int rowId, int dayTextViewId, int maxTempTextViewId, int minTempTextViewId, int iconId, DaySegment day, Context context, int appWidgetId) {
		if (day != null) {
			views.setViewVisibility(rowId, View.VISIBLE);

			views.setTextViewText(dayTextViewId, WeatherUtils.capitalize(service.getForecastManager().getTimeZoneDirector().formatTime(day.startTime, dayFormat)));
			views.setTextViewText(maxTempTextViewId, WeatherUtils.formatTemperature(day.maxValue, false, false));
			views.setTextViewText(minTempTextViewId, WeatherUtils.formatTemperature(day.minValue, false, false));
			views.setImageViewResource(iconId, context.getResources().getIdentifier("wi"+ WeatherUtils.getIconCode(day), "drawable", context.getPackageName()));
			
			Intent widgetOnItemClick = new Intent(context, DetailWidget4.class);
			// Embedding the start time makes each row's action unique, so the intents stay
			// distinct despite sharing the widget id as request code; onReceive parses the time
			// back out.
			widgetOnItemClick.setAction("ON_WIDGET4_REVIEW_" + day.startTime);
			widgetOnItemClick.putExtra("appWidgetId", appWidgetId);
			PendingIntent onItemClickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetOnItemClick, 0);
			views.setOnClickPendingIntent(rowId, onItemClickPendingIntent);
		} else
			views.setViewVisibility(rowId, View.GONE);
	}
	
	public static void setService(Bastion7Service service) {
		DetailWidget4.service = service;
	}
	
	/**
	 * Starts at tNow and probes one day later each round, taking the first entry on each probed
	 * day. Days with no entry are skipped and later days move up, so filled slots are packed from
	 * index 0. It makes at most list.size probes and stops at seven hits: with three entries for
	 * today, tomorrow and the day after, three probes fill slots 0 to 2 and leave 3 to 6 null. A
	 * null list yields all nulls.
	 */
	private static DaySegment[] findWeek(Array<DaySegment> list, long tNow) {
		DaySegment[] result = new DaySegment[7];
		int count = 0;
		
		if (list != null) {
			long probeTime = tNow;
			for (int i = 0; i < list.size; i++) {
				DaySegment w = null;
				for (int j = 0; j < list.size; j++)
					if (DaySegment.sameDay(probeTime, list.get(j).startTime)) {
						w = list.get(j);
						break;
					}

				if (w != null) {
					result[count] = w;
					count++;
				}

				if (count >= 7)
					return result;

				// One day in milliseconds, 86,400,000, which fits in int arithmetic before it is
				// added to the long.
				probeTime += 24 * 3600 * 1000;
			}
		}
		
		return result;
	}
	
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Removes the alpha keys of deleted widgets; commit writes synchronously.
		final SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref", 0).edit();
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
		super.onReceive(context, intent);
		String action = intent.getAction();
		if (action == null)
			return;
		
		Log.d("Skyview widget4", "onReceive4 "+intent.getAction());
		
		// Without the service, even taps are dropped after the start attempt.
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
		
		if (action.equalsIgnoreCase("ON_WIDGET4_CLICK")) {
			Intent dintent = new Intent(context, DetailActivity.class);
			dintent.putExtra("launch_from", "widget4");
			dintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(dintent);
	        WallpaperConfig.launchingDetail = true;
	        Toast.makeText(context, context.getString(R.string.loading), Toast.LENGTH_SHORT).show();
	        return;
		} else if (action.contains("ON_WIDGET4_REVIEW_")) {
			if (service == null)
	        	return;

			try {
	        	// Recovers the start time from the action; a non-numeric suffix throws and is only
	        	// reported.
	        	long tm = Long.parseLong(action.replace("ON_WIDGET4_REVIEW_", ""));
	        	// Moves the time source only to a future day and only when the license gate
	        	// reports ready; taps on the current day, on past days or while the gate is not
	        	// ready change nothing.
	        	if (tm > service.getTimeSource().getCurrentTime() && service.getDataManager().getLicenseGate().isReady()) {
	        		service.getTimeSource().correctTo(tm);
	        	}
	        } catch (Exception e) {
	        	e.printStackTrace();
				FirebaseCrash.report(e);
	        }

	        return;
		}
		
        // A full update redraws the rows, while an options change such as a resize refreshes only
        // transparency.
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
		Log.d("Skyview widget4", "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        // Each id passed in gets a full redraw of its rows.
        for (int i : appWidgetIds)
			 updateWidget(context, appWidgetManager, i, true);
    }
}
