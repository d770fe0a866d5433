/*
 * Holds what is needed to make a call later by name: a callback id, a target object, a method name
 * and its arguments. Only the arguments can be replaced after construction.
 */
package com.altario.CircularData;

public class MethodInfo {
    private String callbackId;
    private Object target;
    private String methodName;
    private Object[] args;

    public MethodInfo(String callbackId, Object target, String methodName, Object[] args) {
        this.callbackId = callbackId;
        this.target = target;
        this.methodName = methodName;
        this.args = args;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Object getTarget() {
        return target;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }
}
