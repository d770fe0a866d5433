/*
 * Holds sign-in state in one shared object: a logged-in flag, a target class, a menu value and a
 * queue of deferred method calls. Callers add MethodInfo entries to the live list that
 * getPendingMethods returns, then drain it with runNextMethod. runNextMethod finds each call by
 * class name and method name through reflection and invokes it on the stored target. hasUserEmail
 * reads app preferences directly rather than this object's fields.
 */
package com.altario.p2g.business;

import android.content.SharedPreferences;

import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.util.DataUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SignInManager {
    /**
     * Created when the class loads, so getInstance returns this same object on every call.
     */
    private static SignInManager instance = new SignInManager();
    private Class targetClass;
    private MenuEnum menu;
    private boolean loggedIn;
    /**
     * Raw list of MethodInfo entries in call order; index 0 is the next one to run.
     */
    private List pendingMethods = new ArrayList();

    public static SignInManager getInstance() {
        if (instance == null) {
            instance = new SignInManager();
        }
        return instance;
    }

    public void setMenu(MenuEnum menu) {
        this.menu = menu;
    }

    public void setTargetClass(Class activityClass) {
        this.targetClass = activityClass;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean hasUserEmail() {
        SharedPreferences appPreferences = DataUtils.getAppPreferences();
        // A missing key yields "", which isBlank treats as no e-mail, so the result is false.
        String userEmail = appPreferences.getString("UserEmail", "");

        return !DataUtils.isBlank(userEmail);
    }

    private SignInManager() {

    }

    /**
     * Runs only the head of the queue, so call once per entry. The entry is removed only after
     * invoke returns. A reflective failure is printed and the entry is dropped, so the next call
     * moves on to the following one.
     */
    public void runNextMethod() {
        try {
            if (!pendingMethods.isEmpty()) {
                // The callback id is used as a fully qualified class name to load.
                Class methodClass = Class.forName(((MethodInfo)pendingMethods.get(0)).getCallbackId());

                if (((MethodInfo)pendingMethods.get(0)).getArgs() != null) {
                    //Add parameters into a list to match the signature of the method
                    Class[] cArg = new Class[1];
                    // With args present, the target method must declare exactly one Object[]
                    // parameter. getDeclaredMethod only finds methods declared on that class
                    // itself, not inherited ones.
                    cArg[0] = Object[].class;

                    Method method = methodClass.getDeclaredMethod(((MethodInfo)pendingMethods.get(0)).getMethodName(), cArg);
                    // Wrapping args in an outer array makes invoke pass the whole array as that
                    // single parameter instead of spreading its elements across parameters.
                    method.invoke(((MethodInfo)pendingMethods.get(0)).getTarget(), new Object[]{((MethodInfo)pendingMethods.get(0)).getArgs()});
                } else {
                    Method method = methodClass.getDeclaredMethod(((MethodInfo)pendingMethods.get(0)).getMethodName());
                    method.invoke(((MethodInfo)pendingMethods.get(0)).getTarget());
                }

                pendingMethods.remove(0);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            pendingMethods.remove(0);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            pendingMethods.remove(0);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            pendingMethods.remove(0);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            pendingMethods.remove(0);
        }
    }

    public List getPendingMethods() {
        return pendingMethods;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public MenuEnum getMenu() {
        return menu;
    }
}
