/*
 * A WebView subclass that adds a public readiness flag, which this class never sets itself, and a
 * shortcut that runs a script without a result callback.
 */
package ru.peltevex.driver;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Веб-вид страницы сервера с признаком готовности и запуском JS.
 */
public class AdvancedWebView extends WebView {
    /** страница загружена и может принимать вызовы JS */
    public boolean ready;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** выполнение скрипта в странице */
    public void runJavascript(String script) {
        evaluateJavascript(script, null);
    }
}
