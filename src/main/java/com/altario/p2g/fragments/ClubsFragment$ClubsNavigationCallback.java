/*
 * Hooks the clubs screen's host activity must provide: go back, or show a message.
 */
package com.altario.p2g.fragments;

public interface ClubsFragment$ClubsNavigationCallback
{
	void navigateBack();
	void showMessage(String warning);
}
