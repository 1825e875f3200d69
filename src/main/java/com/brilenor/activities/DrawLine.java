/*
 * Passes text to JavaScript functions in the page held by a WebView. showResultData escapes the
 * text, builds a javascript: URL for showResult or drawPotsParent, and posts the load to the
 * WebView's UI thread instead of running it on the caller's thread.
 */
package com.brilenor.activities;

import android.content.Context;
import android.webkit.WebView;

import com.brilenor.tools.MyContance;

public class DrawLine {

    private WebView webView;
    private Context context;

    public DrawLine(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }


    /**
     * 在页面中显示数据
     * 根据类型按线或点的方式绘制
     */
    public void showResultData(final String showData, String line_or_pot) {

        // 转义后放入javascript的单引号字符串中
        final String jsData = showData == null ? null : showData.replace("\\", "\\\\")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");

        // A null showData leaves jsData null, so the page receives the four-letter string null
        // inside the quotes.
        Runnable line = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:showResult('" + jsData + "')");
            }
        };
        Runnable pot = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:drawPotsParent('" + jsData + "')");
            }
        };

        // The line type calls showResult; any other value, null included, calls drawPotsParent.
        if (MyContance.DRAW_TYPE_LINE.equals(line_or_pot)) {
            System.out.println("这是线的方式");
            webView.post(line);
        } else {
            System.out.println("这是点的方式");
            webView.post(pot);
        }
    }

}
