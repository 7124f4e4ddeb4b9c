/*
 * Widget provider that answers every update broadcast with a_2.Q, which gives each listed widget
 * new views of the stocks layout.
 */
package com.you.stocks.stock_s

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import android.support.v4.media.session.a_2

class StocksWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        a_2.Q(context, appWidgetManager, appWidgetIds)
    }
}
