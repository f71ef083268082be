/*
 * Collects the integer message codes, start and stop hooks for the SQLite manager, and helpers
 * that post Android Messages to handlers. Every send overload funnels into the six-argument
 * version, which builds a pooled Message and posts it, optionally delayed. The static
 * sqliteHandler is the shared target that activities post to, for example FindActivity's location
 * updates. finishManagers ends the manager and then calls setReference(null) on that handler.
 */
package com.ixvolia.berkovitsa.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;

public class Postal {
    private static final String TAG = Postal.class.getSimpleName();

    /**
     * Shared target for database requests. It starts null, and send drops any message whose
     * handler is null, so requests posted before it is assigned are lost without error.
     */
    public static SQLiteManager.SQLiteHandler sqliteHandler;

    static {
        sqliteHandler = null;
    }

    /**
     * Control codes use small values, while the request codes below are offset by 0x100 so the two
     * groups never overlap. For example, GET_ITEM is 0x100 + 0x10 = 272.
     */
    public static final int START = 1;
    public static final int FINISH = 2;

    public static final int TIGHTEN = 3;
    public static final int LANGUAGE = 4;
    public static final int HANDLER = 5;

    public static final int UPDATE_ITEM_DISTANCES = 0x100 + 1;
    public static final int UPDATE_ROUTE_DISTANCES = 0x100 + 2;

    public static final int GET_REGION = 0x100 + 3;
    public static final int GET_REGION_INFO = 0x100 + 4;
    public static final int GET_REGION_IMAGES = 0x100 + 5;
    public static final int GET_ALL_CATEGORIES_CURSOR = 0x100 + 6;
    public static final int GET_ALL_CATEGORIES_MARKERS = 0x100 + 7;
    public static final int GET_ITEMS_CATEGORY_CURSOR = 0x100 + 8;
    public static final int GET_ITEMS_BY_NAME_CATEGORY_CURSOR = 0x100 + 9;
    public static final int GET_ITEM = 0x100 + 0x10;
    public static final int GET_ITEM_IMAGES = 0x100 + 0x11;
    public static final int GET_ALL_ITEMS = 0x100 + 0x12;
    public static final int GET_ITEM_MAP_CURSOR = 0x100 + 0x13;
    public static final int OPEN_ITEM = 0x100 + 0x14;

    public static final int GET_ROUTES_PARAMS = 0x100 + 0x15;
    public static final int GET_ROUTES_BY_PARAMS = 0x100 + 0x16;
    public static final int GET_ROUTE = 0x100 + 0x17;
    public static final int GET_ROUTE_POINTS = 0x100 + 0x18;
    public static final int GET_ROUTE_ITEMS = 0x100 + 0x19;

    /**
     * Fetches the manager through getInstance and starts it. A null result is skipped rather than
     * raising an error.
     */
    public static void startManagers(FragmentManager fm, Context context) {
        SQLiteManager managerSQL = SQLiteManager.getInstance(fm, context);
        if (managerSQL != null) {
            managerSQL.start();
        }
    }

    /**
     * Ends the manager first, then calls setReference(null) on the shared handler if one is set.
     */
    public static void finishManagers(FragmentManager fm, Context context) {
        SQLiteManager managerSQL = SQLiteManager.getInstance(fm, context);
        if (managerSQL != null) {
            managerSQL.end();
        }
        if (sqliteHandler != null) {
            sqliteHandler.setReference(null);
        }
    }

    /**
     * Message.obtain takes a recycled Message, and sendMessageDelayed sets its target to the given
     * handler. A null handler does nothing, and any exception is logged rather than rethrown, so
     * callers never see a failure.
     */
    public static void send(Handler handler, int delivery, int arg1, int arg2, Object data, long millis) {
        try {
            if (handler != null) {
                Message message = Message.obtain(null, delivery, arg1, arg2, data);
                handler.sendMessageDelayed(message, millis);
            }
        } catch(Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }
    }

    public static void send(Handler handler, int delivery, int arg1, int arg2, Object data) {
        send(handler, delivery, arg1, arg2, data, 0);
    }

    public static void send(Handler handler, int delivery, int arg1, int arg2) {
        send(handler, delivery, arg1, arg2, null, 0);
    }

    public static void send(Handler handler, int delivery, Object data) {
        send(handler, delivery, 0, 0, data, 0);
    }

    public static void send(Handler handler, int delivery) {
        send(handler, delivery, 0, 0, null, 0);
    }

    /**
     * A call such as send(h, code, 500) with an int literal resolves here rather than to the
     * Object overload, because Java picks the primitive match before boxing. The int is then
     * widened to the long delay.
     */
    public static void send(Handler handler, int delivery, int delay) {
        send(handler, delivery, 0, 0, null, delay);
    }

    /**
     * The reply handler travels as the message's obj so the recipient can answer. Note that the
     * recipient is the second parameter but becomes the target.
     */
    public static void send(Handler mailreturn, Handler recipient, int delivery) {
        send(recipient, delivery, 0, 0, mailreturn, 0);
    }

    public static void send(Handler mailreturn, Handler recipient, int delivery, long delay) {
        send(recipient, delivery, 0, 0, mailreturn,  delay);
    }

    public static void send(Handler mailreturn, Handler recipient, int delivery, int arg1, int arg2) {
        send(recipient, delivery, arg1, arg2, mailreturn,  0);
    }
}
