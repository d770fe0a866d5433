/*
 * Carries a sign-in action type plus whichever extra the chosen constructor sets; the other extras
 * keep their defaults (null message and user, error code 0). There are no setters, so an event
 * cannot change once it is built.
 */
package com.altario.p2g.gui.misc;

import com.altario.CircularData.p2g.data.SocialUser;

/**
 * One step or outcome of the sign-in flow, with the message, error code or social user it carries.
 */
public class SignInFlowEvent {
    private final SocialSignOnActionEnum type;
    private String message;
    private int errorCode;
    private SocialUser socialUser;

    public SignInFlowEvent(SocialSignOnActionEnum type) {
        this.type = type;
    }

    public SignInFlowEvent(SocialSignOnActionEnum type, String message) {
        this(type);
        this.message = message;
    }

    /**
     * Chains through the two-argument constructor, so the type and message are set before the
     * error code.
     */
    public SignInFlowEvent(SocialSignOnActionEnum type, String message, int errorCode) {
        this(type, message);
        this.errorCode = errorCode;
    }

    public SignInFlowEvent(SocialSignOnActionEnum type, SocialUser socialUser) {
        this(type);
        this.socialUser = socialUser;
    }

    public SocialSignOnActionEnum getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public SocialUser getSocialUser() {
        return socialUser;
    }
}
