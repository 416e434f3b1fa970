package fr.galsavio.fr.ui.activities;

/**
 * The card chatbot: the page given by the "urlChatBotMastercard" extra.
 */
public class WebCRMActivity extends WebActivity {

    /**
     * Same browser, but the page comes from the "urlChatBotMastercard" extra instead of "url".
     */
    @Override
    protected String getUrl() {
        return getIntent().getStringExtra("urlChatBotMastercard");
    }
}
