/*
 * Keeps process-wide statics: the application context captured when the application is created,
 * and one TextHolder created with the class.
 */
package ru.peltevex.driver;

import android.app.Application;
import android.content.Context;

import app.errors.TextHolder;

/**
 * Приложение: общий контекст и данные, живущие дольше одной MainActivity.
 */
public class GlobalApplication extends Application {
    private static Context appContext;
    /** номер заказа СберПэй, ожидающий обратного вызова */
    private static final TextHolder paymentState = new TextHolder();

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this has run.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static TextHolder getPaymentState() {
        return paymentState;
    }
}
