/*
 * Email campaign record with a name, subject, HTML body, priority, and scheduled, sent and enabled
 * flags. Only the name, subject, body and sent flag can be read back here. Until set, the fields
 * keep Java defaults: null, 0 and false.
 */
package com.altario.CircularData.p2g.data;

public class EmailCampaign {
    private String name;
    private String subject;
    private String htmlBody;
    private int priority;
    private boolean scheduled;
    private boolean sent;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isSent() {
        return sent;
    }
}
