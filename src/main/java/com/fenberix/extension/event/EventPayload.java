/*
 * Carries a recording's recognised texts as the payload of an EventRespInfo. UploadHttpClient's
 * postEvent fills only discernText, so translateText stays null on the events it posts.
 */
package com.fenberix.extension.event;

/**
 * The recognised texts of a recording. The second stream's text is stored with setText (AsrClient)
 * and read as getTranslateText (YayaLiteIM): one field.
 */
public class EventPayload {
    private String translateText;
    private String discernText;

    public void setText(String text) {
        this.translateText = text;
    }

    public String getTranslateText() {
        return translateText;
    }

    public String getDiscernText() {
        return discernText;
    }

    public void setDiscernText(String discernText) {
        this.discernText = discernText;
    }

    @Override
    public String toString() {
        // Prints null fields as "null", for logging.
        return "EventPayload{translateText=" + translateText + ", discernText=" + discernText + "}";
    }
}
