// Stand-in for the Zendesk SDK's SimpleArticle: a help-centre article by id and title.
package com.zendesk.sdk.model.helpcenter;

public class SimpleArticle {

    public final Long id;
    public final String title;

    public SimpleArticle(Long id, String title) {
        this.id = id;
        this.title = title;
    }
}
