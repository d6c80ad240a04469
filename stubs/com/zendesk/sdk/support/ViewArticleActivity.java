// Stand-in for the Zendesk SDK's ViewArticleActivity: records the article it was asked to show, and logs it.
package com.zendesk.sdk.support;

import android.content.Context;
import android.util.Log;

import com.zendesk.sdk.model.helpcenter.SimpleArticle;

public class ViewArticleActivity {

    /** The article last asked for. */
    public static SimpleArticle lastArticle;

    public static void startActivity(Context context, SimpleArticle article) {
        lastArticle = article;
        Log.i("Zendesk", "article shown: " + article.id);
    }
}
