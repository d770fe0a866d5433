package com.altario.s2g.gui.delegates;

/**
 * Told by the calendar grid which available date was picked (its index in the dates list).
 */
public interface CalendarDelegate {

    public void onCountLoaded(int position);
}
