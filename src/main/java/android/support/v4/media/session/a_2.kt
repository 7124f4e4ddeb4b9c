/*
 * Replaces the views of every given widget id with a new RemoteViews of the stocks_widget layout,
 * all in one manager call; StocksWidgetProvider calls it on each update.
 */
package android.support.v4.media.session

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews

import com.you.stocks.stock_s.R

object a_2 {
    /** Gives each widget in [ids] new views of the widget layout. */
    @JvmStatic
    fun Q(context: Context, appWidgetManager: AppWidgetManager, ids: IntArray) {
        appWidgetManager.updateAppWidget(ids, RemoteViews(context.packageName, R.layout.stocks_widget))
    }
}
